/*
 * Drives the activity's overlays through the test Host: the IR camera view, the lens torch view,
 * the network list, the radar map, the back key and launcher shortcuts. Each test builds a Host,
 * optionally from stub scan lines such as ScanTest.ROOM. It types commands with run, taps labelled
 * views with click and advances the main looper with pump or settle. It then asserts on the shown
 * texts, the log, Prefs and the views. Permission answers are fed in by calling
 * onRequestPermissionsResult directly, so the order of request, answer and pump matters.
 */
package de.jalravio.spymon

import android.Manifest
import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Jobs 7, 8, 10, 11, 26, 27: camera, network list, radar, launcher shortcuts, back key. */
@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    /**
     * Only views with isShown count, so texts of a closed or filtered-out overlay that are still
     * attached cannot satisfy an assertion.
     */
    private fun Host.texts() = views<TextView>().filter { it.isShown }.map { it.text.toString() }
    /**
     * Null when no radar view is attached; singleOrNull also gives null if more than one were.
     */
    private fun Host.radar() = views<RadarView>().singleOrNull()

    @Test fun irAsksCameraThenSwitchesAndRemembersFrontCamera() {
        val h = Host()
        shadowOf(h.act.application).denyPermissions(Manifest.permission.CAMERA)
        // With the camera denied, »ir« must ask for it and must not open the IR view yet.
        h.run("ir")
        val req = shadowOf(h.act).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), req.requestedPermissions.toList())
        assertFalse(h.texts().any { it.startsWith("● IR-MODUS") })
        shadowOf(h.act.application).grantPermissions(Manifest.permission.CAMERA)
        // Request code 2 is the camera request here; 0 is PERMISSION_GRANTED, so after the pump
        // the IR view opens on the main camera.
        h.act.onRequestPermissionsResult(2, req.requestedPermissions, intArrayOf(0)); h.pump()
        assertTrue(h.texts().any { it.startsWith("● IR-MODUS (Hauptkamera)") })
        h.click("Frontkamera")
        // The choice of the front camera is persisted, which is why the second »ir« opens directly
        // on it.
        assertTrue(Prefs.irFront)
        h.click("✕ Schließen")
        h.run("ir")
        assertTrue(h.texts().any { it.startsWith("● IR-MODUS (Frontkamera)") })
        // -1 is PERMISSION_DENIED; this later denied answer must end up as a log line.
        h.act.onRequestPermissionsResult(2, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1)); h.pump()
        assertTrue(h.log, h.log.contains("Kamera-Recht fehlt"))
    }

    @Test fun lensShowsTorchViewWithSwitchableRedFilter() {
        val h = Host()
        h.run("linse")
        assertTrue(h.log, h.log.contains("● Linsen-Suche"))
        // The red filter view is found by its background colour alone; single fails the test if no
        // view or more than one view carries it.
        val tint = h.all().single { (it.background as? ColorDrawable)?.color == 0x66FF0000 }
        assertTrue(tint.isShown)
        h.click("Rotfilter"); assertEquals(View.GONE, tint.visibility)
        h.click("Rotfilter"); assertEquals(View.VISIBLE, tint.visibility)
        // Back closes the lens view, and with it the filter view leaves the window.
        h.act.onBackPressed(); h.pump()
        assertFalse(tint.isAttachedToWindow)
    }

    @Test fun netzeFiltersSortsGroupsExpandsAndTracks() {
        // ROOM plus one access point at 5955 MHz gives 3 networks over 4 access points. IPC at
        // 2462 and Hotel-Gast at 2437 count for 2,4 GHz, the second Hotel-Gast at 5180 counts for
        // 5 GHz and the new one for 6 GHz.
        val h = Host(ScanTest.ROOM + "\nwifi 24:6F:28:12:34:56 -71 5955 [WPA2-PSK-CCMP][ESS] ESP_3A4B1C")
        h.run("netze")
        assertTrue(h.texts().contains("3 Netze · 4 Zugangspunkte · 2,4 GHz 2 · 5 GHz 1 · 6 GHz 1"))
        // Keeps only the row titles, with their optional warning or question prefix, out of all
        // shown texts.
        fun titles() = h.texts().filter { it.matches(Regex("(⚠ |\\? )?(IPC|Hotel|ESP).*")) }
        // The default order follows signal strength: -45, -52 and -71 dBm.
        assertEquals(listOf("⚠ IPC-5G3F1A", "Hotel-Gast", "? ESP_3A4B1C"), titles())
        // Grouped, the two Hotel-Gast access points become one row listing both bands and their
        // count.
        assertTrue(h.texts().contains("2,4 GHz + 5 GHz · 2 Zugangspunkte · WPA2 · AVM Audiovisuelles Mar"))
        // The band chips filter the rows: Hotel-Gast has a 5 GHz access point, and ESP is the only
        // 6 GHz one.
        h.click("5 GHz"); assertEquals(listOf("Hotel-Gast"), titles())
        h.click("6 GHz"); assertEquals(listOf("? ESP_3A4B1C"), titles())
        assertTrue(h.texts().contains("6 GHz · Kanal 1 · 20 MHz · WPA2 · Espressif Inc."))
        // The sort button shows the current mode, so tapping »nach Signal« switches to name order
        // and sets netsSortName. The grouping button works the same way.
        h.click("Alle"); h.click("nach Signal")
        assertTrue(Prefs.netsSortName)
        // Name order ignores the warning and question prefixes: ESP, Hotel, IPC.
        assertEquals(listOf("? ESP_3A4B1C", "Hotel-Gast", "⚠ IPC-5G3F1A"), titles())
        h.click("gebündelt")
        assertFalse(Prefs.netsGroup)
        // Ungrouped, each access point gets its own row, so Hotel-Gast appears twice.
        assertEquals(listOf("? ESP_3A4B1C", "Hotel-Gast", "Hotel-Gast", "⚠ IPC-5G3F1A"), titles())
        h.click("einzeln")
        // Tapping a grouped row expands it to one line per access point, with address and signal.
        h.click("Hotel-Gast")
        assertTrue(h.texts().contains("98:9B:CB:4A:10:01  -52 dBm") && h.texts().contains("98:9B:CB:4A:10:02  -66 dBm"))
        val hotel = h.act.findings.snapshot().first { it.key == "98:9B:CB:4A:10:01" }
        // Tracking from the list closes the network view and follows that access point's finding;
        // »stop« ends the tracking so no job outlives the test.
        h.click("🎯 Aufspüren #${hotel.id}")
        assertNull(h.act.netsView())
        assertTrue(h.log, h.log.contains("Spüre #${hotel.id} auf: Hotel-Gast"))
        h.run("stop")
    }

    @Test fun netzeKeepsShowingWhyNothingIsScanned() {
        val h = Host(ScanTest.ROOM, location = false)
        // Three seconds of pumping show that the location hint stays on screen.
        h.run("netze"); h.pump(3000)
        assertTrue(h.texts().contains("Standort ist aus – ohne Standort liefert Android keine WLAN-Netze"))
    }

    @Test fun radarShowsVerdictFiltersCardsAndLiveBluetooth() {
        val h = Host(ScanTest.ROOM)
        h.run("sweep")
        h.click("◉")
        assertTrue(h.act.radarOpen())
        // From ROOM the camera network, the BLE tracker and the audio device are suspicious, out
        // of five findings.
        assertTrue(h.texts().contains("3 verdächtig · 0 unklar · 5 gesamt"))
        val rv = h.radar()!!
        // Badge keys join source and key with a bar, as Prefs.known does; the grouped Hotel-Gast
        // dot carries 2 for its two access points.
        assertEquals(mapOf("WLAN|98:9B:CB:4A:10:01" to 2), rv.badges)
        // Filter: no WLAN, only suspicious; the hidden camera network is warned of.
        h.click("Filter")
        val dlg = ShadowAlertDialog.getLatestAlertDialog()
        // Both taps go to the dialog's own view tree: WLAN is unchecked and »nur auffällige« is
        // checked.
        h.click("WLAN", dlg.window!!.decorView); h.click("nur auffällige", dlg.window!!.decorView)
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); h.pump()
        // The positive button stores the sources without WLAN and level 2. The camera network is
        // the one suspicious finding now hidden, hence the count of 1.
        assertEquals(setOf("BLE", "BT", "LAN"), Prefs.radarSrc); assertEquals(2, Prefs.radarLevel)
        assertTrue(h.texts().contains("⚠ Filter blendet 1 verdächtige Geräte aus"))
        // A tap on a dot opens its card; "Kenn ich" hides it, a tap beside closes the card.
        val bt = h.act.findings.snapshot().first { it.src == Src.BT }
        // pick leaves the card of the found dot open and returns the tapped point, which is tapped
        // again below.
        val (x, y) = pick(rv, bt)
        assertTrue(h.texts().contains("[!!] #${bt.id} BT-Audio 2"))
        assertTrue(h.texts().contains("klassisches Bluetooth-Gerät · nah (-63 dBm)"))
        // Classic Bluetooth devices cannot be tracked, so their card has no tracking button.
        assertFalse(h.texts().contains("🎯 Aufspüren"))
        h.click("✓ Kenn ich")
        assertTrue(Prefs.isKnown(bt))
        assertFalse(h.texts().contains("✓ Kenn ich"))
        // After »Kenn ich« the dot is hidden, so a tap on its former place hits nothing and clears
        // the selection.
        tap(rv, x, y); assertNull(rv.selected)
        // Aufspüren from the card of the Bluetooth LE device.
        val ble = h.act.findings.snapshot().first { it.src == Src.BLE }
        pick(rv, ble)
        h.click("🎯 Aufspüren")
        assertFalse(h.act.radarOpen())
        assertTrue(h.log, h.log.contains("Spüre #${ble.id} auf"))
        h.run("stop")
        // Live Bluetooth dots while »bt« runs; ✕ Konsole closes, ◉ opens again.
        h.run("radar")
        h.click("Sweep"); h.pump(3000)
        assertTrue(h.act.isBusy())
        assertTrue(h.act.findings.snapshot().any { it.src == Src.BLE })
        assertTrue(h.texts().any { it.contains("scanne Bluetooth") })
        // settle lets the sweep end before the map's buttons are tried.
        h.settle()
        h.click("✕ Konsole"); assertFalse(h.act.radarOpen())
        h.click("◉"); assertTrue(h.act.radarOpen())
        h.click("Netze"); assertFalse(h.act.radarOpen()); assertNotNull(h.act.netsView())
    }

    /** Taps the radar over a grid until the finding's dot is selected; its place. */
    private fun pick(rv: RadarView, f: Finding) = (0 until rv.height step 6).flatMap { y -> (0 until rv.width step 6).map { it to y } }
        .first { (x, y) -> tap(rv, x, y); rv.selected == RadarView.id(f) }

    /**
     * A down and an up at the same point and time form one tap, sent straight to the view without
     * the window.
     */
    private fun tap(v: View, x: Int, y: Int) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x.toFloat(), y.toFloat(), 0))
    }

    @Test fun backKeyClosesOverlaysThenLeaves() {
        val h = Host()
        // Each back press first closes the open overlay; only with none open does it finish the
        // activity.
        h.run("map"); h.act.onBackPressed(); assertFalse(h.act.radarOpen())
        h.run("networks"); h.act.onBackPressed(); assertNull(h.act.netsView())
        assertFalse(h.act.isFinishing)
        h.act.onBackPressed(); assertTrue(h.act.isFinishing)
    }

    @Test fun shortcutsWaitForPermissionAnswerButLensDoesNot() {
        // Without granted permissions the radar shortcut waits. The answer IntArray is all zeros,
        // meaning all granted, and only then does the radar open and a sweep start.
        val radar = Host(ScanTest.ROOM, grant = false, action = "de.jalravio.spymon.RADAR")
        assertFalse(radar.act.radarOpen())
        val req = shadowOf(radar.act).lastRequestedPermission
        radar.act.onRequestPermissionsResult(1, req.requestedPermissions, IntArray(req.requestedPermissions.size)); radar.pump()
        assertTrue(radar.act.radarOpen())
        assertTrue(radar.log, radar.log.contains("SWEEP gestartet"))
        // settle after the sweep so no scan runs on into the next Host.
        radar.settle()
        val lens = Host(grant = false, action = "de.jalravio.spymon.LENS")
        // The lens shortcut asks for the camera at once instead of waiting for the start
        // permissions.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(lens.act).lastRequestedPermission.requestedPermissions.toList())
        val nets = Host(action = "de.jalravio.spymon.NETS")
        assertNotNull(nets.act.netsView())
        val sweep = Host(ScanTest.ROOM, action = "de.jalravio.spymon.SWEEP")
        assertTrue(sweep.log, sweep.log.contains("SWEEP gestartet"))
        sweep.settle()
    }
}
