/*
 * Draws a fixed 30×20 dp five-bar meter. Setting rssi triggers a redraw. onDraw fills bars from
 * the left according to dBm thresholds, colours filled bars with Net.qColor, and dims the rest.
 */
package de.jalravio.spymon

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** 5-Balken-Signalstärke. */
class SignalBars(ctx: Context, private val dp: (Int) -> Int) : View(ctx) {
    /**
     * The default of -100 draws zero filled bars.
     */
    var rssi: Int = -100; set(v) { field = v; invalidate() }
    private val p = Paint(Paint.ANTI_ALIAS_FLAG); private val rc = RectF()
    override fun onMeasure(w: Int, h: Int) { setMeasuredDimension(dp(30), dp(20)) }
    override fun onDraw(c: Canvas) {
        // For example, -70 dBm passes -75 but not -67, so 3 bars are filled. Anything at or below
        // -95 fills none.
        val filled = when { rssi >= -55 -> 5; rssi >= -67 -> 4; rssi >= -75 -> 3; rssi >= -85 -> 2; rssi > -95 -> 1; else -> 0 }
        // Four gaps sit between the five bars. With a 30 dp width and 2 dp gaps, each bar is 4.4
        // dp wide.
        val gap = dp(2).toFloat(); val bw = (width - gap * 4) / 5f
        for (i in 0 until 5) {
            val h = height * (i + 1) / 5f       // gestaffelt: 1..5 * Höhe/5
            val x = i * (bw + gap)
            rc.set(x, height - h, x + bw, height.toFloat())
            p.color = if (i < filled) Net.qColor(rssi) else 0x33FFFFFF
            c.drawRoundRect(rc, dp(1).toFloat(), dp(1).toFloat(), p)
        }
    }
}
