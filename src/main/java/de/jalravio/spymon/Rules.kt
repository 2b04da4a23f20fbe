/*
 * Shared matching rules used to rate scan findings by name or vendor. The two SSID patterns are
 * anchored to the start of the name, while the word and vendor checks match anywhere in it.
 * vendorLevel lowercases the vendor name and tests the camera list before the IoT list, so camera
 * wins when both match.
 */
package de.jalravio.spymon

/** Gemeinsame Hersteller-/Modul-Regeln (EN+DE). */
object Rules {
    /**
     * The ^ applies to every alternative, so "V380_1234" matches but "MyIPC" does not.
     */
    val camSsid = Regex("(?i)^(ipc|ipcam|ip-?cam|hdwificam|hd-?cam|wifi-?cam|cam[-_ ]|v380|a9[-_]|mv\\d|xm[-_]|jxl|lookcam|yi[-_]|mini[-_ ]?cam|spy|hidden|smart[-_ ]?cam|cloudcam|danale|sricam|wansview|p2p[-_]|gw_ap|ezviz|imou|reolink|wyze|ycc365|icsee|hiseeu|ubox|xmeye|camhi|carecam|littlelf|hapsee|v720|bvcam)")
    /**
     * Unanchored, so "Flur-Kamera" matches, and so does any name merely containing "cam" or
     * "video".
     */
    val camWord = Regex("(?i)(cam|kamera|camera|spy|ipc|dvr|nvr|video)")
    /**
     * Anchored like camSsid: "ESP_1A2B" matches, "my-esp" does not.
     */
    val iotSsid = Regex("(?i)^(esp[-_]|esp32|esp8266|ai-thinker|tuya|smartlife|sl-|smart_|hap-|shelly|tasmota|sonoff|ewelink|itead|beken|bk7231|wlan-setup|setup-)")
    /**
     * Entries are lowercase because vendorLevel lowercases its input and does a substring test.
     * For example, "Hangzhou Hikvision" gives level 2.
     */
    val camVendors = listOf("hikvision","dahua","ezviz","uniview","xiongmai","foscam","amcrest","reolink","wyze","axis communications","hanwha","vivotek","imou","lorex","swann","annke","vstarcam","wansview","sricam","jooan","hangzhou","arlo","eufy","anker innovations","blink","ring llc")
    /**
     * Only consulted when no camera vendor matched. For example, "Espressif Inc." gives level 1.
     */
    val iotVendors = listOf("espressif","tuya","shenzhen","beken","bouffalo","winner micro","winnermicro","gaoshengda","ampak","azurewave","universal global","guangzhou","zhejiang","fn-link","fn link","altobeam","ingenic","anyka","realtek semiconductor","mediatek","hui zhou","sichuan","xiaomi","ruijie")

    /** Stufe anhand des Herstellernamens: 2 Kamera, 1 IoT, sonst 0. */
    fun vendorLevel(v: String?): Int { if (v == null) return 0; val x = v.lowercase(); if (camVendors.any { it in x }) return 2; if (iotVendors.any { it in x }) return 1; return 0 }

    /** Verdächtige Bluetooth-Namen (EN+DE). */
    val btBad = Regex("(?i)(cam|kamera|camera|spy|mic|mikro|recorder|voice|rec[-_ ]|bug|wanze|gps|tracker|listen|audio[-_ ]?rec|dictaphone|diktier)")
    /** Namen typischer Bluetooth-Funkmodule. */
    val btModule = Regex("(?i)(^hc-0\\d|^jdy|esp32|^bt0\\d|^hm-?1\\d|^mlt-bt|^at-09|^ble[-_ ]?cam|^itag|^i-tag|^tag[-_ ]?\\d)")
    /** HTTP-Kennungen von Kameras/Rekordern. */
    val httpCam = Regex("(?i)(hikvision|dahua|webcam|ip ?cam|netsurveillance|nvr|dvr|camera|onvif|xmeye|ipcamera|live ?view|kamera|reolink|foscam|amcrest|uniview|vstarcam|rtsp|dnvrs|app-webs|uc-httpd|hipcam|gm8136|web ?client|surveillance|video ?server)")
}
