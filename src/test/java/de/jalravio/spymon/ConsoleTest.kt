/*
 * Robolectric tests that drive the app through Host: they type commands, long-press menu anchors,
 * press buttons and work through dialogs. They then check the console log, Prefs, content-resolver
 * inserts, the clipboard, window flags and started intents. Each test builds its own Host, some
 * with the ROOM fixture from ScanTest. run waits through settle until scans have finished, while
 * type returns right away so a scan stays running.
 */
package de.jalravio.spymon

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.provider.MediaStore
import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream

/** Jobs 9, 13–18, 20–25, 28: console commands, menus and dialogs. */
@RunWith(RobolectricTestRunner::class)
class ConsoleTest {
    /**
     * Collects only the TextViews currently shown, so the pages of hidden tabs do not count.
     */
    private fun AlertDialog.texts() = Host.all(window!!.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    @Test fun listGroupsBySourceMostSevereFirst() {
        val h = Host(ScanTest.ROOM)
        h.run("ls")
        // Before any sweep, the list command prints only the hint.
        assertTrue(h.log, h.log.contains("noch nichts gescannt – »sweep«"))
        h.run("sweep")
        h.run("list")
        val list = h.log.substringAfterLast("❯ list")
        // Takes the group headings "● SRC (n)" from the part of the log after the last list
        // command; ROOM yields 3 WLAN, 1 BLE and 1 BT in that order.
        val heads = Regex("● (\\w+) \\((\\d)\\)").findAll(list).map { it.value }.toList()
        assertEquals(listOf("● WLAN (3)", "● BLE (1)", "● BT (1)"), heads)
        // Within the list, the camera network comes before the two guest networks, and those two
        // appear in id order.
        assertTrue(list, list.indexOf("IPC-5G3F1A") < list.indexOf("#2 Hotel-Gast") && list.indexOf("#2 Hotel-Gast") < list.indexOf("#3 Hotel-Gast"))
    }

    @Test fun clearEmptiesConsoleButKeepsLog() {
        val h = Host()
        // The console view is found by its banner before cls empties it.
        val tv = h.views<TextView>().first { it.text.startsWith("✻ SpyMon") }
        h.run("cls")
        assertEquals("", tv.text.toString())
        // cls empties the view, but the log behind it still holds the banner.
        assertTrue(h.log.contains("SpyMon v1.5"))
    }

    @Test fun saveWritesReportIntoDownloads() {
        val h = Host()
        val out = ByteArrayOutputStream()
        val cr = shadowOf(h.act.contentResolver)
        // Registers an output stream for the URI the first Downloads insert returns, so the report
        // written there lands in out.
        cr.registerOutputStream(android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), out)
        h.run("save")
        val v = cr.insertStatements.single().contentValues
        // The file name must match 8 digits, an underscore and 4 digits.
        assertTrue(v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("SpyMon_\\d{8}_\\d{4}\\.txt")))
        assertEquals("Download/SpyMon", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        val text = out.toString("UTF-8")
        assertTrue(text, text.startsWith("SpyMon 1.5 – Bericht ") && text.contains("Hersteller-DB"))
        assertTrue(h.log, h.log.contains("gespeichert: Download/SpyMon/SpyMon_"))
    }

    @Test fun shareOffersReportInChooser() {
        val h = Host()
        h.run("share")
        // share starts a chooser that wraps a send intent; its text includes the echo of the share
        // command itself.
        val chooser = shadowOf(h.act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("❯ share"))
    }

    @Test fun quickMenuOffersScansTrackAndCopiesLog() {
        val h = Host(ScanTest.ROOM)
        h.run("wifi")
        // Long-pressing the prompt opens the quick menu as a popup; pump lets it appear.
        h.views<TextView>().first { it.text.toString() == "❯ " }.performLongClick(); h.pump()
        val pop = shadowOf(h.act.application).latestPopupWindow
        fun items() = Host.all(pop.contentView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(items().containsAll(listOf("SCHNELLSCAN", "🔵  Bluetooth (25 s)", "🎯  Aufspüren: #1 IPC-5G3F1A", "📋  Alles kopieren")))
        // While nothing is running, the menu offers no stop entry.
        assertTrue(items().none { it.contains("Stopp") })
        h.click("📋  Alles kopieren", pop.contentView)
        val clip = h.act.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("IPC-5G3F1A") && clip.startsWith("✻ SpyMon v1.5"))
        assertTrue(h.log, h.log.contains("Konsole kopiert ("))
        // type does not settle, so the Bluetooth scan is still running when the sweep button is
        // long-pressed and its menu offers stop.
        h.type("bt")
        h.views<TextView>().first { it.text.toString() == "sweep" }.performLongClick(); h.pump()
        h.click("⏹  Stopp", shadowOf(h.act.application).latestPopupWindow.contentView)
        assertTrue(h.log.contains("gestoppt."))
    }

    @Test fun settingsSaveWritesPrefsCancelDrops() {
        val h = Host()
        h.click("⚙")
        var d = ShadowAlertDialog.getLatestAlertDialog()
        h.click("+", d.window!!.decorView); h.click("groß", d.window!!.decorView)
        // Cancel drops the changes, so the defaults of 25 s and font 1 stay.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); h.pump()
        assertEquals(25, Prefs.btSecs); assertEquals(1, Prefs.font)
        h.run("einstellungen")
        d = ShadowAlertDialog.getLatestAlertDialog()
        h.click("+", d.window!!.decorView); h.click("groß", d.window!!.decorView)
        h.views<android.widget.Switch>(d.window!!.decorView).first { it.text.startsWith("Display bleibt an") }.isChecked = false
        // Saving keeps both changes: "+" raised the Bluetooth time by 5 s to 30, and "groß" set
        // font 2. The keep-screen-on switch was turned off.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); h.pump()
        assertEquals(30, Prefs.btSecs); assertEquals(2, Prefs.font)
        // Font 2 means 13 sp console text.
        assertEquals(13f * h.act.resources.displayMetrics.scaledDensity, h.views<TextView>().first { it.text.startsWith("✻ SpyMon") }.textSize)
        assertEquals(0, h.act.window.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertTrue(h.log.contains("Einstellungen gespeichert"))
        h.run("opt")
        // "App beenden" in the options dialog finishes the activity.
        h.click("App beenden", ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
        assertTrue(h.act.isFinishing)
    }

    @Test fun helpTipsInfoAndUnknownPrintToConsole() {
        val h = Host()
        h.run("?")
        assertTrue(h.log, h.log.contains("● Befehle") && h.log.contains("lan          Hotel-WLAN nach Kameras absuchen"))
        assertTrue(h.log.contains("[!!] verdächtig  [ ?] unklar  [ok] harmlos"))
        h.run("tipps")
        assertTrue(h.log.contains("□ Spiegel: Fingernagel drauf"))
        h.run("info")
        assertTrue(h.log, h.log.contains("WLAN an: true · Standort an: true") && h.log.contains("Hotel-WLAN: nicht verbunden"))
        // Only the first word is reported, in lower case.
        h.run("Foo bar")
        assertTrue(h.log.contains("Unbekannt: foo – »help«"))
    }

    @Test fun helpDialogTabsAndAboutLinks() {
        val h = Host()
        h.click("?")
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(d.texts().contains("So geht der Zimmer-Check"))
        h.click("Befehle", d.window!!.decorView)
        // first throws if no shown text contains the phrase, so the test passes as soon as one
        // such text exists on the commands tab.
        assertTrue(d.texts().contains("Kamera-Dienste im LAN".let { t -> d.texts().first { it.contains(t) } }))
        h.click("Changelog", d.window!!.decorView)
        assertTrue(d.texts().contains("Version 1.5"))
        d.dismiss()
        h.run("über")
        val about = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(about.texts().contains("SpyMon 1.5"))
        // The source link in the about dialog starts an ACTION_VIEW intent for that address.
        h.click("🔗 Quellcode: quellcode.example/spymon", about.window!!.decorView)
        val view = shadowOf(h.act.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action); assertEquals("https://quellcode.example/spymon", view.dataString)
    }

    @Test fun exitStopsAndRemovesTask() {
        val h = Host(ScanTest.ROOM)
        // type leaves the Bluetooth scan running, so quit has to stop it before finishing.
        h.type("bt")
        h.run("quit")
        assertTrue(h.act.isFinishing)
        assertTrue(h.log.contains("gestoppt."))
    }

    @Test fun arrowUpBringsBackLastCommand() {
        val h = Host()
        h.run("tips")
        val input = h.views<EditText>().single()
        // Sending the command clears the input box.
        assertEquals("", input.text.toString())
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertEquals("tips", input.text.toString())
    }
}
