/*
 * Serves update data from an in-process HTTP server on a free loopback port, which the Host finds
 * through its update stub line. It checks the announcement, the download dialog, the release
 * fallback, the offline message and the version comparison. Tests fill files with paths and JSON
 * bodies before a check is triggered, and the server is stopped after each test.
 */
package de.jalravio.spymon

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.InetSocketAddress

/** Job 19: the update check against a server on loopback, and its version rule. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * Request path to response body; any path not in the map gets a 404 with an empty body.
     */
    private val files = HashMap<String, String>()
    /**
     * Port 0 lets the system pick a free port, read back through server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            val b = files[x.requestURI.path]?.toByteArray()
            // The length is sent before the body, so the bytes must be known first.
            x.sendResponseHeaders(if (b == null) 404 else 200, (b?.size ?: 0).toLong())
            b?.let { x.responseBody.write(it) }; x.close()
        }
        start()
    }
    private val room = "update http://127.0.0.1:${server.address.port}"
    @After fun stop() = server.stop(0)

    @Test fun newerVersionIsAnnouncedAndDownloadOpensBrowser() {
        files["/downloads/spymon.json"] = """{"version":"1.6","download":"http://127.0.0.1/spymon-1.6.apk","page":"http://127.0.0.1/"}"""
        // autoUpdate makes the check run at start, and settle waits for it.
        val h = Host(room, autoUpdate = true)
        h.settle()
        assertTrue(h.log, h.log.contains("⬆ Neue Version 1.6 verfügbar – oben »⬆ Update«"))
        val chip = h.views<TextView>().first { it.text == "⬆ Update" }
        assertEquals(View.VISIBLE, chip.visibility)
        h.run("update")
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(d).message.startsWith("Version 1.6 ist verfügbar (installiert: 1.5)"))
        // Confirming the dialog opens the download link in a viewing activity.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); h.pump()
        val view = shadowOf(h.act.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action); assertEquals("http://127.0.0.1/spymon-1.6.apk", view.dataString)
    }

    @Test fun sameVersionIsCurrentAndReleaseIsTheFallback() {
        files["/downloads/spymon.json"] = """{"version":"1.5"}"""
        val h = Host(room)
        h.run("update")
        assertTrue(h.log, h.log.contains("✓ v1.5 ist aktuell"))
        h.run("settings")
        val texts = Host.all(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        // The settings dialog shows the result together with the time of the last check.
        assertTrue(texts.toString(), texts.any { it.matches(Regex("1\\.5 ist aktuell · geprüft \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d")) })
        files.clear()
        // With the JSON gone, the check falls back to the release endpoint, and the tag v1.7
        // becomes version 1.7.
        files["/repos/spymon-dev/spymon/releases/latest"] = """{"tag_name":"v1.7","html_url":"http://127.0.0.1/r","assets":[{"name":"SpyMon-1.7.APK","browser_download_url":"http://127.0.0.1/a.apk"}]}"""
        h.click("Jetzt prüfen", ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
        h.settle()
        assertEquals("1.7", Update.latest(h.act)); assertTrue(Update.available(h.act))
    }

    @Test fun noServerIsReported() {
        val h = Host(room)
        // Stopping the server before the check makes it unreachable.
        server.stop(0)
        h.run("update")
        assertTrue(h.log, h.log.contains("Update-Server nicht erreichbar – Internet prüfen"))
        assertFalse(Update.available(h.act))
    }

    @Test fun newerComparesNumericPartsDroppingV() {
        // Parts compare as numbers, so 1.10 beats 1.9.
        assertTrue(Update.newer("1.10", "1.9"))
        assertTrue(Update.newer("v1.6", "1.5"))
        // A leading v or V is dropped on either side.
        assertTrue(Update.newer("V2", "1.9.9"))
        // An extra part wins only when it is nonzero: 1.5.1 is newer than 1.5, but 1.5.0 is not.
        assertTrue(Update.newer("1.5.1", "1.5"))
        assertFalse(Update.newer("1.5.0", "1.5"))
        assertFalse(Update.newer("1.5", "v1.6"))
    }
}
