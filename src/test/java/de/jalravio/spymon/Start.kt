package de.jalravio.spymon

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: SpyMon run as a user runs it, with Robolectric as its host (README, "Start").
 * Not part of the test run. Properties: cmds ("sweep;list"), action (a shortcut action),
 * deny (permissions left denied), location ("off": location switched off), png (screenshot file),
 * room (default stubs/room.txt).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
class Start {
    @Test fun run() {
        val deny = System.getProperty("deny") != null
        val h = Host(File(System.getProperty("room") ?: "stubs/room.txt").readText(), grant = !deny,
            action = System.getProperty("action")?.takeIf { it.isNotBlank() }, autoUpdate = true,
            location = System.getProperty("location") != "off")
        // A user who taps "Deny": the permission request is answered.
        shadowOf(h.act).lastRequestedPermission?.let { r ->
            h.act.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, IntArray(r.requestedPermissions.size) { -1 })
        }
        h.settle()
        var shown = 0
        fun show() { println(h.log.substring(shown).trimEnd('\n')); shown = h.log.length; h.act.statusNow()?.let { println("  [Statuszeile] $it") } }
        println(); show()
        System.getProperty("cmds").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { h.run(it); show() }
        repeat(8) { h.pump() }
        show()
        val app = shadowOf(h.act.application)
        generateSequence { app.nextStartedActivity }.forEach { println("gestartet: $it ${it.dataString ?: ""} ${it.extras?.let { e -> e.keySet().associateWith { k -> e.get(k) } } ?: ""}") }
        System.getProperty("png")?.takeIf { it.isNotBlank() }?.let { path ->
            val v = h.act.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            File(path).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Bildschirm: $path")
        }
    }
}
