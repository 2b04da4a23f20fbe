/*
 * Scans nearby Wi-Fi networks, rates each one as a possible camera and prints a report sorted by
 * that rating. run checks Wi-Fi and location first, then scanRaw registers a receiver and starts a
 * scan, and analyse receives the result list. analyse classifies every ScanResult, stores it in
 * activity.findings and prints it, highest level first. Every path through run ends by calling
 * done exactly once, whether Wi-Fi is off, results arrive, the scan fails or it times out.
 */
package de.jalravio.spymon

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper

class WifiScan(private val activity: MainActivity) {
    private val wm = activity.applicationContext.getSystemService(WifiManager::class.java)
    private val c get() = activity.con
    private val handler = Handler(Looper.getMainLooper())

    fun problem(): String? =
        if (!wm.isWifiEnabled && !wm.isScanAlwaysAvailable)
            "WLAN ist aus – bitte einschalten (verbinden ist nicht nötig)"
        else if (!activity.locationOn())
            "Standort ist aus – ohne Standort liefert Android keine WLAN-Netze"
        else null

    // Raw scan: calls back with (results, freshResultsDelivered).
    // ALWAYS calls back exactly once (also when startScan fails or times out).
    fun scanRaw(cb: (List<ScanResult>, Boolean) -> Unit) {
        // Shared by the broadcast, the failure post and the timeout. The first one to call finish
        // delivers the results, and any later call does nothing.
        var finished = false
        lateinit var receiver: BroadcastReceiver
        val finish = { fresh: Boolean ->
            if (!finished) {
                finished = true
                // Errors while unregistering are swallowed so that the callback still fires.
                try { activity.unregisterReceiver(receiver) } catch (_: Exception) {}
                // Without location permission, reading scanResults throws SecurityException, and
                // an empty list is reported instead.
                val list = try { wm.scanResults } catch (_: SecurityException) { emptyList() }
                cb(list, fresh)
            }
        }
        receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, i: Intent) {
                // EXTRA_RESULTS_UPDATED is false when the system did not complete a new scan, for
                // example under throttling, so the list holds older results.
                finish(i.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false))
            }
        }
        // Registered before startScan so that the results broadcast cannot arrive before anyone is
        // listening.
        activity.reg(receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        val started = try { wm.startScan() } catch (_: SecurityException) { false }
        // A failed start is still reported asynchronously on the main looper. After 15000 ms the
        // timeout finishes with fresh=false, and any broadcast that comes later is ignored.
        if (!started) handler.post { finish(false) }
        else handler.postDelayed({ finish(false) }, 15000)  // never left hanging
    }

    fun run(done: () -> Unit) {
        c.head("WLAN-Funknetze scannen")
        if (!wm.isWifiEnabled && !wm.isScanAlwaysAvailable) {
            c.err("WLAN ist aus. Bitte WLAN einschalten (verbinden ist NICHT nötig).")
            done(); return
        }
        if (!activity.locationOn())
            c.warn("Standort ist aus – Android liefert dann keine WLAN-Ergebnisse!")
        activity.status("scanne WLAN …")
        scanRaw { res, fresh ->
            activity.status(null)
            // Stale results are still analysed; this line only adds a warning.
            if (!fresh) c.warn("Android drosselt WLAN-Scans (4 pro 2 Min.) – zeige letzte Ergebnisse.")
            analyse(res)
            done()
        }
    }

    private fun analyse(res: List<ScanResult>) {
        if (res.isEmpty()) { c.warn("Keine Netze gefunden."); return }
        // Sorted by level, then by signal strength. Within level 2, -40 dBm comes before -70 dBm,
        // and a null rssi counts as -200 so it sorts last.
        val sorted = res.map { activity.findings.put(classify(it)) }
            .sortedWith(compareByDescending<Finding> { it.level }.thenByDescending { it.rssi ?: -200 })
        val rot = sorted.count { it.level == 2 }
        val gelb = sorted.count { it.level == 1 }
        c.sub("${sorted.size} Netze · $rot verdächtig · $gelb unklar")
        c.line()
        sorted.forEach { Fmt.print(c, it) }
        c.dim("  »netze« = übersichtliche Liste mit Signalstärke, Kanal, Verschlüsselung")
        c.line()
    }

    // Classify one raw scan result.
    @Suppress("DEPRECATION")
    fun classify(r: ScanResult): Finding {
        val mac = r.BSSID ?: "?"
        val ssid = r.SSID?.takeIf { it.isNotBlank() }
        val hersteller = activity.oui.vendor(r.BSSID)
        val zufall = Oui.isRandom(r.BSSID)
        // frequency is in MHz. For example, 5180 falls in 4900–5924 and becomes "5GHz", and 2412
        // becomes "2.4GHz".
        val band = when { r.frequency >= 5925 -> "6GHz"; r.frequency >= 4900 -> "5GHz"; else -> "2.4GHz" }
        // A capabilities string such as "[ESS]" contains none of WPA, WEP or SAE, so the network
        // counts as open.
        val offen = r.capabilities.let { !it.contains("WPA") && !it.contains("WEP") && !it.contains("SAE") }
        var level = 0
        val gruende = mutableListOf<String>()
        // Only the first matching branch runs, so a camera SSID does not also get the camera-word
        // reason.
        when {
            ssid != null && Rules.camSsid.containsMatchIn(ssid) -> { level = 2; gruende.add("Name typisch für WLAN-Kamera") }
            ssid != null && Rules.camWord.containsMatchIn(ssid) -> { level = maxOf(level, 1); gruende.add("Name enthält Kamera-Begriff") }
        }
        if (ssid != null && Rules.iotSsid.containsMatchIn(ssid)) {
            level = maxOf(level, 1); gruende.add("Name typisch für Bastel-/IoT-Modul")
        }
        when (Rules.vendorLevel(hersteller)) {
            1 -> { level = maxOf(level, 1); gruende.add("IoT-Chip-Hersteller (oft in Billigkameras)") }
            2 -> { level = 2; gruende.add("Hersteller baut Überwachungskameras") }
        }
        // A hidden SSID counts as near when its RSSI is at least -60 dBm; -55 raises the level to
        // 1, while -70 does not.
        if (ssid == null && r.level >= -60) { level = maxOf(level, 1); gruende.add("verstecktes Netz, sehr nah") }
        // The open-network and strong-signal checks only add reasons, and only for networks
        // already flagged; they never raise the level.
        if (offen && level > 0) gruende.add("offenes Netz (Einrichtungsmodus?)")
        if (r.level >= -50 && level > 0) gruende.add("Signal sehr stark → vermutlich im Zimmer")
        if (ssid != null && ssid.startsWith("DIRECT-") && level == 0)
            gruende.add("WLAN-Direct (Drucker/TV/Handy)")

        return Finding(Src.WLAN, mac).also {
            it.title = ssid ?: "‹versteckt›"
            it.rssi = r.level
            // When no vendor is found, the detail shows whether Oui judged the MAC to be random.
            it.detail = "${r.BSSID}  ${hersteller ?: (if (zufall) "zufällige MAC" else "Hersteller ?")}  $band" +
                    if (offen) " offen" else ""
            it.reasons.addAll(gruende)
            it.level = level
        }
    }
}
