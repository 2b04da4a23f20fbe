/*
 * Shows a full-screen camera preview layered over the activity's root view, either with a
 * switchable main or front camera or, in torch mode, with the lamp lit and a toggleable tint
 * overlay. show() builds the views and waits for the TextureView surface; open() then picks a
 * camera by facing and a preview size and opens it on the private handler thread, and preview()
 * starts a repeating request. switchCam() closes the camera on that thread and reopens it from the
 * UI thread, while close() releases everything and removes the views.
 */
package de.jalravio.spymon

import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.HandlerThread
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

// ---------- Kamera-Ansicht ----------
// IR-Modus: Vorschau der Haupt- oder Frontkamera, umschaltbar ueber die Leiste.
// Linsen-Suche: Vorschau mit eingeschalteter Lampe und abschaltbarem Rotfilter ueber dem Bild.
class CamView(private val a: MainActivity, private var front: Boolean, private val torch: Boolean, private val ir: Boolean = !torch) {
    private val frame = FrameLayout(a)
    private val tv = TextureView(a)
    private var tint: View? = null
    private lateinit var hint: TextView
    private var session: CameraCaptureSession? = null
    private var device: CameraDevice? = null
    /**
     * Started at construction, so each instance must reach close() to stop it; camera and session
     * callbacks all run on this thread's handler.
     */
    private val thread = HandlerThread("cam").apply { start() }
    private val handler = Handler(thread.looper)
    private var camBar: LinearLayout? = null

    fun show() {
        frame.setBackgroundColor(Col.BG); frame.isClickable = true
        frame.addView(tv, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))

        if (torch) {                                            // Linsen-Suche: Rotfilter ueber dem Bild
            tint = View(a).apply { setBackgroundColor(0x66_FF0000) }
            frame.addView(tint, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }

        hint = TextView(a).apply {
            typeface = Typeface.MONOSPACE; textSize = 12f; setTextColor(Col.FG); setBackgroundColor(0xCC_0E0B09.toInt()); setPadding(28, 20, 28, 20)
            text = if (!torch) irText()
            else "● LINSEN-SUCHE (Lampe + Rotfilter)\n  Raum abdunkeln, Handy auf Augenhöhe,\n  langsam schwenken. Eine Linse glitzert als\n  kleiner heller Punkt, der beim Bewegen\n  ›mitwandert‹. Nah ran an Verdächtiges!"
        }
        frame.addView(hint, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP))

        // Button order matters: paintBar() treats index 0 as main camera and index 1 as front
        // camera.
        camBar = if (torch) a.btnRow(
            "Rotfilter" to { tint?.run { visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE } },
            "✕ Schließen" to { a.closeCam() }
        ) else a.btnRow(
            "Hauptkamera" to { switchCam(false) },
            "Frontkamera" to { switchCam(true) },
            "✕ Schließen" to { a.closeCam() }
        )
        camBar!!.setPadding(a.dp(8), 0, a.dp(8), a.dp(16))
        frame.addView(camBar, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        paintBar()

        a.root.addView(frame, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        tv.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            // open() runs only once the surface exists, because it sets the texture's buffer size
            // and preview() builds its Surface from it.
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) = open()
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
    }

    private fun irText(): String {
        val cam = if (front) "Frontkamera" else "Hauptkamera"
        return "● IR-MODUS ($cam)\n  Licht im Zimmer AUS. Langsam schwenken:\n  Rauchmelder, Wecker, Ladegeräte, TV, Bilder,\n  Lüftung, Steckdosen. Lila/weiße Punkte = IR!\n  Erst testen: TV-Fernbedienung in die Kamera\n  halten, Taste drücken – blinkt es, sieht diese\n  Kamera IR. Sonst die andere Kamera nehmen."
    }

    private fun paintBar() {
        val bar = camBar ?: return
        // Only in IR mode: marks the button for the active facing as selected and the other as
        // not.
        if (ir) { a.sel(with(a) { bar.btns }[0], !front); a.sel(with(a) { bar.btns }[1], front) }
    }

    private fun switchCam(toFront: Boolean) {
        // Picking the camera already shown does nothing, so there is no needless reopen.
        if (toFront == front) return
        // The choice is saved to Prefs.irFront, and the hint and buttons update at once, before
        // the camera has actually switched.
        front = toFront; Prefs.irFront = toFront; hint.text = irText(); paintBar()
        // Closing runs on the camera thread so it queues behind pending camera callbacks; the
        // reopen goes back to the UI thread and is skipped if the texture is gone.
        handler.post {
            try { session?.close() } catch (_: Exception) {}; try { device?.close() } catch (_: Exception) {}
            session = null; device = null
            a.runOnUiThread { if (tv.isAvailable) open() }
        }
    }

    private fun open() {
        try {
            val cm = a.getSystemService(CameraManager::class.java)
            val want = if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
            // Takes the first camera whose lens faces the wanted way, else the first listed; an
            // empty list throws and ends in the error log below.
            val camId = cm.cameraIdList.firstOrNull {
                cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == want
            } ?: cm.cameraIdList.first()
            val map = cm.getCameraCharacteristics(camId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            // Largest output by area within 1920x1080; of 4000x3000, 1920x1080 and 1280x720 it
            // takes 1920x1080. If none fit, the first listed size is used.
            val size = map.getOutputSizes(SurfaceTexture::class.java)
                .filter { it.width <= 1920 && it.height <= 1080 }.maxByOrNull { it.width * it.height }
                ?: map.getOutputSizes(SurfaceTexture::class.java)[0]
            a.runOnUiThread {
                val fw = frame.width
                // Height is frame width times size.width/size.height: a frame 1080 wide with
                // 1920x1080 output gets 1080x1920.
                tv.layoutParams = FrameLayout.LayoutParams(fw, fw * size.width / size.height, Gravity.CENTER)
            }
            // Must be set before the session is created so the camera renders at the chosen size.
            tv.surfaceTexture!!.setDefaultBufferSize(size.width, size.height)
            cm.openCamera(camId, object : CameraDevice.StateCallback() {
                // The device is kept so switchCam() and close() can release it.
                override fun onOpened(d: CameraDevice) { device = d; preview(d) }
                override fun onDisconnected(d: CameraDevice) { d.close() }
                override fun onError(d: CameraDevice, e: Int) { d.close(); a.con.err("Kamera-Fehler $e") }
            }, handler)
        } catch (e: Exception) { a.con.err("Kamera: ${e.message}") }
    }

    private fun preview(d: CameraDevice) {
        val s = Surface(tv.surfaceTexture)
        val req = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        req.addTarget(s)
        req.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        req.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
        // Torch mode keeps the lamp lit for the whole preview; FLASH_MODE takes effect because AE
        // mode is ON rather than a flash auto mode.
        if (torch) req.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
        d.createCaptureSession(listOf(s), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(sess: CameraCaptureSession) {
                session = sess
                // The session is kept for later closing; a failing repeating request is ignored
                // silently.
                try { sess.setRepeatingRequest(req.build(), null, handler) } catch (_: Exception) {}
            }
            override fun onConfigureFailed(sess: CameraCaptureSession) { a.con.err("Kamera-Vorschau fehlgeschlagen") }
        }, handler)
    }

    /**
     * Session is closed before device; quitSafely still lets callbacks already queued on the
     * camera thread run.
     */
    fun close() {
        try { session?.close() } catch (_: Exception) {}
        try { device?.close() } catch (_: Exception) {}
        thread.quitSafely()
        a.root.removeView(frame)
    }
}
