/*
 * Keeps findings unique by (src, key): put() copies new values into an existing entry and returns
 * it with its id kept, else numbers the new one from 1 upward. reset() restarts numbering;
 * snapshot() returns a copy for iteration.
 */
package de.jalravio.spymon

class Findings {
    val all = mutableListOf<Finding>(); private var next = 1

    @Synchronized fun put(f: Finding): Finding {
        val ex = all.firstOrNull { it.src == f.src && it.key == f.key }
        if (ex != null) {
            ex.title = f.title; ex.detail = f.detail; ex.rssi = f.rssi; ex.level = f.level
            ex.reasons.clear(); ex.reasons.addAll(f.reasons); return ex
        }
        f.id = next++; all.add(f); return f
    }
    @Synchronized fun byId(id: Int) = all.firstOrNull { it.id == id }
    @Synchronized fun reset() { all.clear(); next = 1 }
    @Synchronized fun snapshot() = all.toList()
}
