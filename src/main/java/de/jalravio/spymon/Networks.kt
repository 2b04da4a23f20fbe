/*
 * Shows a full-screen overlay listing nearby Wi-Fi access points, with band filters, sort and
 * grouping toggles, expandable rows and a status line that counts down to the next scan. show()
 * builds the views into the activity's root, renders once, starts a one-second tick on the main
 * looper and starts the first scan. scan() asks the activity's Wi-Fi scanner for results, stores
 * each classified result in a.findings, turns it into a Net and passes the list to setNets, which
 * records the time and renders again. The tick starts a new scan once nextScan has passed, unless
 * a scan is already running or the activity reports busy. close() stops the tick, removes the
 * overlay and notifies the activity; the sort and grouping choices persist in Prefs.
 */
package de.jalravio.spymon

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Netzübersicht: WLAN-Netze in der Umgebung. */
@SuppressLint("SetTextI18n")
class Networks(private val a: MainActivity) {
    /**
     * Root of the overlay; whether it still has a parent tells a late scan callback if the screen
     * is still open.
     */
    private val frame = FrameLayout(a)
    private val list = LinearLayout(a)
    private val sum = TextView(a)
    private val stat = TextView(a)
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Last delivered scan result; render derives filtering, counts and grouping from it on every
     * call.
     */
    private var nets: List<Net> = emptyList()
    /**
     * Set when setNets gets fresh=false; it turns the status line yellow and adds the throttling
     * note.
     */
    private var throttled = false
    private var problem: String? = null   // WLAN oder Standort aus: bleibt in der Statuszeile bis zum nächsten Scan
    /**
     * 0 means no result has arrived yet, so paintStatus shows "noch kein Scan".
     */
    private var lastScan = 0L
    /**
     * Stays 0 until the first scan attempt; the tick's check `nextScan in 1..now` excludes 0, so
     * it cannot fire before a time has been scheduled.
     */
    private var nextScan = 0L
    /**
     * Stops overlapping scans between the tick and the scan button.
     */
    private var scanning = false

    /**
     * Compared against Net.bandKey; 0 turns filtering off.
     */
    private var band = 0                 // 0=alle, 2/5/6
    private var byName = Prefs.netsSortName
    private var group = Prefs.netsGroup  // BSSIDs gleicher SSID zusammenfassen
    private val open = HashSet<String>() // aufgeklappte Zeilen (Schlüssel)

    fun show() {
        frame.setBackgroundColor(Col.BG)
        // A clickable overlay takes the touches itself, so views underneath it get none.
        frame.isClickable = true
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }

        LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(a.dp(14), a.dp(8), a.dp(8), a.dp(2))
            addView(TextView(a).apply {
                text = "WLAN-Netze"; textSize = 17f; setTextColor(Col.FG)
                typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(a.chip("✕ Konsole") { close() })
            root.addView(this)
        }
        sum.textSize = 13f; sum.setTextColor(Col.FG)
        sum.setPadding(a.dp(14), a.dp(2), a.dp(14), 0)
        stat.textSize = 11f; stat.setTextColor(Col.DIM)
        stat.typeface = Typeface.MONOSPACE
        stat.setPadding(a.dp(14), a.dp(2), a.dp(14), a.dp(4))
        root.addView(sum); root.addView(stat)

        // The four band buttons are stored as "b" plus their band value, so render can rebuild the
        // same key to highlight the active one.
        a.btnRow(
            "Alle" to { band = 0; render() },
            "2,4 GHz" to { band = 2; render() },
            "5 GHz" to { band = 5; render() },
            "6 GHz" to { band = 6; render() },
        ).apply { setPadding(a.dp(7), a.dp(2), a.dp(7), a.dp(6)) }
            .also { row ->
                listOf("b0", "b2", "b5", "b6").forEachIndexed { i, k -> chips[k] = a.run { row.btns }[i] }
            }
            .also { root.addView(it) }

        // The first two buttons start without a caption; render sets their text from byName and
        // group on every call.
        a.btnRow(
            "" to { byName = !byName; Prefs.netsSortName = byName; render() },
            "" to { group = !group; Prefs.netsGroup = group; render() },
            "↻ Scan" to { if (!scanning) scan() },
        ).apply { setPadding(a.dp(7), 0, a.dp(7), a.dp(6)) }.also { row ->
            val b = a.run { row.btns }
            // These keys must match the lookups in render and paintStatus; a missing key is
            // skipped by the null-safe calls there.
            chips["sort"] = b[0]; chips["grp"] = b[1]; chips["scan"] = b[2]
            root.addView(row)
        }
        root.addView(View(a).apply { setBackgroundColor(Col.ORANGE_DIM) },
            LinearLayout.LayoutParams(MATCH_PARENT, a.dp(1)))

        list.orientation = LinearLayout.VERTICAL
        list.setPadding(a.dp(8), a.dp(6), a.dp(8), a.dp(16))
        // Zero height with weight 1 gives the list all the space left between the header rows and
        // the hint text.
        root.addView(ScrollView(a).apply { addView(list) },
            LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        TextView(a).apply {
            textSize = 11f; setTextColor(Col.DIM)
            setPadding(a.dp(14), a.dp(4), a.dp(14), a.dp(8))
            text = "Antippen = Details und Zugangspunkte. „gebündelt“ fasst gleichnamige " +
                "Zugangspunkte zusammen. Signal: −50 dBm sehr gut … −90 dBm sehr schwach. " +
                "Verbinden ist nicht nötig – SpyMon hört nur zu."
            root.addView(this)
        }

        frame.addView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        a.root.addView(frame, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Rendering before the scan puts the empty-state summary and the button states on screen
        // at once.
        render()
        handler.post(tick)
        scan()
    }

    // Knöpfe der Filter- und Sortierleisten: "b0"/"b2"/"b5"/"b6", "sort", "grp", "scan"
    private val chips: MutableMap<String, TextView> = LinkedHashMap()

    /**
     * Clears scanning, stamps lastScan with the current time and schedules the next scan PERIOD
     * later; a result at 12:00:00 makes the next scan due at 12:00:30.
     */
    fun setNets(l: List<Net>, fresh: Boolean) {
        nets = l
        throttled = !fresh
        scanning = false
        lastScan = System.currentTimeMillis()
        nextScan = lastScan + PERIOD
        render()
    }

    /**
     * If wifiProblem reports a message, it is shown in red and the next attempt moves back by
     * PERIOD without scanning; problem keeps that text until the next scan() call.
     */
    private fun scan() {
        problem = a.wifiProblem()
        problem?.let {
            stat.text = it; stat.setTextColor(Col.RED)
            nextScan = System.currentTimeMillis() + PERIOD
            return
        }
        // The status is painted right away so "scanne …" and the dimmed scan button appear before
        // the callback comes back.
        scanning = true
        paintStatus()
        // Each raw result is classified and put into a.findings; the finding that put returns is
        // attached to the Net, so rows can show its reasons and offer tracking.
        a.wifiScan().scanRaw { res, fresh ->
            scanning = false
            val parsed = res.map { r ->
                val finding = a.findings.put(a.wifiScan().classify(r))
                Net.from(r, a.oui.vendor(r.BSSID), finding)
            }
            // Results that arrive after close are not shown, because frame no longer has a parent;
            // the findings were already stored above.
            if (frame.parent != null) setNets(parsed, fresh)
        }
    }

    private val tick: Runnable = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            // Runs only while idle, once the scheduled time is reached and the activity is not
            // busy; if the activity stays busy, the scan waits for a later tick.
            if (!scanning && nextScan in 1..now && !a.isBusy()) scan()
            paintStatus()
            // Reposts itself every second until close removes it with removeCallbacks.
            handler.postDelayed(this, 1_000)
        }
    }

    private fun paintStatus() {
        val now = System.currentTimeMillis()
        val time = SimpleDateFormat("HH:mm:ss", Locale.GERMANY)
        // Colour priority: problem red, then throttled yellow, otherwise dim.
        stat.setTextColor(if (problem != null) Col.RED else if (throttled) Col.YEL else Col.DIM)
        stat.text = when {
            problem != null -> problem
            scanning -> "scanne …"
            lastScan == 0L -> "noch kein Scan"
            else -> {
                // Integer division rounds down, and the value is clamped at 0 when a scan is
                // overdue; 29 400 ms left shows as 29 s.
                val s = ((nextScan - now) / 1_000).coerceAtLeast(0)
                (if (throttled) "Android drosselt – letzte Werte · " else "") +
                    "Stand ${time.format(Date(lastScan))} · nächster Scan in $s s"
            }
        }
        // Dims the scan button while scanning; its click does nothing then.
        chips["scan"]?.alpha = if (scanning) 0.5f else 1f
    }

    /**
     * Null-safe wrapper, since a chips entry can be missing.
     */
    private fun paint(c: TextView?, on: Boolean) {
        if (c != null) a.sel(c, on)
    }

    private fun render() {
        listOf(0, 2, 5, 6).forEach { b -> paint(chips["b$b"], band == b) }
        chips["sort"]?.text = if (byName) "nach Name" else "nach Signal"
        chips["grp"]?.text = if (group) "gebündelt" else "einzeln"
        // The sort button is never shown as selected; the grouping button is selected while
        // grouping is on.
        paint(chips["sort"], false); paint(chips["grp"], group)

        val shown = nets.filter { band == 0 || it.bandKey == band }
        // The counts use all nets, not the filtered list, so the summary stays the same when the
        // band filter changes.
        val n24 = nets.count { it.bandKey == 2 }
        val n5 = nets.count { it.bandKey == 5 }
        val n6 = nets.count { it.bandKey == 6 }
        val ssids = nets.map { it.ssid ?: ("\u0000" + it.bssid) }.toSet().size
        sum.text = if (nets.isEmpty()) "Noch keine Netze – Scan läuft oder WLAN/Standort ist aus."
            else "$ssids Netze · ${nets.size} Zugangspunkte · " +
                "2,4 GHz $n24 · 5 GHz $n5 · 6 GHz $n6"

        // Each group is sorted strongest first, so g[0] is the strongest access point, and row
        // uses it for the header; without grouping every Net is its own one-element list.
        val groups = if (group) shown.groupBy { it.ssid ?: ("\u0000" + it.bssid) }
            .values.map { g -> g.sortedByDescending { it.rssi } }
        else shown.map { listOf(it) }
        // By name: named networks come before hidden ones (false sorts first), then by lowercased
        // name; otherwise by the group's strongest signal, descending.
        val rows = if (byName) groups.sortedWith(compareBy({ it[0].ssid == null },
            { it[0].name.lowercase(Locale.GERMANY) })) else groups.sortedByDescending { it[0].rssi }

        // The whole list is rebuilt on every render.
        list.removeAllViews()
        // Shown only when the band filter removes every row from a non-empty scan; an empty scan
        // is already explained by the summary.
        if (rows.isEmpty() && nets.isNotEmpty())
            list.addView(txt("Keine Netze auf diesem Band.").apply {
                setTextColor(Col.DIM); setPadding(a.dp(8), a.dp(12), 0, 0) })
        rows.forEach { list.addView(row(it)) }
        paintStatus()
    }

    private fun txt(s: String, size: Float = 13f, c: Int = Col.FG,
                    bold: Boolean = false) = TextView(a).apply {
        text = s; textSize = size; setTextColor(c)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        setLineSpacing(0f, 1.05f)
    }

    /**
     * Builds one card for a group: the header, facts and quality come from the strongest access
     * point, while the warning level and reasons cover the whole group.
     */
    private fun row(g: List<Net>): View {
        val first = g[0]
        // Key in the open set: SSID (or BSSID if hidden) when grouped, BSSID when shown singly.
        val key = if (group) (first.ssid ?: first.bssid) else first.bssid
        // Highest finding level in the group; 2 gives red, 1 yellow, anything else the neutral
        // outline.
        val worst = g.maxOf { it.level }
        val col = when (worst) { 2 -> Col.RED; 1 -> Col.YEL; else -> 0x33B35F1C }
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(a.dp(12), a.dp(9), a.dp(12), a.dp(9))
            background = GradientDrawable().apply {
                setColor(Col.PANEL); cornerRadius = a.dp(10).toFloat()
                setStroke(a.dp(1),
                    when (worst) { 2 -> Col.RED; 1 -> 0x88E5C07B.toInt(); else -> 0x33B35F1C })
            }
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = a.dp(6) }
        }
        // Kopf
        box.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(txt((when (worst) { 2 -> "⚠ "; 1 -> "? "; else -> "" }) + first.name,
                15f, when (worst) {
                    2 -> col; 1 -> col
                    else -> if (first.ssid == null) Col.DIM else Col.FG
                }, true)
                .apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(txt("${first.rssi} dBm", 14f, Net.qColor(first.rssi), true)
                .apply { typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
                    setPadding(a.dp(8), 0, a.dp(8), 0) })
            addView(SignalBars(a) { a.dp(it) }.apply { rssi = first.rssi })
        })
        // Info-Leiste: Bänder / Kanal / Sicherheit / Standard / Hersteller
        val bands = g.map { it.band }.distinct().joinToString(" + ")
        val facts = mutableListOf<String>()
        // One access point shows band, channel and optional width; a group shows its distinct
        // bands joined with " + " and the access point count.
        if (g.size == 1) facts += "${first.band} · Kanal ${first.channel}${first.widthMhz?.let { " · $it MHz" } ?: ""}"
        else facts += "$bands · ${g.size} Zugangspunkte"
        // Security and standard are taken from the first access point only.
        facts += first.security
        first.standard?.let { facts += it }
        val vendor = g.mapNotNull { it.vendor }.firstOrNull()
        // The first known vendor in the group, cut to 22 characters.
        vendor?.let { facts += it.take(22) }
        // Security text starting with "offen" or "WEP" is shown in yellow.
        box.addView(txt(facts.joinToString(" · "), 12f,
            if (first.security.startsWith("offen") || first.security.startsWith("WEP")) Col.YEL
            else Col.DIM))
        // Qualität und geschätzte Entfernung
        box.addView(txt("${Net.quality(first.rssi)} · ${Net.pct(first.rssi)} % · ${Fmt.dist(first.rssi)}", 12f,
            Col.DIM))
        // Warnhinweise
        val reasons = g.flatMap { it.finding?.reasons ?: emptyList() }.distinct()
        // Reasons from all access points are merged without duplicates, but only shown when the
        // group carries a warning.
        if (worst > 0) reasons.forEach { r ->
            box.addView(txt("→ $r", 12f, if (worst == 2) Col.RED else Col.YEL))
        }
        // Detail
        if (key in open) {
            // Expanded detail: a divider, then BSSID, signal and properties for each access point.
            box.addView(View(a).apply { setBackgroundColor(0x33B35F1C) },
                LinearLayout.LayoutParams(MATCH_PARENT, a.dp(1)).apply { topMargin = a.dp(6); bottomMargin = a.dp(4) })
            g.forEach { n ->
                box.addView(txt("${n.bssid}  ${n.rssi} dBm", 12f, Col.FG).apply {
                    typeface = Typeface.MONOSPACE })
                val parts = mutableListOf("${n.band} · Kanal ${n.channel}${n.widthMhz?.let { " · $it MHz" } ?: ""}", n.security)
                n.standard?.let { parts += it }
                // Without a vendor, a BSSID that Oui.isRandom flags is labelled as a random MAC
                // rather than an unknown vendor.
                val ven = n.vendor ?: if (Oui.isRandom(n.bssid)) "zufällige MAC (kein Hersteller)" else "Hersteller unbekannt"
                parts += ven
                box.addView(txt(parts.joinToString(" · "), 11f, Col.DIM)
                    .apply { setPadding(0, 0, 0, a.dp(4)) })
            }
            // Knopf zum Aufspüren des zugehörigen Befunds
            val mine = first.finding
            // The track button uses only the first access point's finding; it closes the overlay
            // before sending "track <id>" to the activity.
            box.addView(LinearLayout(a).apply {
                gravity = Gravity.END; setPadding(0, a.dp(4), 0, 0)
                if (mine != null) addView(a.btn("🎯 Aufspüren #${mine.id}") {
                    close(); a.exec("track ${mine.id}") },
                    LinearLayout.LayoutParams(a.dp(190), a.dp(40)))
            })
        }
        // add returns false when the key is already open, in which case it is removed; render then
        // rebuilds every row.
        box.setOnClickListener { if (!open.add(key)) open.remove(key); render() }
        return box
    }

    /**
     * Removing tick stops rescans; a scan already in progress still calls back, but its results
     * are not shown because of the parent check.
     */
    fun close() {
        handler.removeCallbacks(tick)
        a.root.removeView(frame)
        a.netsClosed()
    }

    companion object {
        /**
         * Milliseconds between scans, also used as the wait after a reported Wi-Fi problem.
         */
        const val PERIOD = 30_000L
    }
}
