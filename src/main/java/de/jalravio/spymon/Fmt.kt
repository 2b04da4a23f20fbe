/*
 * Turns a finding's level and signal strength into colored console text: tag picks a label and
 * color per level, bars and dist render dBm as a meter or distance word, and print writes a
 * colored header line followed by detail and reason lines.
 */
package de.jalravio.spymon

object Fmt {
    fun tag(level: Int): Pair<String, Int> = when (level) {
        2 -> "[!!]" to Col.RED
        1 -> "[ ?]" to Col.YEL
        else -> "[ok]" to Col.GRN
    }

    /** Signalbalken ▮▯ – rssi in -95..-35 dBm -> Anteil gefüllt */
    fun bars(rssi: Int?, n: Int = 5): String {
        if (rssi == null) return ""
        // Clamping to 0..60 keeps filled within 0..n; for example, -65 dBm gives 30 * 5 / 60 = 2
        // filled cells.
        val filled = (((rssi + 95).coerceIn(0, 60)) * n / 60)
        return "▮".repeat(filled) + "▯".repeat(n - filled)
    }

    fun dist(rssi: Int?): String = when {
        rssi == null -> ""
        rssi >= -50 -> "sehr nah"
        rssi >= -65 -> "nah"
        rssi >= -80 -> "mittel"
        else -> "weit"
    }

    fun pad(s: String, n: Int): String = if (s.length >= n) s.take(n) else s + " ".repeat(n - s.length)

    /** Einen Befund farbig ausgeben */
    fun print(c: Console, f: Finding) {
        val (tag, col) = tag(f.level)
        val sig = f.rssi?.let { "${it}dBm ${bars(it)}" } ?: ""
        c.parts(tag to col, " #${f.id} " to Col.ORANGE, pad(f.title, 22) to Col.FG, " $sig" to Col.DIM)
        if (f.detail.isNotBlank()) c.line("     ${f.detail}", Col.DIM)
        f.reasons.forEach { c.parts("     → " to col, it to Col.FG) }
    }
}
