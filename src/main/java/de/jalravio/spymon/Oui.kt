package de.jalravio.spymon

import android.content.Context

/** MAC -> Hersteller über die oui.txt (im Assets eingebacken). */
class Oui(ctx: Context) {
    private val map = HashMap<String, String>(45000)

    init {
        ctx.assets.open("oui.txt").bufferedReader().useLines { lines ->
            for (line in lines) {
                // Only lines with a six-character prefix followed by a tab are used. All other
                // lines are skipped.
                if (line.indexOf('\t') == 6) map[line.substring(0, 6)] = line.substring(7)
            }
        }
    }

    val size: Int get() = map.size

    /** Raten aus den ersten drei MAC-Bytes; null bei fehlenden/unbekannten MACs. */
    fun vendor(mac: String?): String? {
        if (mac == null) return null
        // Separators are stripped and the text upper-cased, so "aa:bb:cc…" and "AA-BB-CC…" both
        // look up "AABBCC".
        val key = mac.replace(":", "").replace("-", "").uppercase()
        if (key.length < 6) return null
        return map[key.substring(0, 6)]
    }

    companion object {
        /** Bit 1 des ersten MAC-Bytes = locally administered -> zufällige/private MAC. */
        fun isRandom(mac: String?): Boolean {
            if (mac == null || mac.length < 2) return false
            val b = mac.substring(0, 2).toIntOrNull(16) ?: return false
            // For example, a first byte of 0xDA has bit 0x02 set, so it counts as random. 0x00
            // does not.
            return b and 0x02 != 0
        }
    }
}
