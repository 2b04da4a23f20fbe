/*
 * Runs a timed Bluetooth sweep that combines a low-latency BLE scan with classic discovery and
 * merges every sighting into one Agg per address, in a shared map that each callback locks before
 * touching it. A main-looper Runnable ticks once a second to show progress, refresh radar findings
 * and restart discovery. When the countdown ends it calls stop, then analyse, then the caller's
 * done. classify turns an Agg into a Finding of level 0, 1 or 2, judged from manufacturer data,
 * service UUIDs and data, name patterns, device class and vendor lookup. track and untrack run a
 * separate BLE scan that reports signal strength for a single address.
 */
package de.jalravio.spymon

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import kotlin.math.max

/**
 * Bluetooth scan (BLE + classic) that aggregates devices by address and
 * classifies them.
 *
 *  - service-UUID lists, service data and manufacturer objects are collected
 *    per device;
 *  - the manufacturer key 76 (Apple) is decoded: AirTag/FindMy status is
 *    visible in the advertisement itself.
 */
class BtScan(private val activity: MainActivity) {

    private val c get() = activity.con
    private val adapter: BluetoothAdapter? =
        activity.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Readable from outside but set only here; stop clears it, so a tick already queued on the
     * handler returns without doing anything.
     */
    var running = false
        private set
    private var leCb: ScanCallback? = null
    private var rcv: BroadcastReceiver? = null
    private var timer: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Returns false when there is no adapter or when it is switched off. In the second case it
     * also fires the system enable request and ignores any failure to start it, so callers must
     * still bail out.
     */
    fun ready(): Boolean {
        if (adapter == null) { c.err("Kein Bluetooth an Bord?"); return false }
        if (!adapter.isEnabled) {
            c.err("Bluetooth ist aus – bitte einschalten."); try {
                activity.startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            } catch (_: Exception) {}; return false
        }
        return true
    }

    /**
     * Accumulates everything heard about one address across BLE results and classic discovery
     * broadcasts; instances are only changed under the lock on the map that holds them.
     */
    class Agg(val addr: String) {
        var name: String? = null
        var count = 0
        var classic = false
        /**
         * -127 means no reading yet: classify drops it from the finding, and the classic path only
         * ever raises it.
         */
        var rssi = -127
        var manu = HashMap<Int, ByteArray>()   // keyed by manufacturer id
        var uuids = HashSet<ParcelUuid>()      // service UUIDs advertised
        var sdata = HashMap<ParcelUuid, ByteArray>()
        var cls: BluetoothClass? = null
    }

    /**
     * done is invoked either at once, when ready fails, or after the countdown from the main
     * thread.
     */
    fun run(secs: Int, done: () -> Unit) {
        c.head("Bluetooth scannen ($secs s, BLE + klassisch)")
        if (!ready()) { done(); return }
        val seen = HashMap<String, Agg>()
        running = true

        // Scan callbacks can arrive off the main thread while the ticker reads the same map, so
        // every access to seen goes through synchronized(seen).
        leCb = object : ScanCallback() {
            override fun onScanResult(cbType: Int, r: ScanResult) =
                synchronized(seen) { addLe(seen, r) }
            override fun onBatchScanResults(l: MutableList<ScanResult>) = synchronized(seen) {
                for (r in l) addLe(seen, r)
            }
            override fun onScanFailed(e: Int) { c.err("BLE-Scan fehlgeschlagen (Code $e)") }
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // A failure to start BLE is reported, but classic discovery below still runs.
        try {
            adapter!!.bluetoothLeScanner?.startScan(null, settings, leCb)
        } catch (e: Exception) { c.err("BLE: ${e.message}") }

        rcv = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, i: Intent) {
                if (i.action != BluetoothDevice.ACTION_FOUND) return
                val d = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                else @Suppress("DEPRECATION") i.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                d ?: return
                // A missing RSSI extra reads as Short.MIN_VALUE, which never beats the starting
                // -127, so such sightings only raise the count.
                val rssi = i.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE).toInt()
                synchronized(seen) {
                    // Keying by address merges a device seen both over BLE and by discovery into
                    // one Agg.
                    val g = seen.getOrPut(d.address) { Agg(d.address) }
                    g.classic = true; g.count++; if (rssi > g.rssi) g.rssi = rssi
                    // Reading the name or the class can throw SecurityException without the connect
                    // permission. The device is still counted without them.
                    try { d.name?.let { g.name = it }; g.cls = d.bluetoothClass } catch (_: SecurityException) {}
                }
            }
        }
        // stop unregisters this receiver and swallows the error if registration never happened.
        activity.reg(rcv!!, IntentFilter(BluetoothDevice.ACTION_FOUND))
        try { adapter!!.startDiscovery() } catch (_: Exception) {}

        // For secs = 3, ticks at 0, 1, 2 and 3 s show 3, 2, 1 and 0 seconds left; the fourth tick
        // finds left at 0 and finishes, so the sweep spans about secs seconds over secs + 1 ticks.
        var left = secs
        timer = object : Runnable {
            override fun run() {
                if (!running) return
                val n = synchronized(seen) { seen.size }
                activity.status("scanne Bluetooth … ${left}s · $n Geräte")
                // stop runs first so the scans, the receiver and the status line are shut down
                // before the report prints; the map is copied under the lock so classify works on
                // a snapshot.
                if (left-- <= 0) { stop(); analyse(synchronized(seen) { seen.values.toList() }); done(); return }
                // With the radar open, live findings are pushed on every other tick, when the
                // just-decremented count is even, e.g. 10, 8, 6.
                if (activity.radarOpen() && left % 2 == 0) {
                    val live = synchronized(seen) { seen.values.toList() }
                    for (g in live) activity.findings.put(classify(g))
                }
                // Discovery is started again whenever the decremented count is a multiple of 12,
                // e.g. at 24 and 12 left, keeping classic results coming during long sweeps.
                if (left % 12 == 0) try { adapter!!.startDiscovery() } catch (_: Exception) {}
                handler.postDelayed(this, 1000)
            }
        }
        // The first tick runs right away; each later tick re-posts itself one second on.
        handler.post(timer!!)
    }

    /**
     * Each teardown step is wrapped on its own so one failure does not skip the rest; the
     * callbacks are nulled afterwards.
     */
    fun stop() {
        running = false
        timer?.let { handler.removeCallbacks(it) }
        try { leCb?.let { adapter?.bluetoothLeScanner?.stopScan(it) } } catch (_: Exception) {}
        try { adapter?.cancelDiscovery() } catch (_: Exception) {}
        try { rcv?.let { activity.unregisterReceiver(it) } } catch (_: Exception) {}
        leCb = null; rcv = null
        activity.status(null)
    }

    private fun addLe(m: HashMap<String, Agg>, r: ScanResult) {
        val g = m.getOrPut(r.device.address) { Agg(r.device.address) }
        // The first sighting sets rssi outright and later ones keep the strongest, e.g. -80, -65,
        // -70 leaves -65.
        g.count++; g.rssi = if (g.count == 1) r.rssi else max(g.rssi, r.rssi)
        // Without a scan record only the count and signal are updated.
        val rec = r.scanRecord ?: return
        rec.deviceName?.takeIf { it.isNotBlank() }?.let { g.name = it }
        // manufacturer objects: parse fully (incl. Apple 0x4C decoding in classify)
        rec.manufacturerSpecificData?.let { for (i in 0 until it.size()) g.manu[it.keyAt(i)] = it.valueAt(i) }
        // service UUIDs + their data — parsed, NOT treated as names
        rec.serviceUuids?.let { g.uuids.addAll(it) }
        // UUIDs only accumulate, while manufacturer and service payloads keep the latest value per
        // key.
        rec.serviceData?.let { g.sdata.putAll(it) }
    }

    private fun analyse(list: List<Agg>) {
        // Stores each finding through activity.findings.put and sorts what put returns, highest
        // level first, then strongest signal, with a missing rssi counted as -200.
        val findings = list.map { activity.findings.put(classify(it)) }
            .sortedWith(compareByDescending<Finding> { it.level }.thenByDescending { it.rssi ?: -200 })
        val hit = findings.count { it.level == 2 }
        val unk = findings.count { it.level == 1 }
        c.sub("${findings.size} Geräte · $hit verdächtig · $unk unklar")
        c.line(); for (f in findings) Fmt.print(c, f); c.line()
        if (hit + unk > 0) c.dim("  Tipp: »track <nr>« zum Aufspüren (heiß/kalt)")
    }

    /**
     * level never drops: every step assigns 2, takes maxOf, or sets 1 only while it is 0. device
     * keeps the first label it gets, because each source uses device ?:, so a broadcast name wins
     * over any guessed label.
     */
    private fun classify(g: Agg): Finding {
        // Only classic-only devices with no BLE manufacturer data or UUIDs count as BT.
        val src = if (g.classic && g.manu.isEmpty() && g.uuids.isEmpty()) Src.BT else Src.BLE
        val f = Finding(src, g.addr)
        // random addresses (top bits 11) carry no vendor prefix
        val random = ((g.addr.substring(0, 2).toIntOrNull(16) ?: 0) and 0xC0) == 0xC0 || Oui.isRandom(g.addr)
        var level = 0; val why = f.reasons
        var device = g.name
        // An address starting "C3" gives 0xC3 and 0xC0 = 0xC0, so it counts as random and no
        // vendor lookup is made; "4A" gives 0x40 and is looked up; a non-hex prefix reads as 0 and
        // falls back to Oui.isRandom.
        val ouiHit = if (random) null else activity.oui.vendor(g.addr)
        // Null when no real reading was seen.
        f.rssi = g.rssi.takeIf { it > -127 }

        // --- Apple (key 0x4C): AirTag / FindMy live in the lead byte ---
        g.manu[76]?.let { d ->
            when (d.getOrNull(0)?.toInt()?.and(0xFF)) {
                // The lead byte of the manufacturer-76 payload picks the branch; the second byte
                // at or above 0x19 gives level 2, otherwise level 1, and a missing second byte
                // reads as 0.
                0x12 -> {                                   // Find My network
                    val sep = d.getOrNull(1)?.toInt()?.and(0xFF) ?: 0
                    if (sep >= 0x19) {
                        device = device ?: "AirTag / Find-My"
                        why += "Apple-Tracker, vom Besitzer GETRENNT"; level = 2
                    } else {
                        device = device ?: "AirTag / Find-My"
                        why += "Apple Find-My-Gerät (Besitzer in der Nähe?)"; level = maxOf(level, 1)
                    }
                }
                0x02 -> { device = device ?: "iBeacon"; why += "iBeacon-Sender"; level = maxOf(level, 1) }
                // These lead bytes only set a label and leave the level alone.
                0x10, 0x0F, 0x0C, 0x09, 0x0B, 0x07, 0x05 ->
                    device = device ?: when (d.getOrNull(0)?.toInt()?.and(0xFF)) {
                        0x07 -> "Apple Audio (AirPods …)"
                        else -> "Apple-Gerät"
                    }
                else -> device = device ?: "Apple (Typ ${d.getOrNull(0)?.toInt()?.and(0xFF) ?: "?"})"
            }
        }
        // --- service-UUID based trackers ---
        if (g.uuids.contains(SMARTTAG) || g.sdata.containsKey(SMARTTAG)) {
            // A match on any tracker constant, as an advertised UUID or a service-data key, forces
            // level 2 whatever was found before.
            device = device ?: "Samsung SmartTag"; why += "Samsung-Tracker (falls nicht deiner!)"; level = 2
        } else if (g.manu.containsKey(0x75)) device = device ?: "Samsung-Gerät"
        if (g.uuids.contains(TILE1) || g.uuids.contains(TILE2) || g.sdata.containsKey(TILE1) || g.sdata.containsKey(TILE2)) {
            device = device ?: "Tile-Tracker"; why += "Tile-Tracker"; level = 2
        }
        if (g.uuids.contains(CHIPOLO) || g.sdata.containsKey(CHIPOLO)) {
            device = device ?: "Chipolo"; why += "Chipolo-Tracker"; level = 2
        }
        // A first byte of 0x40 or 0x41 gives level 2; any other byte, or an empty payload, gives
        // at least level 1.
        g.sdata[EDDY]?.let { d ->
            when (d.getOrNull(0)?.toInt()?.and(0xFF)) {
                0x40, 0x41 -> { device = device ?: "Google-Find-Hub-Tag"; why += "Tracker im Google-Netzwerk"; level = 2 }
                else -> { device = device ?: "Eddystone-Beacon"; level = maxOf(level, 1); why += "Beacon-Sender" }
            }
        }
        if (g.manu.containsKey(0x06)) device = device ?: "Microsoft/Windows-Gerät"
        if (g.manu.containsKey(0xE0)) device = device ?: "Google-Gerät"

        // Only the first matching rule applies, since when stops at the first true branch.
        g.name?.let {
            when {
                Rules.btBad.containsMatchIn(it) -> { why += "Name deutet auf Kamera/Mikro/Tracker"; level = 2 }
                Rules.btModule.containsMatchIn(it) -> { level = maxOf(level, 1); why += "Bastel-Funkmodul (HC-05, ESP32 …)" }
            }
        }
        g.cls?.let { bc ->
            when (bc.deviceClass) {
                BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED -> { level = maxOf(level, 1); why += "Audio-Gerät ohne Kategorie" }
                BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE -> { level = 2; why += "meldet sich als MIKROFON" }
                BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA -> { level = 2; why += "meldet sich als KAMERA" }
                BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER -> { level = 2; why += "meldet sich als KAMERA" }
            }
            // The major-class label is used only when nothing else has named the device.
            if (device == null) device = when (bc.majorDeviceClass) {
                BluetoothClass.Device.Major.COMPUTER -> "Computer"
                BluetoothClass.Device.Major.PHONE -> "Telefon"
                BluetoothClass.Device.Major.AUDIO_VIDEO -> "Audio/Video"
                BluetoothClass.Device.Major.WEARABLE -> "Wearable"
                BluetoothClass.Device.Major.IMAGING -> "Bild-Gerät (Kamera/Drucker)"
                else -> null
            }
        }
        // Any vendorLevel result other than 1 or 2 adds nothing, and random addresses pass null
        // here.
        when (Rules.vendorLevel(ouiHit)) {
            1 -> { level = maxOf(level, 1); why += "IoT-Chip-Hersteller" }
            2 -> { why += "Hersteller baut Überwachungstechnik"; level = 2 }
        }

        // An unlabelled device at -55 dBm seen 4 times becomes level 1; at -61 dBm, or seen only
        // twice, it stays 0.
        if (device == null && level == 0 && (f.rssi ?: -127) >= -60 && g.count >= 3) {
            why += "unbekanntes Gerät ohne Namen, ganz nah"; level = 1
        }
        // Adds a reason only and leaves the level unchanged.
        if ((f.rssi ?: -127) >= -50 && level > 0) why += "Signal sehr stark → vermutlich im Zimmer"

        f.title = device ?: "‹unbekannt›"
        f.detail = "${g.addr}  ${ouiHit ?: if (random) "zufällige Adresse" else "Hersteller ?"}" +
            (if (g.classic) "  klassisch" else "")
        f.level = level
        return f
    }

    private var trackCb: ScanCallback? = null
    /**
     * Independent of run: its own unfiltered scan, narrowed to addr inside the callback; returns
     * false when ready fails.
     */
    fun track(addr: String, onRssi: (Int) -> Unit): Boolean {
        if (!ready()) return false
        trackCb = object : ScanCallback() {
            override fun onScanResult(cbType: Int, r: ScanResult) { if (r.device.address == addr) onRssi(r.rssi) }
        }
        adapter!!.bluetoothLeScanner?.startScan(null,
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), trackCb)
        return true
    }
    /**
     * Stops only the tracking scan and ignores any error.
     */
    fun untrack() {
        try { trackCb?.let { adapter?.bluetoothLeScanner?.stopScan(it) } } catch (_: Exception) {}
        trackCb = null
    }

    companion object {
        /**
         * Places a 16-bit id into the Bluetooth base UUID as four uppercase hex digits, e.g. 0x1A
         * gives 0000001A-0000-1000-8000-00805F9B34FB.
         */
        fun u16(x: Int): ParcelUuid =
            ParcelUuid.fromString("0000%04X-0000-1000-8000-00805F9B34FB".format(x))
        val SMARTTAG = u16(0xFD5A)
        val TILE1 = u16(0xFEED)
        val TILE2 = u16(0xFEEC)
        val CHIPOLO = u16(0xFE33)
        val EDDY = u16(0xFEAA)
        val FMDN = u16(0xFEAA)
    }
}
