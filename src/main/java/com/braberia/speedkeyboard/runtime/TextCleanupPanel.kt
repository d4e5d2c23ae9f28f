/*
 * Hosts a small on-device text cleanup editor: the committed source text and the current options
 * go through TextCleanup.process, and the result is shown as a preview that can be copied or
 * handed once to onApply. render rebuilds the whole layout for one of two modes, the review screen
 * or an editing screen with either the source editor or the find/replace pair. Leaving editing
 * writes the editor contents back into source and options. In editing mode, append and handle
 * drive the focused editor through NotepadEditing instead of the system keyboard. dispose clears
 * all text, and every entry point checks disposed afterwards.
 */
package com.braberia.speedkeyboard.runtime

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.view.DragEvent
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.textclassifier.TextClassifier
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.braberia.speedkeyboard.core.notepad.NotepadEditing
import com.braberia.speedkeyboard.core.tools.TextCleanup
import com.braberia.speedkeyboard.i18n.InterfaceText
import java.util.Locale

/**
 * Local-only text cleanup editor.  It owns source text, options, preview
 * text, the find/replace fields, and one-shot apply state.
 */
internal class TextCleanupPanel(
    context: Context,
    initial: String,
    private val targetLabel: String,
    canApply: Boolean,
    private val onApply: (String) -> ApplyResult,
    private val onCopy: (String) -> Boolean,
    private val onPaste: () -> String?,
    private val onClose: () -> Unit,
    private val onEditingChanged: (Boolean) -> Boolean,
) : LinearLayout(context) {
    /**
     * Outcome reported by onApply; applyResult also reports UNCONFIRMED when onApply throws a
     * RuntimeException.
     */
    enum class ApplyResult { APPLIED, STALE, UNCONFIRMED }

    /**
     * EditText that performs only "Select all" from its text context menu, so cut, copy and paste
     * are not handled there.
     */
    private class LocalEditText(context: Context) : EditText(context) {
        override fun onTextContextMenuItem(id: Int): Boolean =
            if (id == android.R.id.selectAll) super.onTextContextMenuItem(id) else false

        /**
         * Returns true without calling super, so drag events are taken but never passed on to the
         * default EditText handling.
         */
        override fun onDragEvent(event: DragEvent): Boolean = true

        /**
         * Turns off text classification, so no smart selection or link suggestions run on the
         * editor text.
         */
        override fun getTextClassifier(): TextClassifier = TextClassifier.NO_OP
    }

    private val ink = Color.rgb(19, 50, 76)
    private val blue = Color.rgb(0, 68, 170)
    private val muted = Color.rgb(83, 109, 136)
    /**
     * body is rebuilt on every render, while scroller keeps it as its only child for the panel's
     * whole life.
     */
    private val body = LinearLayout(context).apply { orientation = VERTICAL }
    private val scroller = ScrollView(context).apply {
        isFillViewport = false
        addView(body)
    }
    /**
     * The polite live region lets accessibility services announce status changes without
     * interrupting.
     */
    private val status = TextView(context).apply {
        textSize = 12f
        setTextColor(muted)
        setPadding(dp(4), dp(4), dp(4), dp(4))
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    /**
     * Kept out of autofill and state saving, so the preview text is not offered to autofill or
     * restored after recreation.
     */
    private val preview = TextView(context).apply {
        textSize = 16f
        setTextColor(ink)
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = shape(Color.WHITE, true)
        importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        isSaveEnabled = false
    }
    /**
     * source is the committed text that refresh processes; editors[0] is only the working copy
     * until setEditing(false) copies it back.
     */
    private var source = initial
    private var options = TextCleanup.Options()
    private var result: TextCleanup.Result? = null
    /**
     * 0 selects the source editor, and any other value selects the find and replacement editors.
     */
    private var editorKind = 0
    private var editing = false
    private var active: EditText? = null
    private var showOriginal = false
    /**
     * Starts true when applying is not allowed, so the apply button can never be enabled for this
     * panel.
     */
    private var consumed = !canApply
    /**
     * First tap on an empty result only arms this flag; any change to the options or the source
     * clears it again.
     */
    private var emptyConfirmed = false
    /**
     * True only while onApply runs; button clicks are ignored meanwhile.
     */
    private var applying = false
    private var disposed = false

    fun getEditing(): Boolean = editing

    /**
     * Rounds to the nearest pixel, for example 11 dp at density 2.75 gives 30.25 + 0.5 = 30.75,
     * truncated to 30.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun shape(fill: Int, outline: Boolean = false) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(11).toFloat()
        if (outline) setStroke(dp(1), Color.rgb(211, 224, 238))
    }

    private fun button(label: String, action: () -> Unit) = Button(context).apply {
        text = label
        contentDescription = label
        isAllCaps = false
        textSize = 13f
        setTextColor(blue)
        minWidth = 0
        minimumWidth = 0
        minHeight = dp(48)
        minimumHeight = dp(48)
        setPadding(dp(9), dp(7), dp(9), dp(7))
        background = shape(Color.WHITE, true)
        // Every button made here is inert after dispose and while an apply is in progress.
        setOnClickListener { if (!disposed && !applying) action() }
    }

    private fun text(value: String, size: Float = 12f) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(muted)
        setPadding(dp(5), dp(5), dp(5), dp(5))
    }

    /**
     * Each view is first removed from any former parent, because Android throws when a view that
     * already has a parent is added. Equal weights give every view the same width.
     */
    private fun row(vararg views: View) = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        views.forEachIndexed { index, view ->
            (view.parent as? ViewGroup)?.removeView(view)
            addView(view, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                if (index > 0) marginStart = dp(6)
            })
        }
    }

    /**
     * Created once, so its enabled state and label survive render; render only restyles it.
     */
    private val apply = button(targetLabel) { applyResult() }

    /**
     * Copies only the processed result, never the original, and does nothing while an editor is
     * open.
     */
    private val copy = button(InterfaceText.text(context, "Copy result")) {
        if (!showOriginal && !editing) result?.let {
            status.text = InterfaceText.text(
                context,
                if (onCopy(it.text)) "Result copied. Android controls clipboard access." else "Copy was not available.",
            )
        }
    }

    /**
     * Index 0 is the multi-line source editor, index 1 the find text and index 2 the replacement.
     * showSoftInputOnFocus is false, so text arrives through append and handle rather than the
     * system keyboard.
     */
    private val editors = List(3) { index ->
        LocalEditText(context).apply {
            textSize = 15f
            setTextColor(ink)
            setHintTextColor(muted)
            background = shape(Color.WHITE, true)
            setPadding(dp(10), dp(6), dp(10), dp(6))
            minHeight = dp(48)
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                (if (index == 0) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0)
            showSoftInputOnFocus = false
            isSingleLine = index != 0
            maxLines = if (index == 0) 4 else 2
            isSaveEnabled = false
            importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
            }
            contentDescription = when (index) {
                0 -> InterfaceText.text(context, "Local cleanup source")
                1 -> InterfaceText.text(context, "Find literal text")
                else -> InterfaceText.text(context, "Replacement text, may be empty")
            }
            hint = InterfaceText.text(
                context,
                when (index) {
                    0 -> "Type or paste source text"
                    1 -> "Find literal text"
                    else -> "Replace with"
                },
            )
            // Each access to privateActions builds a new callback object.
            customSelectionActionModeCallback = privateActions
            customInsertionActionModeCallback = privateActions
            // The filter builds the text the edit would produce and rejects the edit if that text
            // exceeds 8192 characters or fails requireValidUnicode. Returning null accepts the
            // edit; returning the replaced range of dest keeps the old text. Example: adding 3
            // characters to 8190 gives 8193, so the edit is dropped.
            filters = arrayOf(
                InputFilter { source, start, end, dest, dstart, dend ->
                    val candidate = dest.subSequence(0, dstart).toString() +
                        source.subSequence(start, end) +
                        dest.subSequence(dend, dest.length).toString()
                    if (candidate.length <= 8192 &&
                        runCatching { candidate.requireValidUnicode() }.isSuccess
                    ) {
                        null
                    } else {
                        dest.subSequence(dstart, dend)
                    }
                },
            )
            // active is the most recently focused editor; append, handle and Select all act on it.
            setOnFocusChangeListener { _, focused -> if (focused) active = this }
        }
    }

    // A fresh callback per editor; only "Select all" is offered.
    private val privateActions: android.view.ActionMode.Callback
        get() = object : android.view.ActionMode.Callback {
            // The menu is cleared and only Select all is added; returning true lets the action
            // mode appear.
            override fun onCreateActionMode(
                mode: android.view.ActionMode,
                menu: android.view.Menu,
            ): Boolean {
                menu.clear()
                menu.add(0, android.R.id.selectAll, 0, InterfaceText.text(context, "Select all"))
                return true
            }

            override fun onPrepareActionMode(
                mode: android.view.ActionMode,
                menu: android.view.Menu,
            ): Boolean {
                // The loop runs backwards because removing an item shifts the indices of the items
                // after it.
                for (index in menu.size() - 1 downTo 0) {
                    if (menu.getItem(index).itemId != android.R.id.selectAll) {
                        menu.removeItem(menu.getItem(index).itemId)
                    }
                }
                return true
            }

            override fun onActionItemClicked(
                mode: android.view.ActionMode,
                item: MenuItem,
            ): Boolean {
                if (item.itemId == android.R.id.selectAll) {
                    // Acts on active, the last focused editor, then closes the action mode.
                    active?.selectAll()
                    mode.finish()
                }
                return true
            }

            override fun onDestroyActionMode(mode: android.view.ActionMode) = Unit
        }

    /**
     * The panel and its children are kept out of autofill, state saving and, on API 29 and later,
     * content capture.
     */
    init {
        orientation = VERTICAL
        setBackgroundColor(Color.rgb(246, 248, 253))
        setPadding(dp(8), dp(4), dp(8), dp(6))
        isSaveEnabled = false
        importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
        }
        // The source editor starts with the initial text. render then builds the review screen,
        // and its refresh produces the first preview.
        editors[0].setText(initial)
        render()
    }

    /**
     * Every call discards the whole layout and builds it again from the flags. Long-lived views
     * (scroller, preview, status, editors, apply, copy) are detached and re-added, while the
     * header, toggle and row buttons are recreated with fresh listeners.
     */
    private fun render() {
        removeAllViews()
        body.removeAllViews()
        val title = text(
            InterfaceText.text(
                context,
                when {
                    editing && editorKind == 0 -> "Edit cleanup source"
                    editing -> "Find & replace"
                    else -> "Text cleanup"
                },
            ),
            16f,
        ).apply {
            setTextColor(ink)
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            if (android.os.Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
        }
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // In editing mode the button commits the editors through setEditing(false); otherwise
            // it closes the panel through the host.
            addView(button(InterfaceText.text(context, if (editing) "Done" else "Close")) { if (editing) setEditing(false) else onClose() })
        })
        // Only one editor group is shown at a time, chosen by editorKind.
        if (editing) {
            if (editorKind == 0) {
                (editors[0].parent as? ViewGroup)?.removeView(editors[0])
                body.addView(editors[0])
            } else {
                (editors[1].parent as? ViewGroup)?.removeView(editors[1])
                body.addView(editors[1])
                (editors[2].parent as? ViewGroup)?.removeView(editors[2])
                body.addView(editors[2], LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(5) })
            }
            body.addView(
                text(
                    InterfaceText.text(
                        context,
                        "Local text only. Done returns to the reviewed preview. Literal, case-sensitive matching; no regular expressions.",
                    ),
                    11f,
                ),
            )
        } else {
            body.addView(text(InterfaceText.format(context, "On-device only · %s · Up to 8,192 characters", targetLabel)))
            // These buttons only switch what the preview shows; refresh also disables apply and
            // copy while the original is shown.
            body.addView(row(
                button(InterfaceText.text(context, "Original")) { showOriginal = true; refresh() },
                button(InterfaceText.text(context, "Preview")) { showOriginal = false; refresh() },
            ))
            (preview.parent as? ViewGroup)?.removeView(preview)
            body.addView(preview, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(7) })
            fun toggle(label: String, value: Boolean, set: (Boolean) -> Unit) {
                // isChecked is set before the listener is attached, so building the switch does
                // not trigger a refresh.
                body.addView(Switch(context).apply {
                    text = label
                    textSize = 14f
                    setTextColor(ink)
                    minHeight = dp(48)
                    isChecked = value
                    contentDescription = label
                    setOnCheckedChangeListener { _, checked ->
                        set(checked)
                        emptyConfirmed = false
                        refresh()
                    }
                })
            }
            // Each toggle replaces options with a copy that has one field changed, then refreshes
            // the preview.
            toggle(InterfaceText.text(context, "Remove extra spaces"), options.extraSpaces) { options = options.copy(extraSpaces = it) }
            toggle(InterfaceText.text(context, "Trim line ends"), options.trimLineEnds) { options = options.copy(trimLineEnds = it) }
            toggle(InterfaceText.text(context, "Join wrapped lines"), options.joinWrappedLines) { options = options.copy(joinWrappedLines = it) }
            body.addView(row(
                button(InterfaceText.text(context, "Find & replace")) { editorKind = 1; setEditing(true) },
                button(InterfaceText.text(context, "Edit source")) { editorKind = 0; setEditing(true) },
            ))
            // A null paste and text longer than 8192 characters only set a status message. An
            // accepted paste replaces both source and the source editor.
            body.addView(row(
                button(InterfaceText.text(context, "Paste source")) {
                    val pasted = onPaste()
                    if (pasted == null) status.text = InterfaceText.text(context, "No eligible plain text clipboard source is available.")
                    else if (pasted.length <= 8192) {
                        source = pasted
                        editors[0].setText(pasted)
                        emptyConfirmed = false
                        refresh()
                    } else status.text = InterfaceText.text(context, "Clipboard text is too long; limit 8,192 characters.")
                },
                button(InterfaceText.text(context, "Reset")) {
                    options = TextCleanup.Options()
                    editors[1].setText("")
                    editors[2].setText("")
                    emptyConfirmed = false
                    render()
                },
            ))
            body.addView(Spinner(context).apply {
                contentDescription = InterfaceText.text(context, "List formatting")
                minimumHeight = dp(48)
                adapter = ArrayAdapter(
                    context,
                    android.R.layout.simple_spinner_dropdown_item,
                    listOf(
                        InterfaceText.text(context, "Keep list formatting"),
                        InterfaceText.text(context, "Bullet each nonblank line"),
                        InterfaceText.text(context, "Number each nonblank line"),
                    ),
                )
                // The spinner position is used directly as a ListStyle ordinal, so the three
                // labels must stay in the same order as the enum entries.
                setSelection(options.listStyle.ordinal)
                onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: android.widget.AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long,
                    ) {
                        options = options.copy(listStyle = TextCleanup.ListStyle.entries[position])
                        emptyConfirmed = false
                        refresh()
                    }

                    override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
                }
            })
        }
        // A weight of 1 gives the scroller all the leftover height, which keeps the status line
        // and the action row visible below it.
        addView(scroller, LinearLayout.LayoutParams(-1, 0, 1f))
        scroller.scrollTo(0, 0)
        (status.parent as? ViewGroup)?.removeView(status)
        addView(status)
        // The copy and apply row appears only on the review screen, and refresh also runs only
        // outside editing.
        if (!editing) {
            apply.setTextColor(Color.WHITE)
            apply.background = shape(blue)
            addView(row(copy, apply))
            refresh()
        }
    }

    /**
     * Minimum height in pixels that the host needs to give the panel for the chosen editing
     * screen.
     */
    fun minimumEditingHeightPx(): Int = dp(
        if (editorKind == 0) 220 else 235,
    )

    /**
     * Turning editing off copies the source and find/replace editors into source and options
     * before render. When editing is turned on, the host may refuse through onEditingChanged; the
     * panel then renders the review screen again and explains why. Its result is ignored when
     * editing is turned off.
     */
    fun setEditing(value: Boolean) {
        if (disposed || value == editing) return
        if (!value) {
            source = editors[0].text.toString()
            options = options.copy(
                find = editors[1].text.toString(),
                replacement = editors[2].text.toString(),
            )
            emptyConfirmed = false
        }
        editing = value
        render()
        if (!onEditingChanged(value) && value) {
            editing = false
            render()
            status.text = InterfaceText.text(
                context,
                "More room is needed for local editing. Rotate to portrait or reduce text scaling.",
            )
            return
        }
        if (value) {
            // Focuses the source editor, or the find field, with the cursor placed at the end.
            active = editors[if (editorKind == 0) 0 else 1]
            active?.requestFocus()
            active?.setSelection(active?.length() ?: 0)
        }
    }

    /**
     * Inserts at the active editor's selection. An exception from NotepadEditing.insert or a
     * result over 8192 characters returns false and leaves the editor unchanged.
     */
    fun append(value: String): Boolean {
        if (!editing || disposed) return false
        val editor = active ?: return false
        val edited = runCatching { NotepadEditing.insert(editor.buffer(), value) }.getOrNull()
            ?: return false
        return editor.adopt(edited)
    }

    /**
     * coerceAtLeast(0) turns the -1 that EditText reports when there is no selection into position
     * 0.
     */
    private fun EditText.buffer() = NotepadEditing.Buffer(
        text.toString(),
        selectionStart.coerceAtLeast(0),
        selectionEnd.coerceAtLeast(0),
    )

    /**
     * Rejects results over 8192 characters before setText, then restores the selection from the
     * buffer.
     */
    private fun EditText.adopt(value: NotepadEditing.Buffer): Boolean {
        if (value.text.length > 8192) return false
        setText(value.text)
        setSelection(value.start, value.end)
        return true
    }

    /**
     * Maps keyboard commands onto the active editor and returns false when not editing or for
     * commands it does not handle, so the host can deal with them. Handled commands return true
     * even when adopt rejects the change.
     */
    fun handle(command: Command): Boolean {
        if (!editing || disposed) return false
        val editor = active ?: return false
        val buffer = editor.buffer()
        return when (command) {
            Command.ENTER,
            Command.NEWLINE -> {
                // In the source editor Enter inserts a newline; in find/replace it commits the
                // fields and returns to the preview.
                if (editorKind == 0) append("\n") else setEditing(false)
                true
            }
            Command.SPACE -> {
                append(" ")
                true
            }
            Command.TAB -> {
                append("\t")
                true
            }
            Command.BACKSPACE -> {
                editor.adopt(NotepadEditing.delete(buffer))
                true
            }
            Command.DELETE_FORWARD -> {
                editor.adopt(NotepadEditing.delete(buffer, forward = true))
                true
            }
            Command.DELETE_PREVIOUS_WORD -> {
                editor.adopt(NotepadEditing.delete(buffer, word = true))
                true
            }
            Command.DELETE_NEXT_WORD -> {
                editor.adopt(NotepadEditing.delete(buffer, forward = true, word = true))
                true
            }
            Command.LEFT -> {
                editor.adopt(NotepadEditing.move(buffer, -1))
                true
            }
            Command.RIGHT -> {
                editor.adopt(NotepadEditing.move(buffer, 1))
                true
            }
            Command.WORD_LEFT -> {
                editor.adopt(NotepadEditing.move(buffer, -1, word = true))
                true
            }
            Command.WORD_RIGHT -> {
                editor.adopt(NotepadEditing.move(buffer, 1, word = true))
                true
            }
            Command.DELETE_ALL -> {
                // Clears the editor and puts the cursor at 0.
                editor.adopt(buffer.copy(text = "", start = 0, end = 0))
                true
            }
            Command.SELECT_ALL -> {
                editor.selectAll()
                true
            }
            Command.DOCUMENT_END -> {
                editor.setSelection(editor.length())
                true
            }
            Command.DOCUMENT_START -> {
                editor.setSelection(0)
                true
            }
            else -> false
        }
    }

    /**
     * Does nothing while editing, because source and options only change when editing ends. Any
     * exception from process leaves result null, which shows the too-long or unsupported message
     * and disables both apply and copy. The locale is the first configured locale, or the default
     * when that is null.
     */
    private fun refresh() {
        if (disposed || editing) return
        result = runCatching {
            TextCleanup.process(
                source,
                options,
                resources.configuration.locales[0] ?: Locale.getDefault(),
            )
        }.getOrNull()
        val value = result
        preview.text = if (showOriginal) {
            source.ifEmpty {
                InterfaceText.text(context, "Select text before opening, or use Paste source / Edit source.")
            }
        } else {
            value?.text?.ifEmpty { InterfaceText.text(context, "(Empty result)") }
                ?: InterfaceText.text(context, "Result is too long or contains unsupported text. Change the options.")
        }
        status.text = when {
            showOriginal -> InterfaceText.text(
                context,
                "Viewing original text. Switch to Preview before copying or applying the result.",
            )
            value != null -> InterfaceText.format(
                context,
                "%d characters · %d words · %d replacements. %s",
                value.characters,
                value.words,
                value.matches,
                InterfaceText.text(
                    context,
                    if (consumed) "Copy only; reopen for a new app target." else "Your app remains unchanged until Apply.",
                ),
            )
            else -> InterfaceText.text(context, "Limit: 8,192 characters. No text was changed.")
        }
        // Example: with an empty source, apply stays disabled even when processing succeeds.
        apply.isEnabled = !showOriginal &&
            !consumed &&
            value != null &&
            source.isNotEmpty()
        copy.isEnabled = !showOriginal && value != null && value.text.isNotEmpty()
        apply.text = if (emptyConfirmed) {
            InterfaceText.text(context, "Confirm empty result")
        } else {
            targetLabel
        }
    }

    /**
     * An empty result needs two taps: the first only sets emptyConfirmed and changes the label.
     * consumed is set before onApply runs, so at most one apply is attempted even when it fails or
     * throws.
     */
    private fun applyResult() {
        val value = result ?: return
        if (disposed || consumed || applying || editing || showOriginal || source.isEmpty()) return
        if (value.text.isEmpty() && !emptyConfirmed) {
            emptyConfirmed = true
            apply.text = InterfaceText.text(context, "Confirm empty result")
            status.text = InterfaceText.text(
                context,
                "This will remove the original selection. Tap again to confirm, or change the preview.",
            )
            return
        }
        consumed = true
        applying = true
        apply.isEnabled = false
        val outcome = try {
            onApply(value.text)
        } catch (e: RuntimeException) {
            ApplyResult.UNCONFIRMED
        }
        applying = false
        // onApply may have disposed the panel, so no status is written in that case.
        if (disposed) return
        status.text = when (outcome) {
            ApplyResult.APPLIED -> {
                InterfaceText.text(context, "Applied once. Close to continue typing.")
            }
            ApplyResult.STALE -> {
                InterfaceText.text(
                    context,
                    "The original target changed or cannot be checked. Copy the result or close and reopen. Nothing was inserted.",
                )
            }
            ApplyResult.UNCONFIRMED -> {
                InterfaceText.text(
                    context,
                    "The app did not confirm the change. Check its text before continuing. No retry was made.",
                )
            }
        }
    }

    /**
     * Runs once; later calls return at once. It wipes all held text and resets the state, after
     * which every public entry point and button click is ignored.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        source = ""
        result = null
        options = TextCleanup.Options()
        editing = false
        active = null
        editors.forEach { it.setText("") }
        preview.text = ""
        status.text = ""
    }
}
