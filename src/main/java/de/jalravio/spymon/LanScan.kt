/*
 * Scans the /24 network around the phone's Wi-Fi IPv4 address for camera and recorder services and
 * prints what it finds to the console. run gets the address from net and gives each host its own
 * task on a 32-thread pool. Each task posts its progress back to the main thread, and the post
 * that sees the counter reach zero shuts the pool down and passes a copy of the findings to
 * analyse. probe first tries a short TCP connect on every port in PORTS, then sends RTSP or HTTP
 * requests to the open ports to set the level. Worker threads and the posted callbacks both read
 * the cancel flag, so after stop no further ports are tried and nothing is printed.
 */
package de.jalravio.spymon

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** Hotel-LAN: das eigene /24-Netz des verbundenen WLANs nach Kamera-/Rekorder-Diensten absuchen. */
class LanScan(private val activity: MainActivity) {
    /**
     * A getter, so every use reads activity.con again instead of keeping the value from
     * construction.
     */
    private val c get() = activity.con
    /**
     * Bound to the main looper; worker threads use it to post every console and status update.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** »stop« setzt das Flag: laufende Proben enden, danach wird nichts mehr ausgegeben. */
    @Volatile var cancel = false

    /** Eigene Adresse im WLAN mit Präfixlänge. */
    class Link(val ip: String, val prefix: Int)

    /** Die WLAN-Verbindung laut Android (Link-Properties des WLAN-Netzes); null = nicht verbunden. */
    fun net(): Link? {
        /**
         * With no ConnectivityManager the result is the same as having no Wi-Fi.
         */
        val cm = activity.getSystemService(ConnectivityManager::class.java) ?: return null
        /**
         * The first Wi-Fi network with an IPv4 link address wins. Networks without capabilities or
         * link properties, or with only IPv6 addresses, are skipped.
         */
        for (n in cm.allNetworks) {
            if (cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true) continue
            val la = cm.getLinkProperties(n)?.linkAddresses?.firstOrNull { it.address is Inet4Address } ?: continue
            // The prefix is reported to the user, but run scans a /24 whatever its value.
            return Link(la.address.hostAddress ?: continue, la.prefixLength)
        }
        return null
    }

    fun run(done: () -> Unit) {
        c.head("Hotel-LAN durchsuchen (eigenes /24-Netz)")
        val n = net()
        // Without Wi-Fi the heading and the hint are still printed and done is still called, so
        // the caller finishes normally.
        if (n == null) { c.sub("nicht verbunden – »lan« braucht eine WLAN-Verbindung"); c.line(); done(); return }
        // Reset before any task starts, so a stop from an earlier scan does not cancel this one.
        cancel = false
        val base = n.ip.substringBeforeLast('.')
        val hosts = (1..254).map { "$base.$it" }.filter { it != n.ip }
        c.sub("eigene Adresse ${n.ip}/${n.prefix} · prüfe ${hosts.size} Adressen auf Kamera-Ports")
        // When nothing answers, each host costs up to 11 connects of 300 ms each, so the 32
        // threads work through the hosts in batches.
        val pool = Executors.newFixedThreadPool(32)
        // Counts hosts still outstanding; the task that brings it to 0 is the last to finish.
        val left = AtomicInteger(hosts.size)
        // A plain list shared by all workers; every access, including the final copy, synchronizes
        // on the list itself.
        val found = ArrayList<Finding>()
        for (h in hosts) pool.execute {
            // Tasks that start after stop skip probing but still count down, so the counter still
            // reaches zero and the pool is shut down.
            val f = if (cancel) null else probe(h)
            if (f != null) synchronized(found) { found.add(f) }
            // Each task keeps its own remaining count for its post; the post does not read the
            // counter again for this value.
            val l = left.decrementAndGet()
            // Progress and the end go through the main thread; after »stop« or the end nothing more is shown.
            handler.post {
                // Runs on the final post even after stop, so the pool threads end in every case.
                if (l == 0) pool.shutdown()
                when {
                    cancel -> {}
                    // A progress post that runs after the counter has already reached 0 is
                    // dropped, so it cannot overwrite the cleared status. Example: 253 hosts and l
                    // = 250 show "3/253".
                    l > 0 -> if (left.get() > 0) activity.status("scanne Hotel-LAN … ${hosts.size - l}/${hosts.size}")
                    else -> { activity.status(null); analyse(synchronized(found) { found.toList() }); done() }
                }
            }
        }
    }

    /** Ein Gerät: offene Ports, Web-Kennung, RTSP-Antwort. null = nichts offen. */
    private fun probe(host: String): Finding? {
        // cancel is checked before each port, so after stop the remaining ports are skipped
        // without a connect and the host counts as having nothing open.
        val open = PORTS.filter { !cancel && connects(host, it) }
        if (open.isEmpty()) return null
        // The finding is keyed by the host address and the LAN source.
        val f = Finding(Src.LAN, host)
        // probe itself only ever sets level 0 or 2.
        var level = 0; val info = mutableListOf<String>()
        var name: String? = null
        for (p in open) {
            when (p) {
                in RTSP -> if (ask(host, p, "OPTIONS rtsp://$host:$p/ RTSP/1.0\r\nCSeq: 1\r\n\r\n").startsWith("RTSP/")) {
                    level = 2; f.reasons += "RTSP-Videostream auf Port $p"
                }
                in RECORDER -> { level = 2; f.reasons += "Port $p offen – typisch für Kamera-Rekorder (DVR/NVR)" }
                else -> {
                    // Reached for the ports in neither set: 80, 81, 88, 8080, 8081 and 8888.
                    val r = ask(host, p, "GET / HTTP/1.0\r\nHost: $host\r\nConnection: close\r\n\r\n")
                    // A reply that is empty or not HTTP goes on to the next port. The port still
                    // appears in detail but adds no info and no reason.
                    if (!r.startsWith("HTTP/")) continue
                    // Multiline and case-insensitive, so a Server header on any line matches; the
                    // value is trimmed.
                    val server = Regex("(?im)^server:\\s*(.+?)\\s*$").find(r)?.groupValues?.get(1)
                    // With DOTALL the title may span lines; the lazy match stops at the first
                    // </title>.
                    val title = Regex("(?is)<title>\\s*(.*?)\\s*</title>").find(r)?.groupValues?.get(1)
                    val seen = listOfNotNull(server, title).filter { it.isNotBlank() }.joinToString(" · ")
                    // name keeps the first non-blank title from any port; if that port has no
                    // title, its Server header is used instead.
                    if (seen.isNotEmpty()) { info += seen; name = name ?: title?.takeIf { it.isNotBlank() } ?: server }
                    // The camera rule is tested against the joined "server · title" text, not the
                    // raw reply.
                    if (Rules.httpCam.containsMatchIn(seen)) { level = 2; f.reasons += "Web-Oberfläche einer Kamera/eines Rekorders ($seen)" }
                }
            }
        }
        f.title = name ?: "Gerät im LAN"
        f.detail = "$host  Ports ${open.joinToString(",")}" + if (info.isEmpty()) "" else "  ${info.distinct().joinToString(" · ")}"
        f.level = level
        return f
    }

    /**
     * Any failure, including the 300 ms connect timeout, returns false; use closes the socket
     * either way.
     */
    private fun connects(host: String, port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(host, port), 300); true }
    } catch (_: Exception) { false }

    /** Eine Anfrage senden, die ersten 8 KB der Antwort lesen; "" bei Fehler. */
    private fun ask(host: String, port: Int, req: String): String = try {
        // Connects with the same 300 ms limit and sets a 1.5 s read timeout. It then reads until
        // the 8 KB buffer is full or the stream ends.
        Socket().use { s ->
            s.connect(InetSocketAddress(host, port), 300); s.soTimeout = 1500
            s.getOutputStream().apply { write(req.toByteArray()); flush() }
            val buf = ByteArray(8192); var n = 0
            val ins = s.getInputStream()
            while (n < buf.size) { val r = ins.read(buf, n, buf.size - n); if (r <= 0) break; n += r }
            // ISO-8859-1 maps each byte to one char, so binary replies decode without errors.
            String(buf, 0, n, Charsets.ISO_8859_1)
        }
    } catch (_: Exception) { "" }

    private fun analyse(list: List<Finding>) {
        // Each finding is passed through activity.findings.put, and the list keeps what put
        // returns. It is sorted by level, highest first, then by the last dot-separated part of
        // the key as a number; a part that is not a number counts as 0.
        val findings = list.map { activity.findings.put(it) }
            .sortedWith(compareByDescending<Finding> { it.level }.thenBy { it.key.substringAfterLast('.').toIntOrNull() ?: 0 })
        if (findings.isEmpty()) {
            // An empty result ends with a hint that the network may keep clients apart.
            c.sub("keine Geräte mit offenen Kamera-Ports (Client-Isolation?)"); c.line(); return
        }
        val hit = findings.count { it.level == 2 }
        val unk = findings.count { it.level == 1 }
        // Counts are taken after put, over the returned findings.
        c.sub("${findings.size} Geräte · $hit verdächtig · $unk unklar")
        c.line(); for (f in findings) Fmt.print(c, f); c.line()
    }

    companion object {
        /** Web, RTSP und übliche DVR/NVR-Ports. */
        val PORTS = listOf(80, 81, 88, 554, 8000, 8080, 8081, 8554, 8888, 34567, 37777)
        /**
         * Ports here need an RTSP reply to count as suspicious.
         */
        val RTSP = setOf(554, 8554)
        /**
         * Ports here are marked suspicious as soon as they accept a connection.
         */
        val RECORDER = setOf(8000, 34567, 37777)
    }
}
