/*
 * Hosts a notepad with two modes: a paged list of local drafts from NotepadRepository, and an
 * editor for one draft. The editor's text arrives through the panel's own methods (append,
 * backspace, move, dictation, prediction, cleanup, clipboard), not through the system soft
 * keyboard. Each edit goes from buffer() through NotepadEditing to apply(). apply() calls
 * capture(), which bumps revision, and scheduleSave(), which debounces repository.save. The busy
 * flag lets only one repository request run at a time. The revision, savedRevision, saveAttempt
 * and pageRequest counters let late callbacks and stale caller snapshots be recognised and
 * dropped.
 */
package com.braberia.speedkeyboard.notepad

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.ActionMode
import android.view.DragEvent
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.textclassifier.TextClassifier
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.braberia.speedkeyboard.core.notepad.NotepadDraft
import com.braberia.speedkeyboard.core.notepad.NotepadEditing
import com.braberia.speedkeyboard.core.prediction.LocalProseTyping
import com.braberia.speedkeyboard.core.prediction.TranslationSourcePrediction
import com.braberia.speedkeyboard.core.speech.VoiceCaptureTelemetry
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.preview.CustomerAccess
import com.braberia.speedkeyboard.speech.LocalVoicePhase
import com.braberia.speedkeyboard.speech.LocalVoiceStrip

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * The panel is a vertical stack: header, browse toolbar, search field, content (editor, draft list
 * or empty state), footer and status line. onInsert receives the whole editor text from the insert
 * button, and onClose is run by the close button. When startInEditor is true, the editor is shown
 * after the first load instead of the list.
 */
class NotepadPanel(
    context: Context,
    private val onInsert: (String) -> Unit,
    private val onClose: () -> Unit,
    private val startInEditor: Boolean = false,
    insertLabel: String = InterfaceText.text(context, "Insert into app")
) : LinearLayout(context) {
    /**
     * Runs whenever the input target, selection, enablement or input-active state changes, so the
     * host can re-read text, beforeCursor() or localInputActive.
     */
    var onEditorContextChanged: (() -> Unit)? = null
    /**
     * Runs from the "Clean up text" action in the more menu, after the menu is hidden, and only
     * while ready() holds.
     */
    var onCleanupRequested: (() -> Unit)? = null
    /**
     * Runs from the Voice button (only when input is active and no strip is showing) and from the
     * strip's retry control.
     */
    var onVoiceRequested: (() -> Unit)? = null
    /**
     * Runs from the voice strip's stop control.
     */
    var onVoiceStop: (() -> Unit)? = null
    /**
     * Runs from the strip's cancel control, from back while the strip shows, from dispose, and
     * when input turns inactive while the strip is visible.
     */
    var onVoiceCancel: (() -> Unit)? = null

    /**
     * Sends clipboard, shortcut and accessibility editing requests through localContextAction.
     * They then obey the same active-input and voice-strip checks as the panel's buttons.
     */
    private inner class DraftEditText(context: Context) : EditText(context) {
        var selectionChanged: (() -> Unit)? = null

        /**
         * This also fires for programmatic setSelection calls, so the panel's listener checks the
         * rendering flag before acting on it.
         */
        override fun onSelectionChanged(selStart: Int, selEnd: Int) {
            super.onSelectionChanged(selStart, selEnd)
            selectionChanged?.invoke()
        }

        /**
         * Every context-menu item goes to localContextAction, and super is never called. Ids it
         * does not handle return false and are not performed.
         */
        override fun onTextContextMenuItem(id: Int): Boolean =
            localContextAction(id)

        /**
         * Only Ctrl shortcuts without Alt are intercepted. Alt combinations and other keys fall
         * through to the default EditText handling.
         */
        override fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
            if (event.isCtrlPressed && !event.isAltPressed) {
                val handled = when (keyCode) {
                    KeyEvent.KEYCODE_A -> localContextAction(android.R.id.selectAll)
                    KeyEvent.KEYCODE_X -> localContextAction(android.R.id.cut)
                    KeyEvent.KEYCODE_C -> localContextAction(android.R.id.copy)
                    KeyEvent.KEYCODE_V -> localContextAction(android.R.id.paste)
                    else -> null
                }
                // handled is non-null for any of the four keys, so the key is consumed even when
                // localContextAction returned false. The default shortcut never runs for them.
                if (handled != null) return true
            }
            return super.onKeyShortcut(keyCode, event)
        }

        /**
         * Returning true without calling super accepts every drag event but skips EditText's
         * default drop handling, so dropped content is never inserted.
         */
        override fun onDragEvent(event: DragEvent): Boolean = true

        /**
         * Cut, copy and paste requests from accessibility services take the same local path as the
         * on-screen buttons.
         */
        override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean =
            when (action) {
                AccessibilityNodeInfo.ACTION_CUT ->
                    localContextAction(android.R.id.cut)
                AccessibilityNodeInfo.ACTION_COPY ->
                    localContextAction(android.R.id.copy)
                AccessibilityNodeInfo.ACTION_PASTE ->
                    localContextAction(android.R.id.paste)
                else -> {
                    // A set-text request is checked before the default handling: more than 20000
                    // characters, or text that requireValidUnicode rejects, returns false and
                    // leaves the draft unchanged.
                    if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                        val requested = arguments
                            ?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
                            ?.toString().orEmpty()
                        // For example, a 20001-character request returns false at once. A missing
                        // argument bundle becomes an empty string and goes through the validity
                        // check.
                        if (requested.length > 20000) {
                            false
                        } else {
                            runCatching { requireValidUnicode(requested) }
                                .fold(
                                    onSuccess = { super.performAccessibilityAction(action, arguments) },
                                    onFailure = { false }
                                )
                        }
                    } else {
                        super.performAccessibilityAction(action, arguments)
                    }
                }
            }

        /**
         * Returning the no-op classifier turns off framework text classification for the draft
         * text.
         */
        override fun getTextClassifier(): TextClassifier =
            TextClassifier.NO_OP
    }

    /**
     * Set on each measure to the inner width in pixels. While it is null, footerHeight() estimates
     * the width from the screen width.
     */
    private var actionWidthPx: Int? = null
    /**
     * The sort order passed to repository.page. false matches the "Newest first" label the sort
     * button starts with.
     */
    private var ascending = false
    /**
     * True while a repository load, save or page request is in flight. ready() is false during
     * that time, and most actions return early.
     */
    private var busy = false
    private var compactHeader = false
    private var disposed = false
    /**
     * Null until the first successful load. capture() replaces it with a copy holding the latest
     * text, selection and timestamp.
     */
    private var draft: NotepadDraft? = null
    /**
     * The draft count from the last load or mutation. It is shown in the list subtitle and used by
     * isBlankNotebook().
     */
    private var draftCount = 0L
    /**
     * The last localInputActive value seen by updateEnabled, kept so that only transitions trigger
     * voice dismissal and a context-change callback.
     */
    private var lastInputActive = false
    /**
     * Whether the footer shows the more-actions row. New and Delete are enabled only while it is
     * open.
     */
    private var menuOpen = false
    /**
     * pageBefore and pageAfter keep the cursors of the last loadPage call, so a status-tap retry
     * reloads the same page.
     */
    private var pageAfter: Long? = null
    private var pageBefore: Long? = null
    /**
     * Incremented by every loadPage and by closeBrowser. A page callback carrying an older number
     * is discarded.
     */
    private var pageRequest = 0L
    /**
     * Id of the draft awaiting delete confirmation. While it is set, the confirmation row replaces
     * the footer and local input is inactive.
     */
    private var pendingDelete: String? = null
    /**
     * Set during programmatic text or selection changes so the editor's watchers do not capture,
     * save or cancel a delete in the middle of an update.
     */
    private var rendering = false
    /**
     * Bumped on every captured change and every adopted draft. Save callbacks and caller targets
     * compare it against their own snapshot.
     */
    private var revision = 0L
    /**
     * Bumped by every save path. saveNow ignores a result whose attempt number has since been
     * overtaken.
     */
    private var saveAttempt = 0L
    /**
     * True while a debounced save is queued. dispose() then saves even if savedRevision already
     * equals revision.
     */
    private var savePending = false
    /**
     * While true in list mode, text input goes to the search field and loadPage filters by its
     * text.
     */
    private var searching = false

    /**
     * All debounced saves and searches are posted to the main looper, and removeCallbacks cancels
     * them there.
     */
    private val main = Handler(Looper.getMainLooper())
    private val repository = NotepadRepository(context)
    /**
     * This field is the input target of buffer() and apply() while browsing with search on. It
     * never shows the system keyboard, so its text comes through append and the other panel
     * methods.
     */
    private val searchField = EditText(context).apply {
        visibility = View.GONE
        isSingleLine = true
        showSoftInputOnFocus = false
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        setTextColor(0xFF102D4A.toInt())
        setHintTextColor(0xFF536D88.toInt())
        hint = proLabel("Search note text", "Rechercher dans les notes")
        contentDescription = hint
        // This filter and the 128-character check in apply() both cap search text at 128
        // characters.
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(128))
        // Keep search text out of saved state, autofill and content capture.
        isSaveEnabled = false
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        if (Build.VERSION.SDK_INT >= 29) {
            importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
        }
    }
    /**
     * Runs 200 ms after search text changes. If a page load is still busy, it reposts itself every
     * 120 ms until it can call loadPage.
     */
    private val searchLater = object : Runnable {
        override fun run() {
            // Stops quietly if the panel was disposed, left list mode or turned search off in the
            // meantime.
            if (disposed || !browsing || !searching) return
            // Retry while an earlier page is still loading.
            if (busy) {
                main.postDelayed(this, 120)
            } else {
                loadPage()
            }
        }
    }
    /**
     * The panel starts in list mode. loadInitialDraft decides whether to switch to the editor once
     * the first draft arrives.
     */
    private var browsing = true
    /**
     * The rows on the current page. The adapter reads this list by position, so it and the adapter
     * are replaced together.
     */
    private var pageRows = emptyList<NotepadRepository.Summary>()
    /**
     * -1 never equals a real revision, which starts at 0 and only grows. Setting it to -1 after a
     * failed save marks the draft unsaved.
     */
    private var savedRevision = -1L
    private val ink = 0xFF102D4A.toInt()
    private val blue = 0xFF0648B2.toInt()
    private val muted = 0xFF536D88.toInt()
    private val canvas = 0xFFF5F8FD.toInt()
    private val border = 0xFFD4DFED.toInt()
    private val heading = TextView(context)
    private val subtitle = TextView(context)
    private val status = TextView(context)
    /**
     * Visible only in editor mode. It saves the draft and returns to the list.
     */
    private val draftPicker = button(InterfaceText.text(context, "Drafts")) { openBrowser() }
    private val moreButton = button(InterfaceText.text(context, "More note actions")) { toggleMore() }
    /**
     * Starts visible because the panel opens in list mode. applyMode switches it against the
     * editor.
     */
    private val browser = ListView(context).apply {
        visibility = View.VISIBLE
        isSaveEnabled = false
    }
    private val emptyState = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        visibility = View.GONE
    }
    /**
     * The listener given here is replaced in init by one that also requires the empty state to be
     * visible.
     */
    private val emptyNewButton = button(InterfaceText.text(context, "Create your first note")) {
        newDraft(true)
    }
    private val browseActions = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
    }
    private val browseToolbar = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        isFillViewport = true
    }
    /**
     * Newer pages after the first row's sequence, and Older pages before the last row's sequence.
     * loadPage later relabels them Previous and Next.
     */
    private val newerButton = button(InterfaceText.text(context, "Newer")) {
        pageRows.firstOrNull()?.let { loadPage(after = it.sequence) }
    }
    private val olderButton = button(InterfaceText.text(context, "Older")) {
        pageRows.lastOrNull()?.let { loadPage(before = it.sequence) }
    }
    /**
     * Shown in the header at normal widths. compactNewButton shows the same action in the browse
     * toolbar when the header is compact.
     */
    private val browseNewButton = button(InterfaceText.text(context, "New note")) {
        newDraft(true)
    }.apply {
        contentDescription = InterfaceText.text(context, "New draft from browser")
    }
    private val compactNewButton = button(InterfaceText.text(context, "New note")) {
        newDraft(true)
    }.apply {
        contentDescription = InterfaceText.text(context, "New draft from browser, compact layout")
        visibility = View.GONE
    }
    private val moreActions = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private val moreToolbar = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        isFillViewport = true
        visibility = View.GONE
    }
    private val confirmation = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        isFillViewport = true
        visibility = View.GONE
    }
    private val proseTyping = LocalProseTyping(20000)
    private val editor = DraftEditText(context)
    /**
     * Uses newDraft() without fromBrowser, which works only while the more menu is open and the
     * editor is ready.
     */
    private val newButton = button(InterfaceText.text(context, "New note")) { newDraft() }.apply {
        contentDescription = InterfaceText.text(context, "New")
    }
    private val deleteButton = button(InterfaceText.text(context, "Delete note")) { confirmDelete() }.apply {
        contentDescription = InterfaceText.text(context, "Delete")
    }
    /**
     * Sends the whole draft text, not the selection. The conditions repeat the ones in
     * updateEnabled, so a stale click on an enabled-looking button does nothing.
     */
    private val insertButton = button(insertLabel) {
        if (ready() && !menuOpen && pendingDelete == null && !localVoiceVisible && editor.text.isNotEmpty()) {
            onInsert(editor.text.toString())
        }
    }.apply {
        contentDescription = InterfaceText.text(context, "Insert")
    }
    private val selectButton = button(InterfaceText.text(context, "Select all")) { selectAll() }
    private val copyButton = button(InterfaceText.text(context, "Copy")) { copySelection() }
    private val cutButton = button(InterfaceText.text(context, "Cut")) { cutSelection() }
    private val pasteButton = button(InterfaceText.text(context, "Paste")) { pasteClipboard() }
    /**
     * Gated on localInputActive, which is also true while searching, so dictation can be requested
     * in search mode. captureLocalInputTarget will still return null there.
     */
    private val voiceButton =
        button(InterfaceText.text(context, "Voice")) {
            // Do not start a second recorder while the voice strip is showing.
            if (localInputActive && !localVoiceVisible) onVoiceRequested?.invoke()
        }.apply {
            contentDescription = InterfaceText.text(context, "Dictate into this note")
        }
    /**
     * The bar lays out the secondary controls and the primary insert button. It gets the panel's
     * requestLayout so it can ask for a new measure pass.
     */
    private val actions = NotepadActionBar(
        context,
        listOf(pasteButton, copyButton, cutButton, selectButton, voiceButton),
        insertButton,
        this::requestLayout
    )
    /**
     * Stacks the action bar, more toolbar, delete confirmation and voice strip in one frame.
     * refreshFooter and the strip's own visibility decide which of them shows.
     */
    private val footer = FrameLayout(context)
    /**
     * Cancel dismisses the strip locally before telling the host, so the footer comes back even if
     * onVoiceCancel is null.
     */
    private val voiceStrip = LocalVoiceStrip(
        context,
        { onVoiceStop?.invoke() },
        {
            dismissLocalDictation()
            onVoiceCancel?.invoke()
        },
        { onVoiceRequested?.invoke() },
        true
    )
    /**
     * The debounced save posted by scheduleSave. Every path that saves immediately removes it
     * first.
     */
    private val saveLater = Runnable { saveNow() }

    /**
     * Views are built and attached first. Only then do applyMode, updateEnabled and
     * loadInitialDraft run, because the load callback touches all of them.
     */
    init {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(8), dp(2), dp(8), dp(2))
        setBackgroundColor(Color.rgb(239, 244, 251))
        isClickable = true
        // Autofill and content capture are turned off for the panel and its descendants, and view
        // state saving is disabled for the panel and its fields.
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        if (Build.VERSION.SDK_INT >= 29) {
            importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
        }
        isSaveEnabled = false

        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        draftPicker.apply {
            setCompoundDrawablesRelativeWithIntrinsicBounds(NoteIcon(5, blue), null, null, null)
            compoundDrawablePadding = dp(2)
            background = buttonBackground(Color.WHITE, true)
            visibility = View.GONE
            contentDescription = InterfaceText.text(context, "Drafts")
        }
        header.addView(
            draftPicker,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, controlHeight()).apply {
                marginEnd = dp(6)
            }
        )
        val titles = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), dp(3), 0, dp(3))
        }
        heading.apply {
            text = InterfaceText.text(context, "Notes")
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ink)
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            if (Build.VERSION.SDK_INT >= 28) {
                isAccessibilityHeading = true
            }
        }
        subtitle.apply {
            text = InterfaceText.text(context, "Loading drafts\u2026")
            textSize = 11f
            setTextColor(muted)
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
        }
        titles.addView(heading)
        titles.addView(subtitle)
        header.addView(titles, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The three create buttons share the primary style and the plus icon, so header, compact
        // toolbar and empty state look the same.
        for (add in listOf(browseNewButton, compactNewButton, emptyNewButton)) {
            stylePrimary(add)
            add.setCompoundDrawablesRelativeWithIntrinsicBounds(NoteIcon(0, Color.WHITE), null, null, null)
            add.compoundDrawablePadding = dp(4)
        }
        header.addView(
            browseNewButton,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, controlHeight()).apply {
                marginStart = dp(6)
            }
        )
        // The text is cleared so only the icon shows. The contentDescription from button() still
        // names the action, and refreshFooter updates it.
        moreButton.apply {
            text = ""
            setCompoundDrawablesRelativeWithIntrinsicBounds(NoteIcon(6, muted), null, null, null)
            setPadding(dp(14), 0, dp(14), 0)
            visibility = View.GONE
        }
        header.addView(moreButton, LinearLayout.LayoutParams(dp(48), controlHeight()))
        val closeButton = button(InterfaceText.text(context, "Close")) { onClose() }.apply {
            text = ""
            setCompoundDrawablesRelativeWithIntrinsicBounds(NoteIcon(4, muted), null, null, null)
            setPadding(dp(14), 0, dp(14), 0)
            contentDescription = InterfaceText.text(context, "Close")
        }
        header.addView(closeButton, LinearLayout.LayoutParams(dp(48), controlHeight()))
        addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight()))

        // Search needs list mode, no request in flight and a true result from
        // CustomerAccess.require. Turning it off clears the text, and either way the page reloads
        // without a cursor.
        browseActions.addView(
            button(proLabel("Search", "Rechercher")) {
                if (!disposed && browsing && !busy && CustomerAccess.require(context, "notes_organization")) {
                    searching = !searching
                    searchField.visibility = if (searching) View.VISIBLE else View.GONE
                    if (searching) {
                        searchField.requestFocus()
                    } else {
                        searchField.clearFocus()
                        searchField.setText("")
                    }
                    updateEnabled()
                    onEditorContextChanged?.invoke()
                    loadPage()
                }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, controlHeight())
        )
        // Created with an empty action and then given its own listener, which repeats the disposed
        // check itself.
        val sortButton = button(proLabel("Newest first", "R\u00e9centes d\u2019abord")) {}.apply {
            setOnClickListener {
                if (!disposed && browsing && !busy && CustomerAccess.require(context, "notes_organization")) {
                    // Flipping the order reloads from the first page, because cursors from the old
                    // order would not match.
                    ascending = !ascending
                    text =
                        if (ascending) {
                            proLabel("Oldest first", "Anciennes d\u2019abord")
                        } else {
                            proLabel("Newest first", "R\u00e9centes d\u2019abord")
                        }
                    browser.contentDescription =
                        proLabel("Notes. Tap a note to edit.", "Notes. Touchez une note pour la modifier.")
                    loadPage()
                }
            }
        }
        browseActions.addView(sortButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, controlHeight()))
        browseActions.addView(
            compactNewButton,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, controlHeight())
        )
        // The paging buttons stay hidden until a page result reports newer or older rows.
        newerButton.visibility = View.GONE
        olderButton.visibility = View.GONE
        for (page in listOf(newerButton, olderButton)) {
            browseActions.addView(page, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, controlHeight()))
        }
        browseToolbar.addView(
            browseActions,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        addView(
            browseToolbar,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, controlHeight()).apply {
                bottomMargin = dp(6)
            }
        )
        addView(searchField, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, controlHeight()))
        // Each change cancels any pending search and posts a new one 200 ms later, so a quick
        // burst of input runs one query.
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                if (searching && !disposed) {
                    main.removeCallbacks(searchLater)
                    main.postDelayed(searchLater, 200)
                }
            }
        })

        // Clipboard buttons never take focus, so pressing them does not pull focus from the field
        // whose selection they act on.
        stylePrimary(insertButton)
        for (control in listOf(pasteButton, copyButton, cutButton, selectButton)) {
            control.isFocusable = false
            control.isFocusableInTouchMode = false
        }
        footer.addView(
            actions,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        newButton.setCompoundDrawablesRelativeWithIntrinsicBounds(NoteIcon(0, blue), null, null, null)
        deleteButton.setTextColor(Color.rgb(174, 48, 65))
        // Clean up acts only on a ready editor, and closes the menu before handing off to the
        // host.
        val cleanupButton = button(InterfaceText.text(context, "Clean up text")) {
            if (ready()) {
                hideMore()
                onCleanupRequested?.invoke()
            }
        }
        val doneButton = button(InterfaceText.text(context, "Done")) { hideMore() }
        for (control in listOf(newButton, deleteButton, cleanupButton, doneButton)) {
            moreActions.addView(
                control,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, controlHeight()).apply {
                    marginEnd = dp(4)
                }
            )
        }
        moreToolbar.addView(
            moreActions,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        footer.addView(
            moreToolbar,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        confirmation.setBackgroundColor(canvas)
        val confirmRow = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        confirmRow.addView(
            TextView(context).apply {
                text = InterfaceText.text(context, "Delete this draft?")
                textSize = 12f
                setTextColor(ink)
                setPadding(0, 0, dp(8), 0)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        // Keep cancels the confirmation, and Delete draft runs deleteConfirmed. The delete choice
        // is coloured by comparing its label with the localized string.
        for ((label, action) in listOf(
            InterfaceText.text(context, "Keep") to { cancelDelete() },
            InterfaceText.text(context, "Delete draft") to { deleteConfirmed() }
        )) {
            val choice = button(label, action).apply {
                isSingleLine = true
                if (label == InterfaceText.text(context, "Delete draft")) {
                    setTextColor(Color.rgb(174, 48, 65))
                }
            }
            confirmRow.addView(
                choice,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, controlHeight()).apply {
                    marginStart = dp(4)
                }
            )
        }
        confirmation.addView(
            confirmRow,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        footer.addView(
            confirmation,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        footer.addView(
            voiceStrip,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )

        // The editor starts disabled and hidden. applyMode shows it and updateEnabled enables it
        // once a draft is loaded in editor mode.
        editor.apply {
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // The system soft keyboard is not shown for this field. The panel's public methods
            // supply its input instead.
            showSoftInputOnFocus = false
            isSingleLine = false
            gravity = Gravity.TOP or Gravity.START
            textSize = 14f
            setTextColor(ink)
            background = surface(Color.WHITE, true)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            hint = InterfaceText.text(context, "Write a draft\u2026")
            setHintTextColor(muted)
            contentDescription = InterfaceText.text(context, "Local draft editor. Use Speed Keyboard below.")
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            if (Build.VERSION.SDK_INT >= 29) {
                importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
            }
            isSaveEnabled = false
            isEnabled = false
            visibility = View.GONE
            // Both the selection and insertion menus use the panel's callback, so the framework
            // menus offer only the local copy, cut, paste and select-all.
            customSelectionActionModeCallback = privateSelectionActions
            customInsertionActionModeCallback = privateSelectionActions
            // The filter works out the length after the change: dest length minus the replaced
            // span plus the inserted span. For example, 19990 - 5 + 20 = 20005 is over the limit,
            // so the replaced text is returned unchanged and nothing is added.
            filters = arrayOf<InputFilter>(
                InputFilter { source, start, end, dest, dstart, dend ->
                    if (dest.length - (dend - dstart) + (end - start) > 20000) {
                        showMessage(InterfaceText.text(context, "Draft limit: 20,000 characters. Nothing was added."))
                        dest.subSequence(dstart, dend)
                    } else {
                        // Builds the full resulting text and checks it with requireValidUnicode.
                        // An invalid result keeps the old span, and null accepts the change as
                        // typed.
                        val resulting = dest.subSequence(0, dstart).toString() +
                            source.subSequence(start, end) +
                            dest.subSequence(dend, dest.length).toString()
                        if (runCatching { requireValidUnicode(resulting) }.isFailure) {
                            showMessage(InterfaceText.text(context, "Unsupported text was not added."))
                            dest.subSequence(dstart, dend)
                        } else {
                            null
                        }
                    }
                }
            )
            // A selection change alone still captures and schedules a save, because the draft
            // stores its selection.
            selectionChanged = {
                if (!rendering && ready()) {
                    capture()
                    scheduleSave()
                    updateClipboardButtons()
                    onEditorContextChanged?.invoke()
                }
            }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

                // A real text edit also cancels a pending delete confirmation and closes the menu,
                // through cancelDelete.
                override fun afterTextChanged(s: Editable?) {
                    if (!rendering && ready()) {
                        cancelDelete()
                        capture()
                        scheduleSave()
                        updateEnabled()
                        onEditorContextChanged?.invoke()
                    }
                }
            })
        }

        val content = FrameLayout(context)
        content.addView(
            editor,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // The list shows at most one page of titles from repository.page. Row spacing comes from
        // dividerHeight, not from a divider drawable.
        browser.apply {
            contentDescription = InterfaceText.text(
                context,
                "Draft notes, newest first. Tap a draft to edit. Loads at most 32 titles per page."
            )
            divider = null
            dividerHeight = dp(4)
            setPadding(0, dp(2), 0, dp(2))
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            if (Build.VERSION.SDK_INT >= 29) {
                importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
            }
            // A tap outside pageRows is ignored. Otherwise mutate saves the current draft first
            // and then asks the repository to select the tapped one.
            setOnItemClickListener { _, _, position, _ ->
                val selected = pageRows.getOrNull(position) ?: return@setOnItemClickListener
                if (browsing && !busy) {
                    mutate { done -> repository.select(selected.id, done) }
                }
            }
        }
        content.addView(
            browser,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        emptyState.addView(
            TextView(context).apply {
                text = InterfaceText.text(context, "No drafts yet")
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ink)
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        emptyState.addView(
            TextView(context).apply {
                text = InterfaceText.text(context, "Your notes stay on this device.")
                textSize = 12f
                setTextColor(muted)
                gravity = Gravity.CENTER
                setPadding(0, dp(4), 0, dp(8))
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        emptyNewButton.isSingleLine = false
        emptyNewButton.maxLines = 2
        emptyState.addView(
            emptyNewButton,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        // The empty state sits in a scroll view that fills the viewport, so its text and two-line
        // button can scroll at large font scales.
        val emptyScroll = ScrollView(context).apply {
            isFillViewport = true
            addView(emptyState)
        }
        content.addView(
            emptyScroll,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        (emptyState.parent as View).visibility = View.GONE
        // The content frame takes all height left over after header, toolbar, search, footer and
        // status.
        addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(
            footer,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight()).apply {
                topMargin = dp(6)
            }
        )
        // Tapping the status line runs retryStatus. The polite live region announces each message
        // from showMessage.
        status.apply {
            text = InterfaceText.text(context, "Loading local drafts\u2026")
            textSize = 11f
            setTextColor(muted)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(4), 0, dp(4), 0)
            maxLines = 2
            contentDescription = InterfaceText.text(context, "Draft save status")
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            setOnClickListener { retryStatus() }
        }
        addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusHeight()))

        // Only a visible create button may start a new draft.
        browseNewButton.setOnClickListener {
            // A hidden button can still get a click, so each create button first checks that it is
            // actually visible.
            if (browseNewButton.visibility == View.VISIBLE) newDraft(true)
        }
        compactNewButton.setOnClickListener {
            if (compactNewButton.visibility == View.VISIBLE) newDraft(true)
        }
        emptyNewButton.setOnClickListener {
            if ((emptyState.parent as View).visibility == View.VISIBLE) newDraft(true)
        }
        // applyMode and updateEnabled set the list-mode layout before loading starts, so the panel
        // never shows an enabled editor with no draft.
        applyMode()
        updateEnabled()
        loadInitialDraft()
    }

    /**
     * Chooses between the two literals only. Languages other than "fr" get the English text,
     * without going through InterfaceText.text.
     */
    private fun proLabel(en: String, fr: String): String =
        if (InterfaceText.language(context) == "fr") fr else en

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(48) = 48 * 2.75 + 0.5 = 132.5, truncated to
     * 132.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The editor is usable only when a draft is loaded, the panel is in editor mode, nothing is in
     * flight and the panel is not disposed.
     */
    private fun ready(): Boolean =
        !disposed && draft != null && !busy && !browsing
    /**
     * A font scale below 1 counts as 1. At scale 1.0, 24 + 16 = 40 is raised to the 48 dp minimum.
     * At 1.5, ceil(36 + 16) = 52 dp.
     */
    private fun controlHeight(): Int =
        dp(max(48, ceil(24 * max(1f, resources.configuration.fontScale) + 16).toInt()))
    /**
     * At scale 1.0, 34 + 10 = 44 is raised to 56 dp. At 2.0, 78 dp beats the control height of 64
     * dp.
     */
    private fun headerHeight(): Int =
        max(controlHeight(), dp(max(56, ceil(34 * max(1f, resources.configuration.fontScale) + 10).toInt())))
    /**
     * Grows with font scale only: at scale 1.3, ceil(36 * 1.3) = 47 dp.
     */
    private fun statusHeight(): Int =
        dp(ceil(36 * max(1f, resources.configuration.fontScale)).toInt())

    /**
     * False before the first load and after dispose. Otherwise true whenever the latest captured
     * revision has not been confirmed saved.
     */
    fun hasUnsavedChanges(): Boolean =
        !disposed && draft != null && savedRevision != revision

    /**
     * Returns an empty string unless the editor is ready, so list mode and in-flight requests
     * report "" instead of the editor's content.
     */
    val text: String
        get() = if (ready()) editor.text.toString() else ""

    /**
     * Uses the search field while searching. min(start, end) handles a reversed selection: "hello"
     * with selection 3..1 yields "h".
     */
    fun beforeCursor(): String =
        if (inputReady()) {
            val buffer = buffer()
            buffer.text.substring(0, min(buffer.start, buffer.end))
        } else {
            ""
        }

    /**
     * Works for either input target, comparing start and end of the current buffer.
     */
    fun hasSelection(): Boolean =
        inputReady() && buffer().let { it.start != it.end }

    /**
     * The && binds tighter than ||, so input counts as active while searching in list mode or
     * while the editor is ready. Either way, an open menu or pending delete turns it off.
     */
    val localInputActive: Boolean
        get() = (!disposed && browsing && searching || ready()) && !menuOpen && pendingDelete == null

    /**
     * The strip's own visibility is the single record of whether dictation UI is up.
     */
    val localVoiceVisible: Boolean
        get() = voiceStrip.visibility == View.VISIBLE

    /**
     * A snapshot of draft id, revision and buffer taken before slow work such as dictation.
     * validLocalInputTarget accepts it only while all three still match. toString hides the text
     * so logs do not show draft content.
     */
    class LocalInputTarget internal constructor(
        internal val id: String,
        internal val revision: Long,
        internal val value: NotepadEditing.Buffer,
    ) {
        val text: String
            get() = value.text
        val start: Int
            get() = value.start
        val end: Int
            get() = value.end

        override fun toString(): String =
            "NotesLocalInputTarget([redacted])"
    }

    /**
     * The cleanup snapshot, checked field by field in replaceCleanupTarget. It exposes only the
     * text to callers.
     */
    class CleanupTarget internal constructor(
        internal val id: String,
        internal val revision: Long,
        internal val value: NotepadEditing.Buffer,
    ) {
        val text: String
            get() = value.text

        override fun toString(): String =
            "NotesCleanupTarget([redacted])"
    }

    /**
     * Draws small stroked icons. kind picks the shape, and every shape is drawn on a 24-unit grid
     * scaled to the drawable's bounds.
     */
    private inner class NoteIcon(private val kind: Int, private val color: Int) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.7f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        override fun getIntrinsicWidth(): Int = dp(20)

        override fun getIntrinsicHeight(): Int = dp(20)

        // Icons are drawn on a 24x24 grid scaled to the bounds.
        override fun draw(c: Canvas) {
            // The translate and scale are undone by restoreToCount, so the host canvas is left as
            // it was.
            val save = c.save()
            c.translate(bounds.left.toFloat(), bounds.top.toFloat())
            c.scale(bounds.width() / 24f, bounds.height() / 24f)
            paint.color = color
            // Kind 0 draws a plus, 4 an X, 5 a left chevron, 6 three dots and 2 a rounded page
            // with three lines. Any unlisted kind draws a right chevron.
            when (kind) {
                0 -> {
                    c.drawLine(5f, 12f, 19f, 12f, paint)
                    c.drawLine(12f, 5f, 12f, 19f, paint)
                }
                1 -> {
                    c.drawLine(4f, 6f, 20f, 6f, paint)
                    c.drawRect(9f, 3f, 15f, 6f, paint)
                    c.drawRect(7f, 6f, 17f, 21f, paint)
                    c.drawLine(10f, 10f, 10f, 17f, paint)
                    c.drawLine(14f, 10f, 14f, 17f, paint)
                }
                2 -> {
                    c.drawRoundRect(5f, 2f, 19f, 22f, 2f, 2f, paint)
                    for (y in listOf(7f, 12f, 17f)) {
                        c.drawLine(8f, y, 16f, y, paint)
                    }
                }
                4 -> {
                    c.drawLine(5f, 5f, 19f, 19f, paint)
                    c.drawLine(19f, 5f, 5f, 19f, paint)
                }
                5 -> {
                    c.drawLine(15f, 5f, 8f, 12f, paint)
                    c.drawLine(8f, 12f, 15f, 19f, paint)
                }
                6 -> {
                    for (y in listOf(5f, 12f, 19f)) {
                        c.drawCircle(12f, y, 1f, paint)
                    }
                }
                else -> {
                    c.drawLine(9f, 5f, 16f, 12f, paint)
                    c.drawLine(16f, 12f, 9f, 19f, paint)
                }
            }
            c.restoreToCount(save)
        }

        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(filter: ColorFilter?) {
            paint.colorFilter = filter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    // Framework selection menus route through the panel's own clipboard actions.
    private val privateSelectionActions: ActionMode.Callback
        get() = object : ActionMode.Callback {
            // The menu is cleared and rebuilt on every prepare. Items are disabled rather than
            // removed, so the menu layout stays the same while their state follows the current
            // selection.
            private fun populate(menu: Menu) {
                menu.clear()
                val active = localInputActive && !localVoiceVisible
                listOf(
                    android.R.id.copy to "Copy",
                    android.R.id.cut to "Cut",
                    android.R.id.paste to "Paste",
                    android.R.id.selectAll to "Select all"
                ).forEach { (id, label) ->
                    menu.add(Menu.NONE, id, menu.size(), InterfaceText.text(context, label)).apply {
                        isEnabled =
                            active && when (id) {
                                android.R.id.selectAll -> editor.length() > 0
                                android.R.id.cut, android.R.id.copy -> hasSelection()
                                else -> true
                            }
                    }
                }
            }

            // Returning false stops the selection mode from starting while input is inactive or
            // the voice strip shows.
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                populate(menu)
                return localInputActive && !localVoiceVisible
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                populate(menu)
                return true
            }

            // Select all keeps the mode open and invalidates it, so the rebuilt menu enables Copy
            // and Cut for the new selection. Every other action closes it.
            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                localContextAction(item.itemId)
                if (item.itemId == android.R.id.selectAll) mode.invalidate() else mode.finish()
                return true
            }

            override fun onDestroyActionMode(mode: ActionMode) = Unit
        }

    /**
     * Plain-text paste is treated like paste. Select all reports true once it runs, and unknown
     * ids return false.
     */
    private fun localContextAction(id: Int): Boolean =
        if (!localInputActive || localVoiceVisible) false else when (id) {
            android.R.id.cut -> cutSelection()
            android.R.id.copy -> copySelection()
            android.R.id.paste, android.R.id.pasteAsPlainText -> pasteClipboard()
            android.R.id.selectAll -> {
                selectAll()
                true
            }
            else -> false
        }

    /**
     * Needs ready() as well as active input, so it returns null while searching. Dictation,
     * prediction and clipboard work through these targets never aim at the search field.
     */
    fun captureLocalInputTarget(): LocalInputTarget? =
        if (!localInputActive || !ready()) null
        else draft?.let { LocalInputTarget(it.id, revision, buffer()) }

    /**
     * Any edit, caret move, draft switch or adopted load between capture and use changes the id,
     * revision or buffer, so the stale target is refused.
     */
    fun validLocalInputTarget(target: LocalInputTarget): Boolean =
        ready() &&
            localInputActive &&
            draft?.id == target.id &&
            revision == target.revision &&
            buffer() == target.value

    /**
     * Blank text is refused, and an exception from NotepadEditing.insert counts as failure. The
     * result reports whether the editor really ended up holding the computed buffer, which fails
     * for example when the input filter rejects the change.
     */
    fun insertLocalDictation(target: LocalInputTarget, text: String): Boolean {
        if (!validLocalInputTarget(target) || text.isBlank()) return false
        val updated =
            runCatching { NotepadEditing.insert(target.value, text) }.getOrNull() ?: return false
        apply(updated)
        return ready() && buffer() == updated
    }

    /**
     * Refuses a stale target or an open voice strip. The replacement is computed from the target's
     * captured text and selection, not from the live editor.
     */
    fun replacePredictionToken(
        target: LocalInputTarget,
        token: String,
        replacement: String,
        reuseFollowingSpace: Boolean,
        verifiedMixed: Boolean = false
    ): Boolean {
        if (!validLocalInputTarget(target) || localVoiceVisible) return false
        // A null capture, meaning no usable source around the caret, ends with false before
        // anything changes.
        val exactSource =
            TranslationSourcePrediction.capture(
                target.text,
                target.start,
                target.end,
                20000
            ) ?: return false
        // verifiedMixed picks the verified-span replacement. Both paths give the same arguments
        // and fail with null.
        val updated =
            if (verifiedMixed) {
                TranslationSourcePrediction.replaceVerifiedSpan(
                    exactSource,
                    exactSource,
                    token,
                    replacement,
                    reuseFollowingSpace,
                    20000
                )
            } else {
                TranslationSourcePrediction.replace(
                    exactSource,
                    exactSource,
                    token,
                    replacement,
                    reuseFollowingSpace,
                    20000
                )
            } ?: return false
        apply(NotepadEditing.Buffer(updated.text, updated.start, updated.end))
        // Only text and selection start are compared, so a result whose selection end differs
        // still counts as applied.
        val applied =
            ready() &&
                editor.text.toString() == updated.text &&
                editor.selectionStart == updated.start
        // After a replacement that really happened, the typing helper drops its pronoun state.
        // When a following space was reused or added, it is told a separator was accepted.
        if (applied) {
            proseTyping.discardPronounProof()
            if (reuseFollowingSpace || replacement.endsWith(" ")) {
                proseTyping.acceptedSeparator(editor, buffer())
            }
        }
        return applied
    }

    /**
     * Ignored after dispose or while input is inactive. The message shows both in the strip and in
     * the status line.
     */
    fun renderLocalDictationStatus(
        message: String,
        phase: LocalVoicePhase = LocalVoicePhase.STOPPED,
        canStop: Boolean = false,
        canRetry: Boolean = true
    ) {
        if (disposed || !localInputActive) return
        voiceStrip.render(phase, message, canStop, canRetry)
        refreshFooter()
        updateEnabled()
        showMessage(message)
    }

    fun updateLocalDictationTelemetry(sample: VoiceCaptureTelemetry.Sample) {
        voiceStrip.updateTelemetry(sample)
    }

    /**
     * Hides the strip without telling the host. The strip's cancel callback and handleBack call
     * onVoiceCancel themselves.
     */
    fun dismissLocalDictation() {
        voiceStrip.dismiss()
        refreshFooter()
        updateEnabled()
    }

    /**
     * Refused while a request is in flight, a delete is pending or the menu is open, the same
     * states in which replaceCleanupTarget refuses.
     */
    fun captureCleanupTarget(): CleanupTarget? =
        if (!ready() || pendingDelete != null || menuOpen) null
        else
            draft?.let {
                CleanupTarget(
                    it.id,
                    revision,
                    buffer()
                )
            }

    /**
     * Every field of the target must still match, so any edit after capture rejects the cleanup
     * result instead of overwriting newer text.
     */
    fun replaceCleanupTarget(target: CleanupTarget, text: String): Boolean {
        if (!ready() ||
            pendingDelete != null ||
            menuOpen ||
            draft?.id != target.id ||
            revision != target.revision ||
            buffer() != target.value
        ) {
            return false
        }
        if (text.length > 20000) return false
        if (runCatching { requireValidUnicode(text) }.isFailure) return false
        // The caret goes to the end: a 42-character result leaves selection 42..42.
        apply(NotepadEditing.Buffer(text, text.length, text.length))
        // The normal draft limit still applies through the editor's filters.
        return ready() && editor.text.toString() == text
    }

    /**
     * An EditText with no selection reports -1. That is clamped to 0 so the buffer is always
     * usable by NotepadEditing.
     */
    private fun buffer(): NotepadEditing.Buffer {
        val source: EditText = if (browsing && searching) searchField else editor
        return NotepadEditing.Buffer(
            source.text.toString(),
            source.selectionStart.coerceAtLeast(0),
            source.selectionEnd.coerceAtLeast(0)
        )
    }

    /**
     * In search mode the text goes to the search field: anything over 128 characters is dropped
     * without a message, and no save or capture follows.
     */
    private fun apply(updated: NotepadEditing.Buffer) {
        if (disposed) return
        if (browsing && searching) {
            if (updated.text.length > 128) return
            searchField.setText(updated.text)
            searchField.setSelection(updated.start, updated.end)
            return
        }
        // Editor changes need ready(), so calls while busy or in list mode do nothing.
        if (!ready()) return
        // While rendering is set, the watchers skip their work. capture and scheduleSave then run
        // once below instead of once per internal callback.
        rendering = true
        try {
            // Replace only the changed span of the editor text.
            val target = editor.text
            if (target.toString() != updated.text) {
                // The common prefix and suffix are found and only the middle is replaced. For
                // "hello world" to "hello brave world": prefix 6, suffix 5, so replace(6, 6, new,
                // 6, 12) inserts "brave ".
                var prefix = 0
                val oldLength = target.length
                val newLength = updated.text.length
                while (prefix < oldLength &&
                    prefix < newLength &&
                    target[prefix] == updated.text[prefix]
                ) {
                    prefix++
                }
                var oldSuffix = oldLength
                var newSuffix = newLength
                var suffix = 0
                // The suffix is limited to what lies past the prefix on both strings, so the two
                // never overlap even when one text contains the other.
                while (
                    suffix < oldSuffix - prefix &&
                    suffix < newSuffix - prefix &&
                    target[oldSuffix - 1 - suffix] == updated.text[newSuffix - 1 - suffix]
                ) {
                    suffix++
                }
                oldSuffix -= suffix
                newSuffix -= suffix
                target.replace(prefix, oldSuffix, updated.text, prefix, newSuffix)
            }
            editor.setSelection(updated.start, updated.end)
        } finally {
            rendering = false
        }
        // Any change cancels a pending delete, captures the new state, queues a save and refreshes
        // the controls, in that order.
        cancelDelete()
        capture()
        scheduleSave()
        updateEnabled()
        // Focus is requested inside preserveEditorSelection, so taking focus cannot move the caret
        // just set.
        preserveEditorSelection { editor.requestFocus() }
        onEditorContextChanged?.invoke()
    }

    /**
     * True for a ready editor or for list-mode search, the two states in which the editing methods
     * accept input.
     */
    private fun inputReady(): Boolean =
        ready() || (!disposed && browsing && searching)

    /**
     * The search field is single-line, so newlines and tabs become spaces while searching. Editor
     * input keeps them.
     */
    fun append(value: String) {
        if (!inputReady()) return
        val searchText = if (searching) {
            value.replace("\n", " ").replace("\t", " ")
        } else {
            value
        }
        val updated = NotepadEditing.insert(buffer(), searchText)
        // A null from NotepadEditing.insert is reported with the draft-limit message, and the
        // buffer stays as it was.
        if (updated == null) {
            showMessage(InterfaceText.text(context, "Draft limit: 20,000 characters. Nothing was added."))
        } else {
            apply(updated)
        }
    }

    /**
     * forward deletes after the caret, and word widens the deletion to a word, as
     * NotepadEditing.delete decides.
     */
    fun backspace(forward: Boolean = false, word: Boolean = false) {
        if (!inputReady()) return
        apply(NotepadEditing.delete(buffer(), forward, word))
    }

    /**
     * horizontal is passed to NotepadEditing.move as given. word asks for word-wise movement.
     */
    fun move(horizontal: Int, word: Boolean = false) {
        if (!inputReady()) return
        apply(NotepadEditing.move(buffer(), horizontal, word))
    }

    /**
     * Collapses any selection to a caret at offset 0 or at the text length.
     */
    fun documentEdge(end: Boolean) {
        if (!inputReady()) return
        val current = buffer()
        val position = if (end) current.text.length else 0
        apply(current.copy(start = position, end = position))
    }

    /**
     * A second call does nothing. capture needs ready(), so it runs before disposed is set, and
     * does nothing if the panel is in list mode or busy.
     */
    fun dispose() {
        if (disposed) return
        main.removeCallbacks(saveLater)
        main.removeCallbacks(searchLater)
        if (draft != null) {
            capture()
            // The final save happens even with a save still queued. Failure is reported as a long
            // toast on the application context, because the panel itself is going away.
            if (savePending || savedRevision != revision) {
                repository.save(draft!!) { saved ->
                    if (!saved) {
                        Toast.makeText(
                            context.applicationContext,
                            InterfaceText.text(context, "Notepad could not save latest changes. Keep the app running and reopen Notepad to retry."),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
        // The host is told to cancel any voice capture before the voice callbacks are cleared.
        onVoiceCancel?.invoke()
        voiceStrip.dispose()
        onVoiceRequested = null
        onVoiceStop = null
        onVoiceCancel = null
        // Once disposed is set, ready() and localInputActive become false, so the refreshFooter
        // and updateEnabled calls below disable every control.
        disposed = true
        menuOpen = false
        pendingDelete = null
        refreshFooter()
        updateEnabled()
        onEditorContextChanged = null
        onCleanupRequested = null
        editor.selectionChanged = null
        editor.clearFocus()
    }

    /**
     * Changing visibility, enablement or focus can move the editor's caret. The selection is
     * restored afterwards, and rendering is set meanwhile so the selection listener does not
     * capture or save.
     */
    private fun preserveEditorSelection(operation: () -> Unit) {
        val start = editor.selectionStart
        val end = editor.selectionEnd
        val previousRendering = rendering
        rendering = true
        try {
            operation()
        } finally {
            // Restore the caret the change may have moved.
            try {
                // -1 means there was no selection and nothing is restored. Offsets are clamped
                // because the operation may have shortened the text.
                if (start >= 0 && end >= 0) {
                    editor.setSelection(
                        start.coerceAtMost(editor.length()),
                        end.coerceAtMost(editor.length())
                    )
                }
            } finally {
                // The earlier rendering value is put back, not cleared, so nested calls leave an
                // outer update still marked as rendering.
                rendering = previousRendering
            }
        }
    }

    /**
     * Sums header, footer, a 74 dp content allowance and status, plus one control height while the
     * search field shows.
     */
    fun minimumPanelHeightPx(): Int =
        headerHeight() + footerHeight() + dp(74) + statusHeight() + if (searching) controlHeight() else 0

    /**
     * Reuses the current layout params when present and otherwise creates match-parent width
     * params. Only the height changes.
     */
    fun setAvailableHeight(px: Int) {
        val params = layoutParams?.apply { height = px }
            ?: LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px)
        layoutParams = params
        requestLayout()
    }

    /**
     * The text is also set as the content description, so the live region announces the same words
     * shown.
     */
    fun showMessage(message: String) {
        if (disposed) return
        status.text = message
        status.contentDescription = message
    }

    /**
     * The footer must fit the tallest of a control, the voice strip and the action bar laid out at
     * the current width. Before the first measure, screen width minus padding stands in for that
     * width.
     */
    private fun footerHeight(): Int {
        val height = controlHeight()
        val voice = voiceStrip.preferredHeightPx()
        val actionHeight =
            actions.preferredHeightPx(
                actionWidthPx
                    ?: ((resources.configuration.screenWidthDp * resources.displayMetrics.density).toInt() -
                        paddingLeft -
                        paddingRight)
            )
        return max(height, max(voice, actionHeight))
    }

    /**
     * Runs before the children are measured, because it can change the header mode, button widths
     * and footer height they depend on.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        actionWidthPx = measuredWidth.coerceAtLeast(0)
        // Compact the header on narrow widths or at a font scale above 1.4x.
        val compact =
            measuredWidth < dp(320) ||
            resources.configuration.fontScale > 1.4f
        if (compact != compactHeader) {
            compactHeader = compact
            applyMode()
        }
        // Each listed button gets a fixed width from its text, padding and icon. For example, at
        // density 2 with 60 px of text, 40 px of padding and a 40 px icon plus 8 px gap, the width
        // is 148 px, never under 48 dp.
        listOf(
            draftPicker,
            browseNewButton,
            compactNewButton,
            emptyNewButton,
            newButton,
            deleteButton,
            insertButton,
            voiceButton,
            selectButton,
            copyButton,
            cutButton,
            pasteButton,
            newerButton,
            olderButton
        ).forEach { action ->
            // Keep icon, gap, and padding inside the measured width.
            val drawable = action.compoundDrawablesRelative[0]
            val iconWidth = drawable?.intrinsicWidth ?: 0
            val textWidth =
                ceil(action.paint.measureText(action.text.toString())).toInt()
            val width =
                max(
                    dp(48),
                    textWidth +
                    action.paddingLeft +
                    action.paddingRight +
                    iconWidth +
                    if (iconWidth > 0) action.compoundDrawablePadding else 0
                )
            val params = action.layoutParams
            params.width =
                if (action == emptyNewButton) {
                    // The empty-state button is capped at the panel width minus 24 dp, so its
                    // two-line label wraps instead of overflowing.
                    width.coerceAtMost(max(measuredWidth - dp(24), dp(48)))
                } else {
                    width
                }
            action.layoutParams = params
        }
        // The footer height must be current before the children are measured.
        if (footer.layoutParams.height != footerHeight()) {
            val params = footer.layoutParams
            params.height = footerHeight()
            footer.layoutParams = params
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * True when the notebook holds exactly one draft and that draft is empty.
     */
    private fun isBlankNotebook(): Boolean = draftCount == 1L && draft?.text?.isEmpty() == true

    /**
     * Switches the header text, create buttons, browse toolbar, footer, editor and list for the
     * current mode, keeping the editor's caret.
     */
    private fun applyMode() {
        preserveEditorSelection {
            heading.text =
                InterfaceText.text(
                    context,
                    when {
                        browsing -> "Notes"
                        compactHeader -> "Note"
                        else -> "Edit note"
                    }
                )
            subtitle.text =
                if (browsing) {
                    // A notebook with only one empty draft shows "Drafts · 0", matching the empty
                    // state loadPage shows for it.
                    InterfaceText.format(
                        context,
                        "Drafts \u00b7 %d",
                        if (isBlankNotebook()) 0L else draftCount
                    )
                } else {
                    InterfaceText.text(context, "Local draft")
                }
            draftPicker.visibility = if (browsing) View.GONE else View.VISIBLE
            browseNewButton.visibility = if (browsing && !compactHeader) View.VISIBLE else View.GONE
            compactNewButton.visibility = if (browsing && compactHeader) View.VISIBLE else View.GONE
            moreButton.visibility = if (browsing) View.GONE else View.VISIBLE
            refreshBrowseToolbar()
            footer.visibility = if (browsing) View.GONE else View.VISIBLE
            editor.visibility = if (browsing) View.GONE else View.VISIBLE
            browser.visibility = if (browsing) View.VISIBLE else View.GONE
            // The empty state is forced off in editor mode. In list mode, loadPage alone decides
            // whether it shows.
            if (!browsing) (emptyState.parent as View).visibility = View.GONE
            refreshFooter()
        }
    }

    private fun refreshBrowseToolbar() {
        browseToolbar.visibility = if (browsing) View.VISIBLE else View.GONE
    }

    /**
     * The footer shows in priority order: delete confirmation, then the more toolbar, then the
     * action bar. The action bar is made INVISIBLE rather than GONE, so the footer keeps its
     * height.
     */
    private fun refreshFooter() {
        preserveEditorSelection {
            confirmation.visibility =
                if (!browsing && pendingDelete != null) View.VISIBLE else View.GONE
            moreToolbar.visibility =
                if (browsing || !menuOpen || pendingDelete != null) View.GONE else View.VISIBLE
            actions.visibility =
                if (browsing || menuOpen || pendingDelete != null || localVoiceVisible) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }
            moreButton.contentDescription =
                InterfaceText.text(
                    context,
                    if (menuOpen) "Close note actions" else "More note actions"
                )
        }
    }

    /**
     * Opening or closing the menu drops a pending delete. Focus leaves the editor while its caret
     * is kept.
     */
    private fun toggleMore() {
        if (ready()) {
            pendingDelete = null
            menuOpen = !menuOpen
            preserveEditorSelection { editor.clearFocus() }
            refreshFooter()
            updateEnabled()
        }
    }

    /**
     * Also called from Done and before cleanup. Unlike toggleMore it does not check ready().
     */
    private fun hideMore() {
        menuOpen = false
        refreshFooter()
        updateEnabled()
    }

    /**
     * Steps back one level per press: voice strip, then in-flight request (swallowed), search,
     * delete confirmation, menu, editor to list. false means the panel is already at the list and
     * the host should handle back.
     */
    fun handleBack(): Boolean {
        if (disposed) return false
        if (localVoiceVisible) {
            dismissLocalDictation()
            onVoiceCancel?.invoke()
            return true
        }
        if (busy) return true
        if (searching) {
            searching = false
            searchField.visibility = View.GONE
            searchField.setText("")
            main.removeCallbacks(searchLater)
            updateEnabled()
            onEditorContextChanged?.invoke()
            loadPage()
            return true
        }
        if (pendingDelete != null) {
            cancelDelete()
            return true
        }
        if (menuOpen) {
            hideMore()
            return true
        }
        if (!browsing) {
            openBrowser()
            return true
        }
        return false
    }

    /**
     * A rounded fill with an optional one-pixel-dp outline in the border colour.
     */
    private fun surface(color: Int, outlined: Boolean = false): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(12).toFloat()
            if (outlined) setStroke(dp(1), border)
        }

    /**
     * The disabled state swaps the blue fill for a paler one and keeps other fills. A ripple is
     * laid over the state list.
     */
    private fun buttonBackground(fill: Int, outlined: Boolean = false): Drawable =
        StateListDrawable().apply {
            addState(
                intArrayOf(-android.R.attr.state_enabled),
                surface(if (fill == blue) 0xFFE2EAF5.toInt() else fill, outlined)
            )
            addState(intArrayOf(), surface(fill, outlined))
        }.let { RippleDrawable(ColorStateList.valueOf(0x220044AA), it, surface(0xFFFFFFFF.toInt())) }

    /**
     * Clicks after dispose are ignored for every button made here, unless the listener is later
     * replaced.
     */
    private fun button(label: String, action: () -> Unit): Button =
        Button(context).apply {
            text = label
            contentDescription = label
            isAllCaps = false
            textSize = 12f
            minimumHeight = controlHeight()
            minHeight = controlHeight()
            minimumWidth = dp(48)
            minWidth = dp(48)
            setPadding(dp(10), dp(4), dp(10), dp(4))
            isSingleLine = true
            setTextColor(
                ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                    intArrayOf(0xFF8C9DB3.toInt(), blue)
                )
            )
            background = buttonBackground(Color.TRANSPARENT)
            setOnClickListener { if (!disposed) action() }
        }

    /**
     * Primary buttons get bold white text and the blue background. Disabled text falls back to the
     * same grey as other buttons.
     */
    private fun stylePrimary(button: Button) {
        button.setTypeface(button.typeface, Typeface.BOLD)
        button.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(0xFF8C9DB3.toInt(), Color.WHITE)
            )
        )
        button.background = buttonBackground(blue)
    }

    /**
     * Copy and Cut need a non-empty selection, Select all needs text, and Paste needs only active
     * input. All of them are off while the voice strip shows.
     */
    private fun updateClipboardButtons() {
        val editable = localInputActive && !localVoiceVisible
        copyButton.isEnabled = editable && hasSelection()
        cutButton.isEnabled = copyButton.isEnabled
        selectButton.isEnabled = editable && editor.length() > 0
        pasteButton.isEnabled = editable
    }

    /**
     * Recomputes every control's enabled state in one place. It also notices when input turns
     * inactive and tears down a visible voice strip at that moment.
     */
    private fun updateEnabled() {
        preserveEditorSelection {
            val inputReady = ready()
            editor.isEnabled = inputReady
            draftPicker.isEnabled = inputReady
            moreButton.isEnabled = inputReady && !localVoiceVisible
            newButton.isEnabled = inputReady && menuOpen
            deleteButton.isEnabled = inputReady && menuOpen
            insertButton.isEnabled = localInputActive && !localVoiceVisible && editor.text.isNotEmpty()
            voiceButton.isEnabled = localInputActive && !localVoiceVisible
            updateClipboardButtons()
            // The list and create buttons need a loaded draft, because mutate saves the current
            // draft before switching.
            browser.isEnabled = browsing && !busy && draft != null
            val canCreate = !disposed && draft != null && browsing && !busy
            browseNewButton.isEnabled = canCreate
            compactNewButton.isEnabled = canCreate
            emptyNewButton.isEnabled = canCreate
            val active = localInputActive
            if (active != lastInputActive) {
                lastInputActive = active
                // Voice capture cannot outlive the input it targets, so losing active input
                // dismisses the strip and cancels on the host side.
                if (!active && localVoiceVisible) {
                    voiceStrip.dismiss()
                    refreshFooter()
                    onVoiceCancel?.invoke()
                }
                onEditorContextChanged?.invoke()
            }
        }
    }

    /**
     * Writes the draft into the editor with rendering set, so loading a draft is not captured back
     * as an edit and does not schedule a save.
     */
    private fun render() {
        val current = draft ?: return
        rendering = true
        try {
            editor.setText(current.text)
            editor.setSelection(current.selectionStart, current.selectionEnd)
        } finally {
            rendering = false
        }
        updateEnabled()
        onEditorContextChanged?.invoke()
    }

    private fun savedMessage(): String =
        InterfaceText.text(context, "Saved locally (Automatic)")

    /**
     * The revision bump makes every earlier target and save callback stale. A persisted load is
     * marked saved right away, and an unsaved one leaves savedRevision behind.
     */
    private fun adopt(loaded: NotepadRepository.Loaded) {
        draft = loaded.draft
        draftCount = loaded.count
        revision += 1
        if (loaded.persisted) savedRevision = revision
        render()
        if (loaded.persisted) showMessage(savedMessage())
    }

    /**
     * Only one initial load runs. It also serves as the retry when the first load failed and draft
     * is still null.
     */
    private fun loadInitialDraft() {
        if (disposed || busy || draft != null) return
        busy = true
        updateEnabled()
        repository.load { result ->
            if (disposed) return@load
            // busy is cleared before closeBrowser, which refuses to act while busy.
            busy = false
            updateEnabled()
            if (result.isSuccess) {
                val loaded = result.getOrThrow()
                // An unsaved loaded draft always opens in the editor, so it is visible while
                // saveNow retries storing it.
                if (startInEditor || !loaded.persisted) closeBrowser(false)
                adopt(loaded)
                if (!loaded.persisted) {
                    showMessage(InterfaceText.text(context, "Unsaved changes in memory \u00b7 retrying\u2026"))
                    saveNow()
                } else if (browsing) {
                    applyMode()
                    loadPage()
                }
            }
            if (result.isFailure) {
                showMessage(
                    InterfaceText.text(
                        context,
                        "Drafts could not load. Existing data was left untouched. Tap here to retry."
                    )
                )
            }
        }
    }

    /**
     * Does nothing when neither text nor selection changed. A selection-only change keeps the old
     * timestamp but still bumps revision.
     */
    private fun capture() {
        if (!ready()) return
        val current = draft ?: return
        val newText = editor.text.toString()
        val start = editor.selectionStart.coerceIn(0, newText.length)
        val end = editor.selectionEnd.coerceIn(0, newText.length)
        if (newText == current.text && start == current.selectionStart && end == current.selectionEnd) {
            return
        }
        draft = current.copy(
            text = newText,
            updated = if (newText == current.text) current.updated else System.currentTimeMillis(),
            selectionStart = start,
            selectionEnd = end
        )
        revision += 1
    }

    /**
     * Each call replaces the queued save, so continuous typing saves 350 ms after the last change.
     * The attempt bump makes any in-flight saveNow result stale.
     */
    private fun scheduleSave() {
        saveAttempt += 1
        main.removeCallbacks(saveLater)
        savePending = true
        showMessage(InterfaceText.text(context, "Saving locally\u2026"))
        main.postDelayed(saveLater, 350L)
    }

    /**
     * Captures first, so the saved draft includes edits since the last watcher run. snapshot and
     * attempt tie the callback to exactly this save.
     */
    private fun saveNow() {
        if (!ready()) return
        main.removeCallbacks(saveLater)
        savePending = false
        capture()
        val current = draft ?: return
        val snapshot = revision
        val attempt = ++saveAttempt
        showMessage(InterfaceText.text(context, "Saving locally\u2026"))
        repository.save(current) { saved ->
            // Ignore results of saves that a later edit or save has superseded.
            if (disposed || snapshot != revision || attempt != saveAttempt) return@save
            // A success only marks the snapshot revision saved. A late success cannot mark newer
            // edits as saved, because of the check above.
            if (saved) {
                savedRevision = snapshot
                if (!busy && !browsing) showMessage(savedMessage())
            } else if (!busy && !browsing) {
                savedRevision = -1L
                showMessage(InterfaceText.text(context, "Not saved. Keep this open; tap here to retry."))
            }
        }
    }

    /**
     * Tapping the status retries whatever failed: the first load, an editor save, or in list mode
     * a save followed by reloading the same page.
     */
    private fun retryStatus() {
        if (disposed || busy) return
        if (draft == null) {
            loadInitialDraft()
            return
        }
        if (!browsing) {
            saveNow()
            return
        }
        if (savedRevision == revision) {
            loadPage(pageBefore, pageAfter)
            return
        }
        val current = draft ?: return
        val snapshot = revision
        saveAttempt += 1
        busy = true
        updateEnabled()
        showMessage(InterfaceText.text(context, "Saving locally\u2026"))
        repository.save(current) { saved ->
            if (disposed) return@save
            busy = false
            // The page reloads only if the save covered the current revision. A revision bumped
            // meanwhile is reported as not saved.
            if (saved && snapshot == revision) {
                savedRevision = snapshot
                updateEnabled()
                loadPage(pageBefore, pageAfter)
            } else {
                savedRevision = -1L
                updateEnabled()
                showMessage(InterfaceText.text(context, "Not saved. Draft unchanged; tap here to retry."))
            }
        }
    }

    /**
     * Saves the current draft, then runs operation with a callback for the repository result.
     * Switching drafts never goes ahead while the current draft is unsaved. showList returns to
     * the list afterwards, as deletion does.
     */
    private fun mutate(
        showList: Boolean = false,
        operation: ((Result<NotepadRepository.Loaded>) -> Unit) -> Unit
    ) {
        if (disposed || busy || draft == null) return
        capture()
        main.removeCallbacks(saveLater)
        savePending = false
        val current = draft ?: return
        val snapshot = revision
        saveAttempt += 1
        busy = true
        updateEnabled()
        showMessage(InterfaceText.text(context, "Saving locally\u2026"))
        repository.save(current) { saved ->
            if (disposed) return@save
            if (!saved) {
                savedRevision = -1L
                busy = false
                updateEnabled()
                showMessage(InterfaceText.text(context, "Not saved. Draft unchanged; try opening or creating a note again."))
                return@save
            }
            savedRevision = snapshot
            // busy stays true across the save and the operation, so no other request can start
            // between them.
            operation onResult@{ result ->
                if (disposed) return@onResult
                busy = false
                if (result.isSuccess) {
                    val loaded = result.getOrThrow()
                    // busy was cleared just above, so closeBrowser can switch to the editor before
                    // the new draft is adopted and shown.
                    closeBrowser(false)
                    cancelDelete()
                    adopt(loaded)
                    if (showList) showBrowser()
                }
                if (result.isFailure) {
                    updateEnabled()
                    showMessage(InterfaceText.text(context, "Could not change drafts. Your current draft is safe; try again."))
                }
            }
        }
    }

    /**
     * Enters list mode only after the current draft is saved. On failure the editor stays open
     * with a retry message.
     */
    private fun openBrowser() {
        if (!ready()) return
        capture()
        cancelDelete()
        main.removeCallbacks(saveLater)
        savePending = false
        val current = draft ?: return
        val snapshot = revision
        saveAttempt += 1
        busy = true
        updateEnabled()
        showMessage(InterfaceText.text(context, "Saving locally\u2026"))
        repository.save(current) { saved ->
            if (disposed) return@save
            busy = false
            if (!saved) {
                savedRevision = -1L
                updateEnabled()
                showMessage(InterfaceText.text(context, "Not saved. Keep this open; tap here to retry."))
                return@save
            }
            savedRevision = snapshot
            showBrowser()
        }
    }

    /**
     * Resets the menu and delete state and clears editor focus, then loads the first page in the
     * current sort order.
     */
    private fun showBrowser() {
        browsing = true
        menuOpen = false
        pendingDelete = null
        preserveEditorSelection { editor.clearFocus() }
        applyMode()
        updateEnabled()
        onEditorContextChanged?.invoke()
        loadPage()
    }

    /**
     * Turns search off, cancels queued searches, drops the page rows and invalidates any page load
     * in flight. showStatus false leaves the status line to the caller.
     */
    private fun closeBrowser(showStatus: Boolean = true) {
        if (disposed || busy) return
        searching = false
        searchField.visibility = View.GONE
        searchField.setText("")
        main.removeCallbacks(searchLater)
        browsing = false
        // The counter bump makes a page callback that arrives after leaving list mode find a
        // mismatch and stop.
        pageRequest += 1L
        pageRows = emptyList()
        browser.adapter = null
        newerButton.visibility = View.GONE
        olderButton.visibility = View.GONE
        menuOpen = false
        pendingDelete = null
        applyMode()
        updateEnabled()
        onEditorContextChanged?.invoke()
        if (!showStatus) return
        if (savedRevision == revision) showMessage(savedMessage())
        else {
            showMessage(InterfaceText.text(context, "Saving locally\u2026"))
            saveNow()
        }
    }

    /**
     * One page load at a time, each numbered by pageRequest. The query is read from the search
     * field when the load starts.
     */
    private fun loadPage(before: Long? = null, after: Long? = null) {
        if (disposed || !browsing || busy) return
        val request = ++pageRequest
        pageBefore = before
        pageAfter = after
        busy = true
        updateEnabled()
        newerButton.isEnabled = false
        olderButton.isEnabled = false
        showMessage(InterfaceText.text(context, "Loading draft titles\u2026"))
        val query = if (searching) searchField.text.toString() else ""
        repository.page(before, after, query, ascending) { result ->
            if (disposed || !browsing || request != pageRequest) return@page
            busy = false
            updateEnabled()
            // If the search text changed while loading, this result is thrown away and the latest
            // text is loaded. busy was cleared first, so the new load can start.
            if (query != if (searching) searchField.text.toString() else "") {
                loadPage()
                return@page
            }
            if (result.isSuccess) {
                val page = result.getOrThrow()
                // A notebook holding only the current blank draft shows the empty state.
                val hideBlankSelection = query.isEmpty() &&
                    isBlankNotebook() &&
                    page.rows.size == 1 &&
                    page.rows[0].id == draft?.id
                // When the blank-notebook case applies, no rows are kept, so tapping where the row
                // was does nothing.
                pageRows = if (hideBlankSelection) emptyList() else page.rows
                val showEmpty = hideBlankSelection
                (emptyState.parent as View).visibility = if (showEmpty) View.VISIBLE else View.GONE
                emptyState.visibility = if (showEmpty) View.VISIBLE else View.GONE
                browser.visibility = if (showEmpty) View.GONE else View.VISIBLE
                // A new adapter per page reads pageRows by position. Recycled views are reused
                // only when they are TextViews.
                browser.adapter = object : BaseAdapter() {
                    override fun getCount(): Int = pageRows.size

                    override fun getItem(position: Int): Any = pageRows[position]

                    override fun getItemId(position: Int): Long = position.toLong()

                    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
                        ((convertView as? TextView) ?: TextView(context)).apply {
                            text = pageRows[position].label
                            textSize = 14f
                            setTextColor(ink)
                            isSingleLine = true
                            ellipsize = TextUtils.TruncateAt.END
                            gravity = Gravity.CENTER_VERTICAL
                            minHeight = controlHeight()
                            setPadding(dp(12), 0, dp(12), 0)
                            background = surface(Color.WHITE, true)
                            setCompoundDrawablesRelativeWithIntrinsicBounds(NoteIcon(2, blue), null, null, null)
                            compoundDrawablePadding = dp(8)
                        }
                }
                // Paging buttons show and enable only in the directions the repository reports.
                newerButton.isEnabled = page.hasNewer
                olderButton.isEnabled = page.hasOlder
                newerButton.visibility = if (page.hasNewer) View.VISIBLE else View.GONE
                olderButton.visibility = if (page.hasOlder) View.VISIBLE else View.GONE
                newerButton.text = proLabel("Previous", "Pr\u00e9c\u00e9dent")
                olderButton.text = proLabel("Next", "Suivant")
                refreshBrowseToolbar()
                showMessage(
                    when {
                        query.isNotEmpty() ->
                            proLabel(
                                "${pageRows.size} matching notes on this page",
                                "${pageRows.size} notes correspondantes sur cette page"
                            )
                        showEmpty -> InterfaceText.text(context, "Your notes stay on this device.")
                        // Outside search and the empty state, the status reports whether the
                        // current draft's latest revision is saved.
                        savedRevision == revision -> savedMessage()
                        else -> InterfaceText.text(context, "Not saved. Open a draft to retry.")
                    }
                )
                requestLayout()
            }
            if (result.isFailure) {
                showMessage(InterfaceText.text(context, "Could not load drafts. Tap here to retry."))
            }
        }
    }

    /**
     * From the list it needs a loaded draft and no request in flight. From the menu it needs a
     * ready editor with the menu open. In a blank notebook, the list reselects the existing empty
     * draft instead of creating a second one.
     */
    private fun newDraft(fromBrowser: Boolean = false) {
        // In a blank notebook, reopen the blank draft instead of creating another one.
        if (if (fromBrowser) disposed || draft == null || !browsing || busy else !ready() || !menuOpen) return
        mutate { done ->
            if (fromBrowser && isBlankNotebook()) repository.select(draft!!.id, done) else repository.create(done)
        }
    }

    /**
     * ready() guarantees draft is non-null here. The menu closes so the footer can show the
     * confirmation row in its place.
     */
    private fun confirmDelete() {
        if (!ready() || !menuOpen) return
        pendingDelete = draft!!.id
        menuOpen = false
        refreshFooter()
        updateEnabled()
        preserveEditorSelection { editor.clearFocus() }
    }

    /**
     * Closes the menu as well, so the footer returns to the action bar.
     */
    private fun cancelDelete() {
        pendingDelete = null
        menuOpen = false
        refreshFooter()
        updateEnabled()
    }

    /**
     * Deletion goes ahead only if the confirmed id still names the current draft in a ready
     * editor. Otherwise the confirmation is dropped.
     */
    private fun deleteConfirmed() {
        val id = pendingDelete ?: return
        val current = draft ?: return
        if (!ready() || id != current.id) {
            cancelDelete()
            return
        }
        cancelDelete()
        // mutate saves the draft before deleting it. showList then returns to the list instead of
        // the draft the repository hands back.
        mutate(showList = true) { done -> repository.delete(id, done) }
    }

    /**
     * Clears the typing helper's state without touching the editor.
     */
    fun cancelLocalProseTyping() {
        proseTyping.clear()
    }

    /**
     * Without a usable target, as in search mode, the text goes through append and false is
     * returned. The typing helper applies its result only while the captured target is still
     * valid.
     */
    internal fun typeLocalProse(
        value: String,
        physical: Boolean,
        now: Long,
        options: LocalProseTyping.Options
    ): Boolean {
        val target = captureLocalInputTarget()
            ?: return append(value).let { false }
        return proseTyping.type(
            editor,
            target.value,
            value,
            physical,
            now,
            options
        ) {
            if (validLocalInputTarget(target)) {
                apply(it)
                // The callback reports success only if the editor ended up holding the exact
                // buffer the helper computed.
                ready() && buffer() == it
            } else {
                false
            }
        }
    }

    /**
     * Refuses when there is no target, so search-mode backspace needs backspace() instead.
     */
    fun localProseBackspace(enabled: Boolean): Boolean {
        val target = captureLocalInputTarget() ?: return false
        return proseTyping.backspace(editor, target.value, enabled) {
            if (validLocalInputTarget(target)) {
                apply(it)
                ready() && buffer() == it
            } else {
                false
            }
        }
    }

    /**
     * Empties the draft or the search text, whichever is the current input.
     */
    fun clearField() {
        if (localInputActive && inputReady()) apply(NotepadEditing.Buffer("", 0, 0))
    }

    /**
     * Selects the whole text of the current input target.
     */
    fun selectAll() {
        if (!inputReady()) return
        val buffer = buffer()
        apply(buffer.copy(start = 0, end = buffer.text.length))
    }

    fun copySelection(): Boolean {
        return copyOrCut(false)
    }

    fun cutSelection(): Boolean {
        return copyOrCut(true)
    }

    /**
     * The clipboard is written first and read back. A copy counts as confirmed only if the clip
     * holds exactly one item with the selected text.
     */
    private fun copyOrCut(cut: Boolean): Boolean {
        if (!localInputActive || localVoiceVisible) return false
        val target = captureLocalInputTarget() ?: return false
        val selection = NotepadEditing.selection(target.value)
        if (selection == null) {
            showMessage(InterfaceText.text(context, "Select text first, or tap Select all."))
            return false
        }
        // Copy first and read the clipboard back; only a confirmed copy may cut.
        val copied = try {
            val clipboard =
                context.getSystemService(ClipboardManager::class.java) ?: return false
            clipboard.setPrimaryClip(ClipData.newPlainText("Note", selection.text))
            clipboard.primaryClip?.takeIf { it.itemCount == 1 }?.getItemAt(0)?.text?.toString() == selection.text
        } catch (_: RuntimeException) {
            false
        }
        if (!copied) {
            showMessage(
                InterfaceText.text(
                    context,
                    "Clipboard copy could not be confirmed. Your note is unchanged."
                )
            )
            return false
        }
        if (cut) {
            // The target is checked again before removing text, so a cut never applies to text
            // that changed after capture.
            if (!validLocalInputTarget(target) || localVoiceVisible) return false
            apply(selection.afterCut)
        }
        showMessage(
            InterfaceText.text(
                context,
                if (cut) {
                    "Selected text cut to clipboard."
                } else {
                    "Selected text copied to clipboard."
                }
            )
        )
        return true
    }

    /**
     * Sensitive clips, empty clips, clips with several items and items carrying a URI or intent
     * are all refused. Any runtime failure leaves the note unchanged with a message.
     */
    fun pasteClipboard(): Boolean {
        if (!localInputActive || localVoiceVisible) return false
        val target = captureLocalInputTarget() ?: return false
        val updated = try {
            val clipboard =
                context.getSystemService(ClipboardManager::class.java)
            val clip = clipboard?.primaryClip
            // Do not keep text the clipboard marks as sensitive.
            if (clip?.description?.extras?.getBoolean("android.content.extra.IS_SENSITIVE", false) == true) {
                showMessage(InterfaceText.text(context, "Sensitive clipboard text cannot be saved in Notes."))
                return false
            }
            // Only a single plain-text item is accepted. For example, a clip with two items or a
            // URI item is treated as having no text.
            val value = clip?.takeIf { it.itemCount == 1 }
                ?.getItemAt(0)
                ?.takeIf { it.uri == null && it.intent == null }
                ?.text
            if (value.isNullOrEmpty()) {
                showMessage(InterfaceText.text(context, "Clipboard has no text to paste."))
                return false
            }
            // A clip longer than 20000 characters is refused before insert is tried.
            if (value.length > 20000) {
                showMessage(InterfaceText.text(context, "Draft limit: 20,000 characters. Nothing was added."))
                return false
            }
            // An IllegalArgumentException from insert is reported as unsupported text, and a null
            // result as the draft limit.
            val inserted = try {
                NotepadEditing.insert(target.value, value.toString())
            } catch (_: IllegalArgumentException) {
                showMessage(InterfaceText.text(context, "Unsupported text was not added."))
                return false
            }
            inserted ?: run {
                showMessage(InterfaceText.text(context, "Draft limit: 20,000 characters. Nothing was added."))
                return false
            }
        } catch (_: RuntimeException) {
            showMessage(InterfaceText.text(context, "Android did not allow clipboard access. Your note is unchanged."))
            return false
        }
        // The clipboard read happens between capture and apply, so the target is checked again
        // before anything changes.
        if (!validLocalInputTarget(target) || localVoiceVisible) return false
        apply(updated)
        // Reports whether the current buffer matches the computed paste, so a change the editor
        // filter rejected returns false.
        return buffer() == updated
    }
}
