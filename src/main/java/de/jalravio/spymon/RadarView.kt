package de.jalravio.spymon

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

/**
 * Radar view: each source has its own sector. A finding's bearing comes from a stable
 * hash of its id within that sector, its distance from the center from its RSSI.
 * Findings that end up too close to each other are pushed apart.
 */
class RadarView(ctx: Context, private val dp: (Int) -> Int) : View(ctx) {

    private val pLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(1).toFloat(); color = 0x55B35F1C
    }
    private val pText = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Col.DIM; textSize = dp(10).toFloat(); typeface = Typeface.MONOSPACE }
    private val pSector = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Col.ORANGE; textSize = dp(11).toFloat(); typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD); textAlign = Paint.Align.CENTER }
    private val pLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = dp(10).toFloat(); textAlign = Paint.Align.CENTER }
    private val pDot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = dp(2).toFloat() }
    // Beam = one SweepGradient; the shader is (re)built in onDraw whenever
    // the center changes and rotated via the canvas.
    private val pBeam = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pPhone = Paint(Paint.ANTI_ALIAS_FLAG)
    private val beamColors = intArrayOf(Color.TRANSPARENT, Color.TRANSPARENT, 0x40FF8A2B, 0x90FF8A2B.toInt())
    private val beamStops = floatArrayOf(0f, 0.82f, 0.995f, 1f)
    private var beamCx = -1f
    private var beamCy = -1f
    private val phoneRect = RectF()
    // RSSI rings and dots share the same fraction formula; edgeRssi is the
    // RSSI that maps to the outer boundary (1.0). Changing it relayouts.
    var edgeRssi: Int = -95
        set(v) { if (field != v) { field = v; relayout() } }

    /** RSSI → fraction of the map radius; findings without RSSI sit near the edge. */
    fun rf(rssi: Int?): Float =
        if (rssi == null) 0.95f
        else ((-rssi - 40).toFloat() / (-edgeRssi - 40f) * 0.8f + 0.2f).coerceIn(0.24f, 0.97f)

    /** Same formula as [rf], without clamping, for the rings. */
    private fun ringF(rssi: Int) = (-rssi - 40).toFloat() / (-edgeRssi - 40f) * 0.8f + 0.2f

    private var items: List<Finding> = emptyList()
    /**
     * First-seen time per id; putIfAbsent in update keeps the original time, so the grow-in runs
     * only once.
     */
    private val born = HashMap<String, Long>()
    var badges: Map<String, Int> = emptyMap()
    /** label mode: 1 = all labels, 2 = only relevant ones, else all while there are at most 16 findings */
    var labels = 0
    private val polar = HashMap<String, FloatArray>() // id → [bearingDeg, radialFraction]
    var selected: String? = null
    var onPick: ((Finding?) -> Unit)? = null
    var emptyText: String = "noch nichts gescannt"
    private var beam = 0f
    private var lastT = 0L

    fun update(list: List<Finding>) {
        val now = System.currentTimeMillis()
        // Ids seen before keep their first timestamp and don't animate again.
        list.forEach { f -> born.putIfAbsent(id(f), now) }
        items = list
        relayout(); invalidate()
    }
    private fun visible(): List<Finding> = items

    /** Center and map radius; the radius leaves room for the sector labels. */
    private fun geom(): FloatArray = floatArrayOf(width / 2f, height / 2f, min(width, height) / 2f - dp(30))

    /** Layout: base bearing per source sector + per-sector repulsion of findings
     *  that end up too close together. Recomputed on size change and update. */
    private fun relayout() {
        polar.clear()
        val (_, _, rPx) = geom()
        // Minimum pixel gap between two dot centers before they are pushed apart.
        val safe = dp(26).toFloat()
        for (s in Src.values()) {
            // Sorting by the id hash keeps each finding's index, and so its starting bearing,
            // stable when the list is refreshed.
            val group = visible().filter { it.src == s }.sortedBy { hFrac(id(it)) }
            if (group.isEmpty()) continue
            val base = sectorAngle(s)
            val half = 33f
            // Spreads the group evenly over ±33° around the sector direction, plus up to ±3° of
            // hash jitter. For example, three findings in the 0° sector start near -33°, 0° and
            // +33°.
            var deg = FloatArray(group.size) { i ->
                (if (group.size == 1) 0f else -half + (2f * half) * i / (group.size - 1)) + base +
                    (hFrac(id(group[i])) - 0.5f) * 6f
            }
            val frac = FloatArray(group.size) { rf(group[it].rssi) }
            // Thirty fixed passes of pairwise repulsion, measured in pixels. It only runs once the
            // view has a positive radius, so it is redone from onSizeChanged.
            if (rPx > 0f) repeat(30) {
                for (i in group.indices) for (j in i + 1 until group.size) {
                    val ri = Math.toRadians(deg[i].toDouble()); val rj = Math.toRadians(deg[j].toDouble())
                    val dx = rPx * (cos(ri) * frac[i] - cos(rj) * frac[j])
                    val dy = rPx * (sin(ri) * frac[i] - sin(rj) * frac[j])
                    val d = hypot(dx, dy).toFloat()
                    if (d < safe) {
                        // Push grows linearly from 0° (at the safe distance) to 2.5° (when the
                        // dots coincide).
                        val push = 2.5f * (safe - d) / safe
                        // Moves the pair apart in the order they already have, so bearings never
                        // swap sides.
                        if (deg[i] <= deg[j]) { deg[i] -= push; deg[j] += push } else { deg[i] += push; deg[j] -= push }
                        // if the bearings are nearly identical, radii compete instead
                        if (abs(deg[i] - deg[j]) < 1f) {
                            // Radii stay within 0.14..0.99 of the map radius, inside the drawn
                            // rings.
                            frac[i] = (frac[i] - 0.02f).coerceAtLeast(0.14f)
                            frac[j] = (frac[j] + 0.02f).coerceAtMost(0.99f)
                        }
                    }
                }
                // stay within ±36° of the sector direction
                for (i in group.indices) deg[i] = deg[i].coerceIn(base - 36f, base + 36f)
            }
            // Only findings laid out here get an entry; xy returns null for any other id, and
            // those findings are neither drawn nor pickable.
            for (i in group.indices) polar[id(group[i])] = floatArrayOf(deg[i], frac[i])
        }
    }

    /** stable fraction in [0, 1) from the id hash → bearing doesn't jump between updates */
    private fun hFrac(id: String): Float {
        // Masking to the unsigned 32-bit value keeps the remainder non-negative, so the result is
        // in 0..10006 / 10007, always in [0, 1).
        val h = id.hashCode().toLong() and 0xFFFFFFFFL
        return (h % 10007) / 10007f
    }

    /**
     * Repulsion distances are in pixels, so the layout depends on the current size.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { relayout() }

    private fun xy(f: Finding, cx: Float, cy: Float, r: Float): FloatArray? {
        val pv = polar[id(f)] ?: return null
        val rad = Math.toRadians(pv[0].toDouble())
        return floatArrayOf(cx + (r * pv[1] * cos(rad)).toFloat(), cy + (r * pv[1] * sin(rad)).toFloat())
    }

    override fun onDraw(c: Canvas) {
        val now = System.currentTimeMillis()
        // Skips the first frame so the beam doesn't jump by the whole time since startup. At
        // 0.08°/ms, a rotation takes 360 / 0.08 = 4500 ms.
        if (lastT != 0L) beam = (beam + (now - lastT) * 0.08f) % 360f   // 4.5 s per rotation
        lastT = now
        val cx = width / 2f
        val cy = height / 2f
        val r = min(width, height) / 2f - dp(30)
        // Returning here also skips postInvalidateOnAnimation, so the animation stops until
        // something invalidates the view again.
        if (r <= 0f) return
        // sweep gradient cached per center, rotated via canvas.rotate
        if (pBeam.shader == null || beamCx != cx || beamCy != cy) {
            beamCx = cx; beamCy = cy
            pBeam.shader = SweepGradient(cx, cy, beamColors, beamStops)
        }
        c.save()
        c.rotate(beam, cx, cy)
        c.drawCircle(cx, cy, r, pBeam)
        c.restore()
        // RSSI rings at -50/-65/-80 dBm (skipped when they reach the edge) plus the outer ring;
        // with a stronger edge than the default the outer label shows the edge RSSI
        val strongerEdge = edgeRssi > -95
        // With edgeRssi -80, ringF(-80) is 1.0 and that ring is dropped, while -65 maps to
        // 25/40*0.8+0.2 = 0.7.
        val rings = listOf(
            ringF(-50) to "sehr nah", ringF(-65) to "nah", ringF(-80) to "mittel"
        ).filter { it.first < 0.97f } +
            (1f to if (strongerEdge) "bis $edgeRssi dBm" else "weit")
        c.drawCircle(cx, cy, r * 0.2f, pLine)  // inner ring
        pText.textAlign = Paint.Align.CENTER
        // Ring labels sit at -141°, halfway between a ring and the previous one,
        // on a pill background to stay legible over the grid.
        var prev = 0.2f
        rings.forEach { (frac, label) ->
            c.drawCircle(cx, cy, r * frac, pLine)
            val rad = Math.toRadians(-141.0)
            val lx = cx + (prev + frac) / 2f * r * cos(rad).toFloat()
            val ly = cy + (prev + frac) / 2f * r * sin(rad).toFloat()
            val tw = pText.measureText(label) / 2f + dp(3)
            // pPhone is reused for the label pill; its style and color are set again before the
            // phone is drawn.
            pPhone.style = Paint.Style.FILL
            pPhone.color = Col.BG
            c.drawRoundRect(lx - tw, ly - dp(7), lx + tw, ly + dp(6), dp(3).toFloat(), dp(3).toFloat(), pPhone)
            c.drawText(label, lx, ly + dp(4), pText)
            prev = frac
        }
        // 4 diagonal spokes between the sectors
        val spokeDeg = doubleArrayOf(-45.0, 45.0, 135.0, 225.0)
        for (a in spokeDeg) {
            val rad = Math.toRadians(a)
            c.drawLine(cx + (r * 0.2f * cos(rad)).toFloat(), cy + (r * 0.2f * sin(rad)).toFloat(),
                cx + (r * cos(rad)).toFloat(), cy + (r * sin(rad)).toFloat(), pLine)
        }
        Src.values().forEach { s ->
            val ang = Math.toRadians(sectorAngle(s).toDouble())
            val lx = cx + ((r + dp(15)) * cos(ang)).toFloat()
            val ly = cy + ((r + dp(15)) * sin(ang)).toFloat() + dp(4)
            val name = sectorName(s)
            val txt = "$name ${items.count { it.src == s }}"
            // Left/right sectors are drawn rotated (+90°/-90°) along the radar edge.
            if (s == Src.BLE || s == Src.LAN) {
                c.save()
                c.rotate(if (s == Src.BLE) 90f else -90f, lx, ly - dp(4))
                c.drawText(txt, lx, ly, pSector); c.restore()
            } else {
                // Keeps centered top and bottom labels at least 50dp from the view edges so they
                // aren't clipped.
                c.drawText(txt, lx.coerceIn(dp(50).toFloat(), width - dp(50).toFloat()), ly, pSector)
            }
        }

        // phone in the center
        pPhone.style = Paint.Style.FILL; pPhone.color = Col.PANEL
        phoneRect.set(cx - dp(9), cy - dp(15), cx + dp(9), cy + dp(15))
        c.drawRoundRect(phoneRect, dp(4).toFloat(), dp(4).toFloat(), pPhone)
        pPhone.style = Paint.Style.STROKE; pPhone.strokeWidth = dp(2).toFloat(); pPhone.color = Col.ORANGE
        c.drawRoundRect(phoneRect, dp(4).toFloat(), dp(4).toFloat(), pPhone)
        c.drawLine(cx - dp(3), cy - dp(11), cx + dp(3), cy - dp(11), pPhone)
        pLabel.color = Col.ORANGE; c.drawText("DU", cx, cy + dp(28), pLabel)

        // Findings, sorted by level so higher levels are drawn on top.
        val vis = visible().sortedBy { it.level }
        val showAll = labels == 1 || (labels != 2 && vis.size <= 16)
        vis.forEach { f ->
            val pos = xy(f, cx, cy, r) ?: return@forEach
            // grow-in over the first 350 ms after a finding first appears
            val born = born[id(f)]
            // Size scales from 20% to 100% over 350 ms. A finding without a born entry draws at
            // 20%.
            val t = ((now - (born ?: now)).coerceAtLeast(0) / 350f).coerceIn(0.2f, 1f)
            val col = when (f.level) { 2 -> Col.RED; 1 -> Col.YEL; else -> Col.GRN }
            val base = when (f.level) { 2 -> dp(10); 1 -> dp(8); else -> dp(6) }.toFloat() * t
            val noRssi = f.rssi == null
            // level 2 findings get a pulsing ring
            if (f.level == 2) {
                val ph = (now % 1400) / 1400f           // 0→1 over 1.4 s
                pStroke.color = col
                // The ring fades from alpha 160 to 0 as it expands by 16dp.
                pStroke.alpha = (160 * (1f - ph)).toInt()
                pStroke.pathEffect = null
                c.drawCircle(pos[0], pos[1], base + dp(16) * ph, pStroke)
            }
            // findings with RSSI: solid dot with halo; without RSSI: dashed circle
            if (noRssi) {
                pStroke.color = col; pStroke.alpha = 255; pStroke.pathEffect = dash
                c.drawCircle(pos[0], pos[1], base, pStroke)
                // Clears the dash so the following stroke circles draw solid.
                pStroke.pathEffect = null
            } else {
                pDot.color = col; pDot.alpha = 70
                c.drawCircle(pos[0], pos[1], base + dp(3), pDot)
                pDot.alpha = 255
                c.drawCircle(pos[0], pos[1], base, pDot)
            }
            if (selected == id(f)) {
                pStroke.color = Col.FG; pStroke.alpha = 255; pStroke.pathEffect = null
                c.drawCircle(pos[0], pos[1], base + dp(6), pStroke)
            }
            if (f.level > 0 || showAll || selected == id(f)) {
                pLabel.color = if (f.level > 0 || selected == id(f)) Col.FG else Col.DIM
                val n = badges[id(f)]
                // Titles longer than 15 characters become 14 characters plus an ellipsis.
                val t0 = if (f.title.length > 15) f.title.take(14) + "…" else f.title
                // The count is shown only when more than one finding shares this id's badge.
                val t = if (n != null && n > 1) "$t0 ×$n" else t0
                c.drawText(t, pos[0], pos[1] + base + dp(12), pLabel)
            }
        }
        if (items.isEmpty()) {
            pLabel.color = Col.DIM
            c.drawText(emptyText, cx, cy + r * 0.55f, pLabel)
        }
        // Continuous redraw drives the beam and pulses, but only while attached.
        if (isAttachedToWindow) postInvalidateOnAnimation()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            // Consuming DOWN is needed to receive the matching UP.
            MotionEvent.ACTION_DOWN -> { downX = e.x; downY = e.y; return true }
            MotionEvent.ACTION_UP -> {
                // tap only — a drag doesn't pick anything
                if (hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()) > dp(12)) return true
                val (cx, cy, r) = geom()
                // Picks the nearest dot within 28dp. If nothing is that close, best stays null,
                // which clears the selection and calls onPick with null.
                var best: Finding? = null; var bd = dp(28).toFloat()
                visible().forEach { f ->
                    val pos = xy(f, cx, cy, r) ?: return@forEach
                    val d = hypot(pos[0] - e.x, pos[1] - e.y)
                    if (d < bd) { bd = d; best = f }
                }
                selected = best?.let { id(it) }; onPick?.invoke(best); performClick(); invalidate(); return true
            }
        }
        // All other actions are consumed too, so touches never reach parent views.
        return true
    }

    override fun performClick(): Boolean { super.performClick(); return true }
    private var downX = 0f; private var downY = 0f

    // dashed outline for findings without RSSI
    private val dash = DashPathEffect(floatArrayOf(dp(3).toFloat(), dp(3).toFloat()), 0f)

    companion object {
        // base directions per source
        fun sectorAngle(s: Src) = when (s) { Src.WLAN -> -90f; Src.BLE -> 0f; Src.BT -> 90f; Src.LAN -> 180f }
        fun sectorName(s: Src) = when (s) { Src.WLAN -> "WLAN"; Src.BLE -> "BLUETOOTH LE"; Src.BT -> "BLUETOOTH"; Src.LAN -> "HOTEL-LAN" }
        // Prefixing the source name keeps equal keys from different sources distinct in polar,
        // born, badges and selection.
        fun id(f: Finding): String = f.src.name + "|" + f.key
    }
}
