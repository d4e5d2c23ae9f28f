/*
 * Shows a date-and-time picker for one source zone as three screens: a review screen, a month
 * calendar and an hour/minute entry. Every screen is built through begin(), which stops typing,
 * clears the views and increments generation, so listeners captured by an older screen see a stale
 * revision and do nothing. The time screen keeps its digits in a TimeEntryDraft and commits to
 * draft only when value() is non-null. Its fields never open a system keyboard: once the host
 * accepts typing through onTypingChanged, digits and editing commands arrive through append,
 * handle or dispatchKeyEvent. Leaving through onUse or onCancel always calls dispose() first,
 * after which every entry point returns early.
 */
package com.braberia.speedkeyboard.runtime

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableString
import android.text.TextWatcher
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.DragEvent
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.textclassifier.TextClassifier
import android.widget.ArrayAdapter
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.timezones.TimeEntryDraft
import com.braberia.speedkeyboard.core.timezones.TimeZoneConverter
import com.braberia.speedkeyboard.i18n.InterfaceText

import java.text.DateFormatSymbols
import java.time.Clock
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * initial must fall in TimeZoneConverter.supportedYears or init throws; onTypingChanged is asked
 * to enter typing mode and returns whether the host accepts (the default accepts), and clock is
 * read only by the Today button.
 */
internal class DateTimeEntryPanel(
    context: Context,
    initial: LocalDateTime,
    private val sourceZone: ZoneId,
    private val sourceLabel: String,
    private val onUse: (LocalDateTime) -> Unit,
    private val onCancel: () -> Unit,
    private val is24Hour: Boolean = DateFormat.is24HourFormat(context),
    private val clock: Clock = Clock.systemUTC(),
    private val onTypingChanged: (Boolean) -> Boolean = { true },
) : LinearLayout(context) {

    // The first configured locale drives every date, time, weekday and digit format below, with
    // the default locale as a fallback.
    private val locale = context.resources.configuration.locales[0] ?: Locale.getDefault()
    private val blue = Color.rgb(0, 68, 220)
    private val ink = Color.rgb(24, 41, 64)
    private val muted = Color.rgb(88, 102, 122)
    // Above this font scale the month and year spinners are stacked vertically at full width
    // instead of sharing one row.
    private val largeText = resources.configuration.fontScale > 1.35f

    // REVIEW is the root screen: Back from it cancels the panel, while Back from DATE or TIME
    // returns to it.
    private enum class Screen { REVIEW, DATE, TIME }

    private var screen = Screen.REVIEW
    private var draft: LocalDateTime
    private var month: YearMonth
    // Holds the time screen's entry draft; renderTime sets it, and begin and dispose clear it.
    private var numeric: TimeEntryDraft? = null
    private var updateTime: (() -> Unit)? = null
    // Lets Command.ENTER run the same commit as the Done button; it is null outside the time
    // screen.
    private var finishTime: (() -> Unit)? = null
    // hourField and minuteField let TAB switch between the two time fields; both are cleared by
    // stopTyping.
    private var hourField: EditText? = null
    private var minuteField: EditText? = null

    // The field that receives digits and commands; it is non-null only while typing on the time
    // screen.
    private var activeField: EditText? = null
    // Built by renderTime with that screen's revision, so it does nothing once the screen has been
    // replaced.
    private var activateField: ((EditText) -> Unit)? = null

    // True only after the host accepted typing; append, handle and dispatchKeyEvent all do nothing
    // unless it is set.
    var typing = false
        private set

    // False when no field is active; otherwise true only for a non-empty selection, so a plain
    // caret counts as no selection.
    val hasSelection: Boolean
        get() = activeField.let { f -> f != null && f.selectionStart != f.selectionEnd }

    // Notifies the host with false only when typing was on, so calls from begin and dispose never
    // send a second notification. Focus is cleared before the field references are dropped.
    private fun stopTyping() {
        val wasTyping = typing
        typing = false
        activeField?.clearFocus()
        activeField = null
        activateField = null
        hourField = null
        minuteField = null
        if (wasTyping) onTypingChanged(false)
    }

    // Marks the panel dead before anything else, so listeners fired by clearing focus return
    // early. The generation bump also invalidates every captured revision.
    fun dispose() {
        disposed = true
        stopTyping()
        generation++
        numeric = null
        updateTime = null
        finishTime = null
    }

    // Incremented on every screen render and on dispose; buttons, spinners and text watchers
    // compare it with the value they captured.
    private var generation = 0
    private var disposed = false

    init {
        // Throws IllegalArgumentException for years outside the converter's supported range.
        require(initial.year in TimeZoneConverter.supportedYears)
        draft = initial
        month = YearMonth.from(initial)
        orientation = VERTICAL
        tag = "time-zone-date-time-picker"
        renderReview()
    }

    // Returns false once disposed so the host can handle Back itself. Leaving the calendar or time
    // screen this way keeps draft unchanged, because neither screen writes draft until a day is
    // picked or the time is committed.
    fun handleBack(): Boolean {
        if (disposed) return false
        if (screen == Screen.REVIEW) {
            dispose()
            onCancel()
        } else {
            renderReview()
        }
        return true
    }

    private fun tr(value: String): String = InterfaceText.text(context, value)

    // Truncates toward zero; for example, at density 2.625, dp(10) gives 26 pixels.
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun shape(color: Int, border: Int? = null) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(10).toFloat(); border?.let { setStroke(dp(1), it) }
    }

    // The click handler captures the generation current when the button is built, so it fires only
    // while its own screen is still shown.
    private fun button(label: String, tag: String, action: () -> Unit) = Button(context).apply {
        val revision = generation
        text = label; this.tag = tag; textSize = 15f; isAllCaps = false; setTextColor(blue)
        minWidth = dp(48); minimumWidth = dp(48); minHeight = dp(48); minimumHeight = dp(48)
        setPadding(dp(8), dp(6), dp(8), dp(6)); stateListAnimator = null
        setSingleLine(false); maxLines = Int.MAX_VALUE; ellipsize = null
        // Uses a transparent content layer with a white rounded mask, so the ripple is clipped to
        // the rounded shape.
        background = RippleDrawable(ColorStateList.valueOf(0x220044AA), shape(Color.TRANSPARENT), shape(Color.WHITE))
        // Clicks from a screen that has since been replaced are ignored.
        setOnClickListener { if (!disposed && isEnabled && revision == generation) action() }
    }

    private fun text(label: String, size: Float = 13f) = TextView(context).apply {
        text = label; textSize = size; setTextColor(muted); setSingleLine(false); maxLines = Int.MAX_VALUE; ellipsize = null
        setPadding(dp(8), dp(4), dp(8), dp(4))
    }

    // stopTyping runs before generation is bumped, so the host hears that typing ended before the
    // old views go. The returned body sits inside a weighted ScrollView; footers are added to the
    // panel itself, after it.
    private fun begin(next: Screen, heading: String): LinearLayout {
        stopTyping(); generation++; screen = next
        numeric = null; updateTime = null; finishTime = null; removeAllViews()
        val top = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        // Goes through handleBack, so on the review screen this button cancels the whole panel.
        val back = button("‹", "date-time-back") { handleBack() }.apply {
            contentDescription = tr("Back"); setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28f)
        }
        top.addView(back, LayoutParams(dp(48), dp(48)))
        top.addView(text(tr(heading), 17f).apply {
            setTextColor(ink); setTypeface(null, Typeface.BOLD)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(top, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val body = LinearLayout(context).apply { orientation = VERTICAL; setPadding(dp(2), dp(4), dp(2), dp(4)) }
        addView(ScrollView(context).apply {
            tag = "date-time-body"
            isFillViewport = false; addView(body)
        }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        return body
    }

    // Appended to the panel below the scrolling body, so the main action stays visible however
    // long the body is.
    private fun footer(label: String, tag: String, action: () -> Unit): Button {
        val button = button(tr(label), tag, action).apply {
            setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
            background = RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), shape(blue), shape(Color.WHITE))
        }
        addView(button, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(4); bottomMargin = dp(2)
        })
        return button
    }

    // The converter supplies a skeleton for this time and mode, and the platform turns it into the
    // locale's preferred pattern.
    private fun timeLabel(value: LocalTime): String {
        val pattern = DateFormat.getBestDateTimePattern(locale, TimeZoneConverter.timeSkeleton(value, is24Hour))
        return value.format(DateTimeFormatter.ofPattern(pattern, locale))
    }

    private fun renderReview() {
        val body = begin(Screen.REVIEW, "Source date & time")
        body.addView(text(sourceLabel).apply { tag = "date-time-source-zone" })
        // Opening the calendar resets the shown month to the draft's month, dropping any month
        // browsed earlier.
        card(body, "Date", draft.toLocalDate().format(DateTimeFormatter.ofPattern("EEE, d MMM yyyy", locale)), "date-time-date") {
            month = YearMonth.from(draft); renderCalendar()
        }
        card(body, "Time", timeLabel(draft.toLocalTime()), "date-time-time") { renderTime() }
        body.addView(text(tr(if (is24Hour) "24-hour time" else "12-hour time")))
        body.addView(text(tr("Tap either value to change it.")))
        // The draft is copied before dispose, and onUse runs last, so the callback cannot interact
        // with a live panel.
        footer("Use date & time", "date-time-use") {
            val result = draft; dispose(); onUse(result)
        }
    }

    // Renders a two-line button with the caption above the value and a trailing chevron.
    private fun card(body: LinearLayout, label: String, value: String, tag: String, action: () -> Unit) {
        val caption = tr(label)
        val row = button("$caption\n$value  ›", tag, action).apply {
            val styled = SpannableString(text)
            // With caption "Date" (length 4), the newline sits at index 4, so the muted, smaller
            // span covers 0..4 and the bold span starts at 5, the first character of the value.
            styled.setSpan(ForegroundColorSpan(muted), 0, caption.length, 0)
            styled.setSpan(RelativeSizeSpan(0.8f), 0, caption.length, 0)
            styled.setSpan(StyleSpan(Typeface.BOLD), caption.length + 1, styled.length, 0)
            text = styled; textSize = 18f; setTextColor(ink); gravity = Gravity.START or Gravity.CENTER_VERTICAL
            // The boolean compares the untranslated label, so the icon choice does not depend on
            // the interface language.
            val icon = FieldIcon(label == "Date", dp(28), ink).apply { setBounds(0, 0, dp(28), dp(28)) }
            setCompoundDrawablesRelative(icon, null, null, null)
            compoundDrawablePadding = dp(12); setPadding(dp(14), dp(10), dp(14), dp(10))
            contentDescription = "$caption: $value"
            background = RippleDrawable(ColorStateList.valueOf(0x220044AA), shape(Color.WHITE, Color.rgb(211, 219, 231)), shape(Color.WHITE))
        }
        body.addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) })
    }

    // Every month change, spinner choice or day pick rebuilds the whole screen through begin(),
    // which invalidates the previous controls.
    private fun renderCalendar() {
        val body = begin(Screen.DATE, "Choose date")
        val controls = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val previous = button("‹", "date-time-previous-month") { month = month.minusMonths(1); renderCalendar() }.apply {
            contentDescription = tr("Previous month")
            // The navigation limits, January 1900 and December 2100, match the 1900..2100 range
            // offered by the year spinner.
            isEnabled = month > YearMonth.of(1900, 1)
        }
        val next = button("›", "date-time-next-month") { month = month.plusMonths(1); renderCalendar() }.apply {
            contentDescription = tr("Next month")
            isEnabled = month < YearMonth.of(2100, 12)
        }
        val filters: LinearLayout
        filters = LinearLayout(context).apply {
            // Hidden until the month heading is tapped; the heading only toggles its visibility.
            orientation = if (largeText) VERTICAL else HORIZONTAL; visibility = GONE
            tag = "date-time-month-year"
        }
        val heading = button("${month.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale))} ▾", "date-time-month-heading") {
            filters.visibility = if (filters.visibility == GONE) VISIBLE else GONE
        }.apply {
            setTypeface(null, Typeface.BOLD)
            contentDescription = "$text. ${tr("Choose month and year")}"
        }
        controls.addView(previous, LayoutParams(dp(48), dp(48)))
        controls.addView(heading, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        controls.addView(next, LayoutParams(dp(48), dp(48)))
        body.addView(controls, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Both spinners capture this screen's generation, so a selection event arriving after a
        // rebuild is ignored.
        val selectionGeneration = generation
        // Year 2000 only supplies a month to format; list index i stands for month i + 1.
        val months = (1..12).map { YearMonth.of(2000, it).format(DateTimeFormatter.ofPattern("LLLL", locale)) }
        selector(filters, selectionGeneration, "Month", "date-time-month", months, month.monthValue - 1) {
            // YearMonth has no day, so changing the month never needs day clamping.
            month = month.withMonth(it + 1); renderCalendar()
        }
        // Index 0 is 1900, so the position for 2024 is 124 and choosing index 124 sets the year
        // back to 2024.
        val years = (1900..2100).map { "%d".format(locale, it) }
        selector(filters, selectionGeneration, "Year", "date-time-year", years, month.year - 1900) {
            month = month.withYear(it + 1900); renderCalendar()
        }
        body.addView(filters, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Each cell is max(48dp, available width / 7), and the grid is measured exactly seven
        // cells wide; on a narrow screen the 48dp floor makes the grid wider than the view, and
        // the HorizontalScrollView scrolls it.
        val grid = object : LinearLayout(context) {
            init { orientation = VERTICAL }
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val cell = maxOf(dp(48), MeasureSpec.getSize(widthMeasureSpec) / 7)
                for (i in 0 until childCount) {
                    val row = getChildAt(i) as LinearLayout
                    for (j in 0 until row.childCount) row.getChildAt(j).layoutParams.width = cell
                }
                super.onMeasure(MeasureSpec.makeMeasureSpec(cell * 7, MeasureSpec.EXACTLY), heightMeasureSpec)
            }
        }
        // Columns start at the locale's first day of the week.
        val first = WeekFields.of(locale).firstDayOfWeek
        grid.addView(LinearLayout(context).apply {
            // Left-to-right is forced so that column index matches the weekday arithmetic below in
            // right-to-left locales too.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
            for (index in 0 until 7) {
                val column = first.plus(index.toLong()).getDisplayName(TextStyle.NARROW, locale)
                addView(text(column).apply { gravity = Gravity.CENTER }, LayoutParams(dp(48), LayoutParams.WRAP_CONTENT))
            }
        })
        // DayOfWeek values run from Monday=1 to Sunday=7; a month starting on Wednesday (3) with
        // Sunday (7) first gets (3 - 7 + 7) % 7 = 3 blanks.
        val leadingBlanks = (month.atDay(1).dayOfWeek.value - first.value + 7) % 7
        // Ceiling division: 3 blanks plus 31 days gives (34 + 6) / 7 = 5 rows.
        val rows = (leadingBlanks + month.lengthOfMonth() + 6) / 7
        for (row in 0 until rows) {
            grid.addView(LinearLayout(context).apply {
                layoutDirection = View.LAYOUT_DIRECTION_LTR
                gravity = Gravity.CENTER_VERTICAL
                for (column in 0 until 7) {
                    // With 3 blanks, row 0, column 3 gives 0 + 3 - 3 + 1 = day 1; indices outside
                    // the month become empty spacers.
                    val day = row * 7 + column - leadingBlanks + 1
                    if (day !in 1..month.lengthOfMonth()) {
                        addView(View(context), LayoutParams(dp(48), dp(48)))
                    } else {
                        val date = month.atDay(day)
                        addView(button("%d".format(locale, day), "date-time-day-$date") {
                            // Picking a day keeps the draft's time of day and returns straight to
                            // the review screen.
                            val time = draft.toLocalTime()
                            draft = LocalDateTime.of(date, time)
                            renderReview()
                        }.apply {
                            contentDescription = date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(locale))
                            // Only the draft's own date is highlighted, so months that do not
                            // contain it show no selected day.
                            textSize = 15f; setTextColor(ink); isSelected = date == draft.toLocalDate()
                            setPadding(dp(2), dp(4), dp(2), dp(4))
                            if (isSelected) {
                                setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD)
                                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(blue) }
                            }
                        }, LayoutParams(dp(48), LayoutParams.WRAP_CONTENT))
                    }
                }
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        body.addView(HorizontalScrollView(context).apply {
            isFillViewport = true; addView(grid, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Today is the current date in the source zone, not the device zone, and it keeps the
        // draft's time. The year is checked again at click time because the date may have changed
        // since the button was enabled.
        footer("Today", "date-time-today") {
            val current = LocalDate.now(clock.withZone(sourceZone))
            if (current.year in TimeZoneConverter.supportedYears) {
                draft = LocalDateTime.of(current, draft.toLocalTime()); renderReview()
            }
        }.isEnabled = LocalDate.now(clock.withZone(sourceZone)).year in TimeZoneConverter.supportedYears
    }

    // The generation parameter shadows the property, which is why the listener compares them
    // through this@DateTimeEntryPanel.
    private fun selector(parent: LinearLayout, generation: Int, label: String, tag: String, values: List<String>, position: Int, choose: (Int) -> Unit) {
        parent.addView(Spinner(context, Spinner.MODE_DROPDOWN).apply {
            this.tag = tag; contentDescription = tr(label); minimumHeight = dp(48)
            adapter = object : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, values) {
                init { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
                private fun style(view: android.view.View): TextView = (view as TextView).apply {
                    textSize = 15f; minHeight = dp(48); gravity = Gravity.CENTER_VERTICAL
                    isSingleLine = false; setTextColor(ink); setPadding(dp(8), dp(8), dp(8), dp(8))
                }
                override fun getView(position: Int, convertView: android.view.View?, parent: ViewGroup): TextView =
                    style(super.getView(position, convertView, parent))
                override fun getDropDownView(position: Int, convertView: android.view.View?, parent: ViewGroup): TextView =
                    style(super.getDropDownView(position, convertView, parent))
            }
            // The initial position is set before the listener is attached, and the listener also
            // ignores an event for that same position, so showing the spinner does not rebuild the
            // screen.
            setSelection(position, false)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: android.view.View?, selected: Int, id: Long) {
                    // choose runs only for a live panel on the same screen generation, for an item
                    // that differs from the initial one, matches the spinner's current selection
                    // and lies inside the list.
                    if (!disposed && this@DateTimeEntryPanel.generation == generation && selected != position && selected == selectedItemPosition && selected in values.indices) choose(selected)
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }, if (largeText) LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) else LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    private fun renderTime() {
        val body = begin(Screen.TIME, "Enter time")
        // The entry starts from the draft's time in the panel's 12- or 24-hour mode.
        val input = TimeEntryDraft(draft.toLocalTime(), is24Hour).also { numeric = it }
        val fields = LinearLayout(context).apply { layoutDirection = View.LAYOUT_DIRECTION_LTR; gravity = Gravity.CENTER_VERTICAL }
        // The fields need a refresh callback before the Done button and validation text exist; the
        // wrapping lambdas delay reading it until it is assigned below.
        lateinit var refreshTime: () -> Unit
        val revision = generation
        val hour = timeField(fields, input, revision, { refreshTime() }, "Hour", TimeEntryDraft.Field.HOUR, "date-time-hour")
        fields.addView(text(":", 26f).apply { setTextColor(ink) }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        val minute = timeField(fields, input, revision, { refreshTime() }, "Minute", TimeEntryDraft.Field.MINUTE, "date-time-minute")
        hourField = hour; minuteField = minute
        body.addView(fields, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        var meridiem: LinearLayout? = null
        // The AM/PM row exists only in 12-hour mode; each button passes its index in the locale's
        // amPmStrings to setPeriod.
        if (!is24Hour) {
            val row = LinearLayout(context)
            val symbols = DateFormatSymbols(locale).amPmStrings
            symbols.forEachIndexed { index, label ->
                row.addView(button(label, "date-time-period-$index") { input.setPeriod(index); refreshTime() }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
            body.addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            meridiem = row
        }
        body.addView(text(tr(if (is24Hour) "24-hour time" else "12-hour time")).apply { gravity = Gravity.CENTER })
        // Stays hidden while the entry is valid; the polite live region lets screen readers
        // announce it when it appears.
        val validation = text("").apply {
            tag = "date-time-validation"; setTextColor(Color.rgb(170, 35, 50)); visibility = GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        body.addView(validation, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Commits only when the entry yields a time; otherwise Done and Enter leave everything
        // unchanged.
        val finish: () -> Unit = {
            input.value()?.let {
                draft = LocalDateTime.of(draft.toLocalDate(), it)
                renderReview()
            }
        }
        finishTime = finish
        val done = footer("Done", "date-time-done", finish)
        // Assigned only after every view it updates has been created.
        refreshTime = { updateTimeView(hour, input, minute, meridiem, done, validation) }
        // Only the first activation asks the host to start typing. If the host refuses, typing and
        // activeField are rolled back and focus does not move. Switching fields while typing makes
        // the old field unfocusable and selects all of the new one, so the next digit replaces its
        // contents.
        activateField = { target ->
            if (!disposed && revision == generation) {
                val previous = activeField
                activeField = target
                val started = if (typing) true else {
                    typing = true
                    if (onTypingChanged(true)) true else {
                        typing = false
                        activeField = previous
                        false
                    }
                }
                if (started) {
                    if (previous != target) {
                        previous?.clearFocus()
                        previous?.isFocusable = false
                    }
                    target.isFocusable = true
                    target.isFocusableInTouchMode = true
                    target.requestFocus()
                    if (previous != target) target.selectAll()
                }
                refreshTime()
            }
        }
        updateTime = refreshTime
        // The first refresh paints the field borders, the period buttons, the Done state and the
        // validation text before any input arrives.
        refreshTime.invoke()
    }

    // Reports itself as no text editor and offers no input connection, so no system keyboard
    // attaches. Text changes only through append, handle and dispatchKeyEvent, or the allowed
    // select-all menu item.
    private fun timeField(parent: LinearLayout, input: TimeEntryDraft, generation: Int, refresh: () -> Unit, label: String, field: TimeEntryDraft.Field, tag: String): EditText {
        val column = LinearLayout(context).apply { orientation = VERTICAL }
        val caption = text(tr(label)).apply { gravity = Gravity.CENTER }
        column.addView(caption, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        val edit = object : EditText(context) {
            // Of the context menu items, only select-all is honoured; the others return false
            // without acting.
            override fun onTextContextMenuItem(id: Int): Boolean =
                id == android.R.id.selectAll && super.onTextContextMenuItem(id)
            override fun onCheckIsTextEditor(): Boolean = false
            override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection? = null
            // Drag events are consumed, so nothing can be dropped into the field.
            override fun onDragEvent(event: DragEvent?): Boolean = true
            override fun getTextClassifier(): TextClassifier = TextClassifier.NO_OP
        }.apply {
            this.tag = tag; id = View.generateViewId(); inputType = InputType.TYPE_CLASS_NUMBER
            isSingleLine = true; textSize = 28f; setTypeface(null, Typeface.BOLD)
            setTextColor(ink); gravity = Gravity.CENTER; minHeight = dp(48); minimumHeight = dp(48)
            minWidth = 0; minimumWidth = 0; setPadding(dp(8), dp(6), dp(8), dp(6))
            // The field stays unfocusable until activateField makes it focusable on demand.
            showSoftInputOnFocus = false; isSaveEnabled = false; isFocusable = false
            isFocusableInTouchMode = false
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
            // Accepts an edit only if the whole resulting text is at most two digits, an empty
            // field included. Otherwise it returns the replaced span, keeping the text as it was;
            // for example, "12" plus "3" is rejected.
            filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
                val proposed = dest.substring(0, dstart) + source.subSequence(start, end) + dest.substring(dend)
                if (proposed.length <= 2 && proposed.all { Character.digit(it, 10) >= 0 }) null else dest.subSequence(dstart, dend)
            })
            // The initial text is set before the watcher is attached, so it is not sent back into
            // the draft.
            setText(if (field == TimeEntryDraft.Field.HOUR) input.hour else input.minute)
            setOnClickListener { if (!disposed && this@DateTimeEntryPanel.generation == generation) activateField?.invoke(this@apply) }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun afterTextChanged(s: android.text.Editable?) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Every accepted change sends the field's full text to the draft and repaints
                    // the screen.
                    if (!disposed && this@DateTimeEntryPanel.generation == generation) { input.replace(field, s.toString()); refresh() }
                }
            })
        }
        // Links the caption to the field for accessibility, which needs the generated id assigned
        // above.
        caption.labelFor = edit.id
        column.addView(edit, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        column.addView(text(if (field == TimeEntryDraft.Field.MINUTE) "00–59" else if (is24Hour) "00–23" else "01–12").apply { gravity = Gravity.CENTER }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        parent.addView(column, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        return edit
    }

    // Highlights a field only while typing and only if it is the active one; the content
    // description reads the field's current text.
    private fun updateField(edit: EditText, field: TimeEntryDraft.Field, value: String, label: String) {
        edit.isSelected = typing && activeField === edit
        edit.contentDescription = "$label: ${edit.text}"
        edit.background = RippleDrawable(ColorStateList.valueOf(0x220044AA), shape(if (edit.isSelected) Color.rgb(225, 235, 255) else Color.WHITE, if (edit.isSelected) blue else Color.rgb(195, 205, 219)), shape(Color.WHITE))
    }

    private fun updateTimeView(
        hour: EditText,
        input: TimeEntryDraft,
        minute: EditText,
        meridiem: LinearLayout?,
        done: Button,
        validation: TextView,
    ) {
        updateField(hour, TimeEntryDraft.Field.HOUR, input.hour, tr("Hour"))
        updateField(minute, TimeEntryDraft.Field.MINUTE, input.minute, tr("Minute"))
        meridiem?.let { selected ->
            for (index in 0 until selected.childCount) {
                val button = selected.getChildAt(index) as Button
                // The button whose index equals the draft's period is filled blue; the others are
                // transparent.
                button.isSelected = index == input.period
                button.setTextColor(if (button.isSelected) Color.WHITE else blue)
                button.background = shape(if (button.isSelected) blue else Color.TRANSPARENT)
            }
        }
        // Done is enabled, and drawn at full opacity, only when the draft yields a time.
        val valid = input.value() != null
        done.isEnabled = valid
        done.alpha = if (valid) 1f else 0.5f
        validation.text = tr(
            if (is24Hour) "Enter an hour from 00 to 23 and minutes from 00 to 59."
            else "Enter an hour from 01 to 12 and minutes from 00 to 59."
        )
        validation.visibility = if (valid) GONE else VISIBLE
    }

    // Returns false without changing anything unless the text is all digits and fits. For example,
    // with "1" and the caret at the end, 1 - 0 + 1 = 2 allows "15"; a further digit would make 3
    // and is refused.
    fun append(value: String): Boolean {
        if (disposed || !typing || screen != Screen.TIME || value.isEmpty() || value.any { Character.digit(it, 10) < 0 }) return false
        val target = activeField ?: return false
        // Selection ends can come in either order or fall outside the text, so they are sorted and
        // clamped to 0..length.
        val start = minOf(target.selectionStart, target.selectionEnd).coerceIn(0, target.length())
        val end = maxOf(target.selectionStart, target.selectionEnd).coerceIn(0, target.length())
        if (target.length() - (end - start) + value.length > 2) return false
        // The replacement still passes through the field's input filter and text watcher, which
        // update the draft and the view.
        target.text.replace(start, end, value)
        target.setSelection(start + value.length)
        return true
    }

    // Returns true when the command was applied to the active field and false otherwise, leaving
    // other commands to the caller.
    fun handle(command: Command): Boolean {
        if (disposed || !typing || screen != Screen.TIME) return false
        val target = activeField ?: return false
        val start = minOf(target.selectionStart, target.selectionEnd).coerceIn(0, target.length())
        val end = maxOf(target.selectionStart, target.selectionEnd).coerceIn(0, target.length())
        when (command) {
            Command.BACKSPACE, Command.DELETE_FORWARD -> {
                // A selection is deleted as a whole; without one, only the single character before
                // or after the caret is removed, and nothing happens at the field's edge.
                if (start != end) {
                    target.text.delete(start, end); target.setSelection(start)
                } else if (command == Command.BACKSPACE && start > 0) {
                    target.text.delete(start - 1, start); target.setSelection(start - 1)
                } else if (command == Command.DELETE_FORWARD && end < target.length()) {
                    target.text.delete(end, end + 1); target.setSelection(end)
                }
            }
            // LEFT collapses any selection to one place before its start, and RIGHT to one place
            // after its end, both clamped to the text.
            Command.LEFT -> target.setSelection((start - 1).coerceAtLeast(0))
            Command.RIGHT -> target.setSelection((end + 1).coerceAtMost(target.length()))
            Command.DOCUMENT_START -> target.setSelection(0)
            Command.DOCUMENT_END -> target.setSelection(target.length())
            Command.DELETE_ALL -> { target.text.clear(); target.setSelection(0) }
            Command.SELECT_ALL -> target.selectAll()
            // ENTER still counts as handled when the entry is invalid and finish does nothing.
            Command.ENTER, Command.NEWLINE -> finishTime?.invoke()
            // TAB moves to the other field: from hour to minute, and from anything else to hour.
            Command.TAB -> (if (target === hourField) minuteField else hourField)?.let { activateField?.invoke(it) }
            else -> return false
        }
        return true
    }

    // While a time field is being typed into, all key events are consumed and routed to it.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Alt and Meta chords, and any event while not typing on the time screen, get normal
        // dispatch.
        if (disposed || !typing || screen != Screen.TIME || event.isAltPressed || event.isMetaPressed) return super.dispatchKeyEvent(event)
        val command = when {
            // With Ctrl held, only Ctrl+A maps to a command.
            event.isCtrlPressed -> when (event.keyCode) { KeyEvent.KEYCODE_A -> Command.SELECT_ALL; else -> null }
            else -> when (event.keyCode) {
                KeyEvent.KEYCODE_DEL -> Command.BACKSPACE
                KeyEvent.KEYCODE_FORWARD_DEL -> Command.DELETE_FORWARD
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> Command.ENTER
                KeyEvent.KEYCODE_DPAD_LEFT -> Command.LEFT
                KeyEvent.KEYCODE_DPAD_RIGHT -> Command.RIGHT
                KeyEvent.KEYCODE_MOVE_HOME -> Command.DOCUMENT_START
                KeyEvent.KEYCODE_MOVE_END -> Command.DOCUMENT_END
                KeyEvent.KEYCODE_TAB -> Command.TAB
                else -> null
            }
        }
        // Only key-down events act. Keys without a digit character have unicodeChar 0, which
        // Character.digit rejects, so they are swallowed without effect.
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (command != null) handle(command)
            else if (!event.isCtrlPressed && Character.digit(event.unicodeChar, 10) >= 0) append(String(Character.toChars(event.unicodeChar)))
        }
        return true
    }
}
