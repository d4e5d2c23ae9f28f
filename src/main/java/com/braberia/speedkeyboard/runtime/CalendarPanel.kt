/*
 * Embeds a two-tab picker in a keyboard surface: a month calendar that inserts one formatted date,
 * and a world-clock list that converts a starting local time from a source zone into every saved
 * zone and inserts all of them together. Calendar state is the selected date and the shown month;
 * zone state is the entry list, the source entry id, the starting local time and an optional
 * chosen offset, and it is saved through WorldClockStore before it changes in memory. Every zone
 * screen is rebuilt from that state by clearing the zone pane. The host routes typed text,
 * commands and key events to the open search or date-time subpanel through the public search
 * members. Both insert buttons share one insertion session, and dispose ends the subpanels and
 * then blocks further clicks.
 */
package com.braberia.speedkeyboard.runtime

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.TextUtils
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
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextClock
import android.widget.TextView
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.timezones.CalendarInsertionSession
import com.braberia.speedkeyboard.core.timezones.TimeZoneConverter
import com.braberia.speedkeyboard.core.timezones.WorldClock
import com.braberia.speedkeyboard.i18n.InterfaceText
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.time.temporal.WeekFields
import java.util.Locale
import java.util.UUID
import kotlin.math.ceil

/**
 * Root vertical layout. onInsert receives the final text and reports whether insertion succeeded;
 * onClose runs after a successful insert or the close button; onSearchModeChanged is told when a
 * subpanel starts or stops taking typed input, and its Boolean result is passed back to the
 * subpanel's typing callback.
 */
internal class CalendarPanel(context: Context, private val onInsert: (String) -> Boolean, private val onClose: () -> Unit, private val onSearchModeChanged: (Boolean) -> Boolean = { true }) : LinearLayout(context) {
    // Uses the first configured UI locale and falls back to the JVM default when that locale is
    // null.
    private val locale = context.resources.configuration.locales.get(0) ?: Locale.getDefault()
    // The selected date is kept inside 1900..2100 so that it always has an entry in the year
    // picker; a clock outside that range starts the calendar at 2000-01-01 instead.
    private var selected = LocalDate.now().let { if (it.year in 1900..2100) it else LocalDate.of(2000, 1, 1) }
    private var month = YearMonth.from(selected)
    // Shared by both tabs: once an insert has been tried, the consumed flag disables both insert
    // buttons and shows the unconfirmed message.
    private val insertionSession = CalendarInsertionSession()
    private val unconfirmedInsertion = InterfaceText.text(context, "Insertion is unconfirmed. Check the app before trying again. Close Calendar and reopen it for a new attempt.")
    // True while either subpanel reports a text selection; the host is told of changes through
    // onLocalSearchSelectionChanged.
    val localSearchSelection: Boolean get() = zoneSearch?.hasSelection == true || dateTimePicker?.hasSelection == true
    // Set by the host and forwarded from each search subpanel's onSelectionChanged.
    var onLocalSearchSelectionChanged: (() -> Unit)? = null
    // Forwarded from each search subpanel, and also invoked by endZoneSearch after the subpanel is
    // removed.
    var onLocalSearchTargetChanged: (() -> Unit)? = null
    // Toggled by the local-format checkbox and passed to CalendarDisplayPolicy.dateText by
    // formatted().
    private var localized = true
    internal val ink = Color.rgb(24, 57, 91)
    private val blue = Color.rgb(0, 68, 170)
    private val muted = Color.rgb(108, 132, 155)
    // Font scale decides between the stacked large-text layout and the row layout used throughout
    // both tabs.
    private val largeText = CalendarDisplayPolicy.largeText(resources.configuration.fontScale)
    private val dayHeight = dp(CalendarDisplayPolicy.dayHeightDp(resources.configuration.fontScale))
    // Recomputed by render() from the widest weekday label, so every grid cell in one render
    // shares one width.
    private var dayWidth = 0
    // Checked by every button action, picker listener and subpanel callback so that nothing runs
    // after dispose().
    private var disposed = false
    private val currentTime = TextClock(context)
    private val title = Button(context)
    // Holds the month and year spinners; hidden until the title is tapped.
    private val pickers = LinearLayout(context)
    private val selectedLabel = TextView(context)
    private val status = TextView(context)
    // Holds the weekday row and the week rows; cleared and refilled by render().
    private val days = LinearLayout(context).apply { orientation = VERTICAL }

    // Identifies one search subpanel together with the edit revision seen when the target was
    // captured; validSearchTarget rejects it once the panel is replaced, stops typing or is edited
    // again.
    data class SearchTarget(internal val session: TimeZoneSearchPanel, internal val revision: Long)

    private var dateTimePicker: DateTimeEntryPanel? = null
    private var zoneSearch: TimeZoneSearchPanel? = null
    private var sourceZone = ZoneId.systemDefault()
    // Picks a default second zone that differs from the device zone: UTC normally, or a non-UTC
    // zone when the device is already on UTC.
    private var targetZone = ZoneId.of(if (sourceZone.id == "UTC" || sourceZone.id == "Etc/UTC") "Africa/Nairobi" else "UTC")
    private val worldStore = WorldClockStore(context)
    // Loads saved entries with the device and default zones as fallback; the source zone comes
    // from the first entry and the target from the second, or from the first again when only one
    // is stored.
    private var clockEntries = worldStore.load(listOf(WorldClock.entry(sourceZone.id), WorldClock.entry(targetZone.id))).also { entries ->
        sourceZone = ZoneId.of(entries.first().zoneId)
        targetZone = ZoneId.of((entries.getOrElse(1) { entries.first() }).zoneId)
    }
    // The stored source id then overrides the source zone with that entry's zone, which need not
    // be the first entry.
    private var sourceEntryId = worldStore.sourceId(clockEntries).also { id ->
        sourceZone = ZoneId.of(clockEntries.first { it.id == id }.zoneId)
    }
    // Starting time is the current minute in the source zone with seconds and nanos cleared; if
    // that year is outside the converter's supported years it falls back to noon on the selected
    // calendar date.
    private var zoneLocal = ZonedDateTime.now(sourceZone).toLocalDateTime().withSecond(0).withNano(0).let {
        if (it.year in TimeZoneConverter.supportedYears) it else LocalDateTime.of(selected, LocalTime.NOON)
    }
    // Falls back to the first entry when no entry carries the source id.
    private val sourceEntry
        get() = clockEntries.firstOrNull { it.id == sourceEntryId } ?: clockEntries.first()
    // Offset picked for a local time that occurs twice; null means no choice has been made, and it
    // is cleared whenever the starting time is edited.
    private var chosenOffset: ZoneOffset? = null
    // Result for the second entry, refreshed on each renderZones; stays null when that conversion
    // did not succeed.
    private var zoneResult: TimeZoneConverter.Result.Converted? = null
    // The zone tab's container; renderZones and each editing screen clear it before adding their
    // own views.
    private lateinit var zonePane: LinearLayout
    private lateinit var datePane: LinearLayout
    // Replaced by each zone screen; persistZones and insertOnce write their messages into
    // whichever instance is current.
    private var zoneStatus: TextView? = null
    private lateinit var dateHeader: LinearLayout
    private lateinit var dateContent: LinearLayout
    private lateinit var tabBar: LinearLayout
    private lateinit var dateTab: Button
    private lateinit var zoneTab: Button
    private lateinit var previous: Button
    private lateinit var next: Button
    private lateinit var close: Button
    private lateinit var monthPicker: Spinner
    private lateinit var yearPicker: Spinner
    // Set while syncPickers moves the spinners so that their selection listeners ignore those
    // programmatic changes.
    private var syncingPickers = false
    private lateinit var dateBody: ScrollView
    private lateinit var insert: Button
    private var zoneInsert: Button? = null
    private lateinit var pinnedFooter: LinearLayout
    // True when the date header has been moved into the scrolling content because the panel is too
    // short; changed only by setCompactHeader.
    private var compactHeader = false

    // Builds the date tab directly in this layout first; installTimeZoneTabs at the end moves
    // those children into datePane, so the order of these steps matters.
    init {
        orientation = VERTICAL; setBackgroundColor(Color.rgb(246, 248, 255)); setPadding(dp(12), 0, dp(12), dp(4))
        dateHeader = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        // With large text the header shows a plain title and the month navigation moves into the
        // scrolling content further down.
        if (largeText) dateHeader.addView(TextView(context).apply { text = InterfaceText.text(context, "Calendar"); textSize = 14f; setTextColor(ink); setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER_VERTICAL; minHeight = dp(48); isSingleLine = true; ellipsize = TextUtils.TruncateAt.END }, LayoutParams(0, -2, 1f))
        dateContent = LinearLayout(context).apply { orientation = VERTICAL }
        val navigation = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        // The arrow buttons step one month; moveMonth rejects steps that leave 1900..2100.
        previous = button("‹") { moveMonth(-1) }.apply { contentDescription = InterfaceText.text(context, "Previous month"); textSize = 18f }; next = button("›") { moveMonth(1) }.apply { contentDescription = InterfaceText.text(context, "Next month"); textSize = 18f }; navigation.addView(previous, LayoutParams(dp(48), dp(48)))
        // Tapping the month title shows or hides the month and year spinners, and renderHeading
        // flips the arrow and the spoken hint to match.
        title.apply { textSize = 15f; isAllCaps = false; isSingleLine = false; setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER; setTextColor(Color.rgb(24, 41, 64)); minWidth = 0; minimumWidth = 0; minHeight = dp(48); minimumHeight = dp(48); setPadding(dp(4), dp(4), dp(4), dp(4)); stateListAnimator = null; background = RippleDrawable(ColorStateList.valueOf(0x220044AA), rounded(0), rounded(Color.WHITE)); accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE; setOnClickListener { if (!disposed) { pickers.visibility = if (pickers.visibility == GONE) VISIBLE else GONE; renderHeading() } } }; navigation.addView(title, LayoutParams(0, -2, 1f)); navigation.addView(next, LayoutParams(dp(48), dp(48))); if (!largeText) dateHeader.addView(navigation, LayoutParams(0, -2, 1f))
        // Today jumps to the current date, but keeps the old selection when the current year is
        // outside 1900..2100; the shown month follows the selection.
        dateHeader.addView(button(InterfaceText.text(context, "Today")) { selected = LocalDate.now().let { today -> if (today.year in 1900..2100) today else selected }; month = YearMonth.from(selected); render() }, LayoutParams(-2, -2))
        // Closing disposes first, so no control can act while the host tears the panel down.
        close = button("×") { dispose(); onClose() }.apply { contentDescription = InterfaceText.text(context, "Close calendar and return to typing"); setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23f) }; dateHeader.addView(close, LayoutParams(dp(48), dp(48)))
        addView(dateHeader, LayoutParams(-1, -2)); addView(divider(), LayoutParams(-1, dp(1)))
        if (largeText) dateContent.addView(navigation)
        // Spinners stack vertically for large text and sit side by side otherwise; picker() reads
        // this orientation when it adds each labelled column.
        pickers.tag = "calendar-month-year-pickers"; pickers.visibility = GONE; pickers.orientation = if (largeText) VERTICAL else HORIZONTAL; pickers.setPadding(dp(4), 0, dp(4), dp(8))
        // Month names are formatted from months of a fixed year with the standalone pattern;
        // position 0 is January, matching the position + 1 mapping in the listener.
        monthPicker = picker(InterfaceText.text(context, "Month"), "calendar-month-picker", (1..12).map { YearMonth.of(2000, it).format(DateTimeFormatter.ofPattern("LLLL", locale)) })
        // Years 1900..2100 give 201 entries, so position p means year 1900 + p.
        yearPicker = picker(InterfaceText.text(context, "Year"), "calendar-year-picker", (1900..2100).map { "%d".format(locale, it) })
        dateContent.addView(pickers, LayoutParams(-1, -2))
        // Each listener builds a candidate month from the shown month, changing only the month or
        // only the year.
        monthPicker.onItemSelectedListener = pickerListener { position -> month.withMonth(position + 1) }
        yearPicker.onItemSelectedListener = pickerListener { position -> month.withYear(position + 1900) }
        // The grid is 7 × dayWidth wide, which can exceed the panel, so it scrolls sideways.
        dateContent.addView(HorizontalScrollView(context).apply { isFillViewport = true; addView(days, LayoutParams(-2, -2)) })
        selectedLabel.apply { textSize = 12f; setTypeface(null, Typeface.BOLD); isSingleLine = true; setPadding(0, dp(2), dp(8), dp(2)); setTextColor(ink); tag = "calendar-selected-date" }
        // Changing the format only re-renders the selection text and leaves the grid alone.
        dateContent.addView(CheckBox(context).apply { text = InterfaceText.text(context, "Use local date format"); tag = "calendar-local-format"; isChecked = localized; textSize = 12f; minHeight = dp(48); setTextColor(ink); buttonTintList = ColorStateList.valueOf(blue); setPadding(dp(6), dp(4), dp(6), dp(4)); background = rounded(Color.WHITE); setOnCheckedChangeListener { _, checked -> if (!disposed) { localized = checked; renderSelection() } } })
        // Shows the unconfirmed-insertion message; hidden while it is empty.
        status.apply { tag = "calendar-status"; visibility = GONE; textSize = 10f; setTextColor(muted); setPadding(dp(4), dp(8), dp(4), dp(8)); accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        dateContent.addView(status)
        // The body takes the leftover height (weight 1, height 0) between the header and the
        // pinned footer.
        dateBody = ScrollView(context).apply {
            tag = "calendar-date-body"
            isFillViewport = false
            addView(dateContent)
        }
        addView(dateBody, LayoutParams(-1, 0, 1f))
        addView(divider(), LayoutParams(-1, dp(1)))
        // Stays below the scrolling body so the selected date, the clock and the insert button
        // remain visible while days scroll.
        val pinned = LinearLayout(context).apply {
            tag = "calendar-pinned-footer"
            gravity = Gravity.CENTER_VERTICAL
            orientation = if (largeText) VERTICAL else HORIZONTAL
            setPadding(dp(4), dp(2), dp(2), dp(2))
        }
        pinnedFooter = pinned
        val summary = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        summary.addView(LinearLayout(context).apply { orientation = VERTICAL }.also { dateInfo ->
            dateInfo.addView(TextView(context).apply { text = InterfaceText.text(context, "Selected date"); textSize = 9f; setTextColor(muted) })
            dateInfo.addView(HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = true; addView(selectedLabel, LayoutParams(-2, -2)) }, LayoutParams(-1, -2))
        }, LayoutParams(0, -2, 1f))
        // A generated id lets the clock label point to this TextClock through setLabelFor.
        currentTime.id = View.generateViewId()
        currentTime.tag = "calendar-current-time"
        currentTime.textSize = 12f
        currentTime.setTextColor(ink)
        currentTime.isSingleLine = true
        currentTime.setPadding(0, dp(2), 0, dp(2))
        // The clock ticks every minute, so it is kept out of live-region announcements.
        currentTime.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_NONE
        summary.addView(LinearLayout(context).apply {
            orientation = VERTICAL
            val clockLabel = TextView(context).apply {
                text = InterfaceText.text(context, "Current time")
                textSize = 9f
                setTextColor(muted)
                setLabelFor(currentTime.id)
                isSingleLine = false
                maxLines = Int.MAX_VALUE
                ellipsize = null
            }
            // The column is at least as wide as its label on one line
            minimumWidth = ceil(clockLabel.paint.measureText(clockLabel.text.toString())).toInt() + dp(2)
            addView(clockLabel, LayoutParams(-1, -2))
            addView(currentTime, LayoutParams(-2, -2))
        }, LayoutParams(-2, -2).apply { marginStart = dp(8) })
        // Horizontal footers share width by weight; vertical ones give each child the full width.
        pinned.addView(summary, if (pinned.orientation == HORIZONTAL) LayoutParams(0, -2, 1f) else LayoutParams(-1, -2))
        // Insert passes the current formatted date into the single shared insertion attempt.
        insert = button(InterfaceText.text(context, "Insert date")) { insertOnce(formatted()) }.apply { setTextColor(Color.WHITE); background = RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), rounded(blue), rounded(Color.WHITE)) }
        pinned.addView(insert, if (pinned.orientation == HORIZONTAL) LayoutParams(-2, -2).apply { marginStart = dp(10) } else LayoutParams(-1, -2).apply { topMargin = dp(4) })
        addView(pinned, LayoutParams(-1, -2))
        // Draws the month grid and sets the picker positions before the tabs re-parent the views.
        render()
        installTimeZoneTabs()
    }

    // Disposes the date-time subpanel and drops the reference; harmless when none is open.
    private fun endDateTimePicker() {
        dateTimePicker?.dispose()
        dateTimePicker = null
    }

    // True while the zone search or title editor is showing, whether or not it is taking input.
    val searchPickerOpen: Boolean get() = zoneSearch != null
    val localSearchActive: Boolean get() = zoneSearch?.typing == true || dateTimePicker?.typing == true
    val directTimeInputActive: Boolean get() = dateTimePicker?.typing == true
    // The open search subpanel itself, returned only while it is typing; used as an identity token
    // by pasteSearchIfCurrent.
    val localSearchSessionToken: Any? get() = zoneSearch?.takeIf { it.typing }
    // -1 when no search subpanel is open.
    val localSearchEditRevision: Long get() = zoneSearch?.editRevision ?: -1L
    val localBeforeCursor: String get() = searchBeforeCursor()
    // Captures the typing search subpanel with its current revision so the host can later check
    // that it is writing into the same unchanged field.
    fun captureSearchTarget(): SearchTarget? = zoneSearch?.takeIf { it.typing }?.let { SearchTarget(it, it.editRevision) }
    // Valid only if the panel is live, the same subpanel is still open and typing, and no edit has
    // changed its revision since capture.
    fun validSearchTarget(target: SearchTarget): Boolean = !disposed && zoneSearch === target.session && target.session.typing && target.session.editRevision == target.revision
    // Pastes only through a still-valid target; returns false without pasting otherwise.
    fun replaceSearchTarget(target: SearchTarget, text: String): Boolean = validSearchTarget(target) && target.session.pasteText(text)
    fun searchBeforeCursor(): String = zoneSearch?.takeIf { it.typing }?.beforeCursor.orEmpty()
    fun pasteSearch(text: String): Boolean = zoneSearch?.pasteText(text) == true
    // Like replaceSearchTarget but keyed by a raw token and revision, and it does not require the
    // subpanel to be typing.
    fun pasteSearchIfCurrent(text: String, session: Any, revision: Long): Boolean =
        !disposed && zoneSearch === session && zoneSearch?.editRevision == revision && pasteSearch(text)
    // Direct time entry takes priority; otherwise text goes to the zone search, and false means
    // nothing accepted it.
    fun appendSearch(value: String): Boolean =
        if (directTimeInputActive) dateTimePicker?.append(value) == true
        else zoneSearch?.append(value) == true
    // Commands follow the same priority as appendSearch.
    fun handleSearchCommand(command: Command): Boolean =
        if (directTimeInputActive) dateTimePicker?.handle(command) == true
        else zoneSearch?.handle(command) == true

    // Raw key events reach only the date-time subpanel; false when none is open.
    fun handleDateTimeKey(event: KeyEvent): Boolean = dateTimePicker?.dispatchKeyEvent(event) == true

    // An open date-time subpanel decides for itself, an open search returns to the zone list and
    // consumes Back, and otherwise false lets the host handle Back.
    fun handleBack(): Boolean = when {
        dateTimePicker != null -> dateTimePicker?.handleBack() == true
        zoneSearch != null -> { renderZones(); true }
        else -> false
    }
    // Estimates the height needed to show the search: the tab bar measured at the content width,
    // plus the search panel's own minimum for that width or 160dp when no search is open, plus
    // vertical padding.
    fun minimumSearchHeightPx(): Int {
        // Before the first layout the measured width is zero, so the screen width is used instead.
        val viewportWidth = (measuredWidth.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels)
        val width = viewportWidth - paddingLeft - paddingRight
        // At least 1px, so the exact measure spec is never zero or negative.
        val constrainedWidth = width.coerceAtLeast(1)
        tabBar.measure(
            View.MeasureSpec.makeMeasureSpec(constrainedWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        return tabBar.measuredHeight +
            (zoneSearch?.minimumHeightForSearchPx(constrainedWidth) ?: dp(160)) +
            paddingTop + paddingBottom
    }
    // Clears the field before disposing the editor so that callbacks fired during dispose see no
    // open search, then tells the host that the target changed and, if input was being typed, that
    // typing stopped.
    private fun endZoneSearch() {
        zoneSearch?.let { editor ->
            val wasTyping = editor.typing
            zoneSearch = null
            editor.dispose()
            onLocalSearchTargetChanged?.invoke()
            if (wasTyping) onSearchModeChanged(false)
        }
    }

    // Moves every child built in init into datePane with its layout params, then adds the tab bar
    // and both panes; the panes split the height by weight and only one is visible at a time.
    private fun installTimeZoneTabs() {
        datePane = LinearLayout(context).apply { orientation = VERTICAL }
        while (childCount > 0) {
            val view = getChildAt(0)
            val params = view.layoutParams
            removeView(view)
            datePane.addView(view, params)
        }
        tabBar = LinearLayout(context).apply { background = rounded(Color.rgb(230, 238, 250)) }
        dateTab = button(InterfaceText.text(context, "Date")) { showZoneTab(false) }.apply { tag = "calendar-date-tab" }
        zoneTab = button(InterfaceText.text(context, "Time zones")) { showZoneTab(true) }.apply { tag = "calendar-time-zones-tab" }
        tabBar.addView(dateTab, LayoutParams(0, -2, 1f)); tabBar.addView(zoneTab, LayoutParams(0, -2, 1f))
        addView(tabBar, LayoutParams(-1, -2)); addView(datePane, LayoutParams(-1, 0, 1f))
        zonePane = LinearLayout(context).apply { orientation = VERTICAL; visibility = GONE }
        addView(zonePane, LayoutParams(-1, 0, 1f)); showZoneTab(false)
    }

    // While the date tab is visible and the height is bounded, checks whether the header, tab bar,
    // footer, both 1dp dividers and at least 48dp of body fit. For example 56dp of header, 48dp of
    // tab bar, 60dp of footer and 4dp of padding need 218dp, so 200dp of available height switches
    // to the compact header.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (this::tabBar.isInitialized && datePane.visibility == VISIBLE && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // Content width never goes below zero when the padding exceeds the given width.
            val contentWidth = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
            val width = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY)
            val natural = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            // Measured with unbounded height to get each bar's natural height at the real width.
            listOf(dateHeader, tabBar, pinnedFooter).forEach { it.measure(width, natural) }
            val requiredHeight = dateHeader.measuredHeight + tabBar.measuredHeight +
                pinnedFooter.measuredHeight + paddingTop + paddingBottom + dp(2) + dp(48)
            setCompactHeader(MeasureSpec.getSize(heightMeasureSpec) < requiredHeight)
        }
        // The normal measure runs after any re-parenting so it sees the new hierarchy.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    // Re-parents only when the mode actually changes, because onMeasure calls this on every pass.
    private fun setCompactHeader(compact: Boolean) {
        if (compact == compactHeader) return
        compactHeader = compact
        (dateHeader.parent as ViewGroup).removeView(dateHeader)
        (close.parent as ViewGroup).removeView(close)
        if (compact) {
            // In compact mode the header scrolls away at the top of the date content, and close
            // moves into the tab bar so it stays reachable.
            dateContent.addView(dateHeader, 0, LayoutParams(-1, -2))
            tabBar.addView(close, LayoutParams(dp(48), dp(48)))
        } else {
            datePane.addView(dateHeader, 0, LayoutParams(-1, -2))
            dateHeader.addView(close, LayoutParams(dp(48), dp(48)))
        }
        (zoneTab.layoutParams as LayoutParams).weight = if (compact) 2f else 1f
    }

    // Switching tabs always ends direct time entry; the zone search is ended only when leaving the
    // zone tab, and showing the zone tab rebuilds its list, which ends any search anyway.
    private fun showZoneTab(show: Boolean) {
        endDateTimePicker()
        if (!show) endZoneSearch()
        datePane.visibility = if (show) GONE else VISIBLE; zonePane.visibility = if (show) VISIBLE else GONE
        dateTab.isSelected = !show; zoneTab.isSelected = show
        (close.parent as ViewGroup).removeView(close)
        (if (show || compactHeader) tabBar else dateHeader).addView(close, LayoutParams(dp(48), dp(48)))
        close.contentDescription = InterfaceText.text(context, if (show) "Close time zones and return to typing" else "Close calendar and return to typing")
        (zoneTab.layoutParams as LayoutParams).weight = if (show || compactHeader) 2f else 1f
        // Colour 0 makes the unselected tab transparent over the bar's background.
        dateTab.background = rounded(if (show) 0 else Color.WHITE); zoneTab.background = rounded(if (show) Color.WHITE else 0)
        if (show) renderZones()
    }

    // Wrapping text view used for every message and label on the zone tab.
    private fun zoneText(value: String, size: Float = 13f) = TextView(context).apply { text = value; textSize = size; setTextColor(ink); isSingleLine = false; maxLines = Int.MAX_VALUE; ellipsize = null; setPadding(dp(8), dp(6), dp(8), dp(6)) }

    // Full localized date, then the time from the platform's best pattern for the converter's
    // skeleton under the device 12/24-hour setting, then the offset text, joined with middle dots.
    // WorldClock.insertion also uses it to format each line.
    internal fun zoneStamp(value: ZonedDateTime): String {
        val date = value.toLocalDate().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(locale))
        val skeleton = TimeZoneConverter.timeSkeleton(value.toLocalTime(), DateFormat.is24HourFormat(context))
        val time = value.format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, skeleton), locale))
        return "$date · $time · ${TimeZoneConverter.offsetText(value.offset)}"
    }
    private fun zoneName(zone: ZoneId): String = TimeZoneConverter.Zone(zone.id).toString()
    private fun zoneTime(value: LocalTime): String {
        val skeleton = TimeZoneConverter.timeSkeleton(value, DateFormat.is24HourFormat(context))
        return value.format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, skeleton), locale))
    }
    // Bold, enlarged time on the line after the label; the spans start at label.length + 1 to skip
    // the newline.
    private fun zoneTimeLabel(label: String, time: String) = android.text.SpannableString("$label\n$time").apply {
        setSpan(RelativeSizeSpan(1.45f), label.length + 1, length, 0)
        setSpan(StyleSpan(Typeface.BOLD), label.length + 1, length, 0)
    }

    private fun tr(value: String): String = InterfaceText.text(context, value)

    // Writes to the store first and changes the list, source id and both zones only when the save
    // succeeds; on failure the current zone screen shows a message and the in-memory state stays
    // as it was.
    private fun persistZones(next: List<WorldClock.Entry>, nextSource: String = sourceEntryId): Boolean = if (worldStore.save(next, nextSource)) {
        clockEntries = next
        sourceEntryId = nextSource
        sourceZone = ZoneId.of(sourceEntry.zoneId)
        // The target zone is the second entry, or the first when only one entry is left.
        targetZone = ZoneId.of((next.getOrElse(1) { next.first() }).zoneId)
        true
    } else {
        zoneStatus?.apply { text = tr("Could not save time zones. Please try again."); visibility = VISIBLE }
        false
    }

    // Rebuilds the zone list screen from state: ends any subpanel, converts the starting time from
    // the source zone into every entry's zone using the chosen offset, and builds the starting
    // controls, one card per entry, the add button, messages for the first result and the insert
    // button.
    private fun renderZones() {
        endDateTimePicker(); endZoneSearch(); zonePane.removeAllViews()
        val rowList = LinearLayout(context).apply { orientation = VERTICAL; setPadding(0, dp(4), 0, dp(4)) }
        val rowScroll = ScrollView(context).apply {
            tag = "time-zone-body"
            addView(rowList)
        }
        zonePane.addView(rowScroll, LayoutParams(-1, 0, 1f))
        // One result per entry, in list order, so index i here matches entry i in the cards below.
        val converted = clockEntries.map { entry ->
            val targetZone = ZoneId.of(entry.zoneId)
            TimeZoneConverter.convert(zoneLocal, sourceZone, targetZone, chosenOffset)
        }
        // The first entry's result chooses the overlap, gap or range message shown after the
        // cards.
        val result = converted.first()
        zoneResult = converted.getOrNull(1) as? TimeZoneConverter.Result.Converted
        val startingHeader = LinearLayout(context).apply {
            orientation = if (largeText) VERTICAL else HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            tag = "time-zone-starting-header"
        }
        startingHeader.addView(
            zoneText(InterfaceText.format(context, "Starting time · %s", sourceEntry.place), 12f).apply {
                tag = "time-zone-starting-label"
                setTypeface(null, Typeface.BOLD)
                setPadding(dp(4), dp(4), dp(4), dp(4))
                if (Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
            },
            if (largeText) LayoutParams(-1, -2) else LayoutParams(0, -2, 1f)
        )
        // Uses the current minute in the source zone and adopts its offset, which settles any
        // overlap; nothing happens when the current year is outside the supported years.
        startingHeader.addView(
            button(tr("Use current time")) {
                ZonedDateTime.now(sourceZone).also {
                    if (it.year in TimeZoneConverter.supportedYears) {
                        zoneLocal = it.toLocalDateTime().withSecond(0).withNano(0)
                        chosenOffset = it.offset
                        renderZones()
                    }
                }
            }.apply {
                tag = "time-zone-use-now"
                isSingleLine = false
                maxLines = Int.MAX_VALUE
                ellipsize = null
                minHeight = dp(48)
                minimumHeight = dp(48)
            },
            if (largeText) LayoutParams(-1, -2) else LayoutParams(-2, -2)
        )
        val startingControls = LinearLayout(context).apply {
            orientation = VERTICAL
            tag = "time-zone-starting-controls"
            setPadding(dp(6), dp(2), dp(6), dp(6))
            background = rounded(Color.rgb(236, 242, 250)).apply {
                setStroke(dp(1), Color.rgb(220, 230, 242))
            }
            addView(startingHeader, LayoutParams(-1, -2))
            val startingFields = LinearLayout(context).apply {
                orientation = if (largeText) VERTICAL else HORIZONTAL
                tag = "time-zone-starting-fields"
            }
            // Each field opens the date-time subpanel with focus on the date or the time input.
            startingFields.addView(startingField("Date", zoneLocal.toLocalDate().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)), "time-zone-date") { showDateTimePicker(date = true) }, if (largeText) LayoutParams(-1, -2) else LayoutParams(0, -2, 1.2f))
            startingFields.addView(startingField("Time", zoneTime(zoneLocal.toLocalTime()), "time-zone-time") { showDateTimePicker(date = false) }, if (largeText) LayoutParams(-1, -2).apply { topMargin = dp(4) } else LayoutParams(0, -2, 1f).apply { marginStart = dp(6) })
            addView(startingFields, LayoutParams(-1, -2))
        }

        // target is null whenever that entry's conversion did not succeed, and the card then shows
        // dashes.
        clockEntries.forEachIndexed { index, entry ->
            val target = (converted[index] as? TimeZoneConverter.Result.Converted)?.target
            val cardLayout = LinearLayout(context).apply {
                orientation = if (largeText) VERTICAL else HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // The first two cards keep fixed tags; later cards are tagged by index.
                tag = when(index) { 0 -> "time-zone-source-card"; 1 -> "time-zone-target-card"; else -> "time-zone-card-$index" }
                background = rounded(if (entry.id == sourceEntryId) Color.rgb(230, 238, 255) else Color.WHITE)
                setPadding(dp(4), dp(2), dp(4), dp(2))
            }
            // Without a title the first part of the place is the heading and the rest the detail:
            // "Paris, France" gives "Paris" with "France" followed by the offset. A place with no
            // comma shows the zone id as detail.
            val primary = entry.title.ifBlank { entry.place.substringBefore(',') }
            val details = (if (entry.title.isNotBlank()) entry.place else entry.place.substringAfter(',', entry.zoneId).trim())
                .let { parts -> buildList { add(parts); if (target != null) add(TimeZoneConverter.offsetText(target.offset)) }.joinToString(" · ") }
            val editButton = button("$primary\n$details") { showEntrySearch(index) }
                .apply {
                    tag = when (index) { 0 -> "time-zone-source"; 1 -> "time-zone-target"; else -> "time-zone-entry-$index" }
                    gravity = Gravity.CENTER_VERTICAL or Gravity.START
                    isSingleLine = false
                    textSize = 12f
                    contentDescription = "${entry.displayName}, ${entry.place}, ${entry.zoneId}. ${tr("Edit time zone")}"
                }
            cardLayout.addView(editButton, if (largeText) LayoutParams(-1, -2) else LayoutParams(0, -2, 1f))
            // The source card says Source, failed conversions show a dash, and other cards compare
            // the target date with the starting date.
            val dateText = when {
                entry.id == sourceEntryId -> tr("Source")
                target == null -> "—"
                else -> {
                    // Day difference between the starting local date and the converted local date:
                    // 23:00 at the source becoming 08:00 the following day gives 1, shown as the
                    // next-day text; 2 shows "+2" and -3 shows "-3" after the converted date.
                    val days = ChronoUnit.DAYS.between(zoneLocal.toLocalDate(), target.toLocalDate())
                    if (days == 0L) tr("Same day")
                    else target.toLocalDate().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)) +
                        " · " + when (days) {
                            1L -> tr("Next day (+1 day)")
                            -1L -> tr("Previous day (−1 day)")
                            else -> "${if (days > 0) "+" else ""}$days"
                        }
                }
            }
            val timeStack = LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER_VERTICAL or Gravity.END
            }
            val timeText = target?.toLocalTime()?.let(::zoneTime) ?: "—"
            timeStack.addView(zoneText(timeText, 14f).apply {
                tag = if (index == 1) "time-zone-converted-time" else "time-zone-value-$index"
                setTextColor(blue)
                gravity = Gravity.END
                setTypeface(null, Typeface.BOLD)
                setPadding(dp(8), dp(1), dp(8), dp(1))
                includeFontPadding = false
                contentDescription = target?.let(::zoneStamp) ?: "—"
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            })
            timeStack.addView(zoneText(dateText, 10f).apply {
                tag = if (index == 1) "time-zone-result" else "time-zone-day-$index"
                gravity = Gravity.END
                setPadding(dp(8), dp(1), dp(8), dp(1))
                includeFontPadding = false
            })
            cardLayout.addView(timeStack, if (largeText) LayoutParams(-1, -2) else LayoutParams(0, -2, 0.8f))
            cardLayout.addView(button(tr("Edit")) { editZone(index) }.apply {
                tag = "time-zone-edit-$index"
                contentDescription = "${tr("Edit time zone")}: ${entry.displayName}"
                isSingleLine = false
                maxLines = Int.MAX_VALUE
                ellipsize = null
                minWidth = dp(48)
                minimumWidth = dp(48)
                minHeight = dp(48)
                minimumHeight = dp(48)
            }, if (largeText) LayoutParams(-1, -2) else LayoutParams(-2, -2))
            // Long press starts a drag that carries this panel, the entry id and the exact list
            // instance it was built from.
            val dragListener = View.OnLongClickListener {
                cardLayout.startDragAndDrop(null, View.DragShadowBuilder(cardLayout), ZoneDrag(this, entry.id, clockEntries), 0)
            }
            cardLayout.setOnLongClickListener(dragListener)
            editButton.setOnLongClickListener(dragListener)
            timeStack.setOnLongClickListener(dragListener)
            editButton.contentDescription = "${editButton.contentDescription}. ${tr("Long press to reorder")}"
            // Drop targets accept only drags whose owner is this panel and whose snapshot is the
            // current list instance, so drags from a stale rendering or after dispose are ignored.
            cardLayout.setOnDragListener { view, event ->
                val drag = event.localState as? ZoneDrag
                // Only drags started from this panel's current list are accepted
                if (drag == null || drag.owner !== this || drag.snapshot !== clockEntries || disposed) false else when (event.action) {
                    DragEvent.ACTION_DRAG_STARTED -> true
                    DragEvent.ACTION_DRAG_ENTERED -> { view.alpha = .65f; true }
                    DragEvent.ACTION_DRAG_EXITED, DragEvent.ACTION_DRAG_ENDED -> { view.alpha = 1f; true }
                    // y is the finger's position inside the scroll viewport; within 48dp of either
                    // edge the list scrolls 32dp that way.
                    DragEvent.ACTION_DRAG_LOCATION -> {
                        val scroll = rowList.parent as? ScrollView
                        if (scroll != null) {
                            val y = view.top + event.y - scroll.scrollY
                            when {
                                y < dp(48) -> scroll.smoothScrollBy(0, -dp(32))
                                y > scroll.height - dp(48) -> scroll.smoothScrollBy(0, dp(32))
                            }
                        }
                        true
                    }
                    // Dropping moves the dragged entry to the index of the card it was dropped on.
                    DragEvent.ACTION_DROP -> { view.alpha = 1f; moveZone(drag.id, index); true }
                    else -> true
                }
            }
            rowList.addView(cardLayout, LayoutParams(-1, -2).apply { bottomMargin = dp(4) })
        }
        // Adding is limited to 32 entries, and a notice explains the limit once it is reached.
        rowList.addView(button(tr("+ Add zone")) { showEntrySearch(null) }.apply {
            tag = "time-zone-add"; isEnabled = clockEntries.size < 32
        })
        if (clockEntries.size >= 32) rowList.addView(zoneText(tr("Maximum 32 saved places. Remove one to add another."), 11f))
        rowList.addView(startingControls, LayoutParams(-1, -2).apply { topMargin = dp(4); bottomMargin = dp(6) })
        // An overlap offers one button per valid offset, index 0 labelled earlier; a gap or an
        // out-of-range start only explains and never adjusts the time.
        when (result) {
            is TimeZoneConverter.Result.Overlap -> {
                rowList.addView(zoneText(tr("This local time occurs twice. Choose the earlier or later occurrence before inserting.")))
                result.offsets.forEachIndexed { choice, offset ->
                    rowList.addView(button(tr(if (choice == 0) "Earlier" else "Later") + " · " + TimeZoneConverter.offsetText(offset)) {
                        chosenOffset = offset; renderZones()
                    }.apply { tag = "time-zone-offset-$choice" })
                }
            }
            TimeZoneConverter.Result.Gap -> rowList.addView(zoneText(tr("This local time does not exist because the clocks move forward. Choose another time; no automatic adjustment was made.")))
            TimeZoneConverter.Result.OutOfRange -> rowList.addView(zoneText(tr("Both dates must be between 1900 and 2100. Choose another date or time.")))
            is TimeZoneConverter.Result.Converted -> {
                // After an overlap was resolved by a chosen offset the result converts, and this
                // button clears the choice so the choice buttons come back.
                if (sourceZone.rules.getValidOffsets(zoneLocal).size > 1) rowList.addView(button(tr("Change earlier / later occurrence")) { chosenOffset = null; renderZones() })
            }
        }
        // Adds the range message when some other entry is out of range but the first one
        // converted.
        if (converted.any { it is TimeZoneConverter.Result.OutOfRange } && result !is TimeZoneConverter.Result.OutOfRange) rowList.addView(zoneText(tr("Both dates must be between 1900 and 2100. Choose another date or time.")))
        // A fresh status view; it shows the unconfirmed message when an insert was already
        // attempted.
        zoneStatus = zoneText(if (insertionSession.consumed) unconfirmedInsertion else "").apply {
            visibility = if (insertionSession.consumed) VISIBLE else GONE
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        zonePane.addView(zoneStatus)
        // Inserts nothing when WorldClock.insertion returns null. The button is enabled only when
        // every entry converted and no insert has been attempted yet.
        zoneInsert = button(InterfaceText.format(context, "Insert all %d times", clockEntries.size)) {
            WorldClock.insertion(clockEntries, zoneLocal, chosenOffset, ::zoneStamp, sourceEntryId)?.let(::insertOnce)
        }.apply {
            tag = "time-zone-insert"
            isEnabled = converted.all { it is TimeZoneConverter.Result.Converted } && !insertionSession.consumed
            alpha = if (isEnabled) 1f else .45f
            contentDescription = tr("Insert all dates, times and places. No calendar event is created.")
            setTextColor(Color.WHITE)
            background = RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), rounded(blue), rounded(Color.WHITE))
        }
        zonePane.addView(zoneInsert, LayoutParams(-1, -2))
    }

    // Button showing a small muted label above a bold value with a dropdown mark; the value spans
    // start after the label and its newline.
    private fun startingField(label: String, value: String, viewTag: String, action: () -> Unit) = button("") { action() }.apply {
        val translated = tr(label)
        text = android.text.SpannableString("$translated\n$value ▾").apply {
            setSpan(RelativeSizeSpan(0.85f), 0, translated.length, 0)
            setSpan(ForegroundColorSpan(muted), 0, translated.length, 0)
            setSpan(StyleSpan(Typeface.BOLD), translated.length + 1, length, 0)
        }
        tag = viewTag
        contentDescription = "$translated: $value"
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        isSingleLine = false
        maxLines = Int.MAX_VALUE
        ellipsize = null
        minHeight = dp(48)
        minimumHeight = dp(48)
        background = RippleDrawable(ColorStateList.valueOf(0x220044AA), rounded(Color.WHITE), rounded(Color.WHITE))
    }

    // Saves and redraws only when the reordered list differs from the current one.
    private fun moveZone(id: String, to: Int) {
        val next = WorldClock.reordered(clockEntries, id, to)
        if (next != clockEntries && persistZones(next)) renderZones()
    }

    // Replaces the list with an edit screen for one entry; an index that no longer exists falls
    // back to the list.
    private fun editZone(index: Int) {
        endZoneSearch()
        zonePane.removeAllViews()
        val entry = clockEntries.getOrNull(index) ?: return renderZones()
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            tag = "time-zone-edit-header"
            addView(button(tr("‹ Back")) { renderZones() }.apply {
                tag = "time-zone-edit-back"
                gravity = Gravity.CENTER_VERTICAL or Gravity.START
            }, LayoutParams(-2, -2))
            addView(zoneText(tr("Edit time zone"), 16f).apply {
                tag = "time-zone-edit-heading"
                setTypeface(null, Typeface.BOLD)
                setPadding(dp(4), dp(4), 0, dp(4))
                if (Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
            }, LayoutParams(0, -2, 1f))
        }
        zonePane.addView(header, LayoutParams(-1, -2))
        val content = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(2), dp(4), dp(2), dp(8))
            tag = "time-zone-edit-content"
        }
        zonePane.addView(ScrollView(context).apply {
            tag = "time-zone-edit-scroll"
            isFillViewport = false
            isVerticalScrollBarEnabled = true
            clipToPadding = false
            addView(content)
        }, LayoutParams(-1, 0, 1f))
        // Full-width, left-aligned, wrapping button drawn as an outlined white card.
        fun editCard(label: CharSequence, viewTag: String, action: () -> Unit) = button("") { action() }.apply {
            text = label
            tag = viewTag
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            isSingleLine = false
            maxLines = Int.MAX_VALUE
            ellipsize = null
            setPadding(dp(12), dp(8), dp(12), dp(8))
            background = RippleDrawable(
                ColorStateList.valueOf(0x220044AA),
                rounded(Color.WHITE).apply { setStroke(dp(1), Color.rgb(220, 230, 242)) },
                rounded(Color.WHITE)
            )
        }
        // Bold, ink-coloured first line above a plain second line.
        fun cardText(primary: String, secondary: String) = android.text.SpannableString("$primary\n$secondary").apply {
            setSpan(StyleSpan(Typeface.BOLD), 0, primary.length, 0)
            setSpan(ForegroundColorSpan(ink), 0, primary.length, 0)
        }
        // The zone id is shown under the place only when it differs from the place text.
        content.addView(editCard(
            cardText(entry.place, listOfNotNull(entry.zoneId.takeIf { it != entry.place }, "${tr("Change place")} ›").joinToString(" · ")),
            "time-zone-edit-place"
        ) { showEntrySearch(index) }, LayoutParams(-1, -2))
        // A blank title shows a hint that the place name will be used.
        content.addView(editCard(
            cardText(tr("Title (optional)"), entry.title.ifBlank { tr("Leave blank to use the place name.") }),
            "time-zone-edit-title"
        ) { showTitleEditor(index) }, LayoutParams(-1, -2).apply { topMargin = dp(6) })

        val actions = LinearLayout(context).apply {
            orientation = VERTICAL
            tag = "time-zone-edit-actions"
            background = rounded(Color.rgb(236, 242, 250))
        }
        content.addView(actions, LayoutParams(-1, -2).apply { topMargin = dp(6) })
        // Move up and Move down are disabled at the top and bottom of the list.
        actions.addView(button(tr("Move up")) { moveZone(entry.id, index - 1) }.apply {
            tag = "time-zone-move-up"
            isEnabled = index > 0
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
        })
        actions.addView(button(tr("Move down")) { moveZone(entry.id, index + 1) }.apply {
            tag = "time-zone-move-down"
            isEnabled = index < clockEntries.lastIndex
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
        })
        // Making an entry the source moves it to the front and converts the current starting
        // instant into its zone, so the same moment stays selected. If WorldClock.rebase returns
        // null nothing is saved; the button is disabled up front in that case.
        if (entry.id != sourceEntryId) {
            actions.addView(button(tr("Make this the source")) {
                ZoneId.of(entry.zoneId).let { target ->
                    WorldClock.rebase(zoneLocal, sourceZone, target, chosenOffset)?.let {
                        if (persistZones(listOf(entry) + clockEntries.filterIndexed { i, _ -> i != index }, entry.id)) {
                            zoneLocal = it.toLocalDateTime()
                            chosenOffset = it.offset
                            renderZones()
                        }
                    } ?: renderZones()
                }
            }.apply {
                tag = "time-zone-make-source"
                gravity = Gravity.CENTER_VERTICAL or Gravity.START
                isSingleLine = false
                isEnabled = WorldClock.rebase(zoneLocal, sourceZone, ZoneId.of(entry.zoneId), chosenOffset) != null
            })
        }
        // Offered only when more than one entry exists. Removing the source makes the new first
        // entry the source and rebases the starting time into its zone; if that rebase fails
        // nothing is removed.
        if (clockEntries.size > 1) actions.addView(button(tr("Remove from list")) {
            val next = clockEntries.filterIndexed { i, _ -> i != index }
            val isSource = entry.id == sourceEntryId
            val newSource = next.first()
            val rebased = if (isSource) WorldClock.rebase(zoneLocal, sourceZone, ZoneId.of(newSource.zoneId), chosenOffset) else null
            if (!isSource || rebased != null) {
                if (persistZones(next, if (isSource) newSource.id else sourceEntryId)) {
                    rebased?.let { zoneLocal = it.toLocalDateTime(); chosenOffset = it.offset }
                    renderZones()
                }
            } else renderZones()
        }.apply {
            tag = "time-zone-remove"
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            isSingleLine = false
            setTextColor(Color.rgb(176, 47, 65))
        })
        // Every action button spans the full width and wraps instead of truncating.
        for (i in 0 until actions.childCount) (actions.getChildAt(i) as? Button)?.apply {
            maxLines = Int.MAX_VALUE
            ellipsize = null
            layoutParams = LayoutParams(-1, -2)
        }
        if (actions.childCount == 0) actions.visibility = GONE
        // Gives persistZones a place to report a failed save on this screen.
        zoneStatus = zoneText("").apply { visibility = GONE }
        zonePane.addView(zoneStatus)
    }
    // Opens the search subpanel in title mode prefilled with the current title; saving replaces
    // only that entry's title, keeping its id and place, and Back returns to the edit screen.
    private fun showTitleEditor(index: Int) {
        endZoneSearch(); zonePane.removeAllViews()
        val entry = clockEntries.getOrNull(index) ?: return renderZones()
        zoneSearch = TimeZoneSearchPanel(
            context,
            source = false,
            onChoose = {},
            onBack = { if (!disposed) editZone(index) },
            onTypingChanged = { typing -> !disposed && onSearchModeChanged(typing) },
            titleEdit = true,
            initialText = entry.title,
            onSaveTitle = { title -> if (!disposed) { if (persistZones(clockEntries.toMutableList().apply { this[index] = entry.copy(title = title) })) renderZones() } },
        ).apply {
            onSelectionChanged = { onLocalSearchSelectionChanged?.invoke() }
            onTargetChanged = { onLocalSearchTargetChanged?.invoke() }
        }
        zonePane.addView(zoneSearch, LayoutParams(-1, 0, 1f))
        zoneStatus = zoneText("").apply { visibility = GONE }; zonePane.addView(zoneStatus)
        onSearchModeChanged(false)
    }
    // Opens the place search; a null index adds a new entry and an index replaces that entry's
    // place. The choice flag tells the subpanel whether the source entry is being edited.
    private fun showEntrySearch(index: Int?) {
        endZoneSearch(); zonePane.removeAllViews()
        val sourceChoice = index?.let { clockEntries[it].id == sourceEntryId } == true
        zoneSearch = TimeZoneSearchPanel(
            context,
            source = sourceChoice,
            onChoose = {},
            onBack = { if (!disposed) renderZones() },
            onTypingChanged = { typing -> !disposed && onSearchModeChanged(typing) },
        ).apply {
            onChoosePlace = { place ->
                if (!disposed) {
                    val old = index?.let { clockEntries.getOrNull(it) }
                    // A replacement keeps the old title and id, so a source entry stays the
                    // source; a new entry gets a random UUID and no title.
                    val entry = WorldClock.Entry(place.zoneId, place.name, old?.title.orEmpty(), old?.id ?: UUID.randomUUID().toString())
                    val next = clockEntries.toMutableList()
                    // Changing the source entry's place rebases the starting time into the new
                    // zone; if rebase returns null nothing is saved and the list is shown again.
                    val rebased = if (entry.id == sourceEntryId) WorldClock.rebase(zoneLocal, sourceZone, ZoneId.of(entry.zoneId), chosenOffset) else null
                    if (entry.id == sourceEntryId && rebased == null) renderZones()
                    else {
                        if (index == null) {
                            // At 32 entries the new place is dropped, but the unchanged list is
                            // still saved and redrawn.
                            if (next.size < 32) next += entry
                        } else {
                            next[index] = entry
                        }
                        if (persistZones(next)) {
                            rebased?.let { zoneLocal = it.toLocalDateTime(); chosenOffset = it.offset }
                            renderZones()
                        }
                    }
                }
            }
            onSelectionChanged = { onLocalSearchSelectionChanged?.invoke() }
            onTargetChanged = { onLocalSearchTargetChanged?.invoke() }
        }
        zonePane.addView(zoneSearch, LayoutParams(-1, 0, 1f))
        zoneStatus = zoneText("").apply { visibility = GONE }; zonePane.addView(zoneStatus)
        onSearchModeChanged(false)
    }
    // Opens the date-time subpanel on the starting time. Confirming a different value replaces the
    // starting time and clears the chosen offset, since the old offset may not fit; confirming or
    // cancelling returns to the list.
    private fun showDateTimePicker(date: Boolean) { endZoneSearch(); endDateTimePicker(); zonePane.removeAllViews()
        dateTimePicker = DateTimeEntryPanel(context, zoneLocal, sourceZone, sourceEntry.displayName + " · " + sourceZone.id, { if (!disposed) { if (it != zoneLocal) { zoneLocal = it; chosenOffset = null }; renderZones() } }, { if (!disposed) renderZones() }, onTypingChanged = { typing -> !disposed && onSearchModeChanged(typing) }).also { picker -> zonePane.addView(picker, LayoutParams(-1, 0, 1f)); (picker.findViewWithTag<View>(if (date) "date-time-date" else "date-time-time"))?.requestFocus() }
    }
    // Maps the source choice to the first entry and anything else to the second.
    private fun showZoneSearch(source: Boolean) = showEntrySearch(if (source) 0 else 1)

    // Converts dp to pixels at screen density, truncating the fraction.
    internal fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    // Colour 0 gives a transparent fill, used for unselected and plain buttons.
    private fun rounded(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(10).toFloat() }
    private fun divider() = View(context).apply { setBackgroundColor(Color.rgb(220, 230, 242)) }
    // Shared button factory: at least 48dp in both directions, and its click action does nothing
    // once the panel is disposed.
    private fun button(label: String, action: () -> Unit) = Button(context).apply { text = label; textSize = 12f; isAllCaps = false; minWidth = dp(48); minimumWidth = dp(48); minHeight = dp(48); minimumHeight = dp(48); setPadding(dp(8), dp(4), dp(8), dp(4)); setTextColor(blue); background = RippleDrawable(ColorStateList.valueOf(0x220044AA), rounded(0), rounded(Color.WHITE)); stateListAnimator = null; setOnClickListener { if (!disposed) action() } }
    private fun formatted(): String = CalendarDisplayPolicy.dateText(selected, locale, localized)

    // Builds a spinner and, as a side effect, adds it with a caption to the pickers row; the
    // caption is linked to it through labelFor.
    private fun picker(label: String, viewTag: String, values: List<String>) = Spinner(context, Spinner.MODE_DROPDOWN).apply spinner@{
        id = View.generateViewId()
        tag = viewTag
        contentDescription = label
        minimumHeight = dp(48)
        setPopupBackgroundDrawable(rounded(Color.WHITE))
        adapter = PickerAdapter(values)
        pickers.addView(LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(4), dp(4), dp(4), 0)
            addView(TextView(context).apply { text = label; textSize = 11f; setTextColor(muted); labelFor = this@spinner.id }, LayoutParams(-1, -2))
            addView(this@spinner, LayoutParams(-1, -2))
        }, if (pickers.orientation == HORIZONTAL) LayoutParams(0, -2, 1f) else LayoutParams(-1, -2))
    }
    // Plain text adapter that reuses a recycled TextView when one is given.
    private inner class PickerAdapter(private val values: List<String>) : BaseAdapter() {
        override fun getCount() = values.size
        override fun getItem(position: Int) = values[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup) = (convertView as? TextView ?: TextView(context))
            .apply {
                text = values[position]; textSize = 12f; gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(48); setPadding(dp(6), 0, dp(6), 0)
                setTextColor(ink); background = rounded(Color.WHITE)
                contentDescription = values[position]
            }
        /**
         * Dropdown rows reuse the normal row and add a faint tinted background.
         */
        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup) = getView(position, convertView, parent).apply {
            setTextColor(ink); setBackgroundColor(0x11000000)
        }
    }
    // Ignores selections while disposed or syncing, positions outside the list and callbacks that
    // do not match the current selection; it redraws only when the candidate month differs from
    // the shown month and its year is in range.
    private fun pickerListener(candidate: (Int) -> YearMonth) = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (disposed || syncingPickers || parent == null || position !in 0 until parent.count || position != parent.selectedItemPosition) return
            val result = candidate(position)
            if (result != month && result.year in 1900..2100) { month = result; render() }
        }
        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    }
    // The arrow and the spoken hint show whether the spinners are open.
    private fun renderHeading() {
        val expanded = pickers.visibility == VISIBLE
        val label = month.format(DateTimeFormatter.ofPattern("LLLL yyyy", locale))
        title.text = "$label ${if (expanded) "▴" else "▾"}"
        title.contentDescription = "$label. ${if (expanded) "Hide" else "Choose"} month and year"
    }
    // Moves each spinner only when it disagrees with the shown month, without animation; finally
    // resets the flag even if setSelection throws.
    private fun syncPickers() {
        syncingPickers = true
        try {
            if (monthPicker.selectedItemPosition != month.monthValue - 1) monthPicker.setSelection(month.monthValue - 1, false)
            if (yearPicker.selectedItemPosition != month.year - 1900) yearPicker.setSelection(month.year - 1900, false)
        } finally { syncingPickers = false }
    }
    // Steps stop at the ends of the range, so moving back from January 1900 leaves the month
    // unchanged.
    private fun moveMonth(delta: Long) { val candidate = month.plusMonths(delta); if (candidate.year in 1900..2100) { month = candidate; render() } }

    // Updates the footer text and status and keeps the date insert button disabled after dispose
    // or a consumed attempt.
    private fun renderSelection() {
        selectedLabel.text = formatted(); selectedLabel.contentDescription = "Selected date: ${formatted()}"
        status.text = if (insertionSession.consumed) unconfirmedInsertion else ""; status.visibility = if (insertionSession.consumed) VISIBLE else GONE
        insert.isEnabled = !disposed && !insertionSession.consumed
    }
    // There is one insertion attempt per panel, shared by the date and zone insert buttons. Both
    // buttons are disabled before onInsert runs. On success the panel disposes itself and closes. Otherwise
    // the unconfirmed message shows on both tabs and the buttons stay disabled while the session
    // is consumed.
    private fun insertOnce(text: String) {
        if (disposed || insertionSession.consumed) return
        insert.isEnabled = false; zoneInsert?.isEnabled = false
        if (insertionSession.insert(text, onInsert)) { dispose(); onClose() } else {
            status.text = unconfirmedInsertion; status.visibility = VISIBLE
            zoneStatus?.apply { this.text = status.text; visibility = VISIBLE }
        }
    }

    // Redraws the calendar: heading, spinners and arrow limits, then a weekday row and the week
    // rows starting on the locale's first day of the week.
    private fun render() {
        title.tag = "calendar-month-heading"; title.minHeight = dp(48); renderHeading(); syncPickers(); previous.isEnabled = month > YearMonth.of(1900, 1); next.isEnabled = month < YearMonth.of(2100, 12)
        days.removeAllViews(); val first = WeekFields.of(locale).firstDayOfWeek
        val labelHeight = dp(CalendarDisplayPolicy.weekdayMinHeightDp(resources.configuration.fontScale))
        val weekdays = LinearLayout(context).apply { minimumHeight = labelHeight }
        val labels = (0..6).map { first.plus(it.toLong()).getDisplayName(TextStyle.SHORT, locale) }
        val labelPaint = TextView(context).apply { textSize = 10f }.paint
        val labelMetrics = labelPaint.fontMetricsInt
        // Height of one weekday label line plus 8dp, which covers its 4dp top and bottom padding.
        val actualTextHeight = labelMetrics.bottom - labelMetrics.top + dp(8)
        val rowHeight = maxOf(labelHeight, actualTextHeight)
        // Each cell is at least 48dp wide, or the widest weekday label plus 12dp when that is
        // wider.
        dayWidth = maxOf(dp(48), ceil(labels.maxOf { labelPaint.measureText(it) }).toInt() + dp(12))
        labels.forEach { label ->
            weekdays.addView(TextView(context).apply { text = label; tag = "calendar-weekday-$label"; textSize = 10f; minHeight = labelHeight; isSingleLine = true; gravity = Gravity.CENTER; setTextColor(muted); setPadding(dp(4), dp(4), dp(4), dp(4)) }, LayoutParams(dayWidth, rowHeight))
        }
        days.addView(weekdays, LayoutParams(dayWidth * 7, rowHeight))
        // Number of blank cells before day 1: with Monday first (value 1) and a month starting on
        // Wednesday (value 3), (3 - 1 + 7) % 7 gives 2.
        val start = (month.atDay(1).dayOfWeek.value - first.value + 7) % 7
        // Rows needed to fit the blanks and the days, rounded up: 2 blanks and 31 days give (2 +
        // 31 + 6) / 7 = 5 rows, while 6 blanks give 6 rows.
        repeat(((start + month.lengthOfMonth() + 6) / 7 * 7) / 7) { row ->
            days.addView(LinearLayout(context).apply { repeat(7) { column ->
                val day = row * 7 + column - start + 1
                // Cells outside the month stay empty views of the same size so the columns line
                // up.
                if (day !in 1..month.lengthOfMonth()) addView(View(context), LayoutParams(dayWidth, dayHeight))
                else { val date = month.atDay(day); addView(button("%d".format(locale, day)) { selected = date; render() }.apply { minHeight = dayHeight; minimumHeight = dayHeight; textSize = 13f; setTextColor(ink); tag = date.toString(); contentDescription = date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(locale)); isSelected = date == selected; if (isSelected) { setTextColor(Color.WHITE); setTypeface(null, Typeface.BOLD); background = RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), rounded(blue), rounded(Color.WHITE)) } }, LayoutParams(dayWidth, dayHeight)) }
            } })
        }
        renderSelection()
    }
    // Runs only once. The subpanels end before the flag is set so they can still notify the host,
    // then every interactive control is disabled and the clock is hidden.
    fun dispose() { if (!disposed) { endDateTimePicker(); endZoneSearch(); disposed = true; zoneInsert?.isEnabled = false; isEnabled = false; currentTime.visibility = View.GONE; insert.isEnabled = false; title.isEnabled = false; monthPicker.isEnabled = false; yearPicker.isEnabled = false } }

    // Drag payload identifying the panel, the dragged entry and the list instance the drag started
    // from.
    private data class ZoneDrag(val owner: CalendarPanel, val id: String, val snapshot: List<WorldClock.Entry>)
}
