/*
 * Checks the rules beneath the scans with fixed inputs. These are Wi-Fi and Bluetooth
 * classification into levels 0 to 2 with reasons; the band, channel and security of Net; signal
 * bars and distance words; finding id reuse; random-MAC detection; Prefs clamping; and the
 * console's fill line. Wi-Fi cases are built directly as ScanResult objects and passed to the
 * activity's classifier. Bluetooth cases go through stub lines and a real »bt« run, so the
 * findings list itself is checked. Every expected reason string must match exactly.
 */
package de.jalravio.spymon

import android.net.wifi.ScanResult
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the scans rest on: classification, bands and security, formatting, ids, settings. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Every test network sits on 2437 MHz with WPA2 unless caps says otherwise, so band and
     * security change only where a case needs it.
     */
    private fun wifi(bssid: String, ssid: String, level: Int, caps: String = "[WPA2-PSK-CCMP]") =
        ScanResult().apply { BSSID = bssid; SSID = ssid; this.level = level; frequency = 2437; capabilities = caps }

    @Test fun wifiClassification() {
        val w = Host().act.wifiScan()
        fun check(r: ScanResult, level: Int, vararg reasons: String) =
            w.classify(r).let { assertEquals(r.SSID, level, it.level); assertEquals(r.SSID, reasons.toList(), it.reasons) }
        check(wifi("02:00:00:00:00:01", "IPC-1234", -70), 2, "Name typisch für WLAN-Kamera")
        check(wifi("02:00:00:00:00:02", "Flur_Webcam", -70), 1, "Name enthält Kamera-Begriff")
        // A bare ESP in the name gives no reason, while a tuya prefix counts as an IoT module.
        check(wifi("02:00:00:00:00:03", "Haus-ESP_1", -70), 0)
        check(wifi("02:00:00:00:00:03", "tuya_AB12", -70), 1, "Name typisch für Bastel-/IoT-Modul")
        check(wifi("44:47:CC:00:00:01", "Gast", -70), 2, "Hersteller baut Überwachungskameras")
        check(wifi("24:6F:28:00:00:01", "Home", -70), 1, "IoT-Chip-Hersteller (oft in Billigkameras)")
        // A hidden network counts as very near at -60 dBm but not at -61, so the bound is
        // inclusive.
        check(wifi("02:00:00:00:00:04", "", -60), 1, "verstecktes Netz, sehr nah")
        check(wifi("02:00:00:00:00:05", "", -61), 0)
        // Name, open network and -48 dBm each add their own reason, in this order.
        check(wifi("02:00:00:00:00:06", "cam-1", -48, "[ESS]"), 2, "Name typisch für WLAN-Kamera",
            "offenes Netz (Einrichtungsmodus?)", "Signal sehr stark → vermutlich im Zimmer")
        // An open, strong network without a suspicious name stays at level 0.
        check(wifi("02:00:00:00:00:07", "Cafe", -40, "[ESS]"), 0)
        // Wi-Fi Direct names get a reason but keep level 0.
        check(wifi("02:00:00:00:00:08", "DIRECT-7A-HP", -70), 0, "WLAN-Direct (Drucker/TV/Handy)")
        // The detail line joins the address, then the random-MAC note or the vendor, then the band
        // and »offen« for open networks, with two spaces between parts.
        assertEquals("02:00:00:00:00:08  zufällige MAC  2.4GHz", w.classify(wifi("02:00:00:00:00:08", "x", -70)).detail)
        assertEquals("24:6F:28:00:00:01  Espressif Inc.  2.4GHz offen", w.classify(wifi("24:6F:28:00:00:01", "x", -70, "[ESS]")).detail)
    }

    @Test fun bluetoothClassification() {
        val h = Host("""
ble C1:00:00:00:00:01 -70 manu=76:1219
ble C1:00:00:00:00:02 -70 manu=76:1205
ble C1:00:00:00:00:03 -70 manu=76:0215
ble C1:00:00:00:00:04 -45 uuid=FD5A
ble C1:00:00:00:00:05 -70 sdata=FEEC:01
ble C1:00:00:00:00:06 -70 uuid=FE33
ble C1:00:00:00:00:07 -70 sdata=FEAA:41
ble C1:00:00:00:00:08 -70 sdata=FEAA:10
ble C1:00:00:00:00:09 -70 name=Mini Spy Cam
ble C1:00:00:00:00:0A -70 name=HC-05
ble 44:47:CC:00:00:0B -70 name=Doorbell
ble C1:00:00:00:00:0C -55
ble C1:00:00:00:00:0D -75
ble C1:00:00:00:00:0E -70 manu=117:01
bt 00:1A:7D:00:00:10 -70 0x0430 Cam
bt 00:1A:7D:00:00:11 -70 0x0400 Box
bt 00:1A:7D:00:00:12 -70 0x020C""")
        // Scans the stub for 10 seconds. Findings are keyed by the last two characters of their
        // address, so each stub line is found by its counter.
        h.run("bt 10")
        val f = h.act.findings.snapshot().associateBy { it.key.takeLast(2) }
        // A null reason means the finding must carry no reasons at all.
        fun check(k: String, src: Src, level: Int, title: String, reason: String? = null) = f.getValue(k).let {
            assertEquals(k, src, it.src); assertEquals(k, level, it.level); assertEquals(k, title, it.title)
            if (reason != null) assertTrue("$k ${it.reasons}", reason in it.reasons) else assertTrue("$k ${it.reasons}", it.reasons.isEmpty())
        }
        check("01", Src.BLE, 2, "AirTag / Find-My", "Apple-Tracker, vom Besitzer GETRENNT")
        check("02", Src.BLE, 1, "AirTag / Find-My", "Apple Find-My-Gerät (Besitzer in der Nähe?)")
        check("03", Src.BLE, 1, "iBeacon", "iBeacon-Sender")
        check("04", Src.BLE, 2, "Samsung SmartTag", "Signal sehr stark → vermutlich im Zimmer")
        check("05", Src.BLE, 2, "Tile-Tracker", "Tile-Tracker")
        check("06", Src.BLE, 2, "Chipolo", "Chipolo-Tracker")
        check("07", Src.BLE, 2, "Google-Find-Hub-Tag", "Tracker im Google-Netzwerk")
        check("08", Src.BLE, 1, "Eddystone-Beacon", "Beacon-Sender")
        check("09", Src.BLE, 2, "Mini Spy Cam", "Name deutet auf Kamera/Mikro/Tracker")
        check("0A", Src.BLE, 1, "HC-05", "Bastel-Funkmodul (HC-05, ESP32 …)")
        check("0B", Src.BLE, 2, "Doorbell", "Hersteller baut Überwachungstechnik")
        // An unnamed unknown device rises to level 1 at -55 dBm but stays at 0 at -75.
        check("0C", Src.BLE, 1, "‹unbekannt›", "unbekanntes Gerät ohne Namen, ganz nah")
        check("0D", Src.BLE, 0, "‹unbekannt›")
        check("0E", Src.BLE, 0, "Samsung-Gerät")
        check("10", Src.BT, 2, "Cam", "meldet sich als KAMERA")
        check("11", Src.BT, 1, "Box", "Audio-Gerät ohne Kategorie")
        check("12", Src.BT, 0, "Telefon")
        assertEquals("44:47:CC:00:00:0B  Hangzhou Hikvision Digital Technology Co.,Ltd.", f.getValue("0B").detail)
        // For an unknown vendor the detail line shows the random-address note instead.
        assertEquals("C1:00:00:00:00:0D  zufällige Adresse", f.getValue("0D").detail)
    }

    @Test fun netBandsChannelsAndSecurityOrder() {
        fun net(freq: Int) = Net(null, "x", -60, freq, null, "", null, null, null)
        // The expected channels follow the usual formulas. (2437-2407)/5 is 6, and 2484 is channel
        // 14; (5180-5000)/5 is 36; (7115-5950)/5 is 233. 2300 lies in no band and gives 0.
        assertEquals(listOf(1, 6, 13, 14, 36, 165, 1, 233, 0), listOf(2412, 2437, 2472, 2484, 5180, 5825, 5955, 7115, 2300).map { net(it).channel })
        // 2484 is still 2,4 GHz, 4900 is 5 GHz and 5925 is 6 GHz.
        assertEquals(listOf("2,4 GHz", "5 GHz", "6 GHz"), listOf(2484, 4900, 5925).map { net(it).band })
        assertEquals(listOf(2, 5, 6), listOf(2412, 5180, 6000).map { net(it).bandKey })
        // SAE together with PSK reads as the mixed mode, OWE and EAP get their own labels, and a
        // bare [ESS] means open.
        assertEquals(listOf("WPA2/WPA3", "WPA3", "OWE (verschlüsselt, ohne Passwort)", "WPA2-Enterprise", "WPA2", "WPA (alt)", "WEP (unsicher)", "offen"),
            listOf("[RSN-PSK+SAE-CCMP]", "[RSN-SAE-CCMP]", "[RSN-OWE-CCMP]", "[WPA2-EAP-CCMP]", "[RSN-PSK-CCMP]", "[WPA-PSK-TKIP]", "[WEP]", "[ESS]").map { Net.security(it) })
        // -101 gives 0, -75 gives 50 and -49 gives 100, matching a linear scale from -100 to -50
        // that is clamped at both ends.
        assertEquals(listOf(0, 50, 100), listOf(-101, -75, -49).map { Net.pct(it) })
    }

    @Test fun barsAndDistance() {
        // Five cells by default and an empty string for no signal; -65 fills two cells of five but
        // six of twelve.
        assertEquals(listOf("", "▯▯▯▯▯", "▮▮▯▯▯", "▮▮▮▮▯", "▮▮▮▮▮"), listOf(null, -100, -65, -41, -30).map { Fmt.bars(it) })
        assertEquals("▮▮▮▮▮▮▯▯▯▯▯▯", Fmt.bars(-65, 12))
        // -50 is very near, -65 near, -80 middle and -81 already far.
        assertEquals(listOf("", "sehr nah", "nah", "mittel", "weit"), listOf(null, -50, -65, -80, -81).map { Fmt.dist(it) })
    }

    @Test fun findingsKeepIdPerSourceAndKey() {
        val all = Findings()
        // put returns the stored finding. A second put with the same source and key keeps that
        // object and its id, takes the new title and level, and drops the old reasons.
        val a = all.put(Finding(Src.WLAN, "k").apply { title = "alt"; reasons += "r" })
        // The same key under another source is a separate finding with id 2.
        val b = all.put(Finding(Src.BLE, "k"))
        val a2 = all.put(Finding(Src.WLAN, "k").apply { title = "neu"; level = 2 })
        assertSame(a, a2); assertEquals(1, a.id); assertEquals(2, b.id)
        assertEquals("neu", a.title); assertEquals(2, a.level); assertTrue(a.reasons.isEmpty())
        // reset empties the list and restarts numbering at 1.
        all.reset(); assertEquals(1, all.put(Finding(Src.LAN, "x")).id)
    }

    @Test fun randomMacsAndPrefsClamping() {
        // DA and 02 have the locally administered bit of the first octet set and 00 does not; null
        // and unparsable input count as not random.
        assertEquals(listOf(true, true, false, false, false), listOf("DA:A1:19:00:00:00", "02-00", "00:22:72", null, "Z").map { Oui.isRandom(it) })
        Prefs.init(RuntimeEnvironment.getApplication())
        // btSecs is clamped to 10..120 seconds.
        Prefs.btSecs = 5; assertEquals(10, Prefs.btSecs)
        Prefs.btSecs = 500; assertEquals(120, Prefs.btSecs)
        // Font index 7 is clamped to 2, and index 2 maps to 13 sp.
        Prefs.font = 7; assertEquals(2, Prefs.font); assertEquals(13f, Prefs.fontSp)
        val k = Finding(Src.WLAN, "aa")
        // Marking twice stores one entry, source and key joined by a bar; the same key under
        // another source stays unknown.
        Prefs.setKnown(k, true); Prefs.setKnown(k, true); assertEquals(setOf("WLAN|aa"), Prefs.known)
        assertFalse(Prefs.isKnown(Finding(Src.BLE, "aa")))
        Prefs.setKnown(k, false); assertFalse(Prefs.isKnown(k))
    }

    @Test fun consoleFillEndsAtRightEdge() {
        val ctx = RuntimeEnvironment.getApplication()
        val tv = TextView(ctx)
        val c = Console(tv, ScrollView(ctx))
        val ch = tv.paint.measureText("─")
        // A width of ten and a half dash glyphs must give nine dashes.
        c.availPx = { (ch * 10.5f).toInt() }
        c.fill("", "─", 0)
        // With no width left, the text is printed without any fill.
        c.availPx = { 0 }
        c.fill("ab", "─", 0)
        // Each fill call ends its own line in the log.
        assertEquals("─".repeat(9) + "\nab\n", c.log.toString())
    }
}
