package de.jalravio.spymon

// Ein Fund, eindeutig ueber (src, key).
class Finding(val src: Src, val key: String) {
    /**
     * Stays 0 until Findings.put assigns one. Ids start at 1.
     */
    var id = 0
    var title = ""; var detail = ""; val reasons = mutableListOf<String>()
    var rssi: Int? = null; var level = 0
}
