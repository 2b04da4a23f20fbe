/*
 * Builds the app's console-styled dialogs in code: an update notice, a settings form and a tabbed
 * help window. Small helpers make text views, switches, pill buttons and links in shared colours.
 * Each public entry point fills a vertical LinearLayout, wraps it in a ScrollView where the
 * content is long, and shows it through an AlertDialog built with the same theme. Settings edits
 * stay in local views and arrays until the positive button writes them to Prefs and Update. Every
 * dialog calls style only after show(). The update status row is shared by the settings dialog and
 * the About tab of the help.
 */
package de.jalravio.spymon

import android.app.AlertDialog
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

// Dialoge im Konsolenstil: Update, Einstellungen und Hilfe mit Reitern.
object Dialogs {

    /**
     * Shown in italics and centred at the bottom of both the Changelog tab (12 sp) and the About
     * tab (13 sp).
     */
    private const val CREDITS = "Gebaut von Max Beispiel & Erika Muster\n– mit Claude am Radar 📡"

    // Neueste Version zuerst.
    val CHANGELOG = listOf(
        "1.5" to listOf(
            "Schnellmenü am App-Icon: lange aufs SpyMon-Icon drücken → Sweep starten, Radar, WLAN-Netze, Linsen-Suche",
            "Jeder Eintrag lässt sich als eigenes Icon auf den Startbildschirm ziehen",
            "Läuft SpyMon schon, bleiben Funde und laufender Scan erhalten – die App wird nur nach vorn geholt",
            "Radar aus dem Icon-Menü startet gleich einen Sweep, wenn noch nichts gescannt ist",
        ),
        "1.4" to listOf(
            "IR-Modus: Umschalter Hauptkamera / Frontkamera, Standard ist jetzt die Hauptkamera; die Wahl wird gemerkt",
            "Radar: Filter für Funkarten, Einstufung, Mindestsignal, Höchstzahl (stärkste zuerst), Beschriftung",
            "Radar: gleichnamige WLAN-Zugangspunkte zu einem Punkt bündeln (×Anzahl am Punkt)",
            "Radar: Geräte als „bekannt“ markieren (eigener Router, eigene Uhr …) und ausblenden",
            "Radar: Warnung, wenn ein Filter verdächtige Geräte ausblendet",
            "Alle Knopfreihen unten gleich breit und einzeilig (Radar, Netze, Kamera, Karten)",
        ),
        "1.3" to listOf(
            "Neu: WLAN-Netze – alle Funknetze der Umgebung als Liste mit Signalstärke (dBm, Balken, Prozent, Klartext)",
            "Pro Netz: Band, Kanal, Kanalbreite, Verschlüsselung (offen/WEP gelb markiert), Wi-Fi-Standard, Hersteller",
            "Gleiche Namen werden zu einem Netz gebündelt (Hotel-WLAN mit vielen Zugangspunkten) – umschaltbar auf „einzeln“",
            "Filter nach 2,4 / 5 / 6 GHz, Sortierung nach Signal oder Name, Antippen klappt alle Zugangspunkte auf",
            "Aktualisiert sich alle 30 Sekunden selbst; auffällige Netze mit Begründung und „Aufspüren“",
            "Erreichbar über das WLAN-Symbol oben, »netze«, das Schnellmenü und den Knopf im Radar",
        ),
        "1.2" to listOf(
            "Radar: Umgebungsbild mit deinem Handy in der Mitte – Geräte nach Funkart sortiert, Abstand nach Signalstärke, Farbe nach Einstufung",
            "Radar: Punkt antippen = Erklärung in Klartext, Tipp was zu tun ist, „Aufspüren“ direkt aus der Karte",
            "Radar: Sweep direkt aus dem Bild starten, Bluetooth-Geräte erscheinen schon während des Scans, Filter „nur auffällige“",
            "Schnellmenü: lange drücken (oder Rechtsklick mit Maus) auf Konsole, Knöpfe oder ❯ – Sweep, WLAN, Bluetooth kurz/lang, LAN, Aufspüren, IR, Linse, Kopieren",
            "Kopfzeile in der Konsole ohne Rahmen, Trennlinien passen sich der Bildschirmbreite an (kein Umbruch mehr)",
            "Einstellung: Radar nach dem Sweep automatisch zeigen",
            "Neuer Befehl: radar",
        ),
        "1.1" to listOf(
            "Neuer Name: SpyMon (vorher RoomSweep)",
            "Kopfleiste mit ⬆ Update (nur wenn neu), ⚙ Einstellungen und ? Hilfe",
            "Hilfe mit Reitern: Start, Befehle, Changelog, Über (Hinweise, Projektseite, Quellcode)",
            "Einstellungen: Bluetooth-Scandauer, Hotel-LAN im Sweep an/aus, Tracking mit Piepton und/oder Vibration, Schriftgröße, Display bleibt an",
            "Update-Prüfung über die Projektseite: automatisch (beim Start, höchstens einmal am Tag, abschaltbar) oder von Hand mit „Jetzt prüfen“",
            "„App beenden“ in den Einstellungen und per »exit«",
            "Neue Befehle: settings, update, about, exit",
            "Berichte liegen jetzt unter Download/SpyMon",
        ),
        "1.0" to listOf(
            "Erste Version (damals „RoomSweep“, gebaut von Claude Code)",
            "Konsole mit sweep, wifi, bt, lan, track, ir, lens, list, tips, save, share, oui, info",
        ),
    )

    /**
     * Rendered in list order by helpContent tab 1 as a two-column table, with the first string of
     * each pair in monospace gold and the second as the wrapping description.
     */
    val COMMANDS = listOf(
        "sweep" to "alles: WLAN + Bluetooth + Hotel-LAN",
        "radar" to "Umgebungsbild mit Klartext (◉ oben)",
        "netze" to "WLAN-Netze mit Signalstärke (WLAN-Symbol oben)",
        "wifi" to "WLAN-Funknetze (ohne Verbindung)",
        "bt [s]" to "Bluetooth/BLE, Dauer laut ⚙ (oder s Sek.)",
        "lan" to "Hotel-WLAN nach Kameras absuchen",
        "track <nr>" to "Gerät aufspüren: heiß/kalt",
        "ir" to "Infrarot-Modus (Nachtsicht-LEDs)",
        "lens" to "Linsen-Suche mit Lampe + Rotfilter",
        "list" to "alle Funde nach Risiko",
        "tips" to "Checkliste: wo man nachsieht",
        "save / share" to "Bericht speichern / teilen",
        "oui <mac>" to "Hersteller zu einer MAC",
        "info" to "Status: WLAN, Standort, Netz",
        "settings" to "Einstellungen (⚙)",
        "update" to "jetzt nach Updates suchen",
        "about" to "Über SpyMon, Hinweise, Projektseite",
        "stop · clear" to "abbrechen · Bildschirm leeren",
        "exit" to "App beenden",
    )

    /**
     * Index order must match the branches of helpContent: 0, 1 and 2 are handled explicitly, and
     * every other index falls through to the About branch. help clamps its start index to this
     * list's range.
     */
    private val TABS = listOf("Start", "Befehle", "Changelog", "Über")

    // dunkle Konsole
    private const val BG = 0xFF0E0B09.toInt()
    /**
     * These literals exceed Int.MAX_VALUE, so Kotlin types them as Long; toInt() keeps the 32-bit
     * pattern, which is the packed colour form that setColor and setTextColor expect. LINE is used
     * only for the pill outlines.
     */
    private const val LINE = 0xFFB35F1C.toInt()
    /**
     * Default text colour for plain text and for switch labels.
     */
    private const val FG = 0xFFE8E0D8.toInt()
    /**
     * Used for notes, the version in the help header, the credits and the update status when
     * nothing newer is found.
     */
    private const val DIM = 0xFF7D6E62.toInt()
    /**
     * Accent colour for section headings, symbols, links and dialog buttons. Pills use it as text
     * colour when unselected and as fill colour when selected or primary.
     */
    private const val GOLD = 0xFFFF8A2B.toInt()
    /**
     * Used only for the update status line when Update.available reports a newer version.
     */
    private const val MINT = 0xFF8FD47E.toInt()

    // ── Bausteine ────────────────────────────────────────────────
    private fun text(act: MainActivity, s: String, size: Float = 14f,
                     color: Int = FG, bold: Boolean = false) = TextView(act).apply {
        // Every label in these dialogs is built here. The textSize setter takes scaled pixels, so
        // sizes such as 14f follow the user's font scale.
        text = s
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        // Adds no extra spacing but multiplies line height by 1.1, giving wrapped descriptions a
        // little more air.
        setLineSpacing(0f, 1.1f)
    }

    /**
     * Heading with a 16 dp gap above, so each group is visibly set apart from the rows of the
     * group before it.
     */
    private fun section(act: MainActivity, s: String) =
        text(act, s, 15f, GOLD, bold = true).apply { setPadding(0, act.dp(16), 0, act.dp(6)) }

    /**
     * Small dim hint line, placed directly under the control or row it explains.
     */
    private fun note(act: MainActivity, s: String) =
        text(act, s, 12f, DIM).apply { setPadding(0, act.dp(2), 0, act.dp(4)) }

    /**
     * Appends one horizontal row of symbol plus description to body. It is used for numbered
     * steps, bullets, emoji hints and the [!!]/[ ?]/[ok] markers.
     */
    private fun item(act: MainActivity, body: LinearLayout, sym: String, desc: String) {
        val row = LinearLayout(act).apply { setPadding(0, act.dp(3), 0, act.dp(3)) }
        // A 26 dp minimum gives short symbols such as "1" or "•" a common indent. Wider symbols
        // simply take more room.
        row.addView(text(act, sym, 14f, GOLD).apply { minWidth = act.dp(26) })
        // Width 0 with weight 1 makes the description fill the remaining row
        // width and wrap. The symbol column keeps at least 26 dp.
        row.addView(text(act, desc), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        body.addView(row)
    }

    // Schalter mit Beschriftung.
    private fun toggle(act: MainActivity, label: String, on: Boolean) =
        Switch(act).apply {
            // The initial state comes from the caller, usually a Prefs value. The settings dialog
            // reads isChecked back only when Speichern is pressed.
            text = label
            isChecked = on
            textSize = 14f
            setTextColor(FG)
            setPadding(0, act.dp(6), 0, act.dp(6))
        }

    // Drucktaste / Umschaltknopf: kleine Pille im Konsolenstil.
    private fun pill(act: MainActivity, label: String, primary: Boolean = false,
                     onClick: () -> Unit) = Button(act).apply {
        // Pills are sized only by their text and padding, so several fit on one row, such as the
        // three font segments or −/+ around the seconds value.
        text = label
        isAllCaps = false
        isSingleLine = true
        textSize = 14f
        // Primary inverts the look: dark text on a gold fill instead of gold text on the panel
        // colour.
        setTextColor(if (primary) BG else GOLD)
        // Each pill gets its own GradientDrawable. paintFont and help's select cast the background
        // back to GradientDrawable and recolour one button at a time; that cast only holds for
        // buttons made here.
        background = GradientDrawable().apply {
            setColor(if (primary) GOLD else Col.PANEL)
            setStroke(act.dp(1), LINE)
            cornerRadius = act.dp(18).toFloat()
        }
        // Button carries both TextView minimums (minWidth/minHeight) and View minimums
        // (minimumWidth/minimumHeight). Zeroing all four stops the platform default size from
        // padding small pills like "−".
        minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0
        setPadding(act.dp(14), act.dp(9), act.dp(14), act.dp(9))
        // Removing the state list animator drops the elevation change a themed Button can animate
        // on press, so pills stay flat against the panel.
        stateListAnimator = null
        setOnClickListener { onClick() }
    }

    private fun link(act: MainActivity, label: String, url: String) =
        text(act, label, 14f, GOLD).apply {
            // The OR keeps the flags already set on the paint and only adds underlining.
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setPadding(0, act.dp(6), 0, act.dp(6))
            // Opening the URL is handed to Update.open. The dialog itself holds no navigation
            // logic.
            setOnClickListener { Update.open(act, url) }
        }

    // Inhalt mit Rand in eine ScrollView packen.
    private fun scroll(act: MainActivity, body: LinearLayout) =
        ScrollView(act).apply {
            // Pads body by 20 dp at the sides and 8 dp top and bottom before adding it. A
            // ScrollView accepts only one child, so each call needs a fresh body, as settings and
            // help provide.
            body.setPadding(act.dp(20), act.dp(8), act.dp(20), act.dp(8))
            addView(body)
        }

    // Dialogknöpfe in Akzentfarbe, einzeilig, ohne Großschreibung.
    private fun style(dlg: AlertDialog) {
        // getButton returns null for buttons that were never set; for example, help only has a
        // positive button, hence the safe call. Buttons exist only once the dialog is shown, so
        // callers invoke this after show().
        for (b in listOf(
            AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE,
            AlertDialog.BUTTON_NEUTRAL,
        )) {
            dlg.getButton(b)?.apply {
                setTextColor(GOLD)
                setSingleLine(true)
                isAllCaps = false
            }
        }
    }

    /**
     * Every dialog here is built with the SweepDialog theme, so background and window styling come
     * from that resource, not from this code.
     */
    private fun builder(act: MainActivity) = AlertDialog.Builder(act, R.style.SweepDialog)

    // ── Update-Zeile (Einstellungen) ─────────────────────────────
    fun updateRow(a: MainActivity): LinearLayout {
        // Status line plus "Jetzt prüfen" and "⬆ Download" buttons, used both in settings and in
        // the About tab. Its buttons act immediately and do not wait for the settings dialog's
        // Speichern.
        val wrap = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val status = text(a, "", 13f)
        wrap.addView(status)

        val btns = LinearLayout(a).apply {
            setPadding(0, a.dp(8), 0, a.dp(4))
        }
        // lateinit is needed because refresh references both buttons, and chk's click handler
        // references refresh. refresh must not run before both are assigned, which is why the
        // first call comes only after dl is created.
        lateinit var chk: Button
        lateinit var dl: Button
        // Recomputes the whole row from Update's state: the download button appears only when a
        // newer version exists, and the check button stays disabled while Update.busy is true.
        // a.refreshUpdate() lets the activity update its own indicator from the same state.
        val refresh: () -> Unit = {
            val newer = Update.available(a)
            status.text = Update.status(a)
            status.setTextColor(if (newer) MINT else DIM)
            dl.visibility = if (newer) View.VISIBLE else View.GONE
            chk.isEnabled = !Update.busy
            a.refreshUpdate()
        }
        // Clicking starts Update.check with a completion callback and then refreshes at once, so
        // the button is disabled while the check runs.
        chk = pill(a, "Jetzt prüfen") {
            Update.check(a) { ok ->
                refresh()
                // refresh() has already set the normal status text. On failure it is overwritten
                // with the connection hint in yellow, so this must stay after the refresh call.
                if (!ok) {
                    status.text = "Update-Server nicht erreichbar – Internet prüfen"
                    status.setTextColor(Col.YEL)
                }
            }
            refresh()
        }
        // Hidden by refresh unless an update is available, so this primary pill only shows when
        // there is something to download.
        dl = pill(a, "⬆ Download", primary = true) { Update.openDownload(a) }
        // Both buttons use width 0 with weight 1, so they split the row equally, with an 8 dp gap
        // before the second.
        btns.addView(chk, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        btns.addView(dl, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = a.dp(8) })
        wrap.addView(btns)
        // Initial sync, so the row shows the current status and button visibility before the user
        // touches anything.
        refresh()
        return wrap
    }

    // ── Update verfügbar ─────────────────────────────────────────
    fun update(a: MainActivity) {
        // Both version strings come from Update. This dialog does not check whether latest is
        // actually newer than installed.
        val msg = "Version ${Update.latest(a)} ist verfügbar (installiert: " +
            "${Update.installed(a)}).\n\n" +
            "„Herunterladen“ öffnet die APK im Browser. Danach die Datei antippen " +
            "und installieren – Einstellungen bleiben erhalten.\n\n" +
            "Tipp: nicht mitten im Zimmer-Check aktualisieren 😉"
        // The negative button has no listener, so "Später" only dismisses. The neutral button
        // opens the project page and the positive one starts the download through
        // Update.openDownload.
        val d = builder(a).setTitle("⬆ Update").setMessage(msg)
            .setNegativeButton("Später", null)
            .setNeutralButton("Was ist neu?") { _, _ ->
                Update.open(a, "https://projekt.example/#spymon")
            }
            .setPositiveButton("Herunterladen") { _, _ -> Update.openDownload(a) }
            .create()
        d.show(); style(d)
    }

    // ── Einstellungen ────────────────────────────────────────────
    fun settings(a: MainActivity) {
        // Each control is created with its current stored value. Nothing is persisted until
        // Speichern, so Abbrechen or dismissing discards all edits except the immediate actions
        // (update check, download, quit).
        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        body.addView(text(a, "⚙ Einstellungen", 18f, FG, bold = true)
            .apply { setPadding(0, a.dp(8), 0, 0) })

        // Scan
        body.addView(section(a, "Scan"))
        // A one-element array serves as a mutable cell that the −/+ click lambdas can change. It
        // starts from Prefs.btSecs and is copied back only on save.
        val sweepSecs = intArrayOf(Prefs.btSecs)
        val btRow = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
        btRow.addView(text(a, "Bluetooth-Scandauer"),
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // The 56 dp minimum width keeps a stable slot for the value between the −/+ pills as it
        // grows from two to three digits.
        val secsText = text(a, "${sweepSecs[0]} s", 15f, GOLD, bold = true).apply {
            gravity = Gravity.CENTER
            minWidth = a.dp(56)
        }
        btRow.addView(pill(a, "−") {
            // Steps down by 5 with a floor of 10; for example, 12 becomes 7, which is raised to
            // 10. The starting value from Prefs is not clamped, so a stored 130 shows as 130 until
            // the first press.
            sweepSecs[0] = (sweepSecs[0] - 5).coerceAtLeast(10)
            secsText.text = "${sweepSecs[0]} s"
        })
        btRow.addView(secsText)
        btRow.addView(pill(a, "+") {
            // Steps up by 5 with a ceiling of 120; for example, 118 becomes 123, which is clamped
            // to 120.
            sweepSecs[0] = (sweepSecs[0] + 5).coerceAtMost(120)
            secsText.text = "${sweepSecs[0]} s"
        })
        body.addView(btRow)
        body.addView(note(a, "Gilt für »sweep« und »bt« ohne Zahl. Länger = mehr Geräte, die selten senden (10–120 s)."))

        // Only shown here. Whether the sweep includes LAN is decided elsewhere from Prefs.sweepLan
        // after saving.
        val lanSweep = toggle(a, "Hotel-LAN beim Sweep mit prüfen (nur wenn verbunden)", Prefs.sweepLan)
        body.addView(lanSweep)
        body.addView(note(a, "Aus = der Sweep bleibt rein beim Funk (WLAN + Bluetooth). »lan« geht trotzdem einzeln."))

        // Tracking
        body.addView(section(a, "Aufspüren (track)"))
        // Beep and vibration are independent switches, so any combination, including both off, can
        // be saved.
        val beep = toggle(a, "Piepton – schneller, je näher", Prefs.beep)
        val vib = toggle(a, "Vibration – diskret, schneller, je näher", Prefs.vibrate)
        body.addView(beep); body.addView(vib)
        body.addView(note(a, "Beides aus = nur die Statuszeile mit dBm, Balken und heiß/kalt."))

        // Radar
        body.addView(section(a, "Radar ◉"))
        val radarAuto = toggle(a, "Nach dem Sweep automatisch das Radarbild zeigen", Prefs.radarAfterSweep)
        body.addView(radarAuto)
        body.addView(note(a, "Sonst jederzeit über ◉ oben, »radar« oder das Schnellmenü (lange drücken)."))

        // Anzeige
        body.addView(section(a, "Anzeige"))
        // Holds the selected font index in another one-element cell. Indices 0 to 2 map to the
        // order of the labels klein, normal, groß.
        val font = intArrayOf(Prefs.font)
        val fontRow = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
        fontRow.addView(text(a, "Schrift der Konsole"),
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // Each click lambda captures this list and reads it only when clicked, by which time all
        // three buttons have been added.
        val segs = mutableListOf<Button>()
        listOf("klein", "normal", "groß").forEachIndexed { i, name ->
            segs.add(pill(a, name) { font[0] = i; paintFont(segs, font) })
            fontRow.addView(segs[i], LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                .apply { leftMargin = a.dp(4) })
        }
        // Marks the stored choice before the dialog appears. If Prefs.font is outside 0 to 2, no
        // segment is highlighted.
        paintFont(segs, font)
        body.addView(fontRow)
        val keep = toggle(a, "Display bleibt an, solange SpyMon offen ist", Prefs.keepOn)
        body.addView(keep)

        // Updates
        body.addView(section(a, "Updates ⬆"))
        // The auto-check flag lives in Update, not in Prefs, and is written back with
        // Update.setAuto on save.
        val autoUpd = toggle(a, "Automatisch nach Updates suchen (beim Start, höchstens einmal am Tag)",
            Update.auto(a))
        body.addView(autoUpd)
        // This row works immediately, independent of Speichern or Abbrechen.
        body.addView(updateRow(a))
        body.addView(note(a, "Gelesen wird nur die Versionsdatei auf projekt.example (sonst GitHub). Installiert wird nichts automatisch: Bei einer neuen Version erscheint oben „⬆ Update“, ein Tipp lädt die APK im Browser."))

        // App
        body.addView(section(a, "App"))
        body.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, a.dp(4), 0, a.dp(12))
            // Calls a.quit() directly, without going through save, so unsaved edits in this dialog
            // are lost.
            addView(pill(a, "App beenden") { a.quit() },
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        })

        // Abbrechen has no listener, so it only closes. Speichern copies every control into Prefs,
        // sets the update flag, then calls applyPrefs and confirms on the console.
        val d = builder(a)
            .setView(scroll(a, body))
            .setNegativeButton("Abbrechen", null)
            .setPositiveButton("Speichern") { _, _ ->
                Prefs.btSecs = sweepSecs[0]
                Prefs.sweepLan = lanSweep.isChecked
                Prefs.beep = beep.isChecked
                Prefs.vibrate = vib.isChecked
                Prefs.font = font[0]
                Prefs.keepOn = keep.isChecked
                Prefs.radarAfterSweep = radarAuto.isChecked
                Update.setAuto(a, autoUpd.isChecked)
                // Runs after all values are written, so the activity applies a complete and
                // consistent set.
                a.applyPrefs()
                a.con.ok("Einstellungen gespeichert")
            }
            .create()
        d.show(); style(d)
    }

    /**
     * Gives the selected segment the primary look (dark text on a gold fill) and the rest the
     * normal look. The cast needs the GradientDrawable that pill creates.
     */
    private fun paintFont(segs: List<Button>, font: IntArray) =
        segs.forEachIndexed { i, b ->
            b.setTextColor(if (i == font[0]) BG else GOLD)
            (b.background as GradientDrawable).setColor(if (i == font[0]) GOLD else Col.PANEL)
        }

    // ── Hilfe mit Reitern ────────────────────────────────────────
    fun help(a: MainActivity, start: Int = 0) {
        // start is the tab to open, as an index into TABS.
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // Kopfzeile: Symbol, Titel und rechts die installierte Version.
        root.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(a.dp(20), a.dp(16), a.dp(20), a.dp(4))
            addView(text(a, "✻ ", 20f, GOLD, bold = true))
            addView(text(a, "SpyMon Hilfe", 18f, FG, bold = true),
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // Shows the installed version from Update at the right edge of the header. The
            // weight-1 title in between pushes it there.
            addView(text(a, "v${Update.installed(a)}", 13f, DIM))
        })

        // Reiter in einer waagerecht scrollbaren Leiste
        val tabRow = LinearLayout(a).apply { setPadding(a.dp(16), a.dp(6), a.dp(16), a.dp(6)) }
        // The tab row may be wider than the dialog, so it scrolls sideways, with the scroll bar
        // hidden.
        val hscroll = HorizontalScrollView(a).apply {
            isHorizontalScrollBarEnabled = false
            addView(tabRow)
        }
        root.addView(hscroll)

        // One body is reused for every tab; select clears and refills it.
        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val scroll = scroll(a, body)
        // Vorläufige Höhe; nach dem Anzeigen auf 62 % der Bildschirmhöhe gesetzt.
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, a.dp(440)))

        val tabs = mutableListOf<Button>()
        // Recolours all tab pills so only index i looks selected, then rebuilds the content for
        // that tab.
        fun select(i: Int) {
            tabs.forEachIndexed { k, b ->
                b.setTextColor(if (k == i) BG else GOLD)
                (b.background as GradientDrawable).setColor(if (k == i) GOLD else Col.PANEL)
            }
            // Views must be removed before helpContent appends, because helpContent only adds and
            // never clears.
            body.removeAllViews()
            helpContent(a, body, i)
            // Without this a newly chosen tab would open at the scroll position of the previous
            // one.
            scroll.scrollTo(0, 0)
        }
        TABS.forEachIndexed { i, name ->
            tabs.add(pill(a, name) { select(i) })
            tabRow.addView(tabs[i], LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                .apply { rightMargin = a.dp(6) })
        }

        // Clamping maps out-of-range requests to the nearest tab; for example, start = 7 opens
        // index 3 (Über), and -1 opens index 0.
        select(start.coerceIn(0, TABS.size - 1))
        val d = builder(a).setView(root)
            .setPositiveButton("Schließen", null).create()
        d.show(); style(d)
        // heightPixels is in raw pixels, unlike the 440 dp first guess. On a 2400 px tall screen
        // this gives 1488 px.
        val sh = (a.resources.displayMetrics.heightPixels * 0.62f).toInt()
        scroll.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, sh)
    }

    private fun helpContent(act: MainActivity, body: LinearLayout, tab: Int) {
        // Appends the views for one tab to body; the caller has already cleared it. Index 0 is
        // Start, 1 Befehle, 2 Changelog, and anything else About.
        when (tab) {
            0 -> {  // Start
                body.addView(section(act, "So geht der Zimmer-Check"))
                item(act, body, "1", "Standort und Bluetooth einschalten, WLAN an (verbinden ist NICHT nötig). Ohne Standort liefert Android keine Scan-Ergebnisse.")
                item(act, body, "2", "»sweep« antippen: prüft WLAN-Funknetze, Bluetooth und – falls du verbunden bist – das Hotel-WLAN.")
                item(act, body, "3", "Ergebnis lesen: [!!] verdächtig, [ ?] unklar, [ok] harmlos. Jeder Fund hat eine #Nummer. Zu nerdig? ◉ oben zeigt alles als Radarbild – Punkt antippen erklärt das Gerät in Klartext.")
                item(act, body, "4", "Verdächtiges orten: »track <nr>« und langsam durchs Zimmer gehen – heiß/kalt mit Piepton und/oder Vibration (⚙).")
                item(act, body, "5", "Sichtprüfung: »ir« zeigt Nachtsicht-LEDs (Haupt- oder Frontkamera umschaltbar – erst mit TV-Fernbedienung testen, welche IR sieht), »lens« findet Linsenreflexe mit Lampe und Rotfilter, »tips« ist die Checkliste.")
                item(act, body, "6", "»save« legt den Bericht unter Download/SpyMon ab, »share« schickt ihn weiter.")
                // Equivalent to body.addView(section(...)), written in the style used throughout
                // these branches.
                section(act, "Bedienung").also { body.addView(it) }
                item(act, body, "❯", "Befehl unten eintippen oder einen der Knöpfe darüber antippen. Pfeil hoch = letzter Befehl (Hardware-Tastatur).")
                item(act, body, "📶", "WLAN-Netze (Symbol oben links neben ◉): alle Funknetze mit Signalstärke, Band, Kanal, Verschlüsselung und Hersteller. Aktualisiert sich alle 30 s. Gleichnamige Zugangspunkte werden gebündelt – antippen klappt sie auf.")
                item(act, body, "☰", "Lange drücken (oder Rechtsklick mit Maus) auf Konsole, Knöpfe oder ❯ öffnet das Schnellmenü mit allen Scans.")
                item(act, body, "✻", "Auch am App-Icon: lange aufs SpyMon-Icon drücken → Sweep starten, Radar, WLAN-Netze, Linsen-Suche. Einträge lassen sich als eigene Icons auf den Startbildschirm ziehen.")
                item(act, body, "◉", "Radarbild: dein Handy in der Mitte, oben WLAN, rechts Bluetooth LE, unten Bluetooth, links Hotel-LAN. Je näher an der Mitte, desto stärker das Signal. Die Lage im Sektor ist keine Himmelsrichtung – die kann ein Handy nicht messen; dafür gibt es »Aufspüren«.")
                item(act, body, "▤", "Zu voll? Radar → »Filter«: Funkarten, Einstufung, Mindestsignal, Höchstzahl, gleichnamige WLANs bündeln. Eigene Geräte in der Karte mit „✓ Kenn ich“ markieren – sie verschwinden dann. Das Urteil oben zählt trotzdem alles mit.")
                item(act, body, "⬆", "Erscheint oben nur, wenn eine neue Version bereitliegt.")
                item(act, body, "⚙", "Einstellungen: Scandauer, Hotel-LAN, Tracking-Signal, Radar, Schrift, Display, Updates, App beenden.")
                item(act, body, "?", "Diese Hilfe. Konsole kopieren: lange drücken → „Alles kopieren“.")
                item(act, body, "↩", "Zurück-Taste schließt Radar und Kamera-Ansicht (ir/lens).")
                section(act, "Grenzen – ehrlich gesagt").also { body.addView(it) }
                item(act, body, "•", "Geräte ohne Funk (Kamera mit SD-Karte, Diktiergerät) sieht keine App – dafür »ir«, »lens« und »tips«.")
                item(act, body, "•", "Ohne Root kein Monitor-Mode: in fremden WLANs sind nur Access Points sichtbar, keine einzelnen Geräte.")
                item(act, body, "•", "Android erlaubt nur 4 WLAN-Scans pro 2 Minuten. Entwickleroptionen → „WLAN-Scan-Drosselung“ aus = schneller.")
                item(act, body, "•", "Hotels trennen Gäste oft voneinander (Client-Isolation) – dann sieht »lan« fast nichts. Das ist normal.")
                item(act, body, "•", "Bluetooth-Adressen, die sich regelmäßig ändern (zufällige Adressen), haben keinen Hersteller-Eintrag.")
            }
            // The commands table is built inline instead of with item, so that it can use a wider,
            // monospace first column.
            1 -> {  // Befehle
                section(act, "Befehle").also { body.addView(it) }
                for ((cmd, desc) in COMMANDS) {
                    val row = LinearLayout(act).apply { setPadding(0, act.dp(3), 0, act.dp(3)) }
                    row.addView(text(act, cmd, 13f, GOLD, bold = false).apply {
                        typeface = Typeface.MONOSPACE
                        // 108 dp fits the longer syntax strings such as "save / share" in one
                        // column, so the descriptions line up.
                        minWidth = act.dp(108)
                    })
                    row.addView(text(act, desc, 13f), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    body.addView(row)
                }
                section(act, "Markierungen").also { body.addView(it) }
                item(act, body, "[!!]", "verdächtig: Kamera-Name, Kamera-Hersteller, getrennter Tracker, Mikrofon/Kamera-Geräteklasse, Kamera-Dienste im LAN")
                item(act, body, "[ ?]", "unklar: IoT-/Bastelchip, verstecktes Netz ganz nah, Beacon, unbekanntes Gerät ganz nah")
                item(act, body, "[ok]", "harmlos nach allem, was erkennbar ist")
                // The alias list is display text only. This code does not check it against the
                // console's actual parser.
                body.addView(note(act, "Kurzformen: all/check/scan = sweep, wlan = wifi, networks = netze, bluetooth = bt, net = lan, find = track, ls = list, cls = clear, hilfe/? = help, einstellungen/opt = settings, über = about, beenden/quit = exit."))
            }
            2 -> {  // Changelog
                // Iterates CHANGELOG in list order, so versions appear in the order they are
                // listed.
                for ((ver, items) in CHANGELOG) {
                    body.addView(text(act, "Version $ver", 14f, GOLD, bold = true)
                        .apply { setPadding(0, act.dp(12), 0, act.dp(2)) })
                    for (it in items) item(act, body, "•", it)
                }
                // Full width is needed for the centre gravity to have room to centre the text.
                // setTypeface(typeface, ITALIC) keeps the current family and adds italic.
                body.addView(text(act, CREDITS, 12f, DIM)
                    .apply { gravity = Gravity.CENTER; setTypeface(typeface, Typeface.ITALIC)
                        setPadding(0, act.dp(18), 0, act.dp(10)) },
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }
            else -> {  // Über
                body.addView(section(act, "SpyMon ${Update.installed(act)}"))
                body.addView(text(act, "Spy Monitor für unterwegs: SpyMon prüft Hotelzimmer, Ferienwohnungen und Besprechungsräume auf versteckte Funk-Kameras, Bluetooth-Tracker, Wanzen und Kamera-Dienste im WLAN – und hilft mit Infrarot- und Linsen-Modus bei der Sichtprüfung. Bedient wird alles über eine schnelle Konsole."))

                section(act, "Hinweise").also { body.addView(it) }
                item(act, body, "🎁", "Diese App ist ein privates Hobbyprojekt. Sie ist kostenlos und nicht zum Verkauf bestimmt.")
                item(act, body, "⚠", "Die Nutzung erfolgt auf eigene Verantwortung. Die App wird ohne Gewähr bereitgestellt; eine Haftung für Schäden, die aus ihrer Nutzung entstehen, ist – soweit gesetzlich zulässig – ausgeschlossen.")
                item(act, body, "🔍", "Funde sind Hinweise, keine Beweise. Ein unauffälliges Ergebnis garantiert nicht, dass nichts da ist – und nicht jedes [!!] ist eine Kamera.")
                item(act, body, "🚨", "Bei konkretem Verdacht: Rezeption bzw. Vermieter oder die Polizei einschalten.")
                item(act, body, "🌐", "»lan« fragt Geräte im verbundenen WLAN ab und testet Ports im eigenen /24-Netz. Nur in Netzen nutzen, in denen du Gast bist – manche Betreiber untersagen Port-Scans in ihren Nutzungsbedingungen.")
                item(act, body, "🔒", "Scan-Ergebnisse und Berichte bleiben auf dem Gerät. Einzige Verbindung ins Internet ist die Update-Prüfung (abschaltbar): Sie liest die Versionsdatei auf projekt.example bzw. GitHub. Daten aus der App werden nicht gesendet.")
                item(act, body, "📇", "Hersteller-Erkennung über MAC-Präfixe aus der Wireshark-„manuf“-Liste (IEEE-Register).")
                item(act, body, "ℹ", "Unabhängiges Projekt ohne Verbindung zu den Herstellern der erkannten Geräte.")

                section(act, "Updates & Projekt").also { body.addView(it) }
                // A second, independent instance of the same update row, so checking and
                // downloading also work from the help.
                body.addView(updateRow(act))
                // Both links go through Update.open via link; nothing is loaded inside the dialog.
                body.addView(link(act, "🔗 Projektseite: projekt.example", "https://projekt.example/#spymon"))
                body.addView(link(act, "🔗 Quellcode: quellcode.example/spymon", "https://quellcode.example/spymon"))

                section(act, "Gebaut von").also { body.addView(it) }
                body.addView(text(act, "Erste Version von Claude Code, fertiggestellt von Max Beispiel – also Claude, der KI von Anthropic – nach Idee und Wünschen von Erika Muster. Gebaut im November 2026."))
                // Same credits block as in the Changelog tab, set one size larger here.
                body.addView(text(act, CREDITS, 13f, DIM)
                    .apply { gravity = Gravity.CENTER; setTypeface(typeface, Typeface.ITALIC)
                        setPadding(0, act.dp(18), 0, act.dp(10)) },
                    LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }
        }
    }
}
