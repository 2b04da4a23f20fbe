/*
 * Shows a full-screen radar overlay on top of the activity's root view. It holds a verdict line, a
 * warning line, the radar and a detail card for the tapped dot. show builds the views and starts
 * tick, which calls refresh once a second until close removes both the callback and the overlay.
 * refresh takes a snapshot of the findings, filters and bundles it through shown according to
 * Prefs, passes the dots to RadarView and rewrites the summary. pick fills the card, and refresh
 * closes the card again once its finding is no longer a dot. filter edits copies of the radar
 * Prefs in a dialog and writes them back only when "Übernehmen" is pressed.
 */
package de.jalravio.spymon

import android.app.AlertDialog
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Radarbild: alle Funde um das Handy, gefiltert laut Prefs, mit Klartext-Karte je Gerät. */
class Radar(private val a: MainActivity) {
    private val frame = FrameLayout(a)
    /**
     * RadarView receives the activity's dp conversion as a function.
     */
    private val view = RadarView(a) { a.dp(it) }
    private val verdict = TextView(a)
    private val warn = TextView(a)
    private val card = LinearLayout(a)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The finding whose card is open; refresh compares it by identity with the current dots.
     */
    private var picked: Finding? = null

    /**
     * Reposts itself every second after each refresh; only close stops the loop.
     */
    private val tick: Runnable = object : Runnable {
        override fun run() { refresh(); handler.postDelayed(this, 1_000) }
    }

    fun show() {
        frame.setBackgroundColor(Col.BG)
        // A clickable overlay takes the taps, so they do not reach the console beneath it.
        frame.isClickable = true
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }

        LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(a.dp(14), a.dp(8), a.dp(8), a.dp(2))
            addView(TextView(a).apply {
                text = "Radar"; textSize = 17f; setTextColor(Col.FG)
                typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(a.chip("✕ Konsole") { close() })
            root.addView(this)
        }
        verdict.textSize = 13f; verdict.typeface = Typeface.MONOSPACE
        verdict.setPadding(a.dp(14), a.dp(2), a.dp(14), 0)
        warn.textSize = 12f; warn.setTextColor(Col.YEL)
        warn.setPadding(a.dp(14), a.dp(2), a.dp(14), 0)
        root.addView(verdict); root.addView(warn)

        val area = FrameLayout(a)
        area.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(a.dp(14), a.dp(10), a.dp(14), a.dp(10))
        card.background = GradientDrawable().apply {
            setColor(Col.PANEL); setStroke(a.dp(1), Col.ORANGE_DIM); cornerRadius = a.dp(12).toFloat()
        }
        // Hidden until pick shows it for a tapped dot.
        card.visibility = View.GONE
        // Placed at the bottom of the radar area, so the card covers the lower part of the radar
        // instead of shrinking it.
        area.addView(card, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM).apply {
            setMargins(a.dp(8), 0, a.dp(8), a.dp(8))
        })
        // Weight 1 with height 0 makes the radar area fill the height left over between the header
        // and the buttons.
        root.addView(area, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // RadarView reports a tapped dot, or null for a miss, which closes the card.
        view.onPick = { f -> pick(f) }

        // Sweep is ignored while another job is running.
        root.addView(a.btnRow(
            "Sweep" to { if (!a.isBusy()) a.exec("sweep") },
            "Filter" to { filter() },
            "Netze" to { a.showNets() },
        ).apply { setPadding(a.dp(7), a.dp(6), a.dp(7), a.dp(10)) })

        frame.addView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        a.root.addView(frame, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Posted rather than called directly, so the first refresh runs on the next looper turn
        // and the loop then repeats every second.
        handler.post(tick)
    }

    fun close() {
        // The callback is removed first, so no refresh runs against the detached views.
        handler.removeCallbacks(tick)
        a.root.removeView(frame)
        a.radarClosed()
    }

    /** Funde nach Quelle, Stufe, Mindestsignal und „bekannt“; dann gebündelt und auf die Höchstzahl
     *  gekürzt. Ergebnis: je Punkt die Gruppe, für die er steht (erster Eintrag = der Punkt). */
    private fun shown(all: List<Finding>): List<List<Finding>> {
        // The filter settings are read once per call, so a single refresh uses one consistent set.
        val src = Prefs.radarSrc; val lvl = Prefs.radarLevel; val min = Prefs.radarMinRssi
        val hideKnown = Prefs.radarHideKnown
        // A missing RSSI counts as 0, so findings without signal strength pass any minimum. With a
        // minimum of -70, an RSSI of -75 is dropped, and a minimum of 0 turns the check off.
        val pass = all.filter { f ->
            f.src.name in src && f.level >= lvl && (min == 0 || (f.rssi ?: 0) >= min) &&
                !(hideKnown && Prefs.isKnown(f))
        }
        // Same-named WLAN access points become one dot: the most severe, then the strongest.
        val groups = if (!Prefs.radarBundle) pass.map { listOf(it) }
            else pass.groupBy { if (it.src == Src.WLAN && it.title != "‹versteckt›") "W|" + it.title else RadarView.id(it) }
                .values.map { g -> g.sortedWith(compareByDescending<Finding> { it.level }.thenByDescending { it.rssi ?: -200 }) }
        // The first entry of each group is its most severe and strongest member, so grouping and
        // capping use that dot.
        val max = Prefs.radarMax
        // With a cap, the groups whose dot is strongest are kept, and a missing RSSI ranks last as
        // -200. With a cap of 10 and 15 groups, the 5 weakest disappear. Without a cap the grouped
        // order stays as it is.
        return if (max > 0) groups.sortedByDescending { it[0].rssi ?: -200 }.take(max) else groups
    }

    private fun refresh() {
        // Everything below works on this one copy, not on the live store.
        val all = a.findings.snapshot()
        val groups = shown(all)
        val dots = groups.map { it[0] }
        // The radar edge follows the minimum-signal filter; with the filter off it is -95 dBm.
        view.edgeRssi = if (Prefs.radarMinRssi != 0) Prefs.radarMinRssi else -95
        view.labels = Prefs.radarLabels
        // Only groups with more than one member get a badge showing the group size, keyed by the
        // id of the group's dot.
        view.badges = groups.filter { it.size > 1 }.associate { RadarView.id(it[0]) to it.size }
        // The empty text tells apart "nothing scanned yet" from "everything filtered out", because
        // all is checked before filtering.
        view.emptyText = if (all.isEmpty()) "noch nichts gescannt – unten »Sweep«" else "alles ausgefiltert – »Filter«"
        view.update(dots)

        // Counted over all findings, so the verdict ignores the filter; the warning line covers
        // what the filter hides.
        val red = all.count { it.level == 2 }; val yel = all.count { it.level == 1 }
        val sb = SpannableStringBuilder()
        // Each call appends its piece with its own colour span over exactly the appended range.
        fun add(t: String, c: Int) { val s = sb.length; sb.append(t); sb.setSpan(ForegroundColorSpan(c), s, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        when {
            all.isEmpty() -> add("noch kein Scan", Col.DIM)
            red + yel == 0 -> add("✓ nichts Auffälliges", Col.GRN)
            else -> {
                // Example: 2 red and 1 yellow give "2 verdächtig · 1 unklar · N gesamt"; with red
                // = 0 the first part is green.
                add("$red verdächtig", if (red == 0) Col.GRN else Col.RED)
                add(" · ", Col.DIM); add("$yel unklar", Col.YEL)
            }
        }
        if (all.isNotEmpty()) add(" · ${all.size} gesamt", Col.DIM)
        // While a job reports a status, it appears in orange on a second line.
        a.statusNow()?.let { add("\n$it", Col.ORANGE) }
        verdict.text = sb

        // Suspicious devices that no dot stands for, bundled ones counted as shown.
        val covered = groups.flatten().toSet()
        // Bundled members count as covered, because their group's dot is shown.
        val hidden = all.count { it.level == 2 && it !in covered }
        warn.visibility = if (hidden > 0) View.VISIBLE else View.GONE
        warn.text = "⚠ Filter blendet $hidden verdächtige Geräte aus"
        // Closes the card when its finding is no longer one of the dots, for example after a
        // filter change.
        picked?.let { p -> if (dots.none { it === p }) pick(null) }
    }

    /** Karte zum angetippten Punkt; null = daneben getippt, Karte zu. */
    private fun pick(f: Finding?) {
        picked = f
        card.removeAllViews()
        // With null the selection on the radar is also cleared.
        if (f == null) { card.visibility = View.GONE; view.selected = null; return }
        val (tag, col) = Fmt.tag(f.level)
        fun txt(s: String, c: Int = Col.FG, size: Float = 13f) = TextView(a).apply {
            text = s; setTextColor(c); textSize = size; setLineSpacing(0f, 1.05f)
        }
        card.addView(txt("$tag #${f.id} ${f.title}", col, 15f).apply { typeface = Typeface.DEFAULT_BOLD })
        val what = when (f.src) {
            Src.WLAN -> "WLAN-Funknetz (Zugangspunkt)"
            Src.BLE -> "Bluetooth-LE-Gerät"
            Src.BT -> "klassisches Bluetooth-Gerät"
            Src.LAN -> "Gerät im Hotel-WLAN"
        }
        // With an RSSI the card shows an estimated distance and the dBm value. Otherwise, as for
        // LAN devices, it says the device is on the same network.
        val near = f.rssi?.let { "${Fmt.dist(it)} (${it} dBm)" } ?: "im selben Netz, ohne Signalstärke"
        card.addView(txt("$what · $near", Col.DIM, 12f))
        if (f.detail.isNotBlank()) card.addView(txt(f.detail, Col.DIM, 12f))
        f.reasons.forEach { card.addView(txt("→ $it", col, 12f)) }
        card.addView(txt(when (f.level) {
            2 -> "Tipp: verdächtig – »Aufspüren« und nachsehen; im Zweifel abdecken, ausstecken oder die Rezeption fragen."
            1 -> "Tipp: unklar – meist Smart-Home oder Beacon. Ist es sehr nah, genauer ansehen."
            else -> "Tipp: unauffällig – nichts zu tun."
        }).apply { setPadding(0, a.dp(6), 0, a.dp(6)) })
        val known = Prefs.isKnown(f)
        val items = mutableListOf<Pair<String, () -> Unit>>()
        // Tracking is offered only for BLE and WLAN findings. It closes the radar first, then runs
        // "track <id>" in the console.
        if (f.src == Src.BLE || f.src == Src.WLAN) items += "🎯 Aufspüren" to { close(); a.exec("track ${f.id}") }
        // After toggling, both the card and the radar are redrawn at once, so the button label and
        // the hide-known filter update without waiting for the tick.
        items += (if (known) "✗ Nicht bekannt" else "✓ Kenn ich") to { Prefs.setKnown(f, !known); pick(f); refresh() }
        items += "✕" to { pick(null) }
        card.addView(a.btnRow(*items.toTypedArray()))
        card.visibility = View.VISIBLE
    }

    /** Filter-Dialog: gewählt = hervorgehoben (a.sel); „Übernehmen“ schreibt die Prefs. */
    private fun filter() {
        // The dialog edits these copies; Prefs stay untouched until the positive button is
        // pressed.
        val src = Prefs.radarSrc.toMutableSet()
        // Index 0 holds the level, 1 the minimum RSSI, 2 the maximum count and 3 the label mode;
        // choice and the apply handler rely on this order.
        val v = intArrayOf(Prefs.radarLevel, Prefs.radarMinRssi, Prefs.radarMax, Prefs.radarLabels)
        // Index 0 is bundling and 1 is hide-known, in the same order as the labels of the display
        // row.
        val flags = booleanArrayOf(Prefs.radarBundle, Prefs.radarHideKnown)
        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(a.dp(16), a.dp(12), a.dp(16), a.dp(4)) }
        fun head(t: String) = body.addView(TextView(a).apply {
            text = t; setTextColor(Col.ORANGE); textSize = 14f; setPadding(0, a.dp(10), 0, a.dp(4))
        })
        // One row of buttons; a tap changes the choice and repaints which ones are on.
        fun row(labels: List<String>, on: (Int) -> Boolean, tap: (Int) -> Unit) {
            // Declared lateinit because the click lambdas call paint, which needs the row before
            // btnRow has returned it.
            lateinit var r: LinearLayout
            // Highlights each button whose index passes on.
            val paint = { with(a) { r.btns }.forEachIndexed { k, b -> a.sel(b, on(k)) } }
            r = a.btnRow(*labels.mapIndexed { k, label -> label to { tap(k); paint() } }.toTypedArray())
            body.addView(r); paint()
        }
        fun choice(t: String, i: Int, opts: List<Pair<String, Int>>) {
            // The button whose value equals v[i] is highlighted, and a tap stores that option's
            // value in v[i].
            head(t); row(opts.map { it.first }, { opts[it].second == v[i] }) { v[i] = opts[it].second }
        }
        val all = Src.values()
        head("Funkarten")
        // remove returns false when the source was absent, and then it is added instead, so each
        // tap toggles it.
        row(all.map { it.tag }, { all[it].name in src }) { if (!src.remove(all[it].name)) src.add(all[it].name) }
        choice("Einstufung", 0, listOf("alle" to 0, "ab unklar" to 1, "nur auffällige" to 2))
        choice("Mindestsignal", 1, listOf("aus" to 0, "-60" to -60, "-70" to -70, "-80" to -80))
        choice("Höchstzahl (stärkste zuerst)", 2, listOf("alle" to 0, "10" to 10, "20" to 20, "40" to 40))
        choice("Beschriftung", 3, listOf("auto" to 0, "alle" to 1, "relevante" to 2))
        head("Anzeige")
        row(listOf("WLANs bündeln", "Bekannte ausblenden"), { flags[it] }) { flags[it] = !flags[it] }

        AlertDialog.Builder(a, R.style.SweepDialog).setTitle("Radar-Filter")
            .setView(ScrollView(a).apply { addView(body) })
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Übernehmen") { _, _ ->
                Prefs.radarSrc = src; Prefs.radarLevel = v[0]; Prefs.radarMinRssi = v[1]
                Prefs.radarMax = v[2]; Prefs.radarLabels = v[3]
                Prefs.radarBundle = flags[0]; Prefs.radarHideKnown = flags[1]
                // Refreshes right away instead of waiting up to a second for the tick.
                refresh()
            }.show()
    }
}
