package de.jalravio.spymon

/** Funkquelle eines Funds mit Anzeigekürzel. */
enum class Src(val tag: String) { WLAN("WLAN"), BLE("BLE"), BT("BT"), LAN("LAN") }
