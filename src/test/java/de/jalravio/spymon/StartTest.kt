/*
 * Checks what the activity shows at start: the banner with version and vendor database size, the
 * permission request and its printed answer, and vendor lookup through »oui«. A Host without stub
 * radios is enough for each test.
 */
package de.jalravio.spymon

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test fun bannerShowsVersionAndVendorCount() {
        val h = Host()
        val log = h.log
        assertTrue(log, log.contains("SpyMon v1.5"))
        val n = Regex("Hersteller-DB: (\\d+) Einträge").find(log)!!.groupValues[1].toInt()
        assertTrue("$n", n > 10_000)
        assertTrue(log, log.contains("Berechtigungen ok"))
        // Once the activity is destroyed, nothing of it runs on the main looper any more.
        h.ctl.pause().stop().destroy()
        // Idling for a second lets any due task run; a zero next task time then means none is
        // left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test fun permissionsAskedAnswerPrintedLocationWarned() {
        val h = Host(grant = false, location = false)
        val req = shadowOf(h.act).lastRequestedPermission
        assertEquals(1, req.requestCode)
        // Every entry of PERMS except the last is requested at start, with request code 1.
        assertEquals(Host.PERMS.dropLast(1), req.requestedPermissions.toList())
        assertTrue(h.log, h.log.contains("! Standort einschalten – sonst kein WLAN/BT-Scan!"))
        // The denials at the third and fifth positions must be named in the printed answer.
        h.act.onRequestPermissionsResult(1, req.requestedPermissions, intArrayOf(0, 0, -1, 0, -1)); h.pump()
        assertTrue(h.log, h.log.contains("✗ Fehlt: BLUETOOTH_SCAN, NEARBY_WIFI_DEVICES – Scans eingeschränkt"))
    }

    @Test fun ouiNamesTheRegisteredVendor() {
        val h = Host()
        h.run("oui 00:22:72:11:22:33")
        assertTrue(h.log, h.log.contains("00:22:72:11:22:33 → American Micro-Fuel Device Corp."))
        // A locally administered address has no registered vendor.
        h.run("oui 02:00:00:00:00:01")
        assertTrue(h.log, h.log.contains("→ unbekannt"))
    }
}
