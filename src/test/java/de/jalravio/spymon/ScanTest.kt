/*
 * Runs the scans end to end against the stub radios in ROOM, and against real loopback servers for
 * the LAN probe. It covers sweep order and skips, Wi-Fi and Bluetooth output, LAN service
 * detection, tracking with beep and vibration, and stopping. Commands go in through run or type on
 * the test Host, and pump and settle drive the main looper. Results are read from the log, the
 * findings snapshot, isBusy and statusNow. Every server opened by serve is kept in servers and
 * closed after each test.
 */
package de.jalravio.spymon

import android.Manifest
import android.app.Application
import android.os.Vibrator
import android.os.VibratorManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** Jobs 2–6, 12, 28 (busy): the scans, tracking and stop. */
@RunWith(RobolectricTestRunner::class)
class ScanTest {
    /**
     * Closing these sockets in close makes each server's accept loop end.
     */
    private val servers = mutableListOf<ServerSocket>()
    @After fun close() = servers.forEach { it.close() }

    /** A loopback server that answers every connection with [reply]. */
    private fun serve(ip: String, port: Int, reply: String) {
        val ss = ServerSocket(port, 50, InetAddress.getByName(ip)); servers += ss
        // A daemon thread, so a running loop cannot keep the JVM alive. Each connection's request
        // is read once, up to 1024 bytes, before the reply is written. Any error, including the
        // one from closing the socket, only continues the loop until isClosed.
        thread(isDaemon = true) {
            while (!ss.isClosed) try { ss.accept().use { s -> s.getInputStream().read(ByteArray(1024)); s.getOutputStream().write(reply.toByteArray()) } } catch (_: Exception) {}
        }
    }

    /**
     * Id of the first finding with this title; fails with NoSuchElementException if none matches.
     */
    private fun id(h: Host, title: String) = h.act.findings.snapshot().first { it.title == title }.id

    @Test fun sweepRunsWifiThenBluetoothThenSkipsLanWhenNotConnected() {
        val h = Host(ROOM)
        h.run("sweep")
        val log = h.log
        val order = listOf("WLAN-Funknetze scannen", "Bluetooth scannen (25 s", "Hotel-LAN", "nicht verbunden – übersprungen", "ERGEBNIS", "3 verdächtig · 0 unklar · 5 gesamt")
        // Each phrase must occur, and before the next one: a missing phrase gives -1, which fails
        // a in 0 until b.
        assertTrue(log, order.map { log.indexOf(it) }.zipWithNext().all { (a, b) -> a in 0 until b })
        assertFalse(h.act.isBusy())
        assertFalse(h.act.radarOpen())
    }

    @Test fun sweepSkipsLanWhenOffAndOpensRadarWhenSet() {
        val h = Host("$ROOM\nlan 127.0.0.1/24")
        // Both settings must be set before »all« runs.
        Prefs.sweepLan = false; Prefs.radarAfterSweep = true
        h.run("all")
        assertTrue(h.log, h.log.contains("in ⚙ abgeschaltet – übersprungen"))
        assertTrue(h.act.radarOpen())
    }

    @Test fun wifiPrintsClassifiedNetworksMostSevereFirst() {
        val h = Host(ROOM)
        h.run("wlan")
        val log = h.log
        assertTrue(log, log.contains("3 Netze · 1 verdächtig · 0 unklar"))
        // The suspicious camera network gets #1 and is listed before the hotel network.
        assertTrue(log, log.indexOf("[!!] #1 IPC-5G3F1A") in 0 until log.indexOf("Hotel-Gast"))
        assertFalse(log, log.contains("Android drosselt"))
    }

    @Test fun btGathersForGivenSecondsAndClassifies() {
        val h = Host(ROOM)
        // type leaves the five-second scan running; twelve pumps do not end it, only settle does.
        h.type("bt 5")
        assertTrue(h.act.isBusy())
        repeat(12) { h.pump() }
        assertTrue(h.act.isBusy())
        h.settle()
        val log = h.log
        assertTrue(log, log.contains("Bluetooth scannen (5 s, BLE + klassisch)"))
        assertTrue(log, log.contains("2 Geräte · 2 verdächtig · 0 unklar"))
        assertTrue(log, log.contains("AirTag / Find-My") && log.contains("meldet sich als MIKROFON"))
        assertTrue(log, log.contains("Tipp: »track <nr>«"))
    }

    @Test fun btCountsClassicDeviceWithoutConnectPermission() {
        val h = Host(ROOM)
        // Without BLUETOOTH_CONNECT the classic device is still counted.
        shadowOf(h.app as Application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        h.run("bt 5")
        assertTrue(h.log, h.log.contains("2 Geräte ·"))
    }

    @Test fun lanProbesOwnSubnetForCameraServices() {
        serve("127.0.0.77", 8081, "HTTP/1.0 200 OK\r\nServer: DNVRS-Webs\r\n\r\n<html><title>Login</title></html>")
        serve("127.0.0.78", 8888, "HTTP/1.0 200 OK\r\nServer: nginx\r\n\r\n<title>Router</title>")
        serve("127.0.0.79", 8554, "RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n")
        val h = Host("lan 127.0.0.1/24")
        h.run("lan")
        h.pump()
        // The status line is cleared once the probe has ended.
        assertNull(h.act.statusNow())
        val f = h.act.findings.snapshot().associateBy { it.key }
        // The server header alone makes .77 suspicious; .78 stays at 0 but takes its page title;
        // .79 is found only by its RTSP port.
        assertEquals(2, f.getValue("127.0.0.77").level)
        assertTrue(f.getValue("127.0.0.77").reasons.single().contains("DNVRS-Webs"))
        assertEquals(0, f.getValue("127.0.0.78").level)
        assertEquals("Router", f.getValue("127.0.0.78").title)
        assertEquals(listOf("RTSP-Videostream auf Port 8554"), f.getValue("127.0.0.79").reasons)
        // LAN findings carry no signal strength, and the own address is never listed.
        assertTrue(f.values.all { it.src == Src.LAN && it.rssi == null } && "127.0.0.1" !in f)
        val log = h.log
        // A /24 has 254 host addresses; without the own one, 253 are probed.
        assertTrue(log, log.contains("eigene Adresse 127.0.0.1/24 · prüfe 253 Adressen"))
        assertTrue(log, Regex("\\[!!] #\\d+ Login").containsMatchIn(log))
        // No tracking hint, since LAN findings cannot be tracked.
        assertFalse(log, log.contains("»track"))
        h.run("info")
        assertTrue(h.log, h.log.contains("Hotel-WLAN: 127.0.0.1/24"))
    }

    @Test fun lanWithoutConnectionSaysSo() {
        val h = Host()
        h.run("net")
        assertTrue(h.log, h.log.contains("nicht verbunden – »lan« braucht eine WLAN-Verbindung"))
        assertFalse(h.act.isBusy())
    }

    @Test fun trackFollowsBleSignalAndStopEndsIt() {
        val h = Host(ROOM)
        // vibrate must be on before tracking starts, for the 40 ms pulse checked below.
        Prefs.vibrate = true
        h.run("bt")
        h.run("track")
        assertTrue(h.log, h.log.contains("Welches Gerät?"))
        val id = id(h, "AirTag / Find-My")
        // »find« with a # before the number starts tracking just like »track«.
        h.type("find #$id")
        repeat(4) { h.pump() }
        assertTrue(h.log, h.log.contains("Spüre #$id auf: AirTag / Find-My"))
        assertTrue(h.log, h.log.contains("Piepen + Vibration"))
        // At -58 dBm the twelve-cell bar fills seven cells, followed by the trend word and the
        // best value so far.
        assertEquals("#$id  -58dBm  ▮▮▮▮▮▮▮▯▯▯▯▯  ▲ HEISS  (max -58)", h.act.statusNow())
        val vib = h.app.getSystemService(VibratorManager::class.java).defaultVibrator
        assertEquals(40L, shadowOf(vib as Vibrator).milliseconds)
        // Another scan is refused while tracking runs.
        h.type("wifi")
        assertTrue(h.log, h.log.contains("Läuft noch … (»stop« bricht ab)"))
        h.type("stop")
        assertFalse(h.act.isBusy()); assertNull(h.act.statusNow())
        assertTrue(h.log.trimEnd().endsWith("gestoppt."))
    }

    @Test fun trackRefusesLanAndUnknownNumbers() {
        serve("127.0.0.80", 8080, "HTTP/1.0 200 OK\r\nServer: webcam\r\n\r\n")
        val h = Host("lan 127.0.0.1/24")
        h.run("track")
        // Tracking before any Bluetooth or Wi-Fi scan asks for one first.
        assertTrue(h.log, h.log.contains("erst »bt« oder »wifi« scannen"))
        h.run("lan")
        h.run("track ${h.act.findings.snapshot().first { it.key == "127.0.0.80" }.id}")
        assertTrue(h.log, h.log.contains("Nur Bluetooth-LE- und WLAN-Geräte lassen sich orten."))
        // An unknown number is rejected and leaves nothing running.
        h.run("track 99")
        assertTrue(h.log, h.log.contains("#99 gibt es nicht"))
        assertFalse(h.act.isBusy())
    }

    @Test fun stopEndsBluetoothScanWithoutResult() {
        val h = Host(ROOM)
        h.type("sweep")
        h.pump(3000)
        // Stop arrives during the sweep's Bluetooth phase; forty more seconds of pumping show that
        // no device count or summary follows.
        h.type("stop")
        repeat(40) { h.pump(1000) }
        assertFalse(h.act.isBusy())
        assertFalse(h.log, h.log.contains("Geräte ·"))
        assertFalse(h.log, h.log.contains("ERGEBNIS"))
    }

    companion object {
        /**
         * Stub radios: each line gives kind, address and dBm. Wi-Fi lines add MHz, capability
         * flags and SSID, the BLE line adds advertisement data, and the classic line a device
         * class and name. The two Hotel-Gast access points share one SSID on 2,4 and 5 GHz.
         */
        const val ROOM = """
wifi 44:47:CC:21:7E:03 -45 2462 [ESS] IPC-5G3F1A
wifi 98:9B:CB:4A:10:01 -52 2437 [WPA2-PSK-CCMP][ESS] Hotel-Gast
wifi 98:9B:CB:4A:10:02 -66 5180 [WPA2-PSK-CCMP][ESS] Hotel-Gast
ble DC:4E:21:33:44:55 -58 manu=76:1219aa
bt 00:1A:7D:DA:71:13 -63 0x0410 BT-Audio 2"""
    }
}
