/*
 * Shows a time zone picker, or a title editor when titleEdit is set. Its search field takes text
 * only through this panel's own methods, never from an input method. Keyboard code first calls
 * setTyping(true). After that, append, pasteText and handle build a NotepadEditing.Buffer from the
 * field's text and selection, let NotepadEditing compute the edit, and write the result back
 * through adopt. Each text change runs refresh, which reruns WorldClock.search and redraws the
 * list and count line, and each text or selection change bumps editRevision and fires
 * onTargetChanged. After dispose, the editing methods do nothing or report false, and the whole
 * view tree is disabled.
 */
package com.braberia.speedkeyboard.runtime

import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.ActionMode
import android.view.DragEvent
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.textclassifier.TextClassifier
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.braberia.speedkeyboard.core.notepad.NotepadEditing
import com.braberia.speedkeyboard.core.timezones.WorldClock
import com.braberia.speedkeyboard.emoji.EmojiPickerIcon
import com.braberia.speedkeyboard.i18n.InterfaceText

/**
 * Local time zone search. It exposes the same insertion and editing operations
 * as Notepad and offers no input connection, so external IME text cannot enter
 * the search field.
 */
internal class TimeZoneSearchPanel(
    context: Context,
    source: Boolean,
    private val onChoose: (String) -> Unit,
    private val onBack: () -> Unit,
    private val onTypingChanged: (Boolean) -> Boolean,
    private val titleEdit: Boolean = false,
    private val initialText: String = "",
    private val onSaveTitle: ((String) -> Unit)? = null,
) : LinearLayout(context) {
    /**
     * Incremented only by targetChanged, so two readings differ whenever the text, selection or
     * typing state changed in between.
     */
    var editRevision = 0L
        private set

    private val ink = Color.rgb(7, 55, 113)
    private val blue = Color.rgb(21, 85, 181)
    private val muted = Color.rgb(82, 101, 127)
    private val queryField: QueryField
    private val count: TextView
    private val clear: Button
    private val list: ListView
    private val heading: LinearLayout
    private val searchRow: LinearLayout

    /**
     * Starts with the results for an empty query and is replaced on each refresh. The adapter
     * reads this list directly, so any reassignment must be followed by notifyDataSetChanged.
     */
    private var matches: List<WorldClock.Place> = WorldClock.search("")
    /**
     * Set once by dispose and never cleared. Listeners and public methods check it so that late
     * callbacks change nothing.
     */
    private var disposed = false
    /**
     * Changed only by setTyping and dispose. The editing methods refuse all work while it is
     * false.
     */
    var typing = false
        private set
    /**
     * When set, it takes priority over onChoose for result taps and receives the whole place
     * rather than its id.
     */
    var onChoosePlace: ((WorldClock.Place) -> Unit)? = null
    var onSelectionChanged: (() -> Unit)? = null
    var onTargetChanged: (() -> Unit)? = null
    /**
     * Text changes, selection changes, typing toggles and dispose all pass through here, so
     * editRevision advances even when no listener is attached.
     */
    private fun targetChanged() { editRevision += 1; onTargetChanged?.invoke() }
    /**
     * The coercion keeps take in range when selectionStart is -1 before any selection exists,
     * which gives an empty string. With query "Paris" and the cursor at 3, this is "Par".
     */
    val beforeCursor: String
        get() = query.take(queryField.selectionStart.coerceIn(0, queryField.length()))

    val query: String get() = queryField.text.toString()
    val hasSelection: Boolean get() = queryField.selectionStart != queryField.selectionEnd

    /**
     * Always reports at least one row. With no matches, position 0 becomes an explanatory row, so
     * the list never shows blank and minimumHeightForSearchPx always has a row to measure.
     */
    private val rows = object : BaseAdapter() {
        override fun getCount(): Int = maxOf(1, matches.size)
        override fun getItem(position: Int): WorldClock.Place? = matches.getOrNull(position)
        override fun getItemId(position: Int): Long = position.toLong()
        // False for the placeholder row, so the list treats it as not clickable.
        override fun isEnabled(position: Int): Boolean = matches.getOrNull(position) != null
        override fun getView(position: Int, reuse: View?, parent: ViewGroup?): View {
            val place = matches.getOrNull(position)
            if (place == null) {
                return TextView(context).apply {
                    tag = "time-zone-search-empty"
                    text = InterfaceText.text(
                        context, "No matching zones. Try a city, region or IANA ID.",
                    )
                    textSize = 14f
                    setTextColor(muted)
                    setPadding(dp(10), dp(12), dp(10), dp(12))
                    minHeight = dp(60)
                }
            }
            // Each row is built fresh and reuse is ignored, so rows never carry stale content from
            // another place.
            return LinearLayout(context).apply {
                tag = "time-zone-result-${place.id}"
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(60)
                setPadding(dp(10), dp(6), dp(10), dp(6))
                background = RippleDrawable(
                    ColorStateList.valueOf(0x221555B5),
                    shape(false),
                    null,
                )
                // The row is announced as one item with label and id, while its inner texts are
                // hidden from accessibility below.
                contentDescription = InterfaceText.format(
                    context, "Choose %s, %s", place.label, place.id,
                )
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                        addView(
                            TextView(context).apply {
                                text = place.name
                                textSize = 16f
                                setTypeface(null, Typeface.BOLD)
                                setTextColor(ink)
                            },
                        )
                        addView(
                            TextView(context).apply {
                                text = place.id
                                textSize = 12f
                                setTextColor(muted)
                                setPadding(0, dp(2), 0, 0)
                            },
                        )
                    },
                    LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                // A decorative chevron, hidden from accessibility because the row description
                // already covers the action.
                addView(
                    TextView(context).apply {
                        text = "›"
                        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
                        setTextColor(muted)
                        gravity = Gravity.CENTER
                        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                    },
                    LayoutParams(dp(24), dp(48)),
                )
            }
        }
    }

    /**
     * Views are added in the order heading, search row, count, list, which fixes their vertical
     * order. Listeners are attached only after every view exists, because refresh touches count,
     * clear and list.
     */
    init {
        orientation = VERTICAL
        tag = "time-zone-search-panel"
        setPadding(0, 0, 0, dp(4))
        setBackgroundColor(Color.WHITE)
        // Turning off state saving and excluding the subtree from autofill and content capture
        // keeps typed queries out of saved state and out of those system services.
        isSaveEnabled = false
        importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        if (Build.VERSION.SDK_INT >= 29) {
            importantForContentCapture = IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
        }

        heading = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            tag = "time-zone-search-heading"
        }
        heading.addView(
            button(InterfaceText.text(context, "‹ Back")) { onBack() }.apply {
                tag = "time-zone-search-back"
                contentDescription = InterfaceText.text(context, "Back to time zone converter")
            },
            LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        heading.addView(
            TextView(context).apply {
                // titleEdit wins over source when choosing the heading, so source only matters in
                // search mode.
                text = InterfaceText.text(
                    context,
                    if (titleEdit) "Edit title"
                    else if (source) "Source time zone"
                    else "Add or change time zone",
                )
                textSize = 16f; setTypeface(null, Typeface.BOLD); setTextColor(ink)
                setPadding(dp(6), dp(6), dp(4), dp(6))
                if (Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
            },
            LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        addView(
            heading,
            LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )

        searchRow = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            isBaselineAligned = false
            tag = "time-zone-search-row"
            background = shape(false)
        }
        queryField = QueryField().apply {
            tag = "time-zone-search"
            hint = InterfaceText.text(
                context, if (titleEdit) "Title (optional)" else "Country, state, city or zone",
            )
            contentDescription = InterfaceText.text(
                context, "Local time zone search. Type using Speed Keyboard below.",
            )
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            textSize = 15f; setTextColor(ink); setHintTextColor(muted)
            background = null; gravity = Gravity.START or Gravity.CENTER_VERTICAL
            minWidth = 0; minimumWidth = 0
            setPadding(dp(12), dp(8), dp(4), dp(8))
            setSingleLine(true)
            minHeight = dp(48); minimumHeight = dp(48)
            // Keep the system soft keyboard from opening on focus.
            showSoftInputOnFocus = false
            isSaveEnabled = false
            // The field starts unfocusable. Only setTyping makes it focusable, so a touch alone
            // cannot give it focus before typing is switched on.
            isFocusable = false; isFocusableInTouchMode = false; isCursorVisible = true
            if (Build.VERSION.SDK_INT >= 29) {
                textCursorDrawable = GradientDrawable().apply {
                    setColor(blue)
                    setSize(dp(2), dp(22))
                }
            }
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                EmojiPickerIcon(context, EmojiPickerIcon.Kind.SEARCH, muted), null, null, null,
            )
            compoundDrawablePadding = dp(8)
            importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            if (Build.VERSION.SDK_INT >= 29) {
                importantForContentCapture = IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
            }
            // Both action modes share one menu policy that offers only select all and paste.
            customSelectionActionModeCallback = privateActions()
            customInsertionActionModeCallback = privateActions()
            // Rebuilds the text the edit would produce and accepts it only if it stays within 60
            // characters for a title or 80 for a search, has no line break or tab, and passes
            // requireValidUnicode. Otherwise it returns the replaced span unchanged, which turns
            // the edit into a no-op. Typing into an 80-character search returns the empty span at
            // the cursor, so nothing is inserted.
            filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
                val next = dest.subSequence(0, dstart).toString() +
                    source.subSequence(start, end) +
                    dest.subSequence(dend, dest.length).toString()
                if (next.length <= (if (titleEdit) 60 else 80) &&
                    next.none { it == '\n' || it == '\r' || it == '\t' } &&
                    runCatching { requireValidUnicode(next) }.isSuccess
                ) null else dest.subSequence(dstart, dend)
            })
        }
        clear = button(InterfaceText.text(context, "Clear")) { clearSearch() }.apply {
            tag = "time-zone-search-clear"
            contentDescription = InterfaceText.text(context, "Clear time zone search")
        }
        searchRow.addView(
            queryField,
            LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        searchRow.addView(
            clear,
            LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        addView(
            searchRow,
            LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        count = TextView(context).apply {
            textSize = 11f; setTextColor(muted); setPadding(dp(4), dp(7), dp(4), dp(7))
            tag = "time-zone-search-count"; accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        addView(
            count,
            LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        list = ListView(context).apply {
            tag = "time-zone-search-results"; divider = null
            isVerticalScrollBarEnabled = true
            contentDescription = InterfaceText.text(
                context, "Matching time zones. Scroll to browse, then tap a zone.",
            )
            descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        }
        list.adapter = rows
        // A height of 0 with weight 1 lets the list take whatever vertical space the fixed rows
        // above leave.
        addView(list, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        // In title mode the list is hidden and a save button is added. If WorldClock.title returns
        // null or throws, the count line shows the rule and onSaveTitle is not called.
        if (titleEdit) {
            list.visibility = View.GONE
            addView(
                button(InterfaceText.text(context, "Save title")) {
                    val value = runCatching { WorldClock.title(query) }.getOrNull()
                    if (value == null) {
                        count.text = InterfaceText.text(
                            context, "Use up to 60 characters without control characters.",
                        )
                    } else {
                        onSaveTitle?.invoke(value)
                    }
                },
                LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
        }

        // Returns false so the EditText still receives the touch after typing has been switched
        // on.
        queryField.setOnTouchListener { _, event ->
            if (event.actionMasked == android.view.MotionEvent.ACTION_DOWN && !disposed) {
                setTyping(true)
            }
            false
        }
        queryField.setOnClickListener { setTyping(true) }
        queryField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun afterTextChanged(value: Editable?) = Unit
            // Skipped after dispose, so the setText("") in dispose runs no refresh and no
            // callback.
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                if (!disposed) {
                    targetChanged()
                    refresh()
                }
            }
        })
        // The placeholder row has no place, so getOrNull makes taps on it do nothing even if one
        // arrives.
        list.setOnItemClickListener { _, _, position, _ ->
            if (!disposed) matches.getOrNull(position)?.let { place ->
                onChoosePlace?.invoke(place) ?: onChoose(place.id)
            }
        }
        // Setting the title after the watcher is attached also runs targetChanged and refresh. The
        // explicit refresh below fills the count line and list when no text was set.
        if (titleEdit) queryField.setText(initialText)
        refresh()
    }

    private fun privateActions(): ActionMode.Callback = object : ActionMode.Callback {
        // Clears the system items and offers only select all and paste.
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.clear(); menu.add(
                0, android.R.id.selectAll, 0, InterfaceText.text(context, "Select all"),
            )
            menu.add(0, android.R.id.paste, 1, InterfaceText.text(context, "Paste")); return true
        }
        // Strips anything else that appears by the time the menu is shown.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            val allowed = setOf(android.R.id.selectAll, android.R.id.paste)
            // Walks backward so that removing an item does not shift indices still to be visited.
            for (index in menu.size() - 1 downTo 0) {
                if (menu.getItem(index).itemId !in allowed) menu.removeItem(menu.getItem(index).itemId)
            }
            return true
        }
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                android.R.id.selectAll -> queryField.selectAll()
                android.R.id.paste -> pasteFromClipboard()
                else -> return false
            }
            mode.finish(); return true
        }
        override fun onDestroyActionMode(mode: ActionMode) = Unit
    }

    /**
     * Reporting no text editor and returning a null input connection keep any input method from
     * attaching. Both paste variants go through pasteFromClipboard, select all keeps its default
     * behaviour, and every other context action is refused.
     */
    private inner class QueryField : EditText(context) {
        override fun onCheckIsTextEditor(): Boolean = false
        override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? = null
        override fun onTextContextMenuItem(id: Int): Boolean = when (id) {
            android.R.id.paste, android.R.id.pasteAsPlainText -> {
                pasteFromClipboard(); true
            }
            android.R.id.selectAll -> super.onTextContextMenuItem(id)
            else -> false
        }
        /**
         * Consumes every drag event without calling super, so dropped content never reaches the
         * text.
         */
        override fun onDragEvent(event: DragEvent): Boolean = true
        /**
         * A no-op classifier turns off smart selection and entity suggestions for the query.
         */
        override fun getTextClassifier(): TextClassifier = TextClassifier.NO_OP
        override fun onSelectionChanged(selectionStart: Int, selectionEnd: Int) {
            super.onSelectionChanged(selectionStart, selectionEnd)
            targetChanged()
            onSelectionChanged?.invoke()
        }
        /**
         * Draws a 2dp caret in the accent colour only while typing with a collapsed, valid
         * selection. It sits at the cursor's horizontal position and spans that line's height.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val layoutValue = layout ?: return
            if (!typing || selectionStart != selectionEnd || selectionStart < 0) return
            val offset = selectionStart.coerceAtMost(length())
            val line = layoutValue.getLineForOffset(offset)
            val left = totalPaddingLeft + layoutValue.getPrimaryHorizontal(offset)
            // Mirrors vertical centring of the text. With height 120, compound paddings of 24 top
            // and bottom and a layout 50 high, the result is 24 + (120 − 48 − 50) / 2 = 35. A line
            // spanning 0 to 50 is therefore drawn from 35 to 85.
            val gravityOffset = (
                compoundPaddingTop +
                    ((height - compoundPaddingTop - compoundPaddingBottom -
                        layoutValue.height) / 2).coerceAtLeast(0)
                )
            val top = layoutValue.getLineTop(line) + gravityOffset
            val bottom = layoutValue.getLineBottom(line) + gravityOffset
            val saved = canvas.save()
            // Clips to the text area in scrolled coordinates, so the caret never draws over the
            // search icon or side padding.
            canvas.clipRect(
                compoundPaddingLeft + scrollX,
                scrollY,
                width - compoundPaddingRight + scrollX,
                height + scrollY,
            )
            canvas.drawRect(left.toFloat(), top.toFloat(), (left + dp(2)).toFloat(), bottom.toFloat(), Paint().apply {
                color = blue
            })
            // Restores the canvas to its saved state so the clip does not leak into later drawing.
            canvas.restoreToCount(saved)
        }
    }

    /**
     * Adds 0.5 before truncating to round to the nearest pixel. At density 2.75, dp(2) = 5.5 + 0.5
     * → 6.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The focused look, a white fill with a 2dp accent stroke, is swapped in by setTyping. The
     * unfocused look is also the result rows' ripple content.
     */
    private fun shape(focused: Boolean): GradientDrawable = GradientDrawable().apply {
        setColor(if (focused) Color.WHITE else Color.rgb(247, 249, 253))
        cornerRadius = dp(12).toFloat()
        setStroke(dp(if (focused) 2 else 1), if (focused) blue else Color.rgb(212, 225, 241))
    }

    /**
     * Gives each button at least a 48dp touch target. Each click handler does nothing after
     * dispose.
     */
    private fun button(label: String, action: () -> Unit): Button = Button(context).apply {
        text = label; isAllCaps = false; textSize = 13f; setTextColor(blue)
        minWidth = dp(48); minimumWidth = dp(48); minHeight = dp(48); minimumHeight = dp(48)
        setPadding(dp(8), dp(4), dp(8), dp(4))
        background = RippleDrawable(
            ColorStateList.valueOf(0x221555B5), GradientDrawable().apply { setColor(Color.TRANSPARENT) }, null,
        )
        stateListAnimator = null
        setOnClickListener { if (!disposed) action() }
    }

    /**
     * Replaces matches, sets the count text for the mode, dims Clear to 45% opacity when there is
     * no text, then notifies the adapter and scrolls back to the top.
     */
    private fun refresh() {
        matches = WorldClock.search(query)
        count.text = if (titleEdit) {
            InterfaceText.text(context, "Leave blank to use the place name.")
        } else if (query.isBlank()) {
            InterfaceText.format(context, "%d time zones · Scroll to browse", matches.size)
        } else {
            InterfaceText.format(context, "Matches: %d · Tap to choose", matches.size)
        }
        clear.isEnabled = query.isNotEmpty(); clear.alpha = if (clear.isEnabled) 1f else .45f
        rows.notifyDataSetChanged()
        list.setSelection(0)
    }

    /**
     * Measures heading, search row and count at an exact width with unbounded height, plus one
     * freshly built first row of at least 60dp, then adds vertical padding. A width below 1 is
     * measured as 1.
     */
    fun minimumHeightForSearchPx(width: Int): Int {
        val exact = MeasureSpec.makeMeasureSpec(width.coerceAtLeast(1), MeasureSpec.EXACTLY)
        val unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        listOf(heading, searchRow, count).forEach { it.measure(exact, unbounded) }
        val firstRow = rows.getView(0, null, list).also { it.measure(exact, unbounded) }
        return paddingTop + paddingBottom + heading.measuredHeight +
            searchRow.measuredHeight + count.measuredHeight +
            firstRow.measuredHeight.coerceAtLeast(dp(60))
    }

    /**
     * Returns whether typing ends in the requested state. The selection is captured before any
     * focus change and restored after requestFocus, so gaining focus keeps the cursor where it
     * was.
     */
    fun setTyping(enabled: Boolean): Boolean {
        if (disposed) return false
        if (typing == enabled) return true
        val start = queryField.selectionStart.coerceIn(0, queryField.length())
        val end = queryField.selectionEnd.coerceIn(0, queryField.length())
        // typing is set before the callback so the owner sees the new state. A refusal is rolled
        // back only when enabling; when disabling, the return value is ignored.
        typing = enabled
        if (!onTypingChanged(enabled) && enabled) {
            typing = false
            return false
        }
        // Checked again because onTypingChanged may itself dispose the panel.
        if (disposed) return false
        queryField.isFocusable = enabled
        queryField.isFocusableInTouchMode = enabled
        queryField.isCursorVisible = enabled
        searchRow.background = shape(enabled)
        if (enabled) {
            queryField.requestFocus()
            queryField.setSelection(start, end)
        } else {
            queryField.clearFocus()
        }
        queryField.invalidate()
        targetChanged()
        return true
    }

    /**
     * The selection is clamped into the text, so -1 before any selection becomes 0.
     */
    private fun buffer(): NotepadEditing.Buffer = NotepadEditing.Buffer(
        query, queryField.selectionStart.coerceIn(0, queryField.length()),
        queryField.selectionEnd.coerceIn(0, queryField.length()),
    )

    /**
     * Applies the same length and line-break limits as the input filter before writing. setText is
     * skipped when only the selection moved, so a cursor move does not rerun the search.
     */
    private fun adopt(value: NotepadEditing.Buffer): Boolean {
        if (value.text.length > (if (titleEdit) 60 else 80) ||
            value.text.any { it == '\n' || it == '\r' || it == '\t' }
        ) return false
        if (value.text != query) queryField.setText(value.text)
        queryField.setSelection(value.start, value.end)
        return true
    }

    /**
     * Accepts at most 8192 characters and requires valid Unicode. Each run of line breaks and tabs
     * collapses to one space, so "a\r\n\tb" becomes "a b". Text with any other control character,
     * or with a bidirectional embedding, override or isolate mark, is rejected. The result is then
     * inserted like typed text and is still subject to adopt's length limit.
     */
    fun pasteText(value: String): Boolean {
        if (disposed || !typing || value.length > 8192) return false
        val normalised = runCatching {
            requireValidUnicode(value)
            value.replace(Regex("[\\r\\n\\t]+"), " ")
        }.getOrNull() ?: return false
        if (normalised.any {
                it.isISOControl() ||
                    it in '\u202A'..'\u202E' || it in '\u2066'..'\u2069'
            }
        ) return false
        return append(normalised)
    }

    /**
     * Reads only the first clip item's text. A missing service, an empty clip, an item without
     * text, or a thrown error all yield false.
     */
    private fun pasteFromClipboard(): Boolean {
        if (disposed || !typing) return false
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE)
            as? ClipboardManager ?: return false
        val clip = runCatching { clipboard.primaryClip?.takeIf { it.itemCount > 0 }
            ?.getItemAt(0)?.text }.getOrNull() ?: return false
        return clip.length <= 8_192 && pasteText(clip.toString())
    }

    /**
     * If NotepadEditing.insert throws, this returns false without touching the field.
     */
    fun append(value: String): Boolean {
        if (disposed || !typing) return false
        return adopt(runCatching { NotepadEditing.insert(buffer(), value) }.getOrNull() ?: return false)
    }

    /**
     * Returns true for any command this field owns, even when the edit itself was refused, such as
     * an ignored paste. It returns false only when not typing or for commands it does not take, so
     * the caller can route those elsewhere.
     */
    fun handle(command: Command): Boolean {
        if (disposed || !typing) return false
        when (command) {
            Command.PASTE -> pasteFromClipboard()
            // Tab becomes a space because tabs are never allowed in the field.
            Command.SPACE, Command.TAB -> append(" ")
            // The first flag selects the forward direction and the second selects word steps.
            // DELETE_NEXT_WORD passes true and true; BACKSPACE passes false and false.
            Command.BACKSPACE, Command.DELETE_FORWARD,
            Command.DELETE_PREVIOUS_WORD, Command.DELETE_NEXT_WORD -> adopt(
                NotepadEditing.delete(
                    buffer(),
                    command == Command.DELETE_FORWARD || command == Command.DELETE_NEXT_WORD,
                    command == Command.DELETE_PREVIOUS_WORD || command == Command.DELETE_NEXT_WORD,
                ),
            )
            // LEFT and WORD_LEFT move by −1, the others by 1. The word flag is set only for the
            // WORD_ variants.
            Command.LEFT, Command.RIGHT, Command.WORD_LEFT, Command.WORD_RIGHT ->
                adopt(
                    NotepadEditing.move(
                        buffer(),
                        if (command == Command.LEFT || command == Command.WORD_LEFT) -1 else 1,
                        command == Command.WORD_LEFT || command == Command.WORD_RIGHT,
                    ),
                )
            Command.DOCUMENT_START -> queryField.setSelection(0)
            Command.DOCUMENT_END -> queryField.setSelection(queryField.length())
            Command.DELETE_ALL -> clearSearch()
            Command.SELECT_ALL -> queryField.selectAll()
            // Enter ends typing instead of inserting anything, since the field is single line.
            Command.ENTER, Command.NEWLINE -> { setTyping(false); return true }
            else -> return false
        }
        return true
    }

    /**
     * Unlike the editing methods, this does not require typing, so the Clear button works while
     * the field is idle.
     */
    fun clearSearch() {
        if (disposed) return
        queryField.setText(""); queryField.setSelection(0)
    }

    /**
     * Recursively disables this view and every descendant.
     */
    private fun disableTree(view: View) {
        view.isEnabled = false
        if (view is ViewGroup) for (index in 0 until view.childCount) disableTree(view.getChildAt(index))
    }

    /**
     * disposed is set before the text is cleared so the watcher skips refresh. targetChanged fires
     * once before its listener is dropped, so the owner sees the final state. typing is reset
     * directly without calling onTypingChanged.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        typing = false
        targetChanged()
        queryField.clearFocus()
        onSelectionChanged = null
        onTargetChanged = null
        queryField.setText("")
        disableTree(this)
    }
}
