/*
 * Symbol picker panel that lists symbols under category tabs and a search line, and sends each
 * tapped symbol to the host through `onInsert`. The host edits the query through appendSearch,
 * backspaceSearch and clearSearch, and each edit runs search(). A blank query shows the curated
 * list at once. Any other query runs SymbolCatalog.search on a single background thread and posts
 * the result back to render(). redraw() builds buttons from `shown`, either as a vertical grid or,
 * in search mode, as one horizontal strip. The shared `generation` counter ties results and
 * buttons to the query that made them, and dispose() stops all of this for good.
 */
package com.braberia.speedkeyboard.emoji

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.braberia.speedkeyboard.core.TextTools
import com.braberia.speedkeyboard.core.emoji.AccentedLetters
import com.braberia.speedkeyboard.core.emoji.CuratedSymbols
import com.braberia.speedkeyboard.core.emoji.SymbolCatalog
import com.braberia.speedkeyboard.core.emoji.SymbolGridGeometry
import com.braberia.speedkeyboard.i18n.InterfaceText
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicLong

/**
 * `onInsert` returns whether the text was inserted, and only a true result records the symbol as
 * recent. `canRemember` is asked again each time, so the host can turn recents on or off while the
 * panel is open.
 */
class SymbolPanel(
    context: Context,
    private val onInsert: (String) -> Boolean,
    private val onClose: () -> Unit,
    private val onSearchModeChanged: (Boolean) -> Unit = {},
    private val canRemember: () -> Boolean = { true }
) : LinearLayout(context) {
    private val french = InterfaceText.language(context) == "fr"
    // Lazy, so the preferences file is opened only the first time recents are read or written.
    private val prefs: SharedPreferences by lazy { context.getSharedPreferences("symbol_recents", Context.MODE_PRIVATE) }
    // Single thread, so a newer search waits behind the running one. The running one stops early
    // through the generation check passed to SymbolCatalog.search.
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    // Bumped on every new query so stale background results and buttons are ignored.
    private val generation = AtomicLong()
    private var query = ""
    var searchMode = false
        set(enabled) {
            // Ignores calls that change nothing and every call after dispose(). Turning search
            // mode on hides the tabs, divider and vertical grid and shows only the compact strip.
            if (closed || field == enabled) return
            field = enabled
            scroll.visibility = if (enabled) GONE else VISIBLE
            categories.visibility = if (enabled) GONE else VISIBLE
            divider.visibility = if (enabled) GONE else VISIBLE
            compactScroll.visibility = if (enabled) VISIBLE else GONE
            // Redraws with the current generation, so the rebuilt buttons pass the id check in
            // their click handler.
            redraw(generation.get())
            onSearchModeChanged(enabled)
        }
    // Tab index from 0 to 5. Index 5 is the accents tab, and redraw() handles it apart from the
    // others.
    private var category = 0
    // Symbols for the current query or category. It is emptied at the start of each search, so an
    // old list is never drawn under a new query.
    private var shown = emptyList<SymbolCatalog.Symbol>()
    private var closed = false
    // Set by preserveForReparent() and used up by the next detach, so that one detach does not
    // dispose the panel.
    private var preservingDetach = false
    private val tabButtons = mutableListOf<Button>()
    private val ink = Color.rgb(36, 76, 119)
    private val muted = Color.rgb(114, 140, 171)
    private val outline = Color.rgb(222, 231, 245)
    private val divider = View(context)
    private val label = TextView(context)
    private val status = TextView(context)
    private val clear = Button(context)
    private val results = LinearLayout(context).apply { orientation = VERTICAL }
    private val scroll = ScrollView(context)
    private val compactResults = LinearLayout(context)
    private val compactScroll = HorizontalScrollView(context)
    private val categories = HorizontalScrollView(context)
    // Plain Paint used only for hasGlyph checks, so symbols the default typeface cannot draw are
    // dropped.
    private val glyphPaint = Paint()

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.rgb(246, 248, 255))
        setPadding(dp(12), 0, dp(12), dp(8))
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = if (french) "Symboles" else "Symbols"
                textSize = 16f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(ink); gravity = Gravity.CENTER_VERTICAL; minHeight = dp(48)
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(flatButton("×", 24f).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
                contentDescription = if (french) "Fermer les symboles et revenir au clavier" else "Close symbols and return to keyboard"
                setTextColor(muted)
                setOnClickListener { close() }
            }, LayoutParams(dp(48), dp(48)))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = rounded(Color.WHITE, 10, true)
            label.textSize = 12f
            label.setTextColor(muted)
            label.contentDescription = if (french) "Recherche locale de symboles" else "Local symbol search"
            label.setSingleLine(true)
            label.ellipsize = TextUtils.TruncateAt.END
            label.gravity = Gravity.CENTER_VERTICAL
            label.setPadding(dp(14), 0, 0, 0)
            label.isFocusable = true
            label.setOnClickListener { searchMode = true }
            addView(label, LayoutParams(0, dp(48), 1f))
            styleFlat(clear)
            clear.text = "×"
            clear.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f)
            clear.setTextColor(muted)
            clear.contentDescription = if (french) "Effacer la recherche" else "Clear symbol search"
            clear.setOnClickListener { clearSearch() }
            addView(clear, LayoutParams(dp(48), dp(48)))
        }, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
        val tabs = LinearLayout(context)
        categories.isHorizontalScrollBarEnabled = false
        categories.isFillViewport = true
        categories.addView(tabs)
        val tabNames = if (french) listOf("Tout", "Maths", "Monnaies", "Flèches", "Autres", "Accents")
        else listOf("All", "Math", "Money", "Arrows", "More", "Accents")
        tabNames.forEachIndexed { value, title ->
            val tab = flatButton(title, 12f)
            tab.setPadding(dp(8), 0, dp(8), 0)
            // Picking a tab drops any query, so the blank-query path in search() loads that
            // category's curated list. Scrolling to the top starts the new list at its first row.
            tab.setOnClickListener { category = value; query = ""; updateTabs(); search(); scroll.scrollTo(0, 0) }
            tabButtons += tab
            tabs.addView(tab, LayoutParams(0, dp(48), 1f).apply { width = LayoutParams.WRAP_CONTENT })
        }
        addView(categories, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
        divider.setBackgroundColor(outline)
        addView(divider, LayoutParams(LayoutParams.MATCH_PARENT, dp(1)))
        status.textSize = 11f; status.setTextColor(muted); status.setPadding(dp(2), dp(4), 0, dp(4))
        status.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE; status.visibility = GONE
        addView(status)
        scroll.isFillViewport = true
        scroll.isVerticalScrollBarEnabled = true
        scroll.addView(results)
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        compactScroll.isHorizontalScrollBarEnabled = false
        compactResults.gravity = Gravity.CENTER_VERTICAL
        compactScroll.addView(compactResults)
        compactScroll.visibility = GONE
        // The strip is one cell tall plus 8dp, which matches the 4dp top and bottom margins
        // redraw() gives each compact button.
        addView(compactScroll, LayoutParams(LayoutParams.MATCH_PARENT, dp(SymbolGridGeometry.cellHeightDp(resources.configuration.fontScale)) + dp(8)))
        // Styles the tabs and runs a first blank-query search, so the "All" list and any recents
        // are visible from the start.
        updateTabs()
        search()
    }

    private fun rounded(fill: Int, radius: Int, stroke: Boolean) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(radius).toFloat()
        if (stroke) setStroke(dp(1), outline)
    }

    private fun styleFlat(button: Button, cell: Boolean = false) {
        button.isAllCaps = false
        button.minWidth = dp(48)
        button.minimumWidth = dp(48)
        button.minHeight = dp(48)
        button.minimumHeight = dp(48)
        button.setPadding(0, 0, 0, 0)
        button.gravity = Gravity.CENTER
        button.includeFontPadding = false
        button.setTextColor(ink)
        button.stateListAnimator = null
        button.elevation = 0f
        button.backgroundTintList = null
        button.background = RippleDrawable(
            ColorStateList.valueOf(Color.rgb(220, 232, 250)),
            rounded(if (cell) Color.WHITE else Color.TRANSPARENT, 7, cell),
            rounded(Color.WHITE, 7, false)
        )
    }

    private fun flatButton(title: String, size: Float) =
        Button(context).apply { styleFlat(this); text = title; textSize = size }

    private fun updateTabs() {
        tabButtons.forEachIndexed { value, tab ->
            tab.isSelected = value == category
            tab.setTextColor(if (value == category) Color.rgb(0, 76, 182) else muted)
            tab.setTypeface(null, if (value == category) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    // Call this just before moving the panel to another parent. The detach that follows then keeps
    // the executor and state alive.
    fun preserveForReparent() {
        preservingDetach = true
    }

    fun appendSearch(text: String) {
        if (closed) return
        // The cap counts UTF-16 units. With 118 units in the query, adding 3 more would reach 121,
        // so the text is dropped, but the search still runs again.
        if (query.length + text.length <= 120) query += text
        search()
    }

    fun backspaceSearch() {
        if (closed) return
        // Cuts at the previous grapheme boundary from TextTools, so one backspace removes a whole
        // multi-unit character rather than half a surrogate pair.
        if (query.isNotEmpty()) query = query.substring(0, TextTools.previousGrapheme(query))
        search()
    }

    fun clearSearch() {
        if (closed) return
        query = ""
        search()
    }

    // Unlike dispose(), this also tells the host, through `onClose`, to leave the panel.
    fun close() {
        if (closed) return
        dispose()
        onClose()
    }

    fun dispose() {
        if (closed) return
        closed = true
        // Bumping the generation makes any result still in flight, and every button already built,
        // fail its id check.
        generation.incrementAndGet()
        // shutdownNow interrupts the running search, which the cancel check in search() also
        // reads. Later submits are refused.
        executor.shutdownNow()
        mainHandler.removeCallbacksAndMessages(null)
    }

    // Turns a code point into a displayable symbol, or null for invalid values, control
    // characters, the surrogate range and anything without a glyph. Recents, curated lists and
    // accents all filter through it.
    private fun symbol(cp: Int): SymbolCatalog.Symbol? {
        if (!Character.isValidCodePoint(cp) || Character.isISOControl(cp) ||
            cp in 0xD800..0xDFFF) return null
        val text = String(Character.toChars(cp))
        if (!glyphPaint.hasGlyph(text)) return null
        // Falls back to a hex label when the name lookup returns null, so cp 0xE000 becomes
        // "U+E000".
        val name = Character.getName(cp) ?: "U+${Integer.toString(cp, 16).uppercase(Locale.ROOT)}"
        return SymbolCatalog.Symbol(cp, text, name)
    }

    private fun curated() = CuratedSymbols.codePoints(category).mapNotNull(::symbol)

    private fun recents(): List<SymbolCatalog.Symbol> {
        if (!canRemember()) return emptyList()
        // A missing key gives an empty string, and its single empty piece fails toIntOrNull.
        // Entries that are not numbers, or that no longer pass symbol(), are dropped the same way.
        return prefs.getString("codepoints", "").orEmpty().split(',')
            .take(28).mapNotNull { it.toIntOrNull()?.let(::symbol) }.distinctBy { it.codePoint }
    }

    private fun remember(symbol: SymbolCatalog.Symbol) {
        if (!canRemember()) return
        // Puts the new symbol first and removes its older copy. With stored "5,3", tapping 3 gives
        // [3,5,3], then [3,5] after distinct, capped at 28.
        val next = (listOf(symbol) + recents()).distinctBy { it.codePoint }.take(28)
        prefs.edit().putString("codepoints", next.joinToString(",") { it.codePoint.toString() }).apply()
    }

    private fun search() {
        if (closed) return
        // Each call claims a new id. Checks in the background task, render() and the buttons all
        // compare against it.
        val id = generation.incrementAndGet()
        val value = query
        label.text = value.ifBlank { if (french) "Rechercher un symbole ou U+code…" else "Search symbols or U+code…" }
        label.setTextColor(if (value.isBlank()) muted else ink)
        clear.isEnabled = value.isNotEmpty()
        shown = emptyList()
        results.removeAllViews(); compactResults.removeAllViews()
        if (value.isBlank()) {
            // Curated lists come from local tables, so they are drawn at once without the
            // executor.
            shown = curated(); status.visibility = GONE; redraw(id); return
        }
        status.visibility = VISIBLE
        status.text = if (french) "Recherche locale…" else "Searching symbols, not app text…"
        // After dispose() the executor is shut down. The status line then stays at "Searching…"
        // and no task is queued.
        if (executor.isShutdown) return
        try {
            executor.execute {
                // The lambda reports true once a newer query has taken over or the thread was
                // interrupted. It is passed to the catalog search along with the cap of 100.
                val found = SymbolCatalog.search(value, 100) {
                    generation.get() != id || Thread.currentThread().isInterrupted
                }
                // Results are posted back to the main thread because only that thread may touch
                // the views.
                mainHandler.post { render(id, found) }
            }
        } catch (_: RejectedExecutionException) {
        }
    }

    private fun render(id: Long, found: List<SymbolCatalog.Symbol>) {
        // Drops results from an older query or from after dispose(), since a newer search already
        // cleared the lists.
        if (closed || generation.get() != id) return
        // The catalog may return code points this device cannot draw, so `count` can be below
        // `found.size`.
        shown = found.filter { glyphPaint.hasGlyph(it.text) }
        val count = shown.size
        status.text = if (count == 0) {
            if (french) "Aucun symbole affichable. Essayez U+hex." else "No supported matches. Try U+hex."
        } else if (found.size >= 100) {
            if (french) "100 premiers résultats · précisez" else "First 100 matches · refine search"
        } else if (french) "$count résultat(s)" else "$count ${if (count == 1) "match" else "matches"}"
        // The status line stays visible only when nothing can be shown or the 100 cap was reached.
        // For 1 to 99 drawable matches it is hidden.
        status.visibility = if (shown.isEmpty() || found.size >= 100) VISIBLE else GONE
        redraw(id)
    }

    private fun button(symbol: SymbolCatalog.Symbol, id: Long) =
        Button(context).apply {
            styleFlat(this, true)
            text = symbol.text
            textSize = 22f
            contentDescription = (if (french) "Insérer " else "Insert ") + symbol.name
            // The hex is not zero-padded, so code point 0x41 shows as U+41.
            tooltipText = "${symbol.name} · U+${Integer.toString(symbol.codePoint, 16)
                .uppercase(Locale.ROOT)}"
            setOnClickListener {
                // Ignores taps on buttons left from an older query or after dispose().
                if (!closed && generation.get() == id) {
                    val allowed = canRemember()
                    // `allowed` is read before onInsert runs, so the decision to remember uses the
                    // setting as it was at the tap.
                    if (onInsert(symbol.text) && allowed) remember(symbol)
                }
            }
        }

    private fun redraw(id: Long) {
        results.removeAllViews()
        compactResults.removeAllViews()
        // Search mode draws only a flat strip of square cells, with no headings, recents or accent
        // groups.
        if (searchMode) {
            val cell = dp(SymbolGridGeometry.cellHeightDp(resources.configuration.fontScale))
            shown.forEach { symbol ->
                compactResults.addView(button(symbol, id), LayoutParams(cell, cell).apply {
                    marginEnd = dp(4); topMargin = dp(4); bottomMargin = dp(4)
                })
            }
            return
        }
        // Recents appear only above the blank "All" tab, and only when at least one stored symbol
        // still passes symbol().
        if (query.isBlank() && category == 0) recents().takeIf { it.isNotEmpty() }?.let { recent ->
            heading(if (french) "Récents" else "Recent"); grid(recent, id)
        }
        // The accents tab draws one heading and grid for each base letter and never draws `shown`.
        // Groups whose letters all lack glyphs are skipped.
        if (query.isBlank() && category == 5) {
            AccentedLetters.groups.forEach { group ->
                val letters = group.letters.codePoints().toArray().toList().mapNotNull(::symbol)
                if (letters.isNotEmpty()) {
                    heading(group.base); grid(letters, id)
                }
            }
            return
        }
        // Indexes 0 to 4 are valid here, because category 5 returned above.
        if (query.isBlank()) {
            heading((if (french) listOf("Tous les symboles", "Maths", "Monnaies", "Flèches", "Autres")
            else listOf("All symbols", "Math", "Money", "Arrows", "More"))[category])
        }
        grid(shown, id)
    }

    private fun heading(title: String) {
        results.addView(TextView(context).apply {
            text = title
            textSize = 10f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(muted)
            setPadding(dp(2), dp(10), 0, dp(8))
        })
    }

    private fun grid(items: List<SymbolCatalog.Symbol>, id: Long) {
        // Before the first layout `width` is 0, so the screen width stands in for it.
        val usable = (if (width > 0) width else resources.displayMetrics.widthPixels) -
            paddingLeft - paddingRight
        val widthDp = (usable / resources.displayMetrics.density).toInt()
        val scale = resources.configuration.fontScale
        val columns = SymbolGridGeometry.columns(widthDp, scale)
        val cell = dp(SymbolGridGeometry.cellHeightDp(scale))
        items.chunked(columns).forEach { chunk ->
            val row = LinearLayout(context)
            // Short last rows are padded with empty Views so every cell keeps the same weight.
            // With 10 symbols in 4 columns, the rows hold 4, 4, and then 2 buttons plus 2 blanks.
            repeat(columns) { column ->
                val child: View = if (column < chunk.size) button(chunk[column], id) else View(context)
                row.addView(child, LayoutParams(0, cell, 1f).apply {
                    // No margin after the last column, so the row's right edge lines up with the
                    // panel padding.
                    if (column < columns - 1) marginEnd = dp(4)
                })
            }
            results.addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(4) })
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only width changes matter because only the column count depends on width. Posting lets
        // the rebuild run after the current layout pass, and the check inside the post guards
        // against dispose() having run in between.
        if (w != oldw && !closed) post { if (!closed) redraw(generation.get()) }
    }

    override fun onDetachedFromWindow() {
        // A detach that was announced through preserveForReparent() skips disposal once. Any other
        // detach disposes the panel, and it cannot be used again.
        if (preservingDetach) preservingDetach = false else dispose()
        super.onDetachedFromWindow()
    }

    private fun dp(value: Int) =
        (value * resources.displayMetrics.density + 0.5f).toInt()
}
