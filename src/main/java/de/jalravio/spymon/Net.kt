/*
 * Holds one Wi-Fi scan result as an immutable record and derives band, channel, risk level and a
 * display name from it. The companion converts a ScanResult into this record by mapping width,
 * standard and capabilities to labels, and grades RSSI as a percentage, a quality word and a
 * color.
 */
package de.jalravio.spymon

import android.net.wifi.ScanResult
import android.os.Build

/** Ein beobachtetes WLAN – Rohdaten + Einschätzung der Heuristik. */
class Net(
    val ssid: String?,          // null = verstecktes Netz
    val bssid: String,          // rohe MAC AA:BB:CC...
    val rssi: Int,              // dBm, höher (-30) = näher
    val freq: Int,              // MHz
    val widthMhz: Int?,         // Kanalbreite (20/40/80/160 …)
    val security: String,
    val standard: String?,      // Wi-Fi 4/5/6… (ab Android 11, sonst null)
    val vendor: String?,        // Hersteller aus OUI (null = unbekannt)
    val finding: Finding?       // Heuristik-Einschätzung, null = unverdächtig
) {
    /**
     * These thresholds match bandKey below, so a change to one must be made in both.
     */
    val band: String get() = when {
        freq >= 5925 -> "6 GHz"
        freq >= 4900 -> "5 GHz"
        else -> "2,4 GHz"
    }
    /** 2 / 5 / 6 für den Verteilungsbalken. */
    val bandKey: Int get() = when {
        freq >= 5925 -> 6
        freq >= 4900 -> 5
        else -> 2
    }
    val channel: Int get() {
        val f = freq
        return when {
            f == 2484 -> 14
            // Example: 2437 MHz gives (2437 - 2407) / 5 = 6.
            f in 2412..2472 -> (f - 2407) / 5
            // 6 GHz channels count from 5950, so 5955 gives 1. Channel 2 at 5935 is off that spacing.
            f == 5935 -> 2
            f in 5950..7125 -> (f - 5950) / 5
            f in 4900..5899 -> (f - 5000) / 5
            else -> 0
        }
    }
    /**
     * Nets without a finding count as level 0, the same as unsuspicious nets.
     */
    val level: Int get() = finding?.level ?: 0
    val name: String get() = ssid ?: "‹verstecktes Netz›"

    companion object {
        /** dBm in 0..100 % (lineares Raster von -100..-50 dBm). */
        fun pct(rssi: Int): Int = ((rssi + 100) * 2).coerceIn(0, 100)

        fun quality(rssi: Int): String = when {
            // The branches test from the strongest signal down, so the first threshold met wins
            // and the order must stay descending.
            rssi >= -55 -> "sehr gut"; rssi >= -67 -> "gut"; rssi >= -75 -> "mäßig"
            rssi >= -85 -> "schwach"; else -> "sehr schwach"
        }

        fun qColor(rssi: Int): Int = when {
            rssi >= -67 -> Col.GRN   // gut
            rssi >= -80 -> Col.YEL   // mittel
            else -> Col.RED          // schwach
        }

        fun security(caps: String): String {
            // The tests run in order on the uppercased string: mixed SAE and PSK comes before pure
            // SAE, and RSN or WPA2 comes before the plain WPA test, because WPA2 also contains
            // WPA.
            val s = caps.uppercase()
            val eap = "EAP" in s
            return when {
                "SAE" in s && "PSK" in s -> "WPA2/WPA3"
                "SAE" in s -> "WPA3"
                "OWE" in s -> "OWE (verschlüsselt, ohne Passwort)"
                ("RSN" in s || "WPA2" in s) && eap -> "WPA2-Enterprise"
                "RSN" in s || "WPA2" in s -> "WPA2"
                "WPA" in s -> "WPA (alt)"
                "WEP" in s -> "WEP (unsicher)"
                else -> "offen"
            }
        }

        fun from(r: ScanResult, vendor: String?, f: Finding?): Net {
            val width = when (r.channelWidth) {
                ScanResult.CHANNEL_WIDTH_20MHZ -> 20
                ScanResult.CHANNEL_WIDTH_40MHZ -> 40
                ScanResult.CHANNEL_WIDTH_80MHZ -> 80
                // 80+80 MHz is reported as 160, and widths not listed here become null.
                ScanResult.CHANNEL_WIDTH_160MHZ, ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ -> 160
                ScanResult.CHANNEL_WIDTH_320MHZ -> 320
                else -> null
            }
            // wifiStandard is read only on API R and later, so older devices always get null.
            val std = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) when (r.wifiStandard) {
                ScanResult.WIFI_STANDARD_LEGACY -> null
                ScanResult.WIFI_STANDARD_11N -> "Wi-Fi 4"
                ScanResult.WIFI_STANDARD_11AC -> "Wi-Fi 5"
                ScanResult.WIFI_STANDARD_11AX -> "Wi-Fi 6"
                ScanResult.WIFI_STANDARD_11AD -> "WiGig"
                ScanResult.WIFI_STANDARD_11BE -> "Wi-Fi 7"
                else -> null
            } else null
            return Net(
                ssid = r.SSID?.takeIf { it.isNotBlank() },
                bssid = r.BSSID ?: "?",
                rssi = r.level,
                freq = r.frequency,
                widthMhz = width,
                security = security(r.capabilities ?: ""),
                standard = std,
                vendor = vendor,
                finding = f
            )
        }
    }
}
