/*
 * Draws a small Wi-Fi symbol in a View: a thin dim ring, three concentric arcs opening upward and
 * a filled dot at their shared centre, all scaled to the view's smaller side. The dp function
 * passed in turns density-independent sizes into pixels for the inset, stroke widths and dot
 * radius.
 */
package de.jalravio.spymon

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.min

/** Kleines WLAN-Symbol: Ring, drei Bogen nach oben und ein Senderpunkt. */
class WifiGlyph(ctx: Context, private val dp: (Int) -> Int) : View(ctx) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val f = RectF()

    override fun onDraw(c: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // Inset by 1 dp so the 1 dp ring stroke stays inside the view bounds.
        val r = min(width, height) / 2f - dp(1)
        // unaufdringlicher Ring
        p.color = Col.ORANGE_DIM; p.strokeWidth = dp(1).toFloat(); p.style = Paint.Style.STROKE
        c.drawCircle(cx, cy, r, p)
        // drei Bogen nach oben
        p.color = Col.ORANGE; p.strokeWidth = dp(2).toFloat()
        // The arc centre sits 0.42 r below the middle, so the largest arc (radius 0.66 r) reaches
        // up to 0.24 r above centre.
        val base = cy + r * 0.42f
        for (i in 1..3) {
            val rr = r * 0.22f * i
            f.set(cx - rr, base - rr, cx + rr, base + rr)
            // Canvas angles run clockwise from three o'clock, so 225° to 315° is the quarter
            // around straight up.
            c.drawArc(f, 225f, 90f, false, p)
        }
        // Senderpunkt
        p.style = Paint.Style.FILL
        c.drawCircle(cx, base, dp(2).toFloat(), p)
    }
}
