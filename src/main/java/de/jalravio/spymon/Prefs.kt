package de.jalravio.spymon

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    /**
     * Set only by init; reading any property before init throws because this is lateinit.
     */
    private lateinit var sp: SharedPreferences
    /**
     * The application context is used so no Activity is kept alive by this object.
     */
    fun init(c: Context) { sp = c.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE) }

    /**
     * Writes are clamped to 10..120, so 5 is stored as 10; the default of 25 is never clamped.
     */
    var btSecs: Int get() = sp.getInt("btSecs", 25); set(v) = sp.edit().putInt("btSecs", v.coerceIn(10, 120)).apply()
    var sweepLan: Boolean get() = sp.getBoolean("sweepLan", true); set(v) = sp.edit().putBoolean("sweepLan", v).apply()
    var beep: Boolean get() = sp.getBoolean("beep", true); set(v) = sp.edit().putBoolean("beep", v).apply()
    var vibrate: Boolean get() = sp.getBoolean("vibrate", false); set(v) = sp.edit().putBoolean("vibrate", v).apply()
    /** Schriftgröße: 0 klein, 1 normal, 2 groß. */
    var font: Int get() = sp.getInt("font", 1); set(v) = sp.edit().putInt("font", v.coerceIn(0, 2)).apply()
    /**
     * Any stored value other than 0 or 2 falls back to the normal size of 11.5.
     */
    val fontSp: Float get() = when (font) { 0 -> 10f; 2 -> 13f; else -> 11.5f }
    val fontName: String get() = when (font) { 0 -> "klein"; 2 -> "groß"; else -> "normal" }
    /** Nach dem Scan direkt den Radar öffnen. */
    var radarAfterSweep: Boolean get() = sp.getBoolean("radarAfterSweep", false); set(v) = sp.edit().putBoolean("radarAfterSweep", v).apply()
    /** Netze gruppiert anzeigen. */
    var netsGroup: Boolean get() = sp.getBoolean("netsGroup", true); set(v) = sp.edit().putBoolean("netsGroup", v).apply()
    /** Netze nach Name sortieren. */
    var netsSortName: Boolean get() = sp.getBoolean("netsSortName", false); set(v) = sp.edit().putBoolean("netsSortName", v).apply()
    /** IR: Vorderseite benutzen. */
    var irFront: Boolean get() = sp.getBoolean("irFront", false); set(v) = sp.edit().putBoolean("irFront", v).apply()

    /** Quellen, die im Radar mitmischen (Standard: alle). */
    var radarSrc: Set<String> get() = sp.getStringSet("radarSrc", null)?.toSet() ?: Src.values().map { it.name }.toSet()
        set(v) = sp.edit().putStringSet("radarSrc",v).apply()
    /** Mindeststufe im Radar. */
    var radarLevel: Int get() = sp.getInt("radarLevel", 0); set(v) = sp.edit().putInt("radarLevel", v).apply()
    /** Mindest-RSSI in dBm. */
    var radarMinRssi: Int get() = sp.getInt("radarMinRssi", 0); set(v) = sp.edit().putInt("radarMinRssi", v).apply()
    /** Maximal anzuzeigende Netze. */
    var radarMax: Int get() = sp.getInt("radarMax", 0); set(v) = sp.edit().putInt("radarMax", v).apply()
    /** Einträge im Radar gebündelt anzeigen. */
    var radarBundle: Boolean get() = sp.getBoolean("radarBundle", true); set(v) = sp.edit().putBoolean("radarBundle", v).apply()
    /** Als bekannt markierte Netze im Radar ausblenden. */
    var radarHideKnown: Boolean get() = sp.getBoolean("radarHideKnown", true); set(v) = sp.edit().putBoolean("radarHideKnown", v).apply()
    /** Beschriftungsmodus im Radar. */
    var radarLabels: Int get() = sp.getInt("radarLabels", 0); set(v) = sp.edit().putInt("radarLabels", v).apply()

    /** Schlüssel ("QUELLE|key") von Netzen, die als bekannt gelten. */
    var known: Set<String> get() = sp.getStringSet("known", emptySet())?.toSet() ?: emptySet()
        set(v) = sp.edit().putStringSet("known", v).apply()
    /**
     * The key must be built exactly as in setKnown ("WLAN|abc") or lookups never match.
     */
    fun isKnown(f: Finding) = known.contains("${f.src.name}|${f.key}")
    fun setKnown(f: Finding, on: Boolean) {
        // A new set is always written back instead of editing the one that was read. Adding an
        // existing key or removing a missing one leaves the set unchanged.
        val k = "${f.src.name}|${f.key}"; known = if (on) known + k else known - k
    }

    /** Display beim Scannen anlassen. */
    var keepOn: Boolean get() = sp.getBoolean("keepOn", true); set(v) = sp.edit().putBoolean("keepOn", v).apply()
}
