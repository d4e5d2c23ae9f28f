/*
 * Builds an input-method panel with Write, Translate and History tabs over two local editors,
 * sends their text to a text AI model through AiClient and shows the reply with buttons to apply,
 * insert, copy or save it. A send checks text, access and model, prepares a guarded request, parks
 * a closure in pending and calls ask; the service answers through routed, which runs that closure,
 * and the reply comes back through finish to showResult. Both editors share one undo history and
 * save unsent drafts on each edit. The loading flag keeps programmatic text out of undo and draft
 * saving, while restoring keeps it out of undo only. Live Translate reuses send with a token from
 * liveState so stale replies are dropped, and after closePanel the closed flag makes sends and
 * callbacks return early.
 */
package com.braberia.speedkeyboard.ai

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.braberia.speedkeyboard.core.ai.AiAction
import com.braberia.speedkeyboard.core.ai.AiApplyPolicy
import com.braberia.speedkeyboard.core.ai.AiChatMessage
import com.braberia.speedkeyboard.core.ai.AiEditGuard
import com.braberia.speedkeyboard.core.ai.AiError
import com.braberia.speedkeyboard.core.ai.AiFieldSnapshot
import com.braberia.speedkeyboard.core.ai.AiModelChoice
import com.braberia.speedkeyboard.core.ai.AiPreparedRequest
import com.braberia.speedkeyboard.core.ai.AiProtocolException
import com.braberia.speedkeyboard.core.ai.AiProvider
import com.braberia.speedkeyboard.core.ai.AiReplacementPlan
import com.braberia.speedkeyboard.core.ai.AiReplyDrafts
import com.braberia.speedkeyboard.core.ai.AiRequest
import com.braberia.speedkeyboard.core.ai.AiResult
import com.braberia.speedkeyboard.core.ai.AiRoute
import com.braberia.speedkeyboard.core.ai.AiTone
import com.braberia.speedkeyboard.core.ai.AiWriteProse
import com.braberia.speedkeyboard.core.ai.AiWritingFormat
import com.braberia.speedkeyboard.core.ai.AiWritingOptions
import com.braberia.speedkeyboard.core.ai.LiveTranslationState
import com.braberia.speedkeyboard.core.ai.LocalEditorSnapshot
import com.braberia.speedkeyboard.core.ai.LocalEditorUndoHistory
import com.braberia.speedkeyboard.core.ai.TranslationDraft
import com.braberia.speedkeyboard.core.ai.WriteActionSelection
import com.braberia.speedkeyboard.core.ai.WriteClipboardPaste
import com.braberia.speedkeyboard.core.ai.WriteReviewState
import com.braberia.speedkeyboard.core.notepad.NotepadEditing
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.preview.CustomerAccess
import com.braberia.speedkeyboard.settings.SettingsStore
import java.util.UUID
import java.util.concurrent.Executor

/**
 * The keyboard's AI panel: Write and Translate over a local editor, review of the reply, then
 * Apply over the captured selection (only while the field is unchanged), Insert, Copy or Save to
 * Notes; Write and translation history. Every Send passes CustomerAccess first.
 *
 * The service supplies the field: readField gives its current snapshot, replace commits a plan
 * over it and insert types text at the cursor. Each send first asks the service (ask), which
 * answers through routed with the route to send on.
 */
class AiPanel(
    context: Context,
    private val session: Long,
    private val readField: () -> AiFieldSnapshot?,
    private val policy: AiApplyPolicy,
    private val replace: (AiReplacementPlan) -> Boolean,
    private val insert: (String) -> Unit,
    private val close: () -> Unit,
    translate: Boolean = false,
    private val isActive: () -> Boolean = { true },
    private val ask: (AiAction, String, String, String) -> Any?,
    private val client: AiClient = AiClient(context) { it == session && isActive() },
) : LinearLayout(context) {
    /** A snapshot of the local editor, taken before an edit that completes later (clipboard picker). */
    class LocalTarget internal constructor(internal val editor: EditText, internal val value: LocalEditorSnapshot) {
        /**
         * Prints a fixed string, so logging a target never shows the captured editor text.
         */
        override fun toString(): String = "AiLocalTarget([redacted])"
    }

    private val main = Handler(Looper.getMainLooper())
    // Runs each task by posting it to the main looper; TranslationHistorySession gets it so its
    // snapshot callback can touch views.
    private val ui = Executor { main.post(it) }
    private val options = SettingsStore(context).load().ai
    private val routing = AiRoutingStore(context)
    // Captured once, from the field as it was when the panel opened. When it is null, prepared
    // stays null, so Apply is never offered and both editors start empty.
    private val guard = AiEditGuard.capture(readField(), policy)
    private val drafts = AndroidAiUnsentDraftStore.get(context)
    private val writeHistory = AndroidAiWriteHistoryStore(context)
    private val notes: AiResultNotesStore = AndroidAiResultNotesStore(context)
    private val live: LivePreferenceStore = AndroidLivePreferenceStore(context)
    private val liveState = LiveTranslationState()
    private val selection = WriteActionSelection()
    private val review = WriteReviewState()
    private val translation = TranslationDraft()
    private val undo = LocalEditorUndoHistory()
    private var tone = AiTone.ORIGINAL
    private var format = AiWritingFormat.ORIGINAL
    // Set on each non-translate send and null for translations; showResult offers Apply only while
    // it is non-null, and a successful apply clears it.
    private var prepared: AiPreparedRequest? = null
    // Holds the send that waits for routed. Each send replaces it, so only the latest request goes
    // out when the route arrives.
    private var pending: ((AiRoute) -> Unit)? = null
    // Key for Save to Notes: the request id of the last reply, or the id of a restored history
    // entry; empty until either exists.
    private var resultId = ""
    // Null means there is no result, and show then keeps the result pane hidden.
    private var result: String? = null
    private var resultAction = AiAction.DRAFT
    // Set when a saved thread is opened; send attaches it only to a Draft sent with default
    // writing options.
    private var threadHistory: List<AiChatMessage> = emptyList()
    // Only the latest completed translation is kept; closePanel writes it to translation history.
    private var lastTranslation: TranslationHistoryEntry? = null
    // While true, the editor watcher skips undo recording; set turns it on only for writes that
    // must not enter history.
    private var restoring = false
    // Starts true so the text set during init records no undo and saves no draft; init clears it
    // at its end.
    private var loading = true
    private var closed = false
    // Each draft slot is restored at most once: restoreDrafts removes a slot as soon as its saved
    // draft is ready.
    private val restorable = AiUnsentDraftSlot.entries.toMutableSet()
    // Calls restoreDrafts whenever the draft store reports a change, which covers drafts that
    // finish loading after init; closePanel closes this listener.
    private val draftListener = drafts.addListener { restoreDrafts() }

    private val status = TextView(context)
    private val writeEditor = editor("ai-write-editor", "Write or paste the text to work on")
    private val translateEditor = editor("ai-translate-editor", "Text to translate")
    private val sourceLanguage = EditText(context).apply { hint = tr("From (automatic)"); isSingleLine = true; tag = "ai-source-language" }
    private val targetLanguage = EditText(context).apply { hint = tr("To"); isSingleLine = true; tag = "ai-target-language" }
    private val bilingual = CheckBox(context).apply { text = tr("Bilingual"); tag = "ai-bilingual" }
    private val liveBox = CheckBox(context).apply { text = tr("Live Translate"); tag = "ai-live" }
    private val actions = LinearLayout(context)
    // Cycles to the next tone on each click; the modulo wraps the last entry back to the first.
    private val toneButton = button("", "ai-tone") { tone = AiTone.entries[(tone.ordinal + 1) % AiTone.entries.size]; renderOptions() }
    private val formatButton = button("", "ai-format") { format = AiWritingFormat.entries[(format.ordinal + 1) % AiWritingFormat.entries.size]; renderOptions() }
    private val writePane = LinearLayout(context).apply { orientation = VERTICAL; tag = "ai-write-pane" }
    private val translatePane = LinearLayout(context).apply { orientation = VERTICAL; tag = "ai-translate-pane" }
    private val resultPane = LinearLayout(context).apply { orientation = VERTICAL; tag = "ai-result-pane" }
    private val resultText = TextView(context).apply { setTextIsSelectable(true); tag = "ai-result" }
    private val resultButtons = LinearLayout(context)
    private val historyPane = LinearLayout(context).apply { orientation = VERTICAL; tag = "ai-history-pane" }
    private val translationList = LinearLayout(context).apply { orientation = VERTICAL }
    // Each snapshot from the translation history store redraws the list through
    // renderTranslations.
    private val translations = TranslationHistorySession(AndroidTranslationHistoryStore(context), AiWriteHistoryIo, ui) { snapshot, _ ->
        renderTranslations(snapshot)
    }
    // History tab for Write results; its callbacks are allowed only while the panel is open and
    // the service reports it active.
    private val historyView = AiWriteHistoryPane(
        context,
        store = writeHistory,
        allowed = { !closed && isActive() },
        copy = ::copy,
        canRestore = { true },
        restore = { entry ->
            writeEditor.setText(entry.messages.first().text)
            review.start(entry.messages.first().text)
            review.complete()
            resultId = entry.id
            showResult(AiAction.DRAFT, entry.messages[1].text)
            showWrite()
            true
        },
        returnToWrite = ::showWrite,
        revealTop = {},
        threadDrafts = AndroidAiWriteThreadDraftStore(context),
        threadStore = AndroidAiWriteConversationStore(context),
        openThread = { item, entry, _ ->
            threadHistory = entry?.messages.orEmpty()
            selection.select(AiAction.DRAFT)
            writeEditor.setText(item.prompt)
            showWrite()
        },
    )
    // Posted with a delay by scheduleLive and removed on pause or close; it runs liveDue on the
    // main thread.
    private val liveTick = Runnable { liveDue() }

    init {
        orientation = VERTICAL
        tag = "ai-panel"
        setBackgroundColor(Color.rgb(246, 249, 255))
        // The system does not save or restore this view's state.
        isSaveEnabled = false
        addView(LinearLayout(context).apply {
            addView(button("Write", "ai-tab-write") { showWrite() })
            addView(button("Translate", "ai-tab-translate") { showTranslate() })
            addView(button("History", "ai-tab-history") { showHistory() })
            addView(button("Close", "ai-close") { closePanel() })
        })
        status.tag = "ai-status"
        addView(status)
        val body = LinearLayout(context).apply { orientation = VERTICAL }
        // The scroll view gets weight 1 with zero height, so it fills the space left below the tab
        // row and status line.
        addView(ScrollView(context).apply { addView(body) }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        // Buttons are added in the order of WriteActionSelection.available; renderOptions relies
        // on that order to match child index to action.
        for (action in WriteActionSelection.available) {
            actions.addView(button(label(action), "ai-action-${action.name.lowercase()}") {
                selection.select(action); renderOptions()
            })
        }
        writePane.addView(HorizontalScrollView(context).apply { addView(actions) })
        writePane.addView(LinearLayout(context).apply { addView(toneButton); addView(formatButton) })
        writePane.addView(writeEditor)
        writePane.addView(LinearLayout(context).apply {
            addView(button("Paste", "ai-paste") { paste() })
            addView(button("Undo", "ai-undo") { undoRedo(true) })
            addView(button("Redo", "ai-redo") { undoRedo(false) })
            addView(button("Send", "ai-send") { sendWrite() })
        })
        translatePane.addView(LinearLayout(context).apply {
            addView(sourceLanguage, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(targetLanguage, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        })
        translatePane.addView(LinearLayout(context).apply { addView(bilingual); addView(liveBox) })
        translatePane.addView(translateEditor)
        translatePane.addView(button("Translate", "ai-send-translate") { sendTranslate() })
        // setLive may uncheck the box again, which calls this listener once more with false.
        liveBox.setOnCheckedChangeListener { _, checked -> setLive(checked) }
        resultPane.addView(resultText)
        resultPane.addView(HorizontalScrollView(context).apply { addView(resultButtons) })
        resultPane.visibility = GONE
        historyPane.addView(historyView)
        historyPane.addView(TextView(context).apply { text = tr("Translation history") })
        historyPane.addView(translationList)
        historyPane.visibility = GONE
        body.addView(writePane)
        body.addView(translatePane)
        body.addView(resultPane)
        body.addView(historyPane)

        // Both editors are seeded from the guard's preview while loading is still true, so neither
        // seed counts as an edit.
        writeEditor.setText(guard?.sourcePreview.orEmpty())
        translateEditor.setText(guard?.sourcePreview.orEmpty())
        // A ready draft only fills an empty editor, but its slot is used up either way, so a
        // seeded preview takes precedence over a saved draft for good.
        restoreDrafts()
        renderOptions()
        if (translate) showTranslate() else showWrite()
        // Translation history loads after the views exist; its callback then fills
        // translationList.
        translations.load()
        loading = false
    }

    private fun tr(english: String) = InterfaceText.text(context, english)

    // Builds a label from the enum name, e.g. REPLY_DRAFTS becomes "reply drafts", then "Reply
    // drafts", and is then translated.
    private fun label(action: AiAction) = tr(action.name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() })

    private fun button(text: String, purpose: String, click: () -> Unit) = Button(context).apply {
        this.text = tr(text)
        isAllCaps = false
        tag = purpose
        setOnClickListener { click() }
    }

    // Local editor: autofill and saved state are off, and a watcher turns each change into one
    // undo step and a draft save.
    private fun editor(purpose: String, hint: String) = EditText(context).apply {
        tag = purpose
        this.hint = tr(hint)
        minLines = 3
        isSaveEnabled = false
        importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO
        addTextChangedListener(object : TextWatcher {
            private var before: LocalEditorSnapshot? = null
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // The state before each change is taken here, so the undo step holds the exact
                // text and selection that the change replaced.
                before = snapshot(this@apply)
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) {
                // Without a before-state there is nothing to record, so the change is ignored.
                val old = before ?: return
                if (!restoring && !loading) {
                    // A cursor move since the last edit keeps the history while the text is unchanged.
                    undo.updateSelection(this@apply, old)
                    undo.record(this@apply, old, snapshot(this@apply))
                }
                // Runs even while restoring, so undo and redo still update the draft and Live
                // Translate; edited itself returns while loading.
                edited(this@apply)
            }
        })
    }

    // An editor without a selection reports -1, which is clamped to 0 so the snapshot always holds
    // valid offsets.
    private fun snapshot(editor: EditText) =
        LocalEditorSnapshot(editor.text.toString(), editor.selectionStart.coerceAtLeast(0), editor.selectionEnd.coerceAtLeast(0))

    private fun set(editor: EditText, value: LocalEditorSnapshot, record: Boolean) {
        // Only writes that must stay out of undo set restoring, and finally clears it even if
        // setText or setSelection throws.
        restoring = !record
        try {
            editor.setText(value.text)
            // Both ends are clamped to the new text length, so a stale selection cannot throw. For
            // example, selection 5..9 over a 6-character text becomes 5..6.
            editor.setSelection(value.selectionStart.coerceIn(0, value.text.length), value.selectionEnd.coerceIn(0, value.text.length))
        } finally {
            restoring = false
        }
    }

    private fun say(english: String) {
        status.text = tr(english)
    }

    private fun show(write: Boolean, translate: Boolean, history: Boolean) {
        writePane.visibility = if (write) VISIBLE else GONE
        translatePane.visibility = if (translate) VISIBLE else GONE
        historyPane.visibility = if (history) VISIBLE else GONE
        // The result pane follows result, not the tab, so a reply stays visible when switching
        // between Write and Translate but hides on History.
        resultPane.visibility = if (!history && result != null) VISIBLE else GONE
        // Opening or closing the Write history pane follows the tab so it is active only while
        // shown.
        if (history) historyView.open() else historyView.close()
    }

    private fun showWrite() = show(write = true, translate = false, history = false)

    private fun showTranslate() = show(write = false, translate = true, history = false)

    private fun showHistory() = show(write = false, translate = false, history = true)

    private val activeEditor: EditText?
        get() = when {
            writePane.visibility == VISIBLE -> writeEditor
            translatePane.visibility == VISIBLE -> translateEditor
            else -> null
        }

    /** True while the panel's own editor takes the keyboard's typing. */
    val localInputActive: Boolean
        get() = !closed && isAttachedToWindow && activeEditor != null

    /** A connection onto the visible local editor, for the service to type into instead of the field. */
    fun localConnection(): InputConnection? =
        activeEditor?.takeIf { localInputActive }?.onCreateInputConnection(EditorInfo())

    // Records the visible editor and its exact text and selection for an edit that completes
    // later.
    fun captureLocalTarget(): LocalTarget? =
        activeEditor?.takeIf { localInputActive }?.let { LocalTarget(it, snapshot(it)) }

    fun validLocalTarget(target: LocalTarget): Boolean =
        localInputActive && activeEditor === target.editor && snapshot(target.editor) == target.value

    /** Inserts clipboard text at the captured selection of the local editor. */
    fun insertLocal(target: LocalTarget, text: String): Boolean {
        // A stale target inserts nothing and returns false.
        if (!validLocalTarget(target)) return false
        val value = target.value
        // The text is passed as plain and not sensitive. Start and end are ordered because a
        // selection made backwards has start greater than end.
        val decision = WriteClipboardPaste.decide(
            NotepadEditing.Buffer(value.text, minOf(value.selectionStart, value.selectionEnd), maxOf(value.selectionStart, value.selectionEnd)), text, sensitive = false, plain = true,
        )
        // Any outcome other than Ready inserts nothing; a Ready buffer goes in with record = true,
        // so it becomes one undo step and is saved as a draft.
        val ready = decision as? WriteClipboardPaste.Result.Ready ?: return false
        set(target.editor, LocalEditorSnapshot(ready.buffer.text, ready.buffer.start, ready.buffer.end), record = true)
        return true
    }

    private fun paste() {
        val editor = activeEditor ?: return
        val manager = context.getSystemService(ClipboardManager::class.java)
        // Any exception while reading the clipboard is treated as an empty clipboard.
        val clip = runCatching { manager?.primaryClip }.getOrNull()
        val description = clip?.description
        val value = snapshot(editor)
        // The clip counts as sensitive only when its extras carry the flag, and as plain when it
        // has no description or offers plain text or HTML. Only the first item's text is offered.
        val decision = WriteClipboardPaste.decide(
            NotepadEditing.Buffer(value.text, minOf(value.selectionStart, value.selectionEnd), maxOf(value.selectionStart, value.selectionEnd)),
            clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text,
            sensitive = description?.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false) == true,
            plain = description == null || description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
                description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML),
        )
        when (decision) {
            is WriteClipboardPaste.Result.Ready ->
                set(editor, LocalEditorSnapshot(decision.buffer.text, decision.buffer.start, decision.buffer.end), record = true)
            is WriteClipboardPaste.Result.Denied -> say(
                when (decision.reason) {
                    WriteClipboardPaste.Block.SENSITIVE -> "Sensitive clipboard text cannot be pasted here."
                    // The 8,000-character figure matches the draft and Live Translate limits used
                    // in edited.
                    WriteClipboardPaste.Block.TOO_LONG -> "The text would exceed the 8,000-character limit."
                    else -> "Clipboard has no text to paste."
                },
            )
        }
    }

    private fun undoRedo(back: Boolean) {
        val editor = activeEditor ?: return
        val live = snapshot(editor)
        // The cursor may have moved since the last edit; that keeps the history while the text is unchanged.
        undo.updateSelection(editor, live)
        val value = if (back) undo.undo(editor, live) else undo.redo(editor, live)
        // Null means nothing to undo or redo. Otherwise the value is written with record = false
        // so the change does not add a new step.
        if (value != null) set(editor, value, record = false)
    }

    private fun renderOptions() {
        for (index in 0 until actions.childCount) {
            // Relies on actions holding one child per entry of WriteActionSelection.available in
            // the same order.
            actions.getChildAt(index).isSelected = WriteActionSelection.available[index] == selection.current
        }
        toneButton.text = tr("Tone") + ": " + tr(tone.name.lowercase().replaceFirstChar { it.uppercase() })
        formatButton.text = tr("Format") + ": " + tr(format.name.lowercase().replaceFirstChar { it.uppercase() })
        // Format is disabled for actions that do not support it; sendWrite then sends ORIGINAL
        // whatever the button shows.
        formatButton.isEnabled = WriteActionSelection.supportsFormat(selection.current)
    }

    // Drafts load in the background: each slot is restored once, when ready, into an empty editor.
    private fun restoreDrafts() {
        for ((editor, slot) in listOf(writeEditor to AiUnsentDraftSlot.WRITE, translateEditor to AiUnsentDraftSlot.TRANSLATE)) {
            val saved = drafts.snapshot(slot)
            // A slot that is not ready stays in restorable, so a later listener call can still
            // restore it; closed stops all restores.
            if (closed || !saved.ready || !restorable.remove(slot)) continue
            if (editor.text.isEmpty() && saved.text.isNotBlank()) {
                // loading is raised so the restored text records no undo and is not saved back;
                // the old value is put back because this also runs during init while loading is
                // already true.
                val wasLoading = loading
                loading = true
                editor.setText(saved.text)
                loading = wasLoading
                say("Local draft restored. Review the tool and languages before sending. Nothing was sent.")
            }
        }
    }

    private fun slot(editor: EditText) = if (editor === writeEditor) AiUnsentDraftSlot.WRITE else AiUnsentDraftSlot.TRANSLATE

    // Saves the editor text as a draft and, for the translate editor, feeds Live Translate.
    private fun edited(editor: EditText) {
        if (closed || loading) return
        val slot = slot(editor)
        val text = editor.text.toString()
        // Text over 8,000 characters is not saved and gives no message. The update carries the
        // revision just read, and a false return means the save was not confirmed, which the user
        // is told.
        if (text.length <= 8_000 && !drafts.update(slot, drafts.snapshot(slot).revision, text)) {
            say("Local draft save is not confirmed. Keep this panel open or copy your text before leaving.")
        }
        if (editor === translateEditor) {
            // Live Translate is told the text changed and whether it is now sendable: not blank
            // and at most 8,000 characters.
            liveState.changed(SystemClock.uptimeMillis(), text.isNotBlank() && text.length <= 8_000)
            scheduleLive()
        }
    }

    /** The text model: the routing's primary, else the model chosen in the AI settings. */
    private fun textModel(): AiModelChoice? =
        routing.snapshot().text.models.firstOrNull()
            ?: runCatching { AiModelChoice(AiProvider.valueOf(options.provider), options.model) }.getOrNull()
                ?.takeIf { options.model.isNotEmpty() }

    private fun sendWrite() {
        val action = selection.current
        val source = writeEditor.text.toString()
        // Format is sent only for actions that support it; the tone is sent as chosen.
        send(action, source, "", "", AiWritingOptions(tone, if (WriteActionSelection.supportsFormat(action)) format else AiWritingFormat.ORIGINAL))
    }

    private fun sendTranslate() {
        // Languages are trimmed. An empty source language is passed on as empty, and the field's
        // hint calls that automatic.
        send(
            AiAction.TRANSLATE, translateEditor.text.toString(), sourceLanguage.text.toString().trim(),
            targetLanguage.text.toString().trim(), AiWritingOptions(bilingual = bilingual.isChecked),
        )
    }

    private fun gate(action: AiAction): Boolean =
        CustomerAccess.require(context, if (action == AiAction.TRANSLATE) "ai_translate" else "ai_write")

    private fun send(action: AiAction, source: String, from: String, to: String, writing: AiWritingOptions, liveToken: Long? = null) {
        // The checks run in order: closed, empty text, missing target language, plan access, then
        // model, and each failure shows a status and sends nothing.
        if (closed) return
        if (source.isBlank()) return say("Enter some text first.")
        if (action == AiAction.TRANSLATE && to.isBlank()) return say("Choose the language to translate to.")
        // No entitlement: the upgrade page opens and nothing is sent.
        if (!gate(action)) return say("AI tools are not available on this plan.")
        val model = textModel() ?: return say("Choose a text AI model in Settings first.")
        // Thread history goes only with a Draft whose options equal the defaults; for example, a
        // Draft with a changed tone is sent with an empty history.
        val history = if (action == AiAction.DRAFT && writing == AiWritingOptions()) threadHistory else emptyList()
        val request = AiRequest(
            model.provider, model.model, action, source, to, session,
            sourceLanguage = from, options = writing, writeHistory = history,
        )
        // A fresh guarded request is prepared against the field as it is now, so a later Apply can
        // tell whether the field changed since this send.
        prepared = if (action == AiAction.TRANSLATE) null else guard?.prepareRequest(source, readField(), policy)
        // Translations take a token from TranslationDraft so that only the reply to the latest
        // translation is accepted in finish.
        val token = if (action == AiAction.TRANSLATE) translation.begin() else 0L
        if (action != AiAction.TRANSLATE) review.start(source)
        resultAction = action
        say("Working…")
        // A reply that arrives after close is dropped.
        val done: (AiResult) -> Unit = { reply -> if (!closed) finish(request, model, reply, token, liveToken) }
        // The send waits in pending until the service answers ask. Requests with thread history go
        // without the route, and all others use the route the service gave.
        pending = { route ->
            if (history.isNotEmpty()) {
                client.sendReviewed(request, options.enabled, { isActive() }, done)
            } else {
                client.sendReviewedRouted(request, options.enabled, route, { isActive() }, {}, done)
            }
        }
        // ask comes after pending is set, so routed finds the waiting send; its return value is
        // not used.
        ask(action, source, from, to)
    }

    /** The service's answer to ask: the route to send the waiting request on, or null when it may not go. */
    fun routed(route: AiRoute?) {
        // Taking and clearing pending first means a second answer for the same send does nothing.
        val send = pending ?: return
        pending = null
        if (closed) return
        // A null route drops the waiting request and only reports it.
        if (route == null) say("AI settings or the field changed. Close and reopen the AI panel.") else send(route)
    }

    private fun finish(request: AiRequest, model: AiModelChoice, reply: AiResult, token: Long, liveToken: Long?) {
        // A live reply whose token is no longer current is dropped without touching the status or
        // result.
        if (liveToken != null && !liveState.current(liveToken)) return
        when (reply) {
            is AiResult.Failure -> {
                if (request.action == AiAction.TRANSLATE) translation.fail(token) else review.fail()
                say(message(reply.code))
            }
            is AiResult.Success -> {
                // Write prose output is normalized against the source text; other actions keep the
                // reply text as it came.
                val text = if (AiWriteProse.applies(request.action)) AiWriteProse.normalize(reply.text, request.text) else reply.text
                if (request.action == AiAction.TRANSLATE) {
                    // A translation reply that is not the latest is dropped here, before history
                    // or result change.
                    if (!translation.accept(token, text)) return
                    // Kept in memory only, as revision 1; closePanel saves it to history.
                    lastTranslation = TranslationHistoryEntry(
                        revision = 1, source = request.text, result = text, sourceLanguage = request.sourceLanguage,
                        targetLanguage = request.targetLanguage, provider = model.provider.name, model = model.model,
                        updatedAtMillis = System.currentTimeMillis(),
                    )
                    say("Completed translation · Saved to history on close")
                } else {
                    review.complete()
                    say("Review the result before using it.")
                    if (AiWriteHistory.supported(request.action)) {
                        // Write history is recorded on its own executor, and the last argument
                        // lets the record step stop once the panel has closed.
                        AiWriteHistoryIo.execute {
                            AiWriteHistory.record(
                                writeHistory, request.action, request.text, text, model.provider.name, model.model,
                                System.currentTimeMillis(),
                            ) { !closed }
                        }
                    }
                }
                val slot = if (request.action == AiAction.TRANSLATE) AiUnsentDraftSlot.TRANSLATE else AiUnsentDraftSlot.WRITE
                // The draft is cleared only if it still holds exactly the sent text, so text typed
                // after Send stays saved.
                drafts.snapshot(slot).let { drafts.clearIfMatches(slot, it.revision, request.text) }
                resultId = request.requestId
                showResult(request.action, text)
            }
        }
    }

    // Shows a reply and rebuilds the result buttons for it; result is set first so the buttons
    // read the current text.
    private fun showResult(action: AiAction, text: String) {
        result = text
        resultButtons.removeAllViews()
        if (action == AiAction.REPLY_DRAFTS) {
            // Reply drafts are parsed into separate replies; on a protocol error the result is
            // cleared, the pane hidden and the error shown.
            val replies = try {
                AiReplyDrafts.parse(text)
            } catch (error: AiProtocolException) {
                result = null
                resultPane.visibility = GONE
                return say(message(error.code))
            }
            resultText.text = replies.joinToString("\n\n")
            // Each reply gets its own Insert button, numbered from 1, which inserts only that
            // reply.
            replies.forEachIndexed { index, reply ->
                resultButtons.addView(button(tr("Insert") + " ${index + 1}", "ai-insert-${index + 1}") { insertText(reply) })
            }
        } else {
            resultText.text = text
            // Apply is offered only for Write results with a prepared guarded request.
            if (action != AiAction.TRANSLATE && prepared != null) resultButtons.addView(button("Apply", "ai-apply") { apply() })
            resultButtons.addView(button("Insert", "ai-insert") { insertText(currentResult()) })
        }
        resultButtons.addView(button("Copy", "ai-copy") { copy(currentResult()) })
        resultButtons.addView(button("Save to Notes", "ai-save-notes") { saveToNotes() })
        if (action != AiAction.TRANSLATE) {
            // The displayed text is captured now, so toggling Show original back shows the reply
            // again.
            val shown = resultText.text
            resultButtons.addView(button("Show original", "ai-original") {
                // The toggle changes the text only when the review state accepts the change.
                if (review.setOriginal(!review.originalVisible)) {
                    resultText.text = if (review.originalVisible) review.original else shown
                }
            })
        }
        resultPane.visibility = VISIBLE
    }

    // An empty string stands for no result, and insertText and copy ignore it.
    private fun currentResult(): String = result.orEmpty()

    /** Replaces the captured selection, only while the field still equals its snapshot. */
    private fun apply() {
        val request = prepared ?: return
        val text = currentResult()
        // The guard builds a replacement plan only if the field still matches the request's token
        // and snapshot; otherwise nothing is replaced.
        val plan = guard?.beginApply(request.token, readField(), policy, text)
            ?: return say("The field changed. Copy or insert the result instead.")
        // An exception from replace counts as a failed apply.
        val ok = runCatching { replace(plan) }.getOrDefault(false)
        // The guard is told the outcome whether or not the replace worked.
        guard?.completeApply(request.token, ok)
        if (ok) {
            review.applied()
            prepared = null
            say("Applied.")
            // After a successful apply the Apply button is hidden and prepared cleared, so one
            // result can be applied only once.
            resultButtons.findViewWithTag<View>("ai-apply")?.visibility = GONE
        } else {
            say("The result could not be applied. Copy or insert it instead.")
        }
    }

    private fun insertText(text: String) {
        // Nothing is inserted once the panel has closed or the service reports it inactive.
        if (text.isEmpty() || closed || !isActive()) return
        insert(text)
        say("Inserted.")
    }

    private fun copy(text: String) {
        if (text.isEmpty()) return
        val manager = context.getSystemService(ClipboardManager::class.java)
        // The non-null assertion is inside runCatching, so a missing clipboard service shows the
        // unconfirmed message.
        val ok = runCatching { manager!!.setPrimaryClip(ClipData.newPlainText("AI result", text)) }.isSuccess
        say(if (ok) "Copied." else "Clipboard copy could not be confirmed.")
    }

    private fun saveToNotes() {
        val text = result ?: return say("There is no result to save.")
        // Results over 20,000 characters are refused before any save starts.
        if (text.length > 20_000) return say("This result exceeds the 20,000-character Notes limit. Nothing was saved.")
        say("Saving to Notes…")
        // The save stops once the panel closes; its completion posts the status to the main
        // thread, so that callback may run on any thread.
        notes.save(resultId, text, { !closed }) { saved ->
            main.post {
                say(
                    if (saved) "Saved to Notes on this device. Notes can be included in manual backups."
                    else "Notes save was not confirmed. Check Notes before retrying; your result is unchanged.",
                )
            }
        }
    }

    private fun setLive(enabled: Boolean) {
        // Turning Live Translate off pauses its state and drops any pending tick.
        if (!enabled) {
            liveState.pause()
            main.removeCallbacks(liveTick)
            return
        }
        val model = textModel()
        val text = translateEditor.text.toString()
        // Live Translate sends as the text changes, so it needs the plan and its own consent per model.
        if (!gate(AiAction.TRANSLATE) || model == null ||
            !(live.enabled(model.provider.name, model.model) || live.grantConsentAndEnable(model.provider.name, model.model)) ||
            !liveState.enable(SystemClock.uptimeMillis(), text.isNotBlank() && text.length <= 8_000)
        ) {
            // Unchecking fires the box listener again with false, which pauses live state and
            // removes the tick.
            liveBox.isChecked = false
            return say("Live Translate is not available.")
        }
        scheduleLive()
    }

    private fun scheduleLive() {
        // Any earlier tick is removed first so at most one is pending. A null delay means nothing
        // is due, and none is posted.
        main.removeCallbacks(liveTick)
        liveState.delay(SystemClock.uptimeMillis())?.let { main.postDelayed(liveTick, it) }
    }

    private fun liveDue() {
        // With no token due yet the tick is scheduled again; a token makes the send a live one,
        // which finish drops if stale.
        val token = liveState.due(SystemClock.uptimeMillis()) ?: return scheduleLive()
        send(
            AiAction.TRANSLATE, translateEditor.text.toString(), sourceLanguage.text.toString().trim(),
            targetLanguage.text.toString().trim(), AiWritingOptions(bilingual = bilingual.isChecked), token,
        )
    }

    // Rebuilds the whole list from each snapshot; the source is cut to 80 characters and the
    // result to 160 for display, while Insert and Copy use the full result.
    private fun renderTranslations(snapshot: TranslationHistorySnapshot) {
        translationList.removeAllViews()
        for (entry in snapshot.entries) {
            translationList.addView(LinearLayout(context).apply {
                orientation = VERTICAL
                addView(TextView(context).apply { text = entry.source.take(80) + "\n→ " + entry.result.take(160) })
                addView(LinearLayout(context).apply {
                    addView(button("Insert", "translation-insert") { insertText(entry.result) })
                    addView(button("Copy", "translation-copy") { copy(entry.result) })
                    addView(button("Delete", "translation-delete") { translations.delete(entry.id) })
                })
            })
        }
        // The Clear button appears only when there is at least one entry.
        if (snapshot.entries.isNotEmpty()) translationList.addView(button("Clear translation history", "translation-clear") { translations.clear() })
    }

    // Turns an error code into a status line; codes without their own line share one generic
    // message.
    private fun message(error: AiError): String = when (error) {
        AiError.DISABLED -> "AI tools are not available in this build."
        AiError.CONSENT_REQUIRED -> "Turn on text AI in Settings first."
        AiError.MISSING_KEY, AiError.KEY_UNAVAILABLE -> "Add the provider's API key in Settings first."
        AiError.AUTHENTICATION -> "The provider refused the API key."
        AiError.RATE_LIMIT -> "The provider's rate limit was reached. Try again later."
        AiError.NETWORK -> "Network error. Nothing was changed."
        AiError.TIMEOUT -> "The request timed out."
        AiError.REFUSED -> "The provider declined this request."
        AiError.INCOMPLETE -> "The provider returned an incomplete result."
        AiError.OUTPUT_TOO_LONG -> "The result was too long."
        else -> "The request failed. Nothing was changed."
    }

    /** Ends the panel: stops requests, keeps a completed translation in history, then tells the service. */
    fun closePanel() {
        // A second call does nothing.
        if (closed) return
        // The last completed translation is saved while the history session is still open;
        // translations.close comes later.
        lastTranslation?.let(translations::save)
        // Once closed is set, pending replies, draft restores, note saves and sends stop, before
        // the client and guard are shut down.
        closed = true
        main.removeCallbacks(liveTick)
        liveState.pause()
        client.cancel()
        guard?.invalidate()
        historyView.close()
        translations.close()
        // A failure while closing the draft listener does not stop the close.
        runCatching { draftListener.close() }
        // The service is told last, after all panel work has stopped.
        close()
    }
}
