/*
 * Dark-theme ARGB colours shared by views and console; toInt() is needed because these literals
 * exceed Int range and are Long.
 */
package de.jalravio.spymon

// ---------- Theme (dunkel) ----------
object Col {
    const val BG = 0xFF0E0B09.toInt()
    const val PANEL = 0xFF1A1411.toInt()
    const val FG = 0xFFE8E0D8.toInt()
    const val DIM = 0xFF7D6E62.toInt()
    const val GRN = 0xFF8FD47E.toInt()
    const val YEL = 0xFFFFC145.toInt()
    const val RED = 0xFFFF5252.toInt()
    const val ORANGE = 0xFFFF8A2B.toInt()
    const val ORANGE_DIM = 0xFFB35F1C.toInt()
}
