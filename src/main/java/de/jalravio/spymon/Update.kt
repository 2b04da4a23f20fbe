/*
 * Checks for a newer app release and stores the result in the private "update" preferences, with
 * helpers to show it and open the download. check runs on a worker thread. It reads the project's
 * own version JSON first and falls back to the latest GitHub release only when that gives no
 * version. It then writes the check time and any found version, download and page, and finally
 * clears busyFlag and calls back on the main thread. available, status and openDownload only read
 * what the last finished check stored.
 */
package de.jalravio.spymon

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** Update-Pruefung: zuerst die eigene Versionsdatei, sonst das neueste GitHub-Release. */
object Update {
    const val VERSION_URL = "https://spymon-dev.example/downloads/spymon.json"
    const val RELEASE_API = "https://api.github.com/repos/spymon-dev/spymon/releases/latest"
    const val HOME_PAGE = "https://spymon-dev.example"
    const val PROJECT_PAGE = "https://spymon-dev.example/#spymon"
    const val GITHUB_PAGE = "https://github.com/spymon-dev/spymon"

    private const val DAY_MS = 24L * 60 * 60 * 1000

    /**
     * Set before the worker thread starts and cleared only in the main-thread post, so repeated
     * check calls return at once and status can report a running check.
     */
    @Volatile private var busyFlag = false
    val busy get() = busyFlag

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("update", Context.MODE_PRIVATE)

    /** Installierte Version (aus dem Manifest). */
    fun installed(c: Context): String = try {
        c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: "?"
    } catch (e: Exception) { "?" }

    /** Einstellung "server" (Schema und Host, z. B. http://127.0.0.1:8099) ersetzt Schema und Host beider Adressen. */
    private fun url(c: Context, u: String): String =
        prefs(c).getString("server", null)?.let { it.trimEnd('/') + URL(u).path } ?: u

    fun auto(c: Context) = prefs(c).getBoolean("auto", true)
    fun setAuto(c: Context, on: Boolean) { prefs(c).edit().putBoolean("auto", on).apply() }
    fun lastCheck(c: Context) = prefs(c).getLong("last", 0L)
    fun latest(c: Context) = prefs(c).getString("latest", "") ?: ""

    /** Gibt es laut letzter Pruefung ein neueres Release? */
    fun available(c: Context): Boolean {
        val l = latest(c)
        return l.isNotEmpty() && newer(l, installed(c))
    }

    /** Faellig? (auto an UND laenger als 24 h her) */
    fun due(c: Context) = auto(c) && System.currentTimeMillis() - lastCheck(c) > DAY_MS

    /**
     * Prueft im Hintergrund und meldet dem Aufrufer auf dem Main-Thread, ob eine Version gefunden wurde.
     */
    fun check(c: Context, cb: ((Boolean) -> Unit)?) {
        if (busyFlag) return
        busyFlag = true
        // The thread and its preference writes use the application context rather than the
        // caller's.
        val app = c.applicationContext
        val mine = installed(app)
        Thread {
            var found: Triple<String, String, String>? = null  // version, download, page
            try { // 1) Primaer: die eigene Versionsdatei
                // The installed version is sent as the User-Agent; any network or JSON failure
                // leaves found null so the GitHub fallback runs.
                val j = JSONObject(get(url(app, VERSION_URL), mine))
                val v = j.optString("version").trim()
                if (v.isNotEmpty())
                    // The download URL may be empty here, and page defaults to PROJECT_PAGE when
                    // the file has none.
                    found = Triple(stripV(v), j.optString("download"),
                        j.optString("page", PROJECT_PAGE))
            } catch (e: Exception) { found = null }
            // 2) Ersatz: das neueste GitHub-Release
            if (found == null) try {
                val j = JSONObject(get(url(app, RELEASE_API), mine))
                val v = j.optString("tag_name").trim()
                if (v.isNotEmpty()) {
                    var apk = ""
                    val assets = j.optJSONArray("assets")
                    // Takes the first asset whose name ends in ".apk", ignoring case; with none,
                    // apk stays empty and openDownload later falls back to the release page.
                    if (assets != null) for (i in 0 until assets.length()) {
                        val a = assets.getJSONObject(i)
                        if (a.optString("name").lowercase().endsWith(".apk")) {
                            apk = a.optString("browser_download_url"); break
                        }
                    }
                    found = Triple(stripV(v), apk, j.optString("html_url", GITHUB_PAGE))
                }
            } catch (e: Exception) { }
            val ok = found != null
            // The last-check time is written even when both sources failed, so due waits another
            // day before trying again.
            prefs(app).edit()
                .putLong("last", System.currentTimeMillis())
                .apply {
                    // This inner apply is Kotlin's scope function on the editor; the trailing
                    // apply() is the SharedPreferences commit.
                    if (found != null) {
                        putString("latest", found.first)
                        putString("download", found.second)
                        putString("page", found.third)
                    }
                }.apply()
            // The flag is cleared before the callback, so a callback that starts another check is
            // not ignored.
            Handler(Looper.getMainLooper()).post { busyFlag = false; cb?.invoke(ok) }
        }.start()
    }

    /** Oeffnet den Download (APK direkt, sonst Projektseite) im Browser. */
    fun openDownload(c: Context) {
        val p = prefs(c)
        // An empty stored download URL means no APK was found, so the stored page or PROJECT_PAGE
        // opens instead.
        val url = p.getString("download", "").orEmpty().ifEmpty {
            p.getString("page", PROJECT_PAGE) ?: PROJECT_PAGE
        }
        open(c, url)
    }

    fun open(c: Context, url: String) {
        try {
            // NEW_TASK lets this start from a non-Activity context; any failure, such as no app to
            // handle the URL, is silently ignored.
            c.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) { }
    }

    /**
     * Eine Zeile fuer die Updateseite: laufende Pruefung, verfuegbare Version oder aktueller Stand.
     */
    fun status(c: Context): String {
        val mine = installed(c)
        // Order matters: a running check wins, then a known newer version, then "not yet checked"
        // when last is still 0.
        if (busyFlag) return "Prüfe auf Updates …"
        if (available(c)) return "${latest(c)} (installiert: v$mine)"
        val t = lastCheck(c)
        if (t == 0L) return "Installiert: v$mine · noch nicht geprüft"
        return "$mine ist aktuell · geprüft ${SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(Date(t))}"
    }

    private fun stripV(v: String): String = if (v.startsWith("v") || v.startsWith("V")) v.substring(1) else v

    /** Numerischer Versionsvergleich: ist a > b? */
    fun newer(a: String, b: String): Boolean {
        // Missing or non-numeric parts count as 0, e.g. "1.10" vs "1.9" gives 10 > 9, true, while
        // "1.2" vs "v1.2.0" is equal, false.
        val pa = stripV(a).split('.')
        val pb = stripV(b).split('.')
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            val ai = pa.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            val bi = pb.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            if (ai != bi) return ai > bi
        }
        return false
    }

    private fun get(url: String, ua: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000; c.readTimeout = 10_000; c.useCaches = false
            c.setRequestProperty("User-Agent", ua)
            c.setRequestProperty("Accept", "application/vnd.github+json, application/json")
            // Any status other than 200 throws, which check treats like an empty answer.
            if (c.responseCode != 200) throw Exception("HTTP ${c.responseCode}")
            val out = ByteArrayOutputStream(); c.inputStream.use { ins ->
                val b = ByteArray(8192); var total = 0
                // Reading stops at end of stream or once at least 1 MiB has been collected.
                while (true) { val n = ins.read(b); if (n <= 0 || total >= 1_048_576) break
                    out.write(b, 0, n); total += n }
            }
            return out.toString("UTF-8")
        } finally { c.disconnect() }
    }
}
