/*
 * Builds a converter panel that switches between unit conversion and currency conversion and hands
 * a ready-to-insert result string to the embedding code. Each state change (mode, category, swap,
 * picker choice, rate fetch start) throws away the whole view tree and rebuilds it with buildMain,
 * while refreshPreview recomputes the result and reports through `changed` whether insertion is
 * possible. Picker screens replace the main screen through pickerShell and return through
 * buildMain. Typing into the panel's own fields is announced through `typingChanged`, and the
 * embedding code then feeds text and commands in through append and handle. Rates are fetched on a
 * single background thread and accepted only while requestId still matches, and `revision`
 * invalidates stale review buttons; selections persist in SharedPreferences.
 */
package com.braberia.speedkeyboard.runtime

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.converter.CurrencyRates
import com.braberia.speedkeyboard.core.converter.UnitConverter
import com.braberia.speedkeyboard.i18n.InterfaceText

import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * `typingChanged(true)` is asked when a local field starts editing, and returning false vetoes it;
 * `typingChanged(false)` reports the end of editing. `changed(enabled, label)` receives whether an
 * insertion can be requested now and the label to show for it.
 */
class ConverterContent(
    context: Context,
    private val typingChanged: (Boolean) -> Boolean = { false },
    private val changed: (Boolean, String) -> Unit,
) : LinearLayout(context) {
    // The night-mode check runs once at construction, so the palette below stays fixed for the
    // lifetime of this view even if the system theme changes.
    private val dark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    private val ink = Color.parseColor(if (dark) "#EAF1FF" else "#003278")
    private val blue = Color.parseColor(if (dark) "#88B9FF" else "#1765D1")
    private val muted = Color.parseColor(if (dark) "#B2C2DC" else "#425670")
    private val paper = Color.parseColor(if (dark) "#17263D" else "#FFFFFF")
    private val card = Color.parseColor(if (dark) "#21334E" else "#E8EDF6")
    private val border = Color.parseColor(if (dark) "#3C506D" else "#CCD5E5")
    // Holds the last mode, unit and currency choices, per-category pairs, recent picks and pinned
    // pairs.
    private val prefs = context.getSharedPreferences("unit_converter", Context.MODE_PRIVATE)
    private var currency = false
    // True while a picker screen replaces the main screen; insertion stays disabled meanwhile.
    private var picker = false
    // True from the start of a rate fetch until acceptRates or stopRequest; it blocks insertion
    // and a second fetch.
    private var busy = false
    private var active = true
    // Set only by dispose and never cleared, so every guard that tests it turns the panel inert
    // for good.
    private var closed = false
    // Set by markConsumed after an insertion; it blocks buttons, typing and further insertions
    // until a new panel is created.
    private var consumed = false
    // Kept outside the views so each rebuild can put the typed amount back into the new field.
    private var amount = ""
    // Both unit fields are assigned in init before anything reads them, and always hold units of
    // one category.
    private lateinit var fromUnit: UnitConverter.Unit
    private lateinit var toUnit: UnitConverter.Unit
    private var fromCurrency = "EUR"
    private var toCurrency = "XAF"
    // Currency table used for conversion; null means no rates are saved or loaded yet.
    private var snapshot: CurrencyRates.Snapshot? = null
    // Created lazily by currencyClient and closed and dropped by stopRequest, so a new client
    // follows every stop.
    private var client: CurrencyRatesClient? = null
    private var output: TextView? = null
    private var details: TextView? = null
    private var status: TextView? = null
    // Text that would be inserted or copied; null whenever the current input gives no valid
    // result.
    private var preview: String? = null
    // One-off message shown in the status line, cleared on mode or category changes and at the
    // start of a fetch.
    private var notice = ""
    // Incremented for each fetch and by stopRequest; a fetch result is only applied when its
    // captured value still equals this.
    private var requestId = 0L
    // Bumped on every rebuild, amount edit, picker opening and deactivation, so a review button
    // made earlier can tell the screen has changed since.
    private var revision = 0L
    private var previewCard: LinearLayout? = null
    private var reviewBox: LinearLayout? = null
    private var modeBar: LinearLayout? = null
    private var controlsBody: LinearLayout? = null
    private var controlsScroller: ScrollView? = null
    private var mainBody: LinearLayout? = null
    private var mainScroll: ScrollView? = null
    private var padOpen = false
    private var compact = false
    // The field currently receiving text from append and handle; null when no local editing is in
    // progress.
    private var localEditor: EditText? = null
    private var numericEditor = false
    // Views hidden while a field on the main screen is being edited, collected anew on each
    // rebuild.
    private val typingChrome = mutableListOf<View>()
    private var request: Future<*>? = null
    private var worker: ExecutorService? = null

    // Uses the first locale of the current configuration for number parsing, digits and currency
    // names.
    private val locale get() = resources.configuration.locales[0]
    // Local editing counts only while an editor is set and the panel is both active and not
    // disposed.
    val typing get() = localEditor != null && active && !closed
    val numeric get() = numericEditor
    // False when no editor is active; otherwise true when the cursor spans at least one character.
    val hasSelection get() = localEditor?.let { it.selectionStart != it.selectionEnd } == true
    // Epoch time in whole seconds, the unit used for staleness checks and for the client's
    // next-attempt time.
    private val now get() = System.currentTimeMillis() / 1000
    private fun tr(text: String) = InterfaceText.text(context, text)
    // Picks the French text only when the interface language code is exactly "fr"; any other
    // language gets the English text.
    private fun local(english: String, french: String) = if (InterfaceText.language(context) == "fr") french else english
    // Rounds to the nearest pixel, e.g. 5 dp at density 1.5 gives 7.5 + 0.5 = 8 px.
    private fun dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()
    // Formats the rate timestamp in UTC whatever the device zone, e.g. "2024-01-31 00:00 UTC"
    // pattern-wise.
    private fun date(value: CurrencyRates.Snapshot) = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm 'UTC'")
        .withZone(ZoneOffset.UTC)
        .format(Instant.ofEpochSecond(value.lastUpdateEpochSec))

    // Property initialisers above run first, so prefs and the view lists exist before
    // restoreSelection and buildMain use them.
    init {
        orientation = VERTICAL
        tag = "converter-content"
        // The kg to lb pair is a default that restoreSelection replaces when a valid saved pair
        // exists.
        fromUnit = UnitConverter.units.first { it.id == "kg" }
        toUnit = UnitConverter.units.first { it.id == "lb" }
        restoreSelection()
        buildMain()
    }

    // Rounded rectangle with a one-dp outline, used as the background of cards, selectors and
    // buttons.
    private fun shape(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(16).toFloat(); setStroke(dp(1), border) }
    private fun label(value: String, size: Float = 12f) = TextView(context).apply {
        text = value; textSize = size; setTextColor(ink); setPadding(dp(8), dp(4), dp(8), dp(4)); isSingleLine = false; ellipsize = null
    }

    // Every button built here shares the same look, a 48 dp minimum height and unlimited wrapping
    // lines.
    private fun button(value: String, action: () -> Unit) = Button(context).apply {
        text = value; contentDescription = value; isAllCaps = false; textSize = 13f; setTextColor(blue)
        minWidth = 0; minimumWidth = 0; minHeight = dp(48); minimumHeight = dp(48)
        setPadding(dp(8), dp(4), dp(8), dp(4)); isSingleLine = false; maxLines = Int.MAX_VALUE; ellipsize = null
        background = RippleDrawable(ColorStateList.valueOf(0x220044AA), shape(paper), null)
        stateListAnimator = null
        // Clicks are ignored after dispose, while inactive, after consumption, or when the button
        // is no longer inside this panel, such as a button left from a discarded rebuild.
        setOnClickListener { if (!closed && active && !consumed && ownsView(this)) action() }
    }

    // Walks up the parent chain; a view that has been removed from the tree reaches a null parent
    // and yields false.
    private fun ownsView(view: View): Boolean {
        var node: View? = view
        while (node != null) {
            if (node === this) return true
            node = node.parent as? View
        }
        return false
    }

    private fun row() = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    // Adds a full-width child with an 8 dp top gap to the given parent.
    private fun addFull(parent: LinearLayout, child: View) {
        parent.addView(child, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(8) })
    }

    // Restores the pair last saved for this category, falling back to its first unit and its
    // second (or the first again when the category has only one unit).
    private fun chooseCategory(category: UnitConverter.Category) {
        val units = UnitConverter.units.filter { it.category == category }
        val savedFrom = prefs.getString("pair_${category.name}_from", null)
        fromUnit = units.firstOrNull { it.id == savedFrom } ?: units.first()
        val savedTo = prefs.getString("pair_${category.name}_to", null)
        toUnit = units.firstOrNull { it.id == savedTo } ?: units.getOrElse(1) { units.first() }
        // Leaving currency mode cancels any fetch so its result cannot land in unit mode.
        stopRequest()
        currency = false
        notice = ""
        buildMain()
    }

    // Selected buttons get white text on a solid blue fill, others keep the plain paper look.
    private fun selectButton(text: String, selected: Boolean, action: () -> Unit) = button(text, action).apply {
        isSelected = selected
        setTextColor(if (selected) Color.WHITE else blue)
        background = shape(if (selected) Color.rgb(23, 101, 209) else paper)
    }

    // Scales a 360 dp base by the font scale clamped to 1–1.7, e.g. fontScale 1.3 gives 468 dp and
    // 2.0 is capped at 612 dp.
    fun preferredHeightPx(): Int = dp((360 * resources.configuration.fontScale.coerceIn(1f, 1.7f)).toInt())

    // Reads saved choices back; any missing or invalid entry leaves the current default in place.
    private fun restoreSelection() {
        currency = prefs.getBoolean("last_currency_mode", false)
        val from = UnitConverter.units.firstOrNull { it.id == prefs.getString("last_from_unit", null) }
        val to = UnitConverter.units.firstOrNull { it.id == prefs.getString("last_to_unit", null) }
        // A saved unit pair is used only when both ids still exist and share a category, keeping
        // the one-category rule.
        if (from != null && to != null && from.category == to.category) {
            fromUnit = from
            toUnit = to
        }
        // Accepts a stored code only if it is three capital letters that Currency.getInstance
        // recognises; otherwise the current default stays.
        fun restoreCurrency(key: String, fallback: String): String {
            val stored = prefs.getString(key, null)
            return if (stored != null && stored.matches(Regex("[A-Z]{3}")) &&
                runCatching { Currency.getInstance(stored) }.isSuccess
            ) stored else fallback
        }
        fromCurrency = restoreCurrency("last_from_currency", fromCurrency)
        toCurrency = restoreCurrency("last_to_currency", toCurrency)
        // In currency mode the saved table is loaded straight away so the first screen can convert
        // without a download.
        if (currency) snapshot = currencyClient().load(now)
    }

    // Runs at the start of every buildMain, so each rebuild persists the current mode, pair and
    // currencies; apply writes in the background.
    private fun rememberSelection() {
        prefs.edit()
            .putString("pair_${fromUnit.category.name}_from", fromUnit.id)
            .putString("pair_${fromUnit.category.name}_to", toUnit.id)
            .putBoolean("last_currency_mode", currency)
            .putString("last_from_unit", fromUnit.id)
            .putString("last_to_unit", toUnit.id)
            .putString("last_from_currency", fromCurrency)
            .putString("last_to_currency", toCurrency)
            .apply()
    }

    // Reuses the current client or creates and stores one.
    private fun currencyClient(): CurrencyRatesClient = client ?: CurrencyRatesClient(context).also { client = it }
    // Switching modes cancels any fetch, closes the number pad and clears the notice; entering
    // currency mode reloads the saved table.
    private fun selectMode(value: Boolean) {
        if (currency == value) return
        stopRequest()
        currency = value
        padOpen = false
        notice = ""
        if (currency) snapshot = currencyClient().load(now)
        buildMain()
    }

    // Full rebuild of the main screen. It persists choices and ends local editing first, then
    // discards old views; the amount survives through the `amount` field.
    private fun buildMain() {
        rememberSelection()
        finishTyping()
        // Old chrome views are about to be discarded, so the list is emptied before the new ones
        // are added.
        typingChrome.clear()
        // Invalidates any stale-rate review buttons from the previous screen.
        revision++
        picker = false
        compact = false
        // Dropping the references below keeps refreshPreview from writing into detached views
        // until the new ones exist.
        removeAllViews()
        reviewBox = null
        output = null
        details = null
        status = null
        mainBody = LinearLayout(context).apply { orientation = VERTICAL; setPadding(dp(4), dp(8), dp(4), dp(12)) }
        mainScroll = ScrollView(context).apply {
            tag = "converter-main-scroll"
            isFillViewport = false
            isSmoothScrollingEnabled = true
            addView(mainBody)
        }
        // Zero height with weight 1 lets the scroller take exactly the space left in the panel.
        addView(mainScroll, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val body = mainBody ?: return
        // This local helper shadows the member addFull and always adds to the scroll body.
        fun addFull(child: View) = body.addView(child, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        val modes = row()
        modeBar = modes
        val modeScroller = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(modes)
        }
        body.addView(modeScroller, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The mode bar is hidden while a field is being edited, leaving more room for the amount
        // and result.
        typingChrome += modeScroller
        fun addChip(text: String, selected: Boolean, action: () -> Unit) {
            modes.addView(selectButton(text, selected, action).apply { setPadding(dp(14), dp(2), dp(14), dp(2)) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = dp(6) })
        }
        addChip(tr("Currency"), currency) { selectMode(true) }
        // Only length and mass get direct chips; other categories are reached through the All
        // units picker.
        listOf(UnitConverter.Category.LENGTH, UnitConverter.Category.MASS).forEach { category ->
            addChip(tr(category.label), !currency && fromUnit.category == category) { chooseCategory(category) }
        }
        addChip(local("All units ▾", "Toutes les unités ▾"), false) { showCategories() }
        val controls = LinearLayout(context).apply { orientation = VERTICAL; setPadding(0, 0, 0, dp(4)) }
        controlsBody = controls
        addFull(controls)

        val header = row()
        header.addView(label(if (currency) tr("Currency") else tr(fromUnit.category.label), 14f).apply { setTypeface(null, Typeface.BOLD) },
            LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Opens the pinned-pairs screen for the current mode.
        header.addView(button("☆") { showSavedPairs() }.apply { contentDescription = tr("Saved conversion pairs"); tag = "converter-saved-pairs" }, LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT))
        addFull(controls, header)
        typingChrome += header
        val fromCard = LinearLayout(context).apply {
            orientation = VERTICAL; background = shape(card); setPadding(dp(8), dp(6), dp(8), dp(8)); tag = "converter-from-card"
        }
        fromCard.addView(label(tr("From"), 12f).apply { setTypeface(null, Typeface.BOLD) })
        val fromSelector = row().apply { background = shape(paper) }
        // The selector shows the currency code or unit symbol, while its description carries the
        // full unit name for accessibility.
        fromSelector.addView(button((if (currency) fromCurrency else fromUnit.symbol) + " ▾") { showPicker(true) }.apply {
            contentDescription = "${tr("From")} · ${if (currency) fromCurrency else fromUnit.name}"
            tag = "converter-from-picker"; textSize = 16f; setTypeface(null, Typeface.BOLD)
        }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, .42f))
        // Amount field. It never opens the system keyboard on focus, so its text arrives through
        // append, handle or direct edits.
        val amountInput = EditText(context).apply {
            hint = "0"
            tag = "converter-amount"
            contentDescription = tr("Amount to convert")
            textSize = 26f
            setTextColor(ink)
            setHintTextColor(muted)
            setText(amount)
            isSingleLine = true
            showSoftInputOnFocus = false
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
            // Locale-aware digits listener with both sign and decimal point allowed.
            keyListener = DigitsKeyListener.getInstance(locale, true, true)
            // The 80-character limit matches the longest text append accepts.
            filters = arrayOf(InputFilter.LengthFilter(80))
            // State saving, autofill and content capture are all turned off for this field.
            isSaveEnabled = false
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            // Content capture exclusion exists only from API 29, hence the version check.
            if (Build.VERSION.SDK_INT >= 29) importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
            minWidth = 0; minimumWidth = 0; minHeight = dp(48); minimumHeight = dp(48)
            background = null
            setPadding(dp(8), 0, dp(8), 0)
            isCursorVisible = true
        }
        fromSelector.addView(amountInput, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, .58f))
        fromCard.addView(fromSelector, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addFull(controls, fromCard)
        // Numeric mode makes handle ignore SPACE for this field.
        bindLocalTyping(amountInput, true)

        val swapRow = row().apply { gravity = Gravity.CENTER }
        // Swaps the currencies or the units according to the mode and rebuilds; the amount is
        // kept, so the result is recomputed for the reversed pair.
        swapRow.addView(button("⇅") {
            if (currency) { val value = fromCurrency; fromCurrency = toCurrency; toCurrency = value }
            else { val value = fromUnit; fromUnit = toUnit; toUnit = value }
            buildMain()
        }.apply { contentDescription = tr("Swap units"); tag = "converter-swap"; textSize = 22f }, LayoutParams(dp(48), dp(48)))
        addFull(controls, swapRow)
        typingChrome += swapRow

        val resultCard = LinearLayout(context).apply { orientation = VERTICAL; background = shape(card); setPadding(dp(8), dp(6), dp(8), dp(8)); tag = "converter-result-card" }
        // Kept as a field so code outside buildMain can reach the result card.
        previewCard = resultCard
        resultCard.addView(label(tr("To"), 12f).apply { setTypeface(null, Typeface.BOLD) })
        val toSelector = row().apply { background = shape(paper) }
        toSelector.addView(button((if (currency) toCurrency else toUnit.symbol) + " ▾") { showPicker(false) }.apply {
            contentDescription = "${tr("To")} · ${if (currency) toCurrency else toUnit.name}"
            tag = "converter-to-picker"; textSize = 16f; setTypeface(null, Typeface.BOLD)
        }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, .42f))
        // Selectable result text in a polite live region, so accessibility services announce each
        // new result; the horizontal scroller below lets long numbers scroll instead of wrapping.
        output = label("", 26f).apply { tag = "converter-result"; setTextColor(ink); setTypeface(null, Typeface.BOLD); isSingleLine = true; gravity = Gravity.END; setTextIsSelectable(true); accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE }
        val outputScroller = HorizontalScrollView(context).apply {
            isFillViewport = true; isHorizontalScrollBarEnabled = true; addView(output, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        toSelector.addView(outputScroller, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, .58f))
        resultCard.addView(toSelector, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        details = label("", 11f).apply { tag = "converter-result-details" }
        resultCard.addView(details, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Source attribution shown only in currency mode; it opens the rate provider's site.
        if (currency) resultCard.addView(button("Rates By Exchange Rate API ↗") { openSource() }.apply {
            tag = "currency-attribution"; textSize = 11f
        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The result card is attached before the Copy button is appended, so the button appears at
        // the bottom of the card.
        addFull(resultCard)
        // Refreshes first so the copied text matches the current input. With a stale table it
        // shows a warning and copies nothing; with no valid result it also copies nothing.
        resultCard.addView(button(tr("Copy")) {
            refreshPreview()
            if (currency) {
                val stored = snapshot
                if (stored != null && stored.isStale(now)) {
                    notice = tr("Saved rate may be outdated. Review before inserting.")
                    refreshPreview()
                    return@button
                }
            }
            preview?.let {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(tr("Converted Result"), it))
            }
        }.apply { tag = "converter-copy" }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // Button label follows the state: updating while busy, download when no table exists,
        // otherwise refresh.
        if (currency) {
            val rateRow = row()
            rateRow.addView(button(tr(when {
                busy -> "Updating rates…"
                snapshot == null -> "Download rates"
                else -> "Refresh rates"
            })) { refreshRates() }.apply {
                // Disabled while busy or before the client's next allowed attempt time, which
                // throttles repeated fetches.
                tag = "currency-refresh"; isEnabled = !busy && now >= currencyClient().nextAttemptSeconds()
            }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            rateRow.addView(button("ⓘ") { showRateDetails() }.apply { contentDescription = tr("Rate source and details") }, LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT))
            addFull(rateRow)
            // Shown only until a first table exists.
            if (snapshot == null) addFull(label(tr("Download daily public rates. Your amount stays on this device."), 11f))
        }
        status = label("", 11f).apply { tag = "converter-status" }
        addFull(status!!)
        // Container for the stale-rate confirmation built by requestInsertion; hidden until then.
        reviewBox = LinearLayout(context).apply { orientation = VERTICAL; visibility = android.view.View.GONE; tag = "currency-stale-review" }
        addFull(reviewBox!!)
        // Attached after setText(amount), so restoring the amount on rebuild does not fire it.
        amountInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(value: Editable?) {
                if (closed || !active) return
                amount = value.toString()
                // An amount edit counts as a new screen state, so an open stale-rate review can no
                // longer insert the old value and is hidden.
                revision++
                reviewBox?.visibility = android.view.View.GONE
                refreshPreview()
            }
        })
        // Fills result, details and status for the freshly built screen and reports the insertion
        // state to the embedding code.
        refreshPreview()
    }

    // Recomputes the preview and every result text from the current state, then tells the
    // embedding code whether insertion is available and under which label. Clearing preview first
    // means it is non-null only when this call produced a valid result.
    private fun refreshPreview() {
        preview = null
        // After consumption the panel only shows a warning and keeps insertion disabled.
        if (consumed) {
            output?.text = tr("Insertion could not be confirmed. Check the app before continuing; reopen for a new attempt.")
            changed(false, tr("Insert result + unit"))
            return
        }
        if (currency) {
            val stored = snapshot
            // Conversion needs a table; without one the result stays null.
            val result = stored?.let { CurrencyRates.convert(amount, fromCurrency, toCurrency, it, locale) }
            preview = result?.insertion
            output?.text = when {
                result != null -> "≈ ${result.displayNumber}"
                stored == null -> tr("No saved rates")
                // Order matters: a missing table wins over a blank amount, and any other failure
                // means the amount or a currency could not be handled.
                amount.isBlank() -> "—"
                else -> tr("Check amount or currencies")
            }
            output?.textSize = if (result == null) 14f else 24f
            details?.text = if (stored == null) {
                tr("A rate download is required before conversion.")
            } else {
                // Shows the unit rate, e.g. "1 EUR ≈ … XAF", the rate date and a reminder that it
                // is an estimate.
                val rate = CurrencyRates.rate(fromCurrency, toCurrency, stored, locale) ?: "—"
                "1 $fromCurrency ≈ $rate $toCurrency\n${tr("Rate date")}: ${date(stored)}\n${tr("Daily reference estimate · fees may differ.")}"
            }
            // Staleness is decided by the snapshot against the current time; no table means not
            // stale.
            val stale = stored?.isStale(now) == true
            status?.text = listOfNotNull(
                notice.takeIf { it.isNotBlank() },
                tr("Saved rate may be outdated. Review before inserting.").takeIf { stale },
            ).joinToString("\n")
            status?.setTextColor(if (stale) Color.rgb(121, 84, 23) else muted)
            // Insertion is offered only with a result, on the main screen, without a fetch running
            // and while active; a stale table changes the label to prompt for review.
            changed(result != null && !picker && !busy && active, tr(if (stale) "Use saved rate…" else "Insert result + currency"))
        } else {
            val result = UnitConverter.convert(amount, fromUnit, toUnit, locale)
            preview = result?.insertion
            // Approximate results get a "≈" prefix; blank input shows a dash and other invalid
            // input a short error.
            output?.text = result?.let { (if (it.approximate) "≈ " else "") + it.number } ?: if (amount.isBlank()) "—" else tr("Check amount")
            output?.textSize = if (result == null) 14f else 24f
            details?.text = if (result?.approximate == true) tr("Rounded · 4 decimal places") else ""
            // Details are hidden when empty so exact results take no extra space.
            details?.visibility = if (details?.text.isNullOrEmpty()) android.view.View.GONE else android.view.View.VISIBLE
            status?.text = if (result == null && amount.isNotBlank()) tr("Enter a valid number. Temperatures cannot be below absolute zero.") else ""
            changed(result != null && !picker && active, tr("Insert result + unit"))
        }
        // Applies to both modes: the status line takes space only when it has text.
        status?.visibility = if (status?.text.isNullOrBlank()) android.view.View.GONE else android.view.View.VISIBLE
    }

    // Commits the current preview through `commit`. With a fresh table or in unit mode it commits
    // at once; with a stale table it shows a review box and commits only after confirmation.
    fun requestInsertion(commit: (String) -> Unit) {
        // Nothing happens after dispose or consumption, while inactive, on a picker screen or
        // during a fetch.
        if (closed || consumed || !active || picker || busy) return
        refreshPreview()
        // An invalid or blank amount leaves preview null, so nothing is committed.
        val value = preview ?: return
        val stored = snapshot
        if (currency && stored != null && stored.isStale(now)) {
            // Captures the screen state so the confirm button can detect any later change.
            val generation = revision
            val review = reviewBox ?: return
            review.removeAllViews()
            review.visibility = android.view.View.VISIBLE
            // The confirmed text carries the rate date and source, so the reader sees how old the
            // estimate is.
            val replacement = "$value (${tr("rate date")}: ${date(stored)} · ExchangeRate-API)"
            review.addView(label(tr("Use this older saved estimate?") + "\n" + replacement, 11f))
            // Disables the normal insert action while the review is open.
            changed(false, tr("Review saved estimate"))
            val buttonRow = row()
            buttonRow.addView(button(tr("Insert saved estimate")) {
                // Commits only if nothing has changed since the review opened: same revision, same
                // snapshot object and same preview text; otherwise the click does nothing.
                if (!closed && active && !busy && !picker && !consumed &&
                    revision == generation && snapshot === stored && preview == value) {
                    review.visibility = android.view.View.GONE
                    commit(replacement)
                }
            }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Cancelling hides the review and restores the normal insert state through
            // refreshPreview.
            buttonRow.addView(button(tr("Cancel")) {
                review.visibility = android.view.View.GONE
                refreshPreview()
            }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            review.addView(buttonRow)
            // Deferred until after layout, so width and height are known before the review is
            // scrolled into view; skipped if the screen changed meanwhile.
            review.post {
                if (!closed && revision == generation && review.visibility == android.view.View.VISIBLE) {
                    review.requestRectangleOnScreen(Rect(0, 0, review.width, review.height), true)
                }
            }
        } else commit(value)
    }

    // Turns a tap on a field into local editing. Down records the position, a move beyond the
    // touch slop or a cancel voids the tap, and up starts editing. The listener returns false so
    // the field still handles the touch itself, e.g. for cursor placement.
    private fun bindLocalTyping(editor: EditText, numeric: Boolean) {
        var downX = 0f
        var downY = 0f
        var validTap = false
        val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        editor.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    validTap = true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (kotlin.math.abs(event.x - downX) > touchSlop ||
                        kotlin.math.abs(event.y - downY) > touchSlop) validTap = false
                }
                MotionEvent.ACTION_CANCEL -> validTap = false
                MotionEvent.ACTION_UP -> {
                    // Posted so it runs after this touch event has been dispatched, and it
                    // re-checks that the field still belongs to the panel in case a rebuild
                    // removed it.
                    if (validTap) editor.post {
                        if (ownsView(editor)) beginTyping(editor, numeric)
                    }
                    validTap = false
                }
            }
            false
        }
        // Clicks, such as from accessibility services, also start editing.
        editor.setOnClickListener { beginTyping(editor, numeric) }
    }

    // Starts editing a field unless the panel is closed, inactive or consumed, or that field is
    // already the active one.
    private fun beginTyping(editor: EditText, numeric: Boolean) {
        if (closed || !active || consumed || localEditor === editor) return
        // Set before the callback so the embedding code can read `typing` and `numeric` while
        // deciding; undone if it vetoes.
        localEditor = editor
        numericEditor = numeric
        if (!typingChanged(true)) {
            localEditor = null
            return
        }
        // On the main screen the chrome collapses to make room; on pickers the layout stays as it
        // is.
        if (!picker) typingChrome.forEach { it.visibility = View.GONE }
        editor.requestFocus()
        editor.isCursorVisible = true
        // Places the cursor at the end so appended digits go after the existing amount.
        editor.setSelection(editor.length())
        // After layout, scrolls the field plus 12 dp below it into view, unless editing already
        // ended or the panel closed.
        editor.post {
            if (localEditor === editor && active && !closed) editor.requestRectangleOnScreen(
                Rect(0, 0, editor.width, editor.height + dp(12)), true)
        }
    }

    // Always restores chrome visibility, but notifies the embedding code only when an editor was
    // active, so repeated calls report the end once.
    private fun finishTyping() {
        typingChrome.forEach { it.visibility = View.VISIBLE }
        localEditor?.let { editor ->
            editor.clearFocus()
            localEditor = null
            typingChanged(false)
        }
    }

    // Replaces the current selection with `value`, or inserts at the cursor. For example, "12345"
    // with 2..5 selected and "9" becomes "129". Returns false when not editing, after consumption,
    // or for text longer than 80 characters. The text watcher then updates the amount.
    fun append(value: String): Boolean {
        val editor = localEditor ?: return false
        if (!typing || consumed || value.length > 80) return false
        // Selection ends are ordered and clamped at 0, so a reversed or missing selection still
        // gives a valid range.
        val start = minOf(editor.selectionStart, editor.selectionEnd).coerceAtLeast(0)
        val end = maxOf(editor.selectionStart, editor.selectionEnd).coerceAtLeast(start)
        editor.text.replace(start, end, value)
        return true
    }

    // Applies an editing command to the active field and ignores it when none is active.
    fun handle(command: Command) {
        val editor = localEditor ?: return
        val editable = editor.text
        val start = minOf(editor.selectionStart, editor.selectionEnd).coerceAtLeast(0)
        val end = maxOf(editor.selectionStart, editor.selectionEnd).coerceAtLeast(start)
        when (command) {
            // Deletes the selection if any, otherwise one code point before the cursor, so a
            // surrogate pair is removed whole; e.g. the cursor at 3 in "1.5" removes the "5".
            Command.BACKSPACE -> if (end > start) editable.delete(start, end)
                else if (start > 0) editable.delete(Character.offsetByCodePoints(editable, start, -1), start)
            // Same rule forward: the selection, or one code point after the cursor when not at the
            // end.
            Command.DELETE_FORWARD -> if (end > start) editable.delete(start, end)
                else if (end < editable.length) editable.delete(end, Character.offsetByCodePoints(editable, end, 1))
            Command.SELECT_ALL -> editor.selectAll()
            // LEFT and RIGHT collapse any selection, moving one char before its start or after its
            // end, clamped to the text bounds.
            Command.LEFT -> editor.setSelection((start - 1).coerceAtLeast(0))
            Command.RIGHT -> editor.setSelection((end + 1).coerceAtMost(editable.length))
            Command.DOCUMENT_START -> editor.setSelection(0)
            Command.DOCUMENT_END -> editor.setSelection(editable.length)
            // Spaces are dropped in the numeric amount field and allowed in the search field.
            Command.SPACE -> if (!numericEditor) append(" ")
            // Both keys only end editing; they insert nothing.
            Command.ENTER, Command.ESCAPE -> finishTyping()
            else -> Unit
        }
    }

    // Back first ends editing, then leaves a picker; false lets the caller handle Back itself.
    fun handleBack(): Boolean = when {
        typing -> { finishTyping(); true }
        picker -> { buildMain(); true }
        else -> false
    }

    // Called after the result has been inserted. It locks the panel for good, stops any fetch and
    // shows the confirmation warning in place of the result.
    fun markConsumed() { consumed = true; finishTyping(); stopRequest(); refreshPreview() }

    private fun numberPad(parent: LinearLayout, editor: EditText) {
        val symbols = DecimalFormatSymbols.getInstance(locale)
        val separator = symbols.decimalSeparator.toString()
        listOf(listOf("1", "2", "3", "⌫"), listOf("4", "5", "6", "C"), listOf("7", "8", "9", "±"), listOf("0", separator, tr("Done"))).forEach { values ->
            val rowView = row()
            values.forEach { value ->
                val key = if (value.length == 1 && value[0] in '0'..'9')
                    (symbols.zeroDigit + (value[0] - '0')).toString() else value
                rowView.addView(button(key) {
                    val start = minOf(editor.selectionStart, editor.selectionEnd).coerceAtLeast(0)
                    val end = maxOf(editor.selectionStart, editor.selectionEnd).coerceAtLeast(start)
                    when (key) {
                        tr("Done") -> { padOpen = false; parent.visibility = android.view.View.GONE }
                        "⌫" -> if (end > start) editor.text.delete(start, end)
                            else if (start > 0) editor.text.delete(start - 1, start)
                        "C" -> editor.text.clear()
                        "±" -> {
                            val negative = symbols.minusSign.toString()
                            if (!editor.text.startsWith("-") && !editor.text.startsWith(negative)) editor.text.insert(0, negative)
                            else editor.text.delete(0, 1)
                        }
                        else -> editor.text.replace(start, end, key)
                    }
                }.apply {
                    contentDescription = when (key) {
                        "⌫" -> tr("Delete amount digit")
                        "C" -> tr("Clear amount")
                        "±" -> tr("Change amount sign")
                        separator -> tr("Decimal separator")
                        else -> key
                    }
                }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            parent.addView(rowView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    // Common frame for every picker screen. It ends editing, invalidates pending reviews, disables
    // insertion and replaces all views with a back button, a title and a scrolling body, which it
    // returns for the caller to fill.
    private fun pickerShell(title: String): LinearLayout {
        finishTyping()
        revision++
        picker = true
        changed(false, tr("Insert result + unit"))
        removeAllViews()
        reviewBox = null
        addView(button(tr("‹ Back to conversion")) { buildMain() }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(label(title, 16f), LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val body = LinearLayout(context).apply { orientation = VERTICAL }
        val scroller = ScrollView(context).apply { addView(body); tag = "converter-picker-scroll" }
        addView(scroller, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return body
    }

    // Lists every category; choosing one leaves currency mode and loads that category's saved
    // pair.
    private fun showCategories() {
        val body = pickerShell(tr("Choose category"))
        fun full(child: View) = body.addView(child, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        UnitConverter.Category.entries.forEach { category -> full(button(tr(category.label)) { chooseCategory(category) }) }
    }

    // Uses the table's codes when available, otherwise a built-in shortlist; only codes Currency
    // recognises are kept, in alphabetical order.
    private fun codes(): List<String> {
        val values = snapshot?.rates?.keys ?: setOf("USD", "EUR", "XAF", "XOF", "GBP", "CAD", "NGN", "JPY", "CNY")
        return values.filter { runCatching { Currency.getInstance(it) }.isSuccess }.sorted()
    }

    // Falls back to the bare code when no display name can be found.
    private fun currencyName(code: String) = runCatching { Currency.getInstance(code).getDisplayName(locale) }.getOrDefault(code)

    // Picker for the from or to side, with a search field and a list that re-renders on each query
    // change.
    private fun showPicker(fromSelection: Boolean) {
        val body = pickerShell(tr(if (fromSelection) "From" else "To") + " · " + tr(if (currency) "Currency" else fromUnit.category.label))
        val search = EditText(context).apply {
            hint = tr(if (currency) "Search currencies" else "Search units")
            setTextColor(ink)
            setHintTextColor(muted)
            contentDescription = hint
            isSingleLine = true
            textSize = 16f
            minHeight = dp(48)
            showSoftInputOnFocus = false
            isSaveEnabled = false
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            filters = arrayOf(InputFilter.LengthFilter(40))
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            isCursorVisible = true
        }
        // The search field goes into the panel just above the scroller, so it stays visible while
        // the list scrolls; the other branch puts it inside the body.
        val enclosingScroller = (body.parent as? ScrollView)
        if (enclosingScroller != null) {
            val index = indexOfChild(enclosingScroller)
            addView(search, index, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply {
                topMargin = dp(4); bottomMargin = dp(8)
            })
        } else body.addView(search, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        search.background = shape(paper)
        search.setPadding(dp(12), dp(4), dp(12), dp(4))
        // Non-numeric, so SPACE reaches the search field.
        bindLocalTyping(search, false)
        val list = LinearLayout(context).apply { orientation = VERTICAL }
        body.addView(list, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })

        // Rebuilds the list for a query. Recents are stored per mode, and per category for units,
        // as a comma-separated id list.
        fun refresh(query: String) {
            list.removeAllViews()
            val selected = if (currency) if (fromSelection) fromCurrency else toCurrency else if (fromSelection) fromUnit.id else toUnit.id
            val recentKey = if (currency) "recent_currencies" else "recent_units_${fromUnit.category.name}"
            val recent = (prefs.getString(recentKey, "") ?: "").split(",").filter { it.isNotBlank() }
            val matches = if (currency) codes().filter {
                it.contains(query, true) || currencyName(it).contains(query, true)
            } else UnitConverter.search(fromUnit.category, query).map { it.id }
            // With an empty query, recent matches come first and then the rest without duplicates;
            // e.g. recents "EUR,USD" and matches [CAD, EUR, USD] give [EUR, USD, CAD]. With a
            // query, the match order is kept.
            val ordered = if (query.isEmpty()) (recent.filter(matches::contains) + matches).distinct() else matches
            var recentHeading = false
            var allHeading = false
            ordered.forEach { id ->
                if (query.isEmpty() && id in recent && !recentHeading) {
                    list.addView(label(local("Recent", "Récents"), 14f).apply { setTypeface(null, Typeface.BOLD) },
                        LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
                    recentHeading = true
                }
                if (query.isEmpty() && id !in recent && !allHeading) {
                    list.addView(label(local("All choices", "Tous les choix"), 14f).apply { setTypeface(null, Typeface.BOLD) },
                        LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
                    allHeading = true
                }
                val label = if (currency) "$id · ${currencyName(id)}" else {
                    val unit = UnitConverter.units.first { it.id == id }
                    "${unit.name} (${unit.symbol})"
                }
                list.addView(button(label + if (id == selected) "  ✓" else "") {
                    // The chosen id moves to the front of the recents, duplicates dropped, capped
                    // at six entries.
                    val updatedRecent = (listOf(id) + recent).distinct().take(6).joinToString(",")
                    prefs.edit().putString(recentKey, updatedRecent).apply()
                    if (currency) if (fromSelection) fromCurrency = id else toCurrency = id
                    else {
                        val unit = UnitConverter.units.first { it.id == id }
                        if (fromSelection) fromUnit = unit else toUnit = unit
                    }
                    // Rebuilding leaves the picker and recomputes the result for the new choice.
                    buildMain()
                }.apply {
                    isSelected = id == selected
                    gravity = Gravity.CENTER_VERTICAL or Gravity.START
                    setPadding(dp(14), dp(10), dp(14), dp(10))
                    background = shape(if (isSelected) card else paper)
                    tag = "converter-choice-$id"
                    contentDescription = label + if (isSelected) local(", selected", ", sélectionné") else ""
                }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
            }
            // The same empty message is used in both modes.
            if (ordered.isEmpty()) list.addView(label(tr("No matching units")),
                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            // Trims the query on each change; an empty query restores the recent/all grouping.
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = refresh(value.toString().trim())
            override fun afterTextChanged(value: Editable?) = Unit
        })
        refresh("")
    }

    // Pinned "from:to" pairs, stored separately for units and currencies, up to six each.
    private fun showSavedPairs() {
        val key = if (currency) "currency_pairs" else "pairs"
        val from = if (currency) fromCurrency else fromUnit.id
        val to = if (currency) toCurrency else toUnit.id
        val pair = "$from:$to"
        val saved = (prefs.getStringSet(key, emptySet()) ?: emptySet())
            .filter { it.length < 32 && it.split(':').size == 2 }.sorted().take(6).toMutableSet()
        val body = pickerShell(tr("Saved conversion pairs"))
        body.addView(button(
            if (pair in saved) tr("Unpin this pair")
            else if (saved.size >= 6) tr("Unpin a saved pair before adding another") else tr("Pin this pair")
        ) {
            // Pinning happens only below six entries; the screen then redraws itself so the labels
            // reflect the new set.
            if (pair in saved) saved.remove(pair) else if (saved.size < 6) saved.add(pair)
            prefs.edit().putStringSet(key, saved).apply()
            showSavedPairs()
        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        saved.forEach { saved ->
            val ids = saved.split(':')
            // A unit pair is shown only when both ids exist and share a category; a currency pair
            // only when both codes are in the current code list.
            if (!currency) {
                val left = UnitConverter.units.firstOrNull { it.id == ids[0] }
                val right = UnitConverter.units.firstOrNull { it.id == ids[1] }
                if (left != null && right != null && left.category == right.category) body.addView(
                    button("${left.symbol} → ${right.symbol}") {
                        fromUnit = left; toUnit = right; buildMain()
                    }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
            } else if (ids.all { it in codes() }) body.addView(
                button(saved.replace(":", " → ")) {
                    fromCurrency = ids[0]; toCurrency = ids[1]; buildMain()
                }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        }
    }

    // Static information screen for the current currency pair, with rate and next-update times
    // when a table exists.
    private fun showRateDetails() {
        val body = pickerShell(tr("Rate source and details"))
        fun add(text: String) = body.addView(label(text), LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        add("$fromCurrency · ${currencyName(fromCurrency)}\n$toCurrency · ${currencyName(toCurrency)}")
        add(tr("Daily reference rates, not live transaction quotes. Bank and mobile-money rates and fees may differ."))
        snapshot?.let {
            add(tr("Rate date") + ": " + date(it))
            // Next update is shown as an ISO instant in UTC.
            add(tr("Next provider update") + ": " + DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(it.nextUpdateEpochSec)))
        }
        add(tr("Only a public USD rate table is downloaded. Amounts and app text stay on your device. No account is needed."))
        body.addView(button("Rates By Exchange Rate API ↗") { openSource() }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
    }

    // FLAG_ACTIVITY_NEW_TASK is needed because this view's context need not be an Activity. If no
    // app can open the link, the failure becomes a notice in the status line.
    private fun openSource() {
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.exchangerate-api.com")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { notice = tr("Could not open the source link."); refreshPreview() }
    }

    // Starts a background fetch unless one is running, currency mode is off, the panel is closed
    // or inactive, or the client's next allowed attempt has not come yet.
    private fun refreshRates() {
        if (busy || !currency || closed || !active || now < currencyClient().nextAttemptSeconds()) return
        busy = true
        notice = ""
        // Captured so acceptRates can discard results of an older or cancelled request.
        val generation = ++requestId
        // Captured before the rebuild, so the worker keeps using this client even if stopRequest
        // replaces the field.
        val sourceClient = currencyClient()
        // Rebuilds right away so the refresh button shows the busy label and turns disabled.
        buildMain()
        // One thread is kept and reused across fetches until stopRequest shuts it down.
        worker = worker ?: Executors.newSingleThreadExecutor()
        request = worker?.submit(Runnable {
            val result = sourceClient.fetch(now)
            // The fetch runs on the worker, while the result is applied on the UI thread through
            // View.post.
            post { acceptRates(generation, result) }
        })
    }

    // Applies a fetch result on the UI thread. It is dropped after dispose, deactivation, leaving
    // currency mode, or when a newer request or a stop has changed requestId.
    private fun acceptRates(generation: Long, result: CurrencyRatesClient.FetchResult) {
        if (closed || !active || !currency || requestId != generation) return
        busy = false
        // A failed fetch with no table keeps the table already held.
        snapshot = result.snapshot ?: snapshot
        notice = result.message?.let(::tr).orEmpty()
        // On a picker screen only the state is updated; the next buildMain shows it.
        if (picker) return
        // Updates the refresh button in place instead of rebuilding, so an open amount edit is not
        // interrupted.
        findViewWithTag<Button>("currency-refresh")?.apply {
            text = tr(if (snapshot == null) "Download rates" else "Refresh rates")
            contentDescription = text
            isEnabled = now >= currencyClient().nextAttemptSeconds()
        }
        refreshPreview()
    }

    // Bumps requestId so any posted result is ignored, interrupts the task, closes the client and
    // shuts the worker down; the next fetch creates both again.
    private fun stopRequest() { requestId++; request?.cancel(true); request = null; client?.close(); client = null; busy = false; worker?.shutdownNow(); worker = null }
    // Deactivating ends editing, invalidates reviews, stops fetching and disables insertion;
    // reactivating rebuilds the main screen from saved state.
    fun setActive(value: Boolean) {
        if (!value) finishTyping()
        active = value
        if (!value) {
            revision++
            stopRequest()
            changed(false, tr("Insert result + unit"))
        } else {
            buildMain()
        }
    }
    // Runs once; later calls return at once. It stops all work, clears views and forgets the
    // amount and preview.
    fun dispose() { if (closed) return; finishTyping(); closed = true; active = false; stopRequest(); removeAllViews(); amount = ""; preview = null }
}
