/*
 * Shows coloured console lines and keeps a plain-text copy of every line in log. Any thread may
 * call it: the log is appended at once under a lock, while rendering, trimming and scrolling are
 * posted to the main thread, so lines appear in call order.
 */
package de.jalravio.spymon

import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.ScrollView
import android.widget.TextView

// Konsole: Zeilenweise (farbig) anhaengen und alle Zeilen ins Sitzungs-Log spiegeln.
// Ab 3000 Zeilen wird das erste Drittel des angezeigten Texts verworfen.
class Console(private val tv: TextView, private val sv: ScrollView) {
    private val handler = Handler(Looper.getMainLooper())
    val log = StringBuilder()                               // gesamtes Sitzungs-Log
    /**
     * Usable text width in pixels; a var so the width source can be swapped.
     */
    var availPx: () -> Int = { tv.width - tv.paddingLeft - tv.paddingRight }

    // Linie, die exakt bis zum rechten Rand reicht
    fun fill(prefix: String, ch: String, color: Int) {
        val p = tv.paint; val w = availPx()
        var t = prefix
        if (w > 0) {
            // Repeat count from the widths, minus one for margin: 300px free, a 60px prefix and a
            // 10px char give 23. The loop then drops chars until the line fits, never cutting into
            // the prefix.
            var n = ((w - p.measureText(prefix)) / p.measureText(ch)).toInt() - 1
            if (n > 0) t = prefix + ch.repeat(n)
            while (t.length > prefix.length && p.measureText(t) > w) t = t.dropLast(1)
        }
        line(t, color)
    }

    // mehrfarbige Zeile: parts = (Text, Farbe)
    fun parts(vararg p: Pair<String, Int>) {
        val plain = p.joinToString("") { it.first }
        // The log keeps plain text and is never trimmed, unlike the view.
        synchronized(log) { log.append(plain).append('\n') }
        handler.post {
            val sb = SpannableString(plain + "\n"); var i = 0
            for ((t, c) in p) {
                // Each part colours its own range: ("● ", x) then ("a", y) cover 0-2 and 2-3.
                sb.setSpan(ForegroundColorSpan(c), i, i + t.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); i += t.length
            }
            tv.append(sb)
            trim()
            sv.post { sv.fullScroll(ScrollView.FOCUS_DOWN) }
        }
    }

    fun line(t: String = "", c: Int = Col.FG) = parts(t to c)
    fun dim(t: String) = line(t, Col.DIM)
    fun head(t: String) = parts("● " to Col.ORANGE, t to Col.FG)
    fun ok(t: String) = parts("  ✓ " to Col.GRN, t to Col.FG)
    fun warn(t: String) = parts("  ! " to Col.YEL, t to Col.YEL)
    fun err(t: String) = parts("  ✗ " to Col.RED, t to Col.RED)
    fun echo(cmd: String) = parts("❯ " to Col.ORANGE, cmd to Col.FG)
    fun sub(t: String) = parts("  ⎿ " to Col.DIM, t to Col.DIM)

    fun clear() { handler.post { tv.text = "" } }

    private fun trim() {
        if (tv.lineCount > 3000) {
            // Drops the first third of characters, so the kept text may start mid-line.
            val cut = tv.text.length / 3
            tv.text = tv.text.subSequence(cut, tv.text.length)
        }
    }
}
