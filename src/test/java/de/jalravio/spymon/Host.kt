/*
 * Turns a room text into Robolectric shadow state and then launches MainActivity. The state covers
 * Wi-Fi scan results, BLE advertisements, classic Bluetooth devices, a connected Wi-Fi LAN link
 * and an update server. Radio results are not delivered on their own: pump pushes the stored BLE
 * results into every registered scan callback, broadcasts the classic devices while discovery runs
 * and sends the Wi-Fi results broadcast, then advances the main looper. settle repeats pump until
 * the app is idle. type, run and click drive the UI, and log reads the console log under its lock.
 */
package de.jalravio.spymon

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.ByteArrayOutputStream
import java.time.Duration

/**
 * The host's part for the start and the tests: the radios described by a room text (format in
 * stubs/room.txt), MainActivity launched as the launcher or a shortcut does, commands typed and
 * sent with Go, the main looper run until the app is idle.
 */
class Host(room: String = "", grant: Boolean = true, action: String? = null, autoUpdate: Boolean = false, location: Boolean = true) {
    val app: Context = RuntimeEnvironment.getApplication()
    private val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java).adapter
    private val ble = mutableListOf<android.bluetooth.le.ScanResult>()
    private val classic = mutableListOf<Pair<BluetoothDevice, Short>>()
    val ctl: org.robolectric.android.controller.ActivityController<MainActivity>
    val act: MainActivity

    init {
        // Permissions are granted before launch, so the app starts with them; grant = false leaves
        // them denied.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*PERMS)
        // The auto-update choice is written before launch, so the activity sees it from its first
        // start.
        app.getSharedPreferences("update", Context.MODE_PRIVATE).edit().putBoolean("auto", autoUpdate).commit()
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(location)
        shadowOf(adapter).setEnabled(true)
        // The room is set up before the activity exists, so its first scans already find it.
        room(room)
        // Without an action this is a launcher intent. With an action, ShortcutActivity is run on
        // it and the intent it starts is used.
        val start = if (action == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Robolectric.buildActivity(ShortcutActivity::class.java, Intent(action)).setup()
            .get().let { shadowOf(it).nextStartedActivity }
        // setup takes the activity through create, start and resume.
        ctl = Robolectric.buildActivity(MainActivity::class.java, start).setup(); act = ctl.get()
        pump()
    }

    /** Room lines: wifi, ble, bt, lan, update (see stubs/room.txt). */
    fun room(text: String) {
        val wifi = mutableListOf<ScanResult>()
        for (raw in text.lines()) {
            // Text after '#' and blank lines are ignored.
            val l = raw.substringBefore('#').trim(); if (l.isEmpty()) continue
            val w = l.split(Regex("\\s+"))
            when (w[0]) {
                "wifi" -> wifi += ScanResult().apply {
                    // Format: "wifi <bssid> <level> <frequency> <capabilities> <ssid…>". The SSID
                    // may contain spaces, and "-" stands for an empty SSID.
                    BSSID = w[1]; level = w[2].toInt(); frequency = w[3].toInt(); capabilities = w[4]
                    SSID = w.drop(5).joinToString(" ").takeIf { it != "-" } ?: ""
                }
                "ble" -> ble += android.bluetooth.le.ScanResult(adapter.getRemoteDevice(w[1]),
                    ScanRecord.parseFromBytes(advert(l)), w[2].toInt(), 0L)
                "bt" -> classic += ShadowBluetoothDevice.newInstance(w[1]).also {
                    // The class is hex, with or without a leading 0x; the RSSI after the address
                    // is stored as a Short next to the device.
                    shadowOf(it).setBluetoothClass(BluetoothClass(w[3].removePrefix("0x").toInt(16)))
                    shadowOf(it).setShouldThrowSecurityExceptions(true)   // as Android: name and class need BLUETOOTH_CONNECT
                    // A name is set only when words follow the class.
                    w.drop(4).joinToString(" ").takeIf { n -> n.isNotEmpty() }?.let { n -> shadowOf(it).setName(n) }
                } to w[2].toShort()
                "lan" -> {
                    val cm = app.getSystemService(ConnectivityManager::class.java)
                    val net = ShadowNetwork.newInstance(77)
                    shadowOf(cm).addNetwork(net, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
                    shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance()
                        .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
                    // LinkAddress takes "address/prefix", which becomes the address that
                    // LanScan.net finds on this Wi-Fi network.
                    shadowOf(cm).setLinkProperties(net, LinkProperties().apply { addLinkAddress(LinkAddress(w[1])) })
                }
                "update" -> app.getSharedPreferences("update", Context.MODE_PRIVATE).edit().putString("server", w[1]).commit()
            }
        }
        val wm = app.getSystemService(WifiManager::class.java)
        // Wi-Fi is switched on and the results are set even when the room has no wifi lines.
        @Suppress("DEPRECATION") wm.setWifiEnabled(true)
        shadowOf(wm).setScanResults(wifi)
    }

    /** BLE advertisement bytes from name=, manu=<id>:<hex>, uuid=<hex16>, sdata=<hex16>:<hex>. */
    private fun advert(line: String): ByteArray {
        val out = ByteArrayOutputStream()
        // Each advertising structure is a length byte that counts the type byte and the data, then
        // the type, then the data.
        fun ad(type: Int, data: ByteArray) { out.write(data.size + 1); out.write(type); out.write(data) }
        fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Little-endian 16-bit: 0x180F gives the bytes 0F 18.
        fun le16(v: Int) = byteArrayOf((v and 0xFF).toByte(), (v shr 8).toByte())
        // Flags structure, type 0x01, with the value 0x06.
        ad(0x01, byteArrayOf(0x06))
        // Everything after " name=" up to the end of the line is the complete local name (type
        // 0x09), so names may contain spaces.
        line.substringAfter(" name=", "").takeIf { it.isNotEmpty() }?.let { ad(0x09, it.toByteArray()) }
        // Only the tokens before name= are parsed; the leading "ble", address and RSSI match no
        // key and are ignored.
        for (t in line.substringBefore(" name=").split(Regex("\\s+"))) {
            // Appending "" ensures a second element for tokens without '='.
            val (k, v) = (t.split('=', limit = 2) + "").let { it[0] to it[1] }
            when (k) {
                "manu" -> ad(0xFF, le16(v.substringBefore(':').toInt()) + hex(v.substringAfter(':')))
                "uuid" -> ad(0x03, le16(v.toInt(16)))
                "sdata" -> ad(0x16, le16(v.substringBefore(':').toInt(16)) + hex(v.substringAfter(':')))
            }
        }
        return out.toByteArray()
    }

    /** Lets the main looper run for ms while the radios answer as Android's would. */
    fun pump(ms: Long = 250) {
        // The Wi-Fi results broadcast is sent only while the app has a receiver registered for it.
        if (shadowOf(app as android.app.Application).registeredReceivers.any { it.intentFilter.hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) })
            app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true))
        // Every pump delivers all stored BLE results again to every registered callback.
        adapter.bluetoothLeScanner?.let { s -> shadowOf(s).scanCallbacks.toList().forEach { cb -> ble.forEach { cb.onScanResult(1, it) } } }
        // Classic devices are reported once per discovery, and cancelDiscovery then ends it.
        if (adapter.isDiscovering) {
            classic.forEach { (d, rssi) -> app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, d).putExtra(BluetoothDevice.EXTRA_RSSI, rssi)) }
            adapter.cancelDiscovery()
        }
        Thread.sleep(2)
        // Advances the main looper's clock by ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Runs the looper until the app is idle: no scan running (a track runs 5 s), no update check. */
    fun settle(maxMs: Long = 60_000) {
        val end = System.currentTimeMillis() + maxMs
        var n = 0
        // Loops while the app is busy or an update check runs, up to maxMs of real time. A running
        // track is given about 20 pumps, 20 × 250 ms = 5 s of looper time, before settle stops
        // waiting.
        do pump() while (((act.isBusy() && !(act.tracking && ++n > 20)) || Update.busy) && System.currentTimeMillis() < end)
    }

    /** Types a command into the input box and presses Go. */
    fun type(cmd: String) {
        // The first EditText in the window is the console input.
        val input = views<EditText>().first()
        // Sends Go as the keyboard would, then pumps once without settling, so a started scan
        // keeps running.
        input.setText(cmd); input.onEditorAction(EditorInfo.IME_ACTION_GO); pump()
    }

    fun run(cmd: String) { type(cmd); settle() }

    /**
     * Read under the log's own monitor.
     */
    val log: String get() = synchronized(act.con.log) { act.con.log.toString() }

    fun all(v: View = act.window.decorView) = Host.all(v)

    /**
     * Reified, so the type check happens for the requested view class.
     */
    inline fun <reified T : View> views(root: View = act.window.decorView): List<T> = all(root).filterIsInstance<T>()

    /** The shown view whose text is t, clicked where its click is taken (it or a parent). */
    fun click(t: String, root: View = act.window.decorView) {
        // Fails if no shown TextView has exactly this text.
        var v: View = views<TextView>(root).first { it.text.toString() == t && it.isShown }
        // Walks up to the first parent with a click listener, for a label that sits inside its
        // clickable button.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick(); pump()
    }

    companion object {
        /**
         * Depth-first, with each parent before its children and the root included.
         */
        fun all(v: View): List<View> =
            listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

        val PERMS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.CAMERA)
    }
}
