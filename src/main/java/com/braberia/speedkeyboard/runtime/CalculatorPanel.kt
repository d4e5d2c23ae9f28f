/*
 * A panel with two tabs: a calculator that evaluates the typed expression as it changes, and a
 * converter whose content view is built on first use. Keypad presses go through press, which hands
 * a text-and-selection buffer to CalculatorEditing and writes any change back; the text watcher
 * then calls refresh, which evaluates again and enables Insert only after a successful result.
 * Both Insert buttons share the closed, inserting and insertionConsumed flags, so onInsert is
 * attempted at most once per panel, and an accepted insertion closes the panel. Memory and history
 * live in a CalculatorSession, gated by allowTools and wiped when canRemember is false or on
 * dispose. After dispose, every handler returns early.
 */
package com.braberia.speedkeyboard.runtime

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.calculator.Calculator
import com.braberia.speedkeyboard.core.calculator.CalculatorDisplay
import com.braberia.speedkeyboard.core.calculator.CalculatorEditing
import com.braberia.speedkeyboard.core.calculator.CalculatorKeypad
import com.braberia.speedkeyboard.core.calculator.CalculatorSession
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.preview.CustomerAccess

/**
 * onInsert reports whether the host accepted the text; a false return or a RuntimeException counts
 * as not accepted and leaves the panel open. canRemember is checked before history is recorded and
 * on every tools render, and a false value wipes the session.
 */
internal class CalculatorPanel(
    context: Context,
    private val onInsert: (String) -> Boolean,
    private val onClose: () -> Unit,
    private val canRemember: () -> Boolean = { true },
) : LinearLayout(context) {
    // session holds the memory value and the list of recorded calculations; toolsBody stays hidden
    // until the History button toggles it.
    private val session = CalculatorSession(); private val toolsBody = LinearLayout(context).apply { orientation = VERTICAL; visibility = GONE }
    private val historyBody = LinearLayout(context).apply { orientation = VERTICAL }; private val memoryLabel = TextView(context)
    private val converterBody = LinearLayout(context).apply { orientation = VERTICAL }; private val calculatorBody = LinearLayout(context).apply { orientation = VERTICAL }
    private val tabs = LinearLayout(context)
    private val converterInsert = Button(context)
    // Shown in the result line after an insertion attempt has been used up; refresh keeps showing
    // it instead of evaluating once insertionConsumed is set.
    private val insertionUnconfirmed = InterfaceText.text(
        context, "Insertion could not be confirmed. Check the app before continuing; reopen for a new attempt.")
    // Read once when the panel is built, so the colours chosen here and in surface stay fixed for
    // the life of this instance.
    private val dark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    private val ink = Color.parseColor(if (dark) "#EAF1FF" else "#003278"); private val blue = Color.parseColor(if (dark) "#88B9FF" else "#0044AA")
    private val muted = Color.rgb(96, 122, 148)
    // The system keyboard is kept from opening on focus, input is capped at 256 characters, and
    // view-state saving and autofill are turned off, so the expression is never restored from
    // saved view state.
    private val expressionView = ExpressionEditor(context).apply {
        textSize = 18f; setSingleLine(true); setTextColor(ink); gravity = Gravity.END; contentDescription = InterfaceText.text(context, "Calculator expression")
        hint = "0"; setHintTextColor(ink); background = null; setPadding(0, 0, 0, 0); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        setSingleLine(true); showSoftInputOnFocus = false; filters = arrayOf(InputFilter.LengthFilter(256))
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        isSaveEnabled = false
    }
    private val resultView = TextView(context).apply {
        // Reserve the height of the large answer text before switching to the smaller status size.
        textSize = 30f
        minimumHeight = maxOf(dp(40), paint.fontMetricsInt.let { it.bottom - it.top + dp(4) })
        textSize = 13f; setSingleLine(true); setTextColor(muted); gravity = Gravity.END or Gravity.CENTER_VERTICAL
        contentDescription = InterfaceText.text(context, "Calculator result")
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    // Starts disabled; only a successful evaluation in refresh enables it.
    private val insert = Button(context).apply { text = InterfaceText.text(context, "Insert"); contentDescription = InterfaceText.text(context, "Insert calculator result"); isEnabled = false; styleButton(this, 14f, blue, Color.WHITE) }
    // result is the text of the last successful evaluation or null; converterContent stays null
    // until the converter tab is first opened.
    private var result: String? = null; private var converting = false; private var converterContent: ConverterContent? = null
    // confirmedResult holds the result captured when = was pressed and is cleared by any text or
    // selection change; inserting is true only while onInsert runs, which blocks re-entrant taps.
    private var closed = false; private var inserting = false; private var confirmedResult: String? = null
    // insertionConsumed is set before the first onInsert call and is never reset, so each panel
    // allows a single insertion attempt.
    private var insertionConsumed = false; private var toolsEnabled = false
    private var converterTitle: TextView? = null; private var preferredHeader: LinearLayout? = null
    private var preferredBody: LinearLayout? = null; private var mainScroll: ScrollView? = null
    // Its return value decides whether converter typing is handled inside the panel; tabs are
    // hidden only when it returns true for typing.
    var onConverterTypingChanged: ((Boolean) -> Boolean)? = null

    init {
        // Builds, in order, the header, the tab row and calculator display, the history tools and
        // the keypad, then wires the Insert buttons and the text listeners.
        orientation = VERTICAL; setBackgroundColor(Color.parseColor(if (dark) "#101D30" else "#F5F7FB")); setPadding(dp(8), 0, dp(8), dp(4))
        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(Button(context).apply {
            text = "‹"; contentDescription = InterfaceText.text(context, "Close calculator and return to typing")
            styleButton(this, 26f, Color.TRANSPARENT, blue)
            setOnClickListener { close() }
        }, LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        converterTitle = TextView(context).apply {
            text = InterfaceText.text(context, "Calculator"); contentDescription = InterfaceText.text(context, "Calculator"); textSize = 17f; setTextColor(ink)
            setTypeface(null, Typeface.BOLD); setSingleLine(true); ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(2), dp(4), dp(4), dp(4)); minHeight = dp(48); gravity = Gravity.CENTER_VERTICAL
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
        }
        header.addView(converterTitle, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(Button(context).apply {
            text = "◷"; contentDescription = label("History", "Historique"); styleButton(this, 22f, Color.WHITE, blue, true)
            // History forces the calculator tab, toggles the tools area and re-renders it, but
            // only when allowTools passes.
            setOnClickListener { if (allowTools()) { setConverterTab(false); toolsBody.visibility = if (toolsBody.visibility == VISIBLE) GONE else VISIBLE; renderTools() } }
        }, LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT))
        header.addView(insert, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(6) })
        preferredHeader = header

        addView(header, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val body = LinearLayout(context).apply { orientation = VERTICAL }
        preferredBody = body
        body.addView(tabs, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        body.addView(calculatorBody, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        converterBody.visibility = GONE
        // Tab order matters: index 1 is the converter, and setConverterTab uses the index to
        // decide which tab is highlighted.
        listOf(
            label("Calculator", "Calculatrice"), label("Converter", "Convertisseur")
        ).forEachIndexed { index, name ->
            tabs.addView(Button(context).apply {
                text = name; styleButton(this, 15f, Color.WHITE, blue, true); contentDescription = "$name tab"
                setOnClickListener { setConverterTab(index == 1) }
            }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { if (index > 0) marginStart = dp(6) })
        }
        val display = LinearLayout(context).apply { orientation = VERTICAL; setPadding(dp(12), dp(10), dp(12), dp(12)); background = surface(Color.WHITE, true) }
        display.addView(expressionView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        display.addView(displayLine(context, resultView), LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) })
        calculatorBody.addView(display, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(4); bottomMargin = dp(6)
        })

        toolsBody.addView(memoryLabel)
        // Memory keys: store, add to, recall into the expression, and clear the memory.
        toolsBody.addView(LinearLayout(context).apply {
            listOf("MS" to label("Store in memory", "Mettre en mémoire"), "M+" to label("Add to memory", "Ajouter à la mémoire"),
                "MR" to label("Recall memory", "Rappeler la mémoire"), "MC" to label("Clear memory", "Effacer la mémoire")
            ).forEachIndexed { index, (key, description) ->
                addView(Button(context).apply {
                    text = key; contentDescription = description; styleButton(this, 13f, Color.WHITE, blue, true)
                    // Memory actions read the expression text at tap time; MR passes the stored
                    // string to press as if it were a key, so CalculatorEditing decides how it
                    // enters the buffer.
                    setOnClickListener { if (allowTools()) { val expression = expressionView.text.toString()
                        when (key) { "MS" -> session.store(expression); "M+" -> session.add(expression); "MR" -> session.memory?.let { press(it) }; else -> session.clearMemory() }
                        renderTools() } }
                }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { if (index > 0) marginStart = dp(6) })
            }
        })
        toolsBody.addView(Button(context).apply {
            text = label("Clear history", "Effacer l’historique"); styleButton(this, 13f, Color.WHITE, blue, true)
            setOnClickListener { if (allowTools()) { session.clearHistory(); renderTools() } }
        })
        toolsBody.addView(historyBody)
        calculatorBody.addView(toolsBody, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // One row per CalculatorKeypad.rows entry; each key has weight 1, so the keys in a row
        // split the width equally, with 6dp gaps.
        CalculatorKeypad.rows.forEach { keys ->
            val row = LinearLayout(context)
            keys.forEachIndexed { index, key ->
                val operator = key in listOf("+", "−", "×", "÷", "%")
                val armed = key in CalculatorKeypad.highlightedFunctions
                val utility = key in listOf("C", "⌫", "±")
                // The order of cases sets precedence: a highlighted function key gets the green
                // fill even if it is also an operator or utility key, then =, then operators, then
                // utility keys.
                val fill = when {
                    // Highlighted function keys get their own fill.
                    armed -> 0xFFE7F3E8.toInt()
                    key == "=" -> blue
                    operator -> Color.rgb(230, 238, 255)
                    utility -> Color.rgb(232, 239, 246)
                    else -> Color.WHITE
                }
                val foreground = when { key == "=" -> Color.WHITE; key == "C" -> Color.rgb(176, 47, 65); operator -> blue; else -> ink }
                val button = Button(context)
                button.text = key
                // Only plain keys (digits and functions) get a stroke; =, operators and utility
                // keys are drawn without one.
                styleButton(button, 21f, fill, foreground, !operator && !utility && key != "=")
                // Symbol keys get spoken names; any other key is read out by its own label.
                button.contentDescription = when (key) {
                    "√" -> InterfaceText.text(context, "Square root of expression")
                    "⌫" -> InterfaceText.text(context, "Calculator backspace")
                    "%" -> InterfaceText.text(context, "Percentage")
                    "C" -> InterfaceText.text(context, "Clear calculator")
                    "×" -> InterfaceText.text(context, "Multiply"); "÷" -> InterfaceText.text(context, "Divide")
                    "(" -> InterfaceText.text(context, "Open parenthesis")
                    ")" -> InterfaceText.text(context, "Close parenthesis")
                    "." -> InterfaceText.text(context, "Decimal point")
                    "−" -> InterfaceText.text(context, "Subtract"); "+" -> InterfaceText.text(context, "Add")
                    "=" -> InterfaceText.text(context, "Calculate result")
                    "±" -> InterfaceText.text(context, "Change sign")
                    "x²" -> InterfaceText.text(context, "Square expression")
                    else -> key
                }
                button.setOnClickListener { press(key) }
                row.addView(button, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    if (index > 0) marginStart = dp(6)
                })
            }
            calculatorBody.addView(row, LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(4) })
        }
        // The calculator body scrolls inside a weighted ScrollView; converterBody takes the same
        // weight, and setConverterTab keeps only one of the two visible.
        mainScroll = ScrollView(context).apply { isFillViewport = false; addView(body) }
        addView(mainScroll, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(converterBody, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        styleButton(converterInsert, 15f, blue, Color.WHITE)
        converterInsert.text = InterfaceText.text(context, "Insert")
        converterInsert.contentDescription = InterfaceText.text(context, "Insert converted result and unit")
        converterInsert.isSingleLine = false; converterInsert.visibility = GONE
        // Placed after the calculator Insert in the header, and stays hidden until the converter
        // tab is shown.
        header.addView(converterInsert, LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { marginStart = dp(6) })
        converterInsert.setOnClickListener {
            // Checked before asking for text and again inside the callback, so text that arrives
            // after the tab was left, the panel closed or another insertion started is dropped.
            if (converting && !closed && !inserting && !insertionConsumed)
                converterContent?.requestInsertion { text ->
                    if (!converting || closed || inserting || insertionConsumed) return@requestInsertion
                    // Both flags are set and both Insert buttons are disabled before onInsert
                    // runs, so a second tap during the call does nothing; if the host declines,
                    // the panel stays open with insertion used up.
                    insertionConsumed = true; inserting = true
                    converterInsert.isEnabled = false; insert.isEnabled = false
                    converterContent?.markConsumed()
                    val accepted = try { onInsert(text) } catch (_: RuntimeException) { false }
                    inserting = false
                    if (accepted) close()
                }
        }
        insert.setOnClickListener {
            val text = result
            // Calculator insertion uses the current result; if the host declines, the unconfirmed
            // message replaces it and result is cleared, while insertionConsumed stays true so
            // later refreshes keep showing that message.
            if (!closed && !inserting && !insertionConsumed && text != null) {
                insertionConsumed = true; inserting = true; insert.isEnabled = false; converterInsert.isEnabled = false
                val accepted = try { onInsert(text) } catch (_: RuntimeException) { false }
                inserting = false
                if (accepted) close() else if (!closed) { showResult(insertionUnconfirmed, true); result = null }
            }
        }
        // Moving the cursor drops the confirmed answer, so the expression line is shown again and
        // the next key press is edited without that answer.
        expressionView.selectionChanged = { confirmedResult = null; showExpression() }
        expressionView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, before: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, after: Int) = Unit
            // Every edit, including setText from press, history recall or dispose, clears the
            // confirmed answer; evaluation is skipped once closed.
            override fun afterTextChanged(value: Editable?) { confirmedResult = null; if (!closed) refresh() }
        })
        // Evaluates the empty expression, then applies the calculator tab so the title, the tab
        // colours and the button visibility start in a consistent state.
        refresh(); setConverterTab(false)
    }

    // French is used only when InterfaceText.language returns "fr"; every other language gets the
    // English text.
    private fun label(english: String, french: String): String =
        if (InterfaceText.language(context) == "fr") french else english

    // Checked on each tap, so tools stop working after close, during an insertion, or whenever
    // CustomerAccess denies "calculator_productivity".
    private fun allowTools(): Boolean = !closed && !inserting &&
        CustomerAccess.require(context, "calculator_productivity")

    /** Lets a long result scroll sideways on a single line. */
    private fun displayLine(context: Context, view: TextView): HorizontalScrollView =
        HorizontalScrollView(context).apply {
            isFillViewport = true; isHorizontalScrollBarEnabled = false
            addView(view, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ))
        }

    // Measures header and body at an exact width equal to the given width minus horizontal padding
    // (at least 1px) with unbounded height, then adds the heights. For example, a width of 1080px
    // with 16px padding on each side measures the children at exactly 1048px.
    fun preferredHeightPx(width: Int): Int {
        val childWidth = MeasureSpec.makeMeasureSpec(
            (width - paddingLeft - paddingRight).coerceAtLeast(1), MeasureSpec.EXACTLY)
        val unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        preferredHeader?.measure(childWidth, unbounded)
        preferredBody?.measure(childWidth, unbounded)
        // Converter tab: header plus tabs plus the converter's own preferred height (360dp before
        // it exists) plus the converter Insert button and the vertical padding.
        if (converting) return tabs.let { it.measure(childWidth, unbounded);
            converterInsert.measure(childWidth, unbounded)
            (preferredHeader?.measuredHeight ?: 0) + it.measuredHeight +
                (converterContent?.preferredHeightPx() ?: dp(360)) +
                converterInsert.measuredHeight + paddingTop + paddingBottom
        }
        if (converting) converterInsert.measure(childWidth, unbounded)
        // Calculator tab: header height plus the whole body (tabs, display, tools, keypad) plus
        // the vertical padding.
        return (preferredHeader?.measuredHeight ?: 0) + (preferredBody?.measuredHeight ?: 0) +
            paddingTop + paddingBottom +
            if (converting) converterInsert.measuredHeight + dp(4) else 0
    }

    private fun setConverterTab(enabled: Boolean) {
        // Ignored while closed or inserting, so an insertion in progress cannot switch the visible
        // tab.
        if (closed || inserting) return; converting = enabled
        converterTitle?.text = label(if (enabled) "Converter" else "Calculator",
            if (enabled) "Convertisseur" else "Calculatrice")
        converterTitle?.contentDescription = converterTitle?.text
        mainScroll?.visibility = if (enabled) GONE else VISIBLE
        (tabs.parent as? ViewGroup)?.removeView(tabs)
        if (enabled) converterBody.addView(tabs, 0, LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        else preferredBody?.addView(tabs, 0, LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        converterContent?.setActive(enabled)
        calculatorBody.visibility = if (enabled) GONE else VISIBLE
        converterBody.visibility = if (enabled) VISIBLE else GONE
        insert.visibility = if (enabled) GONE else VISIBLE
        converterInsert.visibility = if (enabled) VISIBLE else GONE
        // The tab at index 1 is selected when the converter is shown and index 0 otherwise;
        // restyling swaps the fill and text colours of the selected tab.
        for (index in 0 until tabs.childCount) {
            val tab = tabs.getChildAt(index) as Button
            tab.isSelected = (index == 1) == enabled
            styleButton(tab, 15f, if (tab.isSelected) blue else Color.WHITE,
                if (tab.isSelected) Color.WHITE else blue, true)
        }
        if (enabled) {
            // Created on the first visit and added with weight 1 below the tabs. The first
            // callback forwards the typing state to the host and hides the tabs only when typing
            // is local; the second updates the converter Insert button's description and enabled
            // state.
            if (converterContent == null) converterContent = ConverterContent(context, { typing ->
                val local = onConverterTypingChanged?.invoke(typing) == true
                tabs.visibility = if (typing && local) GONE else VISIBLE
                local
            }, { active, description ->
                converterInsert.text = InterfaceText.text(context, "Insert")
                converterInsert.contentDescription = description
                converterInsert.isEnabled = active && !closed && !inserting && !insertionConsumed
            }).also {
                converterBody.addView(it, LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            }
            converterContent?.setActive(true)
            // A converter opened after an insertion was already used is marked consumed too, so it
            // cannot offer a second insertion.
            if (insertionConsumed) converterContent?.markConsumed()
        } else refresh()
        requestLayout()
    }

    /** True while the converter tab is shown, typing locally, and the panel is still open. */
    val localConverterActive: Boolean
        get() = converting && converterContent?.typing == true && !closed

    // Both are false until the converter has been created.
    val converterNumeric: Boolean get() = converterContent?.numeric == true
    val converterHasSelection: Boolean get() = converterContent?.hasSelection == true

    /** Minimum converter height, grown with the font scale up to 1.7x. */
    fun minimumConverterHeightPx(): Int {
        // Font scales below 1 count as 1; for example a scale of 1.3 gives dp(390), and 2.0 is
        // capped to give dp(510).
        val scale = resources.configuration.fontScale.coerceIn(1f, 1.7f)
        return dp((300 * scale).toInt())
    }
    // Returns false when the converter is not typing locally, leaving the text to the caller.
    fun appendConverterText(text: String): Boolean = localConverterActive &&
        converterContent?.append(text) == true

    fun handleConverterCommand(command: Command) {
        if (localConverterActive) converterContent?.handle(command)
    }

    /**
     * Handles Back inside the panel: the converter gets it first, then open
     * history tools are hidden. Returns false when nothing consumed it.
     */
    fun handleBack(): Boolean = (converting && converterContent?.handleBack() == true) ||
        (toolsBody.visibility == VISIBLE && run { toolsBody.visibility = GONE; true })

    // Adding 0.5 rounds to the nearest pixel; for example 12dp at density 2.625 gives 31.5 + 0.5,
    // which truncates to 32.
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
    // In dark mode the blue fill becomes a deeper blue and every other non-transparent colour,
    // white included, becomes the dark card colour; transparent fills stay transparent.
    private fun surface(color: Int, stroke: Boolean = false): GradientDrawable = GradientDrawable().apply {
        setColor(if (dark && color == blue) Color.parseColor("#1765D1")
            else if (dark && color != Color.TRANSPARENT) Color.parseColor("#17263D") else color)
        cornerRadius = dp(12).toFloat(); if (stroke) setStroke(dp(1), Color.rgb(222, 231, 243))
    }
    // Used again on tabs whenever the selection changes, replacing text colours and background.
    // The minimum height is 48dp, or the font's line height plus vertical padding when that is
    // larger; disabled buttons get a fixed grey text and fill; removing stateListAnimator drops
    // the press elevation animation.
    private fun styleButton(button: Button, size: Float, color: Int, text: Int, stroke: Boolean = false) {
        with(button) {
            textSize = size; isAllCaps = false; setSingleLine(true); includeFontPadding = true; minWidth = 0
            minimumWidth = 0; setPadding(dp(8), dp(6), dp(8), dp(6))
            minHeight = maxOf(dp(48), paint.fontMetricsInt.let { it.bottom - it.top + paddingTop + paddingBottom })
            minimumHeight = minHeight
            setTextColor(ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(Color.rgb(139, 157, 179), text)))
            val surfaceState = StateListDrawable().apply {
                addState(intArrayOf(-android.R.attr.state_enabled),
                    surface(Color.rgb(226, 234, 246), false))
                addState(intArrayOf(), surface(color, stroke))
            }
            background = RippleDrawable(ColorStateList.valueOf(0x220044AA),
                surfaceState, surface(Color.WHITE, false))
            stateListAnimator = null
        }
    }
    // Answers are large, bold and blue, errors are red, and any other status is small and muted.
    private fun showResult(text: String, error: Boolean = false, answer: Boolean = false) {
        resultView.text = text; resultView.textSize = if (answer) 30f else 13f
        resultView.setTypeface(null, if (answer) Typeface.BOLD else Typeface.NORMAL)
        resultView.setTextColor(if (error) Color.rgb(176, 47, 65) else if (answer) blue else muted)
    }
    private fun renderTools() {
        // When remembering is not allowed, the session is wiped before drawing, so memory and
        // history always show as empty.
        if (!canRemember()) session.clear()
        memoryLabel.text =
            label("Memory: ", "Mémoire : ") + (session.memory ?: "—"); memoryLabel.setTextColor(ink); memoryLabel.textSize = 14f
        historyBody.removeAllViews()
        if (session.history.isEmpty()) historyBody.addView(TextView(context).apply {
            text = label("Press = to save a calculation here.",
                "Appuyez sur = pour conserver un calcul ici."); setTextColor(muted)
        })
        // Entries are listed newest first; a tap replaces the whole expression and puts the cursor
        // at the end, and the text watcher then evaluates it.
        session.history.asReversed().forEach { entry ->
            historyBody.addView(Button(context).apply {
                text = "${entry.expression} = ${entry.result}"; styleButton(this, 14f, Color.WHITE, blue, true)
                isSingleLine = false; contentDescription = label("Recall calculation: ",
                    "Rappeler le calcul : ") + text
                setOnClickListener {
                    if (allowTools()) { expressionView.setText(entry.expression); expressionView.setSelection(expressionView.length()) }
                }
            }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        requestLayout()
    }

    private fun press(key: String) {
        if (closed || inserting) return
        // = evaluates with invalid expressions reported, moves the cursor to the end only on
        // success, stores the result (or null) as the confirmed answer, and records history only
        // when remembering is allowed and there is a result.
        if (key == "=") {
            refresh(true)
            if (result != null) expressionView.setSelection(expressionView.length())
            confirmedResult = result; showExpression()
            if (canRemember() && result != null) { session.record(expressionView.text.toString()); renderTools() }
            return
        }
        val text = expressionView.text.toString()
        // Selection values are clamped into the text range, because EditText reports -1 when there
        // is no selection.
        val buffer = CalculatorEditing.Buffer(
            text, expressionView.selectionStart.coerceIn(0, text.length), expressionView.selectionEnd.coerceIn(0, text.length)
        )
        val edited = CalculatorEditing.press(buffer, key, confirmedResult)
        // Text is written back only when the returned buffer differs; this way a key that changes
        // nothing does not trigger the watcher, which would clear the confirmed answer.
        if (edited != buffer) {
            expressionView.setText(edited.text)
            expressionView.setSelection(edited.start, edited.end)
        }
    }

    private fun showExpression() {
        expressionView.visibility = if (CalculatorDisplay.showExpression(confirmedResult)) VISIBLE else GONE
    }

    private fun refresh(showInvalid: Boolean = false) {
        // Every path begins with no result and Insert disabled; after an insertion attempt only
        // the unconfirmed message is shown.
        result = null; insert.isEnabled = false; expressionView.visibility = VISIBLE
        if (insertionConsumed) { showResult(insertionUnconfirmed, true); return }
        when (val value = Calculator.evaluate(expressionView.text.toString())) {
            is Calculator.Result.Success -> {
                result = value.text; showResult(CalculatorDisplay.grouped(value.text), answer = true)
                insert.isEnabled = !closed && !inserting && !insertionConsumed
            }
            is Calculator.Result.Error -> {
                // An empty expression is always silent; an INVALID one stays silent while typing
                // and is reported in red only when = is pressed; any other error is always shown.
                val silent = value.code == Calculator.ErrorCode.EMPTY ||
                    (!showInvalid && value.code == Calculator.ErrorCode.INVALID)
                showResult(if (silent) "" else value.message, error = !silent)
            }
        }
    }

    // Only the first call does anything. closed is set before the text is cleared, so the text
    // watcher sees the panel as closed and skips evaluation; disabling every view then blocks any
    // later taps. Unlike close, it does not call onClose.
    fun dispose() {
        if (closed) return
        closed = true
        session.clear()
        historyBody.removeAllViews()
        memoryLabel.text = ""
        converterContent?.dispose()
        result = null
        converterBody.removeAllViews()
        confirmedResult = null
        expressionView.text = null
        resultView.text = null
        disable(this)
    }

    /** Disables this view and all of its descendants. */
    private fun disable(view: View) {
        view.isEnabled = false
        if (view is ViewGroup) for (index in 0 until view.childCount) {
            disable(view.getChildAt(index))
        }
    }

    // onClose runs at most once, after dispose, and is skipped if the panel is already closed.
    fun close() { if (closed) return; dispose(); onClose() }

    /** EditText that reports every selection change. */
    private class ExpressionEditor(context: Context) : EditText(context) {
        /**
         * Null until the panel assigns it after building the view, so selection changes before
         * then report nothing.
         */
        var selectionChanged: (() -> Unit)? = null

        override fun onSelectionChanged(selectionStart: Int, selectionEnd: Int) {
            super.onSelectionChanged(selectionStart, selectionEnd)
            selectionChanged?.invoke()
        }
    }
}
