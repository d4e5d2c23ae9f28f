/*
 * Runs the keyboard as an Android input method. Key actions arrive through dispatch and either go
 * to a panel that takes typed text or become edits on the current InputConnection, each wrapped in
 * before and after snapshots that feed the edit history. Three counters (session, epoch and
 * revision), the active profile id and the connection's identity make up the check in current(),
 * which every delayed step repeats so that work started in one field cannot land in another.
 * Multi-step edits start a plan and then poll it on the main handler until it is confirmed, fails
 * or times out. The companion and top-level functions hold the checks and steps that the small
 * function classes call back into, and an AI send passes through a busy flag, the worker thread
 * and back to the main thread.
 */
package com.braberia.speedkeyboard

import android.Manifest
import android.app.KeyguardManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.util.TypedValue
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InlineSuggestionsRequest
import android.view.inputmethod.InlineSuggestionsResponse
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.braberia.speedkeyboard.accents.FrenchAccentsPanel
import com.braberia.speedkeyboard.ai.AiPanel
import com.braberia.speedkeyboard.ai.AiRoutingStore
import com.braberia.speedkeyboard.core.ai.AiAction
import com.braberia.speedkeyboard.core.ai.AiApplyPolicy
import com.braberia.speedkeyboard.core.ai.AiEditGuard
import com.braberia.speedkeyboard.core.ai.AiFieldSnapshot
import com.braberia.speedkeyboard.core.ai.AiRouting
import com.braberia.speedkeyboard.core.config.AiOptions
import com.braberia.speedkeyboard.backup.BackupActivity
import com.braberia.speedkeyboard.clipboard.ClipboardImageCapture
import com.braberia.speedkeyboard.clipboard.ClipboardImageCommit
import com.braberia.speedkeyboard.clipboard.ClipboardImageSource
import com.braberia.speedkeyboard.clipboard.ScreenshotImporter
import com.braberia.speedkeyboard.analytics.UsageAnalytics
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.ActionMenuModel
import com.braberia.speedkeyboard.core.AllTextTransfer
import com.braberia.speedkeyboard.core.AllTextUndo
import com.braberia.speedkeyboard.core.ClipboardCapturePolicy
import com.braberia.speedkeyboard.core.ClipboardCaptureQueue
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.ContextCase
import com.braberia.speedkeyboard.core.EditHistory
import com.braberia.speedkeyboard.core.EditTransaction
import com.braberia.speedkeyboard.core.EditorCursor
import com.braberia.speedkeyboard.core.EditorDeletion
import com.braberia.speedkeyboard.core.EditorSnapshot
import com.braberia.speedkeyboard.core.FieldClearer
import com.braberia.speedkeyboard.core.ForegroundClipboardCapture
import com.braberia.speedkeyboard.core.FrenchAccents
import com.braberia.speedkeyboard.core.KeyboardCaseState
import com.braberia.speedkeyboard.core.KeyboardIndicators
import com.braberia.speedkeyboard.core.LegendCase
import com.braberia.speedkeyboard.core.NativeSelectedCut
import com.braberia.speedkeyboard.core.NotepadInsertGuard
import com.braberia.speedkeyboard.core.NumericContinuity
import com.braberia.speedkeyboard.core.PendingContextCaseEdit
import com.braberia.speedkeyboard.core.PhraseSelectionSave
import com.braberia.speedkeyboard.core.Point
import com.braberia.speedkeyboard.core.SafeDeleteArmResult
import com.braberia.speedkeyboard.core.SafeDeleteBounds
import com.braberia.speedkeyboard.core.SafeDeleteCommit
import com.braberia.speedkeyboard.core.SafeDeleteContext
import com.braberia.speedkeyboard.core.SafeDeleteHost
import com.braberia.speedkeyboard.core.SafeDeleteMode
import com.braberia.speedkeyboard.core.SafeDeletePlan
import com.braberia.speedkeyboard.core.SafeDeletePreview
import com.braberia.speedkeyboard.core.SafeDeleteSafety
import com.braberia.speedkeyboard.core.SafeDeleteSummary
import com.braberia.speedkeyboard.core.SelectAllRecovery
import com.braberia.speedkeyboard.core.SelectedCut
import com.braberia.speedkeyboard.core.SelectionScrub
import com.braberia.speedkeyboard.core.SelectionScrubContext
import com.braberia.speedkeyboard.core.SelectionScrubHost
import com.braberia.speedkeyboard.core.SelectionScrubSummary
import com.braberia.speedkeyboard.core.SentenceCapitalization
import com.braberia.speedkeyboard.core.SessionPolicy
import com.braberia.speedkeyboard.core.SymbolHintsPreference
import com.braberia.speedkeyboard.core.TemporaryScreenImeReturn
import com.braberia.speedkeyboard.core.TextTools
import com.braberia.speedkeyboard.core.VerifiedHistoryRestore
import com.braberia.speedkeyboard.core.commerce.CustomerRuntimeSettings
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.PersonalWord
import com.braberia.speedkeyboard.core.config.SavedMacro
import com.braberia.speedkeyboard.core.notepad.NotepadTextCapture
import com.braberia.speedkeyboard.core.prediction.ActiveToken
import com.braberia.speedkeyboard.core.prediction.ConservativeAutocorrect
import com.braberia.speedkeyboard.core.prediction.CorrectionContext
import com.braberia.speedkeyboard.core.prediction.CorrectionPreferences
import com.braberia.speedkeyboard.core.prediction.ImmediateCorrectionUndo
import com.braberia.speedkeyboard.core.prediction.LocalProseTyping
import com.braberia.speedkeyboard.core.prediction.PhysicalDoubleSpace
import com.braberia.speedkeyboard.core.prediction.PhysicalSpaceEdit
import com.braberia.speedkeyboard.core.prediction.PredictionFieldHints
import com.braberia.speedkeyboard.core.prediction.PredictionRepair
import com.braberia.speedkeyboard.core.prediction.RejectedCorrectionGuard
import com.braberia.speedkeyboard.core.training.PracticeEditorPolicy
import com.braberia.speedkeyboard.emoji.EmojiAssets
import com.braberia.speedkeyboard.emoji.EmojiPanel
import com.braberia.speedkeyboard.emoji.SymbolPanel
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.notepad.NotepadPanel
import com.braberia.speedkeyboard.notepad.NotepadRepository
import com.braberia.speedkeyboard.preview.CustomerAccess
import com.braberia.speedkeyboard.reminders.ReminderBadgeObserver
import com.braberia.speedkeyboard.reminders.RemindersNavigation
import com.braberia.speedkeyboard.runtime.AllTextTransferPort
import com.braberia.speedkeyboard.runtime.CalculatorPanel
import com.braberia.speedkeyboard.runtime.CalendarPanel
import com.braberia.speedkeyboard.runtime.CandidateViewport
import com.braberia.speedkeyboard.runtime.CharacterPickerTarget
import com.braberia.speedkeyboard.runtime.GamesPanel
import com.braberia.speedkeyboard.runtime.InlineAutofill
import com.braberia.speedkeyboard.runtime.KeyboardActionPanel
import com.braberia.speedkeyboard.runtime.KeyboardAreaHost
import com.braberia.speedkeyboard.runtime.LearningController
import com.braberia.speedkeyboard.runtime.MacroPickerPanel
import com.braberia.speedkeyboard.runtime.PanelBackRegistration
import com.braberia.speedkeyboard.runtime.PendingTokenEdit
import com.braberia.speedkeyboard.runtime.AdaptiveLearningStore
import com.braberia.speedkeyboard.runtime.PredictionController
import com.braberia.speedkeyboard.runtime.PredictionEditorBridge
import com.braberia.speedkeyboard.runtime.ReviewedEditorMutation
import com.braberia.speedkeyboard.runtime.RuntimePrediction
import com.braberia.speedkeyboard.runtime.SelectedCutContextReader
import com.braberia.speedkeyboard.runtime.StableCandidateRow
import com.braberia.speedkeyboard.runtime.TextCleanupPanel
import com.braberia.speedkeyboard.runtime.ClipboardCaptureReader
import com.braberia.speedkeyboard.runtime.ConversionController
import com.braberia.speedkeyboard.settings.ClipboardHistory
import com.braberia.speedkeyboard.settings.ClipboardPanel
import com.braberia.speedkeyboard.settings.SavedClip
import com.braberia.speedkeyboard.settings.SettingsShortcutNavigation
import com.braberia.speedkeyboard.settings.SettingsStore
import com.braberia.speedkeyboard.core.speech.InlineSpeechEdit
import com.braberia.speedkeyboard.core.speech.InlineSpeechFormatting
import com.braberia.speedkeyboard.core.speech.VoiceEngine
import com.braberia.speedkeyboard.core.speech.VoicePreferenceSnapshot
import com.braberia.speedkeyboard.speech.CloudVoiceInput
import com.braberia.speedkeyboard.speech.CloudVoiceRecorder
import com.braberia.speedkeyboard.speech.DictationPanel
import com.braberia.speedkeyboard.speech.LocalVoicePhase
import com.braberia.speedkeyboard.speech.LocalVoiceStrip
import com.braberia.speedkeyboard.speech.MicrophonePermissionActivity
import com.braberia.speedkeyboard.speech.OfflineSpeechController
import com.braberia.speedkeyboard.speech.VoiceAudioClient
import com.braberia.speedkeyboard.speech.VoiceEditorContextReader
import com.braberia.speedkeyboard.speech.VoicePreferences
import com.braberia.speedkeyboard.training.LearnSpeedActivity
import com.braberia.speedkeyboard.training.TrainingActivity
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import com.ibm.icu.text.BreakIterator
import kotlin.jvm.internal.Ref

/**
 * The input method: the candidate strip over the key area, the commands the keys send, and the
 * panels that open over the keys. Every edit runs through the current InputConnection and is
 * checked against the session, profile and connection it started with.
 */
class SpeedInputMethodService : InputMethodService() {
    /** One clipboard capture ticket waiting for the worker that saves it in history. */
    class ClipboardCaptureJob(
        val ticket: ForegroundClipboardCapture.Ticket,
        val session: Long,
        val epoch: Long,
        val timestamp: Long,
    )

    /** The right to undo one Cut all, valid only in the session, profile and connection it came from. */
    class CutAllUndo(val undo: AllTextUndo, val session: Long, val profile: String, val epoch: Long)

    /**
     * Handler on the main looper. Polls, delayed retries and results coming back from the worker
     * thread are all posted here, and onDestroy removes every callback and message from it.
     */
    val main = Handler(Looper.getMainLooper())
    /**
     * Assigned once onCreateInputView builds the keys and null before that, so every use goes
     * through a null check.
     */
    var surface: KeyboardSurface? = null
    /**
     * Settings as adjusted by CustomerRuntimeSettings.forKeyboard. saveSettings and reloadSettings
     * replace the whole value and then run applySettings.
     */
    var settings = AppSettings()
    /** Editor generation, moved on by every start and finish of input. */
    var session = 0L
    /**
     * Undo and redo steps tied to a session. onStartInput resets it for each new field, and record
     * adds transactions only outside sensitive fields.
     */
    val editHistory = EditHistory()
    /**
     * Set first thing in onDestroy. Polls, posted steps and worker results check it and stop,
     * because some of them can still arrive afterwards.
     */
    var destroyed = false
    /**
     * Offline speech controllers that are already closed but kept until they have released the
     * microphone. Cloud voice checks whether all of them have done so before it starts.
     */
    val retiredSpeech = mutableListOf<OfflineSpeechController>()
    /**
     * The one pending sweep over retiredSpeech. retireSpeech posts a new sweep only while this is
     * null.
     */
    var voiceReleaseSweep: Runnable? = null
    /**
     * Created on first use, and its callback reruns updateClipboardCapture. Reading it in
     * onDestroy to close it creates it there if it was never used, which is why that close sits
     * inside runCatching.
     */
    val screenshotImporter by lazy { ScreenshotImporter(this) { updateClipboardCapture() } }
    /**
     * Decides whether the clipboard is captured. update turns it on or off, accept hands out
     * tickets, and each ticket ends in acknowledge or failed.
     */
    val clipboardCapture = ForegroundClipboardCapture()
    private val imageCapture by lazy {
        // The image capture callback settles its ticket: acknowledged on success and failed
        // otherwise.
        ClipboardImageCapture(this, { ticket, ok, message ->
            if (ok) clipboardCapture.acknowledge(ticket) else clipboardCapture.failed(ticket)
            // Any message from the image capture is shown in the suggestion strip.
            message?.let(::status)
        })
    }

    /** Connection epoch, moved on whenever the connection may have changed. */
    internal var epoch = 0L
    /** Selection revision, moved on by every selection update. */
    internal var revision = 0L
    /**
     * Starts fully closed (not sensitive, but with learning and suggestions off) until
     * onStartInput builds it from the field's input type and IME options. applySettings rebuilds
     * it when settings change.
     */
    internal var policy = SessionPolicy(sensitive = false, learningAllowed = false, suggestionsAllowed = false)
    /**
     * The panel view shown over the keys, or null. closePanel, back, setTyping and routeToPanel
     * all branch on its concrete type.
     */
    internal var panel: View? = null
    /**
     * Shift, caps and automatic-capital state. refreshCase copies it into the keyboard's legends,
     * indicator and label.
     */
    internal val case = KeyboardCaseState()

    /**
     * Assigned in onCreate. Any use before that throws.
     */
    private lateinit var store: SettingsStore
    /**
     * Handle returned by observeChanges, or null when registering failed. It is closed in
     * onDestroy.
     */
    private var settingsWatch: AutoCloseable? = null
    /**
     * Holds the field as it was before a Select all, so the menu can restore that selection. It is
     * cleared on new input and after a confirmed cut.
     */
    private val recovery = SelectAllRecovery()
    /**
     * Decides when the numeric layout stays on across fields and when a manual lock expires.
     */
    private val numericLock = NumericContinuity()
    /**
     * Remembers the space just typed, so that a quick second tap can become a period. Any typed
     * text and any new field clear it.
     */
    private val doubleSpace = PhysicalDoubleSpace()
    /**
     * Holds the last autocorrection so that an immediate Backspace can undo it. commit invalidates
     * it, so any other committed text ends that chance.
     */
    private val correctionUndo = ImmediateCorrectionUndo()
    /**
     * Armed after a revert so that the restored word is not corrected again at the next delimiter.
     * autocorrect consumes it.
     */
    private val rejectedCorrection = RejectedCorrectionGuard()
    /** The newest prediction shown, whose candidates decide an autocorrection. */
    private var shownPrediction: RuntimePrediction? = null
    /**
     * These view references are all set in onCreateInputView and stay null until the input view
     * exists.
     */
    private var host: KeyboardAreaHost? = null
    private var typingSlot: FrameLayout? = null
    private var strip: LinearLayout? = null
    private var autofillRow: LinearLayout? = null
    private var inlineAutofill: InlineAutofill? = null
    private var voiceStrip: LocalVoiceStrip? = null
    /**
     * True while the shown panel sits in typingSlot and the keys type into it. Only setTyping sets
     * it, and closing or swapping the panel clears it.
     */
    private var typing = false
    /**
     * Undoes the panel's back-callback registration. After it runs it is replaced with a no-op so
     * that it never runs twice.
     */
    private var unregisterBack: () -> Unit = {}
    /**
     * Plan of the last committed hold-Backspace delete. Undo tries it first and clears it whether
     * or not that undo succeeds.
     */
    private var safeUndo: SafeDeletePlan? = null
    /**
     * The right to undo the newest Cut all. Each confirmed cut replaces it and new input clears
     * it, so performCutAllUndoAllowed can recognize an old one by identity.
     */
    internal var cutAllUndo: CutAllUndo? = null
    /**
     * Delayed verification of a cut done by the host app. cancelSelectedCut removes it from the
     * handler.
     */
    private var pendingCut: Runnable? = null
    /**
     * The offline controller in use. retireSpeech moves it into retiredSpeech and leaves this
     * null.
     */
    private var speech: OfflineSpeechController? = null
    private var cloudVoice: CloudVoiceInput? = null
    private var learning: LearningController? = null
    private var conversion: ConversionController? = null
    /**
     * Words from the learning controller for the current session. They are added to the personal
     * words in every prediction query.
     */
    private var learnedWords: List<PersonalWord> = emptyList()
    private var reminderBadge: ReminderBadgeObserver? = null
    /**
     * Set when the keyboard opens a screen, so that it can show itself again when input restarts
     * over the same field.
     */
    private var screenReturn: TemporaryScreenImeReturn<String>? = null
    /**
     * Clipboard jobs waiting for the worker. offer hands back a job it could not keep, and that
     * job's ticket is marked failed.
     */
    private val captureQueue = ClipboardCaptureQueue<ClipboardCaptureJob>()
    /**
     * A single background thread, so clipboard saves and AI routing checks run one after another
     * and off the main thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Created on first use, which is always on a clipboard path.
     */
    private val history by lazy { ClipboardHistory(this) }
    private var clipboardObserver: SpeedInputMethodServiceClipboardObserver? = null
    /**
     * Any change to the primary clip reruns the capture decision.
     */
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener { updateClipboardCapture() }
    /**
     * Ctrl and Alt bits toggled by their keys. The next single character is sent as key events
     * carrying these bits, and then the value goes back to zero.
     */
    private var meta = 0
    /**
     * Uptime until which a status message holds the strip. refreshCandidates returns at once
     * before that time.
     */
    private var statusUntil = 0L
    /**
     * Number of the newest prediction query that was accepted. Answers carrying an older number
     * are dropped in applyRuntimePrediction.
     */
    private var predictionQuery = 0L

    /**
     * Read from settings on every access, so it follows profile switches at once.
     */
    internal val profileId get() = settings.configuration.activeProfileId
    /**
     * Language part of the layout tag, for example "fr-CA" gives "fr". It is used for macro
     * matching, learning and autocorrection.
     */
    private val language get() = settings.configuration.active.layoutTag.substringBefore('-')
    /**
     * Full layout tag as a Locale, used for case changes, word breaks and deletion.
     */
    private val locale get() = Locale.forLanguageTag(settings.configuration.active.layoutTag)
    /**
     * Wall-clock time, read fresh on each access.
     */
    private val now get() = System.currentTimeMillis()

    /**
     * Loads settings, falling back to defaults if loading fails, then wires up the listeners.
     * Their callbacks ignore answers made for any session other than the current one.
     */
    override fun onCreate() {
        super.onCreate()
        store = SettingsStore(this)
        // A load or adjustment failure keeps the default AppSettings rather than failing the
        // service.
        settings = runCatching { CustomerRuntimeSettings.forKeyboard(store.load()) }.getOrDefault(AppSettings())
        // Changes saved elsewhere are picked up on the main thread through reloadSettings. A
        // failed registration leaves no watch.
        settingsWatch = runCatching { store.observeChanges { main.post { reloadSettings() } } }.getOrNull()
        // Learning results carry the session they were made for. Results for an older session are
        // dropped.
        learning = LearningController(this, { if (it == session) refreshCandidates() }) { s, words ->
            if (s == session) { learnedWords = words; refreshCandidates() }
        }
        // Conversion answers for an older session are dropped the same way.
        conversion = ConversionController(this) { s, raw, candidates -> if (s == session) showConversion(raw, candidates) }
        clipboardObserver = SpeedInputMethodServiceClipboardObserver(this, main).also {
            // Watches the default input method setting, which is one of the inputs to
            // updateClipboardCapture.
            contentResolver.registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD), false, it)
        }
        // Registered here and removed in onDestroy.
        clipboard()?.addPrimaryClipChangedListener(clipListener)
    }

    /**
     * Builds the input view from top to bottom: voice strip, autofill row, candidate strip, the
     * slot a typing panel moves into, and the key area host.
     */
    override fun onCreateInputView(): View {
        val keyboard = KeyboardSurface(this, KeyboardDispatch(this)).apply {
            applySettings(settings)
            // Merges the surface's change into freshly loaded stored settings before saving, so
            // values saved elsewhere are not lost. If loading fails, the current settings are used
            // instead.
            onSettingsChanged = { saveSettings(CustomerRuntimeSettings.mergeSurfaceChange(runCatching { store.load() }.getOrDefault(settings), it)) }
            onHideKeyboard = { requestHideSelf(0) }
            onExactCaseText = { text -> currentInputConnection?.let { commit(it, text) } }
            onPhraseSlot = { insertPhrase(it) }
            onPhraseSlotGesture = { insertPhrase(it) }
            onPhraseFullPreview = { insertPhrase(it) }
            onPhraseEdit = { openSettings("phrases") }
            // A macro resolves only when exactly one macro has that trigger. None or several give
            // null, and so does an expansion that throws.
            resolveMacro = { trigger ->
                settings.macros.singleOrNull { it.trigger == trigger }?.let { runCatching { settings.expandMacro(it.id) }.getOrNull() }
            }
            // Only an enabled phrase slot previews. An index out of range, or an expansion that
            // throws, gives null.
            resolvePhrasePreview = { i -> if (settings.phrases.getOrNull(i)?.enabled == true) runCatching { settings.expandPhrase(i) }.getOrNull() else null }
            // Hold-Backspace and space-drag gestures call back into the two hosts defined further
            // down.
            safeDeleteHost = safeDelete
            selectionScrubHost = scrub
            onPhysicalSpaceTap = { physicalSpace() }
        }
        // From here on, surface is non-null for the rest of the service's life.
        surface = keyboard
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        strip = row
        val fill = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The voice strip's Stop keeps the transcript, its cancel discards it, and its start
            // begins voice input again.
            voiceStrip = LocalVoiceStrip(context, StopVoiceStrip(this@SpeedInputMethodService), { cancelVoice() }, { startVoice() })
                .also { addView(it, fill) }
            autofillRow = LinearLayout(context).also { addView(it, fill) }
            addView(CandidateViewport.create(context, row))
            typingSlot = FrameLayout(context).apply { visibility = View.GONE }.also { addView(it, fill) }
            host = KeyboardAreaHost(context, keyboard).also { addView(it, fill) }
            // Inline autofill shows only responses for the session it was asked for, and it fills
            // the autofill row while that row exists.
            inlineAutofill = InlineAutofill(context, { autofillRow }, { it == session })
        }
    }

    /**
     * Never fullscreen, so the app's field stays visible above the keyboard.
     */
    override fun onEvaluateFullscreenMode() = false

    /**
     * Each new field moves session and epoch on, which makes every pending job tied to the old
     * values fail its check. It then clears the per-field state and rebuilds the policy.
     */
    override fun onStartInput(info: EditorInfo, restarting: Boolean) {
        super.onStartInput(info, restarting)
        session++; epoch++
        editHistory.reset(session)
        // Select all recovery, double space and both undo rights belong to the old field and are
        // dropped.
        recovery.clear(); doubleSpace.clear(); cutAllUndo = null; safeUndo = null
        // The policy is built before anything else in this field reads it.
        policy = SessionPolicy.from(info.inputType, info.imeOptions, settings.options.privateMode, settings.options.learning)
        val key = editorKey(info)
        // When a screen opened from the keyboard hands input back to the same field key, the
        // keyboard shows itself again.
        screenReturn?.let {
            it.inputStarted(key, info.packageName == packageName, SystemClock.elapsedRealtime())
            // Showing is posted, so it runs after this callback has returned.
            if (it.consume(key, SystemClock.elapsedRealtime())) { screenReturn = null; main.post { requestShowSelf(0) } }
        }
    }

    /**
     * Sets up the keys for the field: numeric layout, private mode, phrase previews, selection
     * state, learning, reminders, case and candidates.
     */
    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Without the key surface there is nothing to set up.
        val keyboard = surface ?: return
        val inputClass = info.inputType and InputType.TYPE_MASK_CLASS
        // Number and phone fields count as automatic numeric. numericLock then decides, from the
        // field, the restart flag and sensitivity, whether numeric is on.
        val automatic = inputClass == InputType.TYPE_CLASS_NUMBER || inputClass == InputType.TYPE_CLASS_PHONE
        keyboard.numeric = numericLock.start(
            NumericContinuity.Field(info.packageName.orEmpty(), info.fieldId, info.inputType, profileId),
            currentInputConnection, restarting, automatic, policy.sensitive, SystemClock.elapsedRealtime(),
        )
        keyboard.privateMode = settings.options.privateMode
        // Phrase previews are hidden in sensitive fields.
        keyboard.allowPhrasePreview = !policy.sensitive
        keyboard.selectionModeArmed = false
        // A field that opens with a non-empty selection starts with selection active.
        keyboard.selectionActive = info.initialSelStart != info.initialSelEnd
        // The session number lets learning drop work meant for an earlier field.
        learning?.updateSession(session, policy.learningAllowed)
        learning?.prepareAddresses(session, policy.learningAllowed && settings.options.learnAddresses)
        // The reminder observer starts once per shown view and is stopped in onFinishInputView.
        if (reminderBadge == null) reminderBadge = ReminderBadgeObserver(this) { due -> surface?.remindersDue = due }.also { it.start() }
        autoCase()
        updateClipboardCapture()
        refreshCandidates()
    }

    /**
     * When the view hides, the panel, gestures and voice all end.
     */
    override fun onFinishInputView(finishingInput: Boolean) {
        closePanel()
        surface?.cancelAll()
        cancelVoice()
        reminderBadge?.stop(); reminderBadge = null
        super.onFinishInputView(finishingInput)
        // Clipboard capture is decided again once the view is gone.
        updateClipboardCapture()
    }

    /**
     * Moves session and epoch on again so that nothing queued for the finished field can act.
     * Clipboard capture is switched off, with privacy taken from the setting.
     */
    override fun onFinishInput() {
        session++; epoch++
        cancelSelectedCut(quiet = true)
        inlineAutofill?.clear()
        screenReturn?.inputFinished()
        clipboardCapture.update(false, settings.options.privateMode, now)
        super.onFinishInput()
    }

    /**
     * Every selection change moves revision on. Verified cuts and clipboard image insertion
     * compare against it.
     */
    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        revision++
        composing = candidatesStart >= 0 && candidatesStart != candidatesEnd
        surface?.selectionActive = newSelStart != newSelEnd
        // Select all recovery watches selection changes only while it is armed.
        if (recovery.pending) recovery.observe(snapshot(), now, !policy.sensitive)
        // Case and candidates follow the caret after every move.
        autoCase()
        refreshCandidates()
    }

    /**
     * Sets destroyed first so that anything still running sees it, then releases controllers,
     * observers and listeners.
     */
    override fun onDestroy() {
        destroyed = true
        closePanel()
        cancelVoice()
        retireSpeech()
        reminderBadge?.stop()
        learning?.close()
        conversion?.close()
        // Closes the prediction controller only if it was ever created, which avoids creating one
        // just to close it.
        if (predictionsLazy.isInitialized()) predictions.close()
        runCatching { screenshotImporter.close() }
        runCatching { imageCapture.close() }
        clipboardCapture.stop()
        clipboard()?.removePrimaryClipChangedListener(clipListener)
        clipboardObserver?.let { contentResolver.unregisterContentObserver(it) }
        settingsWatch?.close()
        worker.shutdown()
        // Drops every callback still queued on the main handler.
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back steps back or closes a shown panel only while the input view is visible. Otherwise
        // the system handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK && panel != null && isInputViewShown) { back(); return true }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Inline autofill is requested only on API 30 and later, and never for sensitive fields.
     */
    override fun onCreateInlineSuggestionsRequest(uiExtras: Bundle): InlineSuggestionsRequest? =
        if (Build.VERSION.SDK_INT >= 30 && !policy.sensitive) inlineAutofill?.request(session) else null

    /**
     * Accepted only on API 30 and later, and only when the autofill helper takes the response for
     * this session.
     */
    override fun onInlineSuggestionsResponse(response: InlineSuggestionsResponse): Boolean =
        Build.VERSION.SDK_INT >= 30 && inlineAutofill?.response(session, response) == true

    // ---------------------------------------------------------------- keys

    /** Every action the keyboard surface emits lands here. */
    fun dispatch(action: Action) {
        // A destroyed service ignores keys, and a panel that takes typed text consumes them before
        // the field sees them.
        if (destroyed || routeToPanel(action)) return
        // With no connection the action is dropped.
        val ic = currentInputConnection ?: return
        when (action) {
            Action.None -> Unit
            is Action.Text -> typeText(ic, action.value)
            is Action.Control -> command(ic, action.command)
        }
    }

    private fun typeText(ic: InputConnection, value: String) {
        // With Ctrl or Alt pending, a single character is sent as raw key events carrying those
        // meta bits. meta is cleared before sending, so the modifier applies to one key only.
        if (meta != 0 && value.length == 1) {
            val events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(value.toCharArray())
            val state = meta
            meta = 0
            // A character with no key events in the virtual keyboard map falls through and is
            // typed normally, with meta already cleared.
            if (events != null) { events.forEach { ic.sendKeyEvent(KeyEvent(it.downTime, it.eventTime, it.action, it.keyCode, 0, it.metaState or state)) }; return }
        }
        // The character is cased the way the keys currently show it, using the profile's locale.
        val text = (LegendCase.display(Action.Text(value), case.uppercase, locale) as Action.Text).value
        // Any text other than a space ends a pending double-space.
        doubleSpace.clear()
        // Punctuation that ends a word may trigger autocorrection, which commits the punctuation
        // itself when it applies.
        if (text in setOf(".", ",", "!", "?", ";", ":") && autocorrect(ic, text)) return
        commit(ic, text)
        // Only text containing a letter is reported to the case state before the keys are redrawn.
        if (text.any(Char::isLetter)) { case.committedLetter(); refreshCase() }
    }

    /** Commits text and records it in the edit history. */
    internal fun commit(ic: InputConnection, text: String): Boolean {
        // Reads snapshots before and after so the commit can be undone. The pending autocorrection
        // undo is invalidated, because new text ends it. The result is commitText's own answer.
        val before = snapshot(ic)
        correctionUndo.invalidate()
        val done = ic.commitText(text, 1)
        record(before, snapshot(ic))
        return done
    }

    internal fun record(before: EditorSnapshot?, after: EditorSnapshot?) {
        // Both snapshots must be readable, and sensitive fields never enter the history.
        if (before != null && after != null && !policy.sensitive) editHistory.record(session, EditTransaction(before, after))
    }

    /**
     * Reads the whole field through readComplete. It gives null without a connection or when the
     * field cannot be read in full.
     */
    private fun snapshot(ic: InputConnection? = currentInputConnection): EditorSnapshot? = ic?.let { AllTextTransferPort.readComplete(it) }

    private fun command(ic: InputConnection, command: Command) {
        when (command) {
            Command.SPACE -> commitSpace(ic)
            Command.ENTER -> enter(ic)
            Command.NEWLINE -> commit(ic, "\n")
            Command.TAB -> commit(ic, "\t")
            Command.COMPOSE -> compose(ic)
            // Backspace first tries to revert an autocorrection made just before. Only when that
            // does not apply does it delete a character.
            Command.BACKSPACE -> if (!revertCorrection(ic)) delete(ic, forward = false, word = false)
            Command.DELETE_FORWARD -> delete(ic, forward = true, word = false)
            Command.DELETE_PREVIOUS_WORD -> delete(ic, forward = false, word = true)
            Command.DELETE_NEXT_WORD -> delete(ic, forward = true, word = true)
            Command.DELETE_ALL -> clearField(ic)
            // Cursor moves go through a port over the connection, by grapheme or by word in the
            // profile's locale.
            Command.LEFT -> EditorCursor.move(SpeedInputMethodServiceCursorPort(ic), right = false, word = false, locale = locale)
            Command.RIGHT -> EditorCursor.move(SpeedInputMethodServiceCursorPort(ic), right = true, word = false, locale = locale)
            Command.WORD_LEFT -> EditorCursor.move(SpeedInputMethodServiceCursorPort(ic), right = false, word = true, locale = locale)
            Command.WORD_RIGHT -> EditorCursor.move(SpeedInputMethodServiceCursorPort(ic), right = true, word = true, locale = locale)
            Command.UP -> sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_UP)
            Command.DOWN -> sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_DOWN)
            Command.DOCUMENT_START -> ic.setSelection(0, 0)
            // Document end needs the full text length. When the field cannot be read, it sends the
            // End key instead.
            Command.DOCUMENT_END -> snapshot(ic)?.let { ic.setSelection(it.text.length, it.text.length) } ?: sendDownUpKeyEvents(KeyEvent.KEYCODE_MOVE_END)
            Command.SELECTION_START_LEFT -> moveSelection(ic, start = true, right = false, word = false)
            Command.SELECTION_START_RIGHT -> moveSelection(ic, start = true, right = true, word = false)
            Command.SELECTION_END_LEFT -> moveSelection(ic, start = false, right = false, word = false)
            Command.SELECTION_END_RIGHT -> moveSelection(ic, start = false, right = true, word = false)
            Command.SELECTION_START_WORD_LEFT -> moveSelection(ic, start = true, right = false, word = true)
            Command.SELECTION_START_WORD_RIGHT -> moveSelection(ic, start = true, right = true, word = true)
            Command.SELECTION_END_WORD_LEFT -> moveSelection(ic, start = false, right = false, word = true)
            Command.SELECTION_END_WORD_RIGHT -> moveSelection(ic, start = false, right = true, word = true)
            Command.SELECT_TEXT -> surface?.let { it.selectionModeArmed = !it.selectionModeArmed }
            Command.SHIFT -> { case.shiftGesture(); refreshCase() }
            Command.LOWERCASE -> { case.lowercaseGesture(); refreshCase() }
            Command.TITLECASE -> transform(ic, upper = true)
            Command.LOWER_WORD -> transform(ic, upper = false)
            Command.COPY -> ic.performContextMenuAction(android.R.id.copy)
            Command.CUT -> cutSelected(ic)
            // Paste is recorded by comparing snapshots taken around the host's own paste.
            Command.PASTE -> { val before = snapshot(ic); ic.performContextMenuAction(android.R.id.paste); record(before, snapshot(ic)) }
            Command.SELECT_ALL -> selectAll(ic)
            Command.SELECT_COPY_ALL -> transferAllText(ic, cut = false)
            Command.SELECT_CUT_ALL -> transferAllText(ic, cut = true)
            Command.UNDO -> undo(ic)
            Command.REDO -> redo(ic)
            Command.SELECT_ALL_TO_NOTEPAD -> saveAllToNotepad(ic)
            Command.MENU -> openMenu()
            // Toggling numeric by hand also tells numericLock about the choice.
            Command.NUMERIC -> surface?.let { it.numeric = !it.numeric; numericLock.choose(it.numeric) }
            Command.BLANK -> Unit
            Command.HIDE_KEYBOARD -> requestHideSelf(0)
            Command.INPUT_METHOD_PICKER -> getSystemService(InputMethodManager::class.java)?.showInputMethodPicker()
            // Symbol hints are turned to the opposite of what the keys now show, for the active
            // profile.
            Command.SYMBOL_LEGENDS -> surface?.let { saveSettings(SymbolHintsPreference.update(settings, profileId, !it.symbols)) }
            Command.PREVIOUS_PROFILE -> switchProfile(-1)
            Command.NEXT_PROFILE -> switchProfile(1)
            Command.CTRL -> meta = meta xor KeyEvent.META_CTRL_ON
            Command.ALT -> meta = meta xor KeyEvent.META_ALT_ON
            Command.ESCAPE -> sendDownUpKeyEvents(KeyEvent.KEYCODE_ESCAPE)
            // F1 to F12 are listed by index and sent as KEYCODE_F1 plus that index, so index 0
            // sends F1 and index 11 sends F12.
            Command.FUNCTION_KEYS -> openChoices("Function keys", (1..12).map { "F$it" }) { sendDownUpKeyEvents(KeyEvent.KEYCODE_F1 + it) }
            Command.EMOJI -> openEmoji()
            Command.SYMBOLS -> openSymbols()
            Command.CLIPBOARD -> openClipboard()
            Command.NOTEPAD -> openNotepad()
            Command.CALCULATOR -> openCalculator()
            Command.CALENDAR -> openCalendar()
            Command.PHRASES -> openPhrases(phrases = true)
            Command.MACROS -> openPhrases(phrases = false)
            Command.VOICE -> startVoice()
            Command.AI_WRITE -> openAi("ai_write")
            Command.TRANSLATE -> openAi("ai_translate")
            Command.AI_ACCOUNT -> CustomerAccess.open(this, "ai_write")
            Command.VOICE_SETTINGS -> openSettings("voice")
            Command.SETTINGS -> openSettings(null)
            Command.REMINDERS -> openScreen(RemindersNavigation.fromKeyboard(this, returnReceiver()))
            Command.LEARN_SPEED -> openScreen(SettingsShortcutNavigation.fromKeyboard(this, returnReceiver()).setClass(this, LearnSpeedActivity::class.java))
            Command.GAMES -> openScreen(Intent(this, TrainingActivity::class.java))
        }
    }

    private fun enter(ic: InputConnection) {
        val options = currentInputEditorInfo?.imeOptions ?: 0
        val action = options and EditorInfo.IME_MASK_ACTION
        // Enter performs the editor's action unless the field sets no-enter-action or the action
        // is none or unspecified. In those cases a newline is committed instead.
        if (options and EditorInfo.IME_FLAG_NO_ENTER_ACTION == 0 && action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED) {
            ic.performEditorAction(action)
        } else {
            commit(ic, "\n")
        }
    }

    /** A space, expanding a macro typed just before it. */
    private fun commitSpace(ic: InputConnection) {
        // Looks at up to 64 characters before the caret. The token is what follows the last
        // whitespace, so "see you brb" gives "brb".
        val before = ic.getTextBeforeCursor(64, 0)?.toString().orEmpty()
        val token = before.takeLastWhile { !it.isWhitespace() }
        val cursor = PredictionEditorBridge.cursor(ic)
        if (token.isNotEmpty() && cursor != null && !policy.sensitive) {
            // Only the best-ranked macro whose activation is space can expand. The whole block is
            // skipped in sensitive fields, when the token is empty, or when the cursor is unknown.
            val macro = settings.rankedMacroMatches(token, language, automatic = true).firstOrNull { it.activation == "space" }
            val expansion = macro?.let { runCatching { settings.expandMacro(it.id, typedTrigger = token) }.getOrNull() }
            // The expansion plus a space replaces the token only if the bridge accepts it. On
            // success the use is saved and no second space is typed.
            if (macro != null && expansion != null &&
                PredictionEditorBridge.replaceMacroSuffixResult(ic, cursor, token, "$expansion ") == PredictionEditorBridge.Replacement.ACCEPTED
            ) {
                saveSettings(settings.recordMacroUse(macro.id, policy.sensitive))
                return
            }
            // When no macro applied, the finished word is passed to learning before the space goes
            // in.
            learning?.observe(session, ActiveToken.fromBeforeCursor(before, 64).token, language, settings.options.learning, policy, hints())
        }
        // The space itself may trigger autocorrection. Otherwise it is committed as is.
        if (!autocorrect(ic, " ")) commit(ic, " ")
    }

    /**
     * Conservative autocorrection of the word that delimiter ends, in the order the Notepad's typing checks it: a
     * correction just undone, a caret inside a word and a mixed repair span stop it. True when the word and delimiter
     * were replaced.
     */
    private fun autocorrect(ic: InputConnection, delimiter: String): Boolean {
        // Without a readable context there is no correction.
        val context = correctionContext() ?: return false
        // The token is the word ending at the caret, taken from the last 128 characters.
        val token = ActiveToken.fromBeforeCursor(context.before, 128).token
        // An empty token, a word whose correction was just rejected, or a field that asks for no
        // personalized learning is left alone. The rejected guard is consumed by this check.
        if (token.isEmpty() || rejectedCorrection.consume(token, context) || noLearningField) return false
        // A caret inside a word, or a repair span, rules out correction.
        if (LocalProseTyping.caretInsideWord(context) || PredictionRepair.span(context) != null) return false
        // The shown prediction counts only if it was made in this session for this exact token.
        // Otherwise the plan gets no candidates and treats the word as unknown.
        val shown = shownPrediction?.takeIf { it.session == session && it.token == token }
        val plan = ConservativeAutocorrect.plan(
            token, delimiter, shown?.correctionCandidates.orEmpty(), shown?.knownWord == true, settings.options.autocorrect,
            policy, hints(), language, settings.personalWords.map { it.word },
        ) ?: return false
        // Corrections the user rejected before are read from the adaptive learning store. A match
        // there blocks the same replacement on that day's terms.
        val rejected = AdaptiveLearningStore(this).snapshotData().rejected
        if (CorrectionPreferences.blocks(rejected, token, plan.replacement, language, AdaptiveLearningStore.today())) return false
        // The word and the delimiter are replaced in one edit. If the plan picks "the" for "teh"
        // typed before a space, the text becomes "the ".
        if (!replaceBeforeCaret(ic, context, token, plan.replacement + delimiter)) return false
        // The context after the edit is stored so that Backspace can recognize the correction and
        // revert it.
        correctionContext()?.let { correctionUndo.applied(plan, it) }
        return true
    }

    /** Backspace right after an autocorrection gives the typed word back and records the rejection. */
    private fun revertCorrection(ic: InputConnection): Boolean {
        val context = correctionContext() ?: return false
        // Only a Backspace whose context matches the stored correction gets a revert.
        val revert = correctionUndo.rejectOnBackspace(context) ?: return false
        // The corrected suffix is swapped back for what was typed. A refused swap leaves Backspace
        // to delete normally.
        if (!replaceBeforeCaret(ic, context, revert.expectedSuffix, revert.restoreSuffix)) return false
        // Armed with the restored text so that the next delimiter does not correct it again.
        correctionContext()?.let { rejectedCorrection.arm(revert.restoreSuffix, it) }
        // Learning is told that this replacement was rejected.
        learning?.reject(session, revert.restoreSuffix, revert.replacement, language, settings.options.learning, policy, hints())
        return true
    }

    /** Replaces text just before the caret while the editor still matches context, and records the edit. */
    private fun replaceBeforeCaret(ic: InputConnection, context: CorrectionContext, text: String, replacement: String): Boolean {
        val before = snapshot(ic)
        // The bridge checks that the editor still matches the context before replacing. Anything
        // but ACCEPTED leaves the history untouched.
        if (PredictionEditorBridge.replaceTokenResult(ic, context.selection, text, replacement, context) !=
            PredictionEditorBridge.Replacement.ACCEPTED) return false
        record(before, snapshot(ic))
        return true
    }

    /** Space from the space key: a second tap right after a word's space makes ". ". */
    private fun physicalSpace() {
        // Space tapped on the key area, as opposed to a Space action from elsewhere.
        val ic = currentInputConnection ?: return
        val expected = correctionContext()
        val time = SystemClock.uptimeMillis()
        // A tap becomes ". " only when doubleSpace accepts it for this context, time and
        // permission, and the edit reports PERIOD. Every other case types a normal space.
        if (doubleSpace.consume(expected, time, physicalSpaceAllowed()) && expected != null &&
            PhysicalSpaceEdit.apply(InsertEditorPort(ic, ic, this, expected), expected) == PhysicalSpaceEdit.Result.PERIOD
        ) {
            // After the period, automatic capitals are worked out again for the new sentence.
            autoCase()
            return
        }
        // A normal space, which may expand a macro or autocorrect.
        commitSpace(ic)
        // Arms the space just typed, using the context after it, for a possible second tap.
        doubleSpace.armExistingSpace(correctionContext(), time, physicalSpaceAllowed())
    }

    /**
     * Double space needs the setting on, suggestions allowed and a non-sensitive field.
     */
    fun physicalSpaceAllowed(): Boolean = settings.options.doubleSpace && policy.suggestionsAllowed && !policy.sensitive

    /**
     * Gives null without a connection, a cursor or readable text.
     */
    fun correctionContext(): CorrectionContext? {
        val ic = currentInputConnection ?: return null
        val cursor = PredictionEditorBridge.cursor(ic) ?: return null
        val before = ic.getTextBeforeCursor(128, 0)?.toString() ?: return null
        val after = ic.getTextAfterCursor(32, 0)?.toString() ?: return null
        // Keeps at most 128 characters before the caret and 32 after, tagged with session and
        // profile so that a stale context can be told apart.
        return CorrectionContext(session, profileId, cursor, before.takeLast(128), after.take(32))
    }

    private fun hints(): PredictionFieldHints {
        // Without editor info the field is not treated as ordinary text.
        val info = currentInputEditorInfo ?: return PredictionFieldHints(ordinaryText = false)
        val variation = info.inputType and InputType.TYPE_MASK_VARIATION
        // Email and URL variations count only for text-class fields. A no-suggestions flag counts
        // for any class.
        val text = info.inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT
        return PredictionFieldHints(
            ordinaryText = text,
            email = text && (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS),
            url = text && variation == InputType.TYPE_TEXT_VARIATION_URI,
            noSuggestions = info.inputType and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS != 0,
        )
    }

    private fun compose(ic: InputConnection) {
        // Takes the two characters before the caret. Fewer or unreadable text ends here or in
        // TextTools.
        val before = ic.getTextBeforeCursor(2, 0)?.toString() ?: return
        val composed = TextTools.compose(before) ?: return
        val snapshot = snapshot(ic)
        // The pair is deleted and the composed text committed only if the delete succeeds. The
        // change is recorded either way.
        if (ic.deleteSurroundingText(before.length, 0)) ic.commitText(composed, 1)
        record(snapshot, snapshot(ic))
    }

    private fun delete(ic: InputConnection, forward: Boolean, word: Boolean) {
        val before = snapshot(ic)
        // EditorDeletion does the deleting through the port. The whole change is recorded from
        // snapshots taken around it.
        EditorDeletion.execute(DeleteEditorPort(ic, this), forward, word, locale)
        record(before, snapshot(ic))
    }

    private fun clearField(ic: InputConnection) {
        val before = snapshot(ic)
        // The port's current check ends the clear if the session or the connection changes midway.
        val generation = session
        val result = FieldClearer.execute(object : FieldClearer.Port {
            override fun current() = generation == session && currentInputConnection === ic
            override fun begin() = ic.beginBatchEdit()
            override fun finishComposition() = ic.finishComposingText()
            override fun selectAll() = ic.performContextMenuAction(android.R.id.selectAll)
            // The whole field counts as selected when the selection spans 0 to the text length in
            // either direction. It is null when the field cannot be read.
            override fun wholeFieldSelected(): Boolean? = snapshot(ic)?.let { minOf(it.selectionStart, it.selectionEnd) == 0 && maxOf(it.selectionStart, it.selectionEnd) == it.text.length }
            override fun replaceSelection() = ic.commitText("", 1)
            override fun end() { ic.endBatchEdit() }
        })
        // Only an accepted clear is recorded. Any other result shows a message.
        if (result == FieldClearer.Result.ACCEPTED) record(before, snapshot(ic)) else status("The field could not be cleared")
    }

    /**
     * Moves one edge of the selection by a grapheme or a word and leaves the other edge where it
     * is.
     */
    private fun moveSelection(ic: InputConnection, start: Boolean, right: Boolean, word: Boolean) {
        val s = snapshot(ic) ?: return
        val from = if (start) s.selectionStart else s.selectionEnd
        val to = when {
            word -> BreakIterator.getWordInstance(locale).apply { setText(s.text) }
                .let { if (right) it.following(from) else it.preceding(from) }.let { if (it < 0) (if (right) s.text.length else 0) else it }
            right -> if (from < s.text.length) TextTools.nextGrapheme(s.text, from) else from
            else -> if (from > 0) TextTools.previousGrapheme(s.text, from) else from
        }.coerceIn(0, s.text.length)
        // Moving the start keeps the end, and moving the end keeps the start. Either edge may
        // cross the other.
        if (start) ic.setSelection(to, s.selectionEnd) else ic.setSelection(s.selectionStart, to)
    }

    private fun refreshCase() {
        val keyboard = surface ?: return
        keyboard.uppercaseLegends = case.uppercase
        keyboard.shiftIndicatorMode = KeyboardIndicators.manualShiftMode(case)
        // Caps takes priority over a manual shift in the label. Neither one gives an empty label.
        keyboard.caseLabel = when {
            case.caps -> "CAPS"
            case.manualShift -> "Shift"
            else -> ""
        }
    }

    /** Automatic capitals at the start of a sentence. */
    private fun autoCase() {
        // Works out automatic capitals from settings, field hints, the text before the caret and
        // the editor's own caps mode.
        val info = currentInputEditorInfo
        val ic = currentInputConnection
        // Without a field only the display is refreshed.
        if (info == null || ic == null) { refreshCase(); return }
        val hints = hints()
        // Up to 64 characters before the caret. null means unreadable, which is not a new
        // sentence.
        val before = ic.getTextBeforeCursor(64, 0)?.toString()
        // The editor's caps mode counts only when the field asks for character or word capitals. A
        // new sentence means an empty field or text whose last non-space character ends a
        // sentence, so "Done.  " trims to "Done." and starts one.
        case.automatic(
            SentenceCapitalization.shouldCapitalize(
                settings.options.autoCapitalization, hints.ordinaryText, policy.sensitive, hints.email, hints.url, hints.code,
                case.explicitLowercase, before, before?.isEmpty() == true,
                ic.getCursorCapsMode(info.inputType) != 0 && info.inputType and InputType.TYPE_MASK_FLAGS and
                    (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_CAP_WORDS) != 0,
            ),
            newSentence = before != null && (before.isEmpty() || before.trimEnd().lastOrNull() in setOf('.', '!', '?', '\n')),
        )
        refreshCase()
    }

    // ---------------------------------------------------------------- verified edits

    /** Runs step every 16 ms while it answers true, at most 60 times, then gives up through onTimeout. */
    private fun poll(onTimeout: () -> Unit = {}, step: () -> Boolean) {
        // The first step runs on the next turn of the main loop. A destroyed service or a false
        // answer stops polling without onTimeout.
        main.post(object : Runnable {
            // Starting from 60, each true answer counts down. The step runs up to 60 times with 16
            // ms between runs, just under a second, before onTimeout.
            var left = 60
            override fun run() {
                if (destroyed || !step()) return
                // onTimeout runs once the count reaches zero after a true answer.
                if (--left > 0) main.postDelayed(this, 16) else onTimeout()
            }
        })
    }

    /** True while the job started in this session, profile, connection and epoch may still act. */
    internal fun current(generation: Long, profile: String, connection: InputConnection, epoch: Long = this.epoch): Boolean =
        !destroyed && generation == session && profile == profileId && connection === currentInputConnection && epoch == this.epoch

    /**
     * Port over one connection for verified restore. It batches the edit, selects the range,
     * commits the replacement and reads snapshots to confirm.
     */
    private fun historyPort(ic: InputConnection) = object : VerifiedHistoryRestore.Port {
        override fun snapshot() = this@SpeedInputMethodService.snapshot(ic)
        override fun begin() = ic.beginBatchEdit()
        override fun end() { ic.endBatchEdit() }
        override fun select(start: Int, end: Int) = ic.setSelection(start, end)
        override fun replace(text: String) = ic.commitText(text, 1)
    }

    private fun transform(ic: InputConnection, upper: Boolean) {
        // A case change needs the whole field.
        val before = snapshot(ic) ?: return status("Case change needs the whole field")
        // No plan means there is nothing to change, and no message is shown.
        val plan = ContextCase().plan(before, upper, locale, case.caps) ?: return
        val generation = session
        val profile = profileId
        // Caps Lock at the start is captured, so switching it midway stops the change through
        // transformValid.
        val locked = case.caps
        val edit = PendingContextCaseEdit(plan, object : PendingContextCaseEdit.Port {
            override fun snapshot() = this@SpeedInputMethodService.snapshot(ic)
            override fun selectedText() = ic.getSelectedText(0)?.toString()
            override fun select(start: Int, end: Int) = ic.setSelection(start, end)
            override fun commit(text: String) = ic.commitText(text, 1)
        })
        // The edit starts only if the field is still the same one.
        if (!edit.start(TransformValid(generation, this, ic, profile, locked))) return
        // WAITING keeps polling. CONFIRMED records the planned result. FAILED cancels under a
        // check and stops.
        fun step(allowed: () -> Boolean): Boolean = when (edit.advance(allowed)) {
            PendingContextCaseEdit.Result.WAITING -> true
            PendingContextCaseEdit.Result.CONFIRMED -> { record(before, plan.after); false }
            PendingContextCaseEdit.Result.FAILED -> { edit.cancel(TransformCancelValid(generation, this, ic, profile, locked)); false }
        }
        // The first advance runs at once. Polling takes over only if it is still waiting, and a
        // timeout cancels the edit.
        if (step(TransformSecondValid(generation, this, ic, profile, locked))) {
            poll({ edit.cancel(TransformCancelValid(generation, this, ic, profile, locked)) }) {
                step(TransformResultValid(generation, this, ic, profile, locked))
            }
        }
    }

    /**
     * Valid while the job is current and either no selection update has arrived since it started,
     * or a mutation has already been attempted. After that point, selection changes no longer
     * invalidate it.
     */
    fun cutSelectedValid(
        generation: Long,
        profile: String,
        connection: InputConnection,
        mutationAttempted: Ref.BooleanRef,
        revision: Long,
        epoch: Long,
    ): Boolean = current(generation, profile, connection, epoch) && (revision == this.revision || mutationAttempted.element)

    /**
     * Updated on every selection change. True while the editor has a composing span.
     */
    private var composing = false

    /** Safe delete and verified cut stay off in private, no-learning and composing fields; the free-practice field is disposable. */
    private val noLearningField get() = currentInputEditorInfo?.let { it.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0 } == true

    /**
     * Tells safe delete and verified cut about sensitivity, no-learning and composing for this
     * field.
     */
    fun practiceSelectionSafety(): SafeDeleteSafety {
        val info = currentInputEditorInfo
        val noLearning = noLearningField
        // The practice field is recognized from this package, the field id, private IME options
        // and the no-learning flag.
        val practice = info != null &&
            PracticeEditorPolicy.matches(packageName, info.packageName, info.fieldId, info.privateImeOptions, noLearning)
        // A no-learning field blocks the gesture unless it is the practice field.
        return SafeDeleteSafety(policy.sensitive, noLearning && !practice, composing, true)
    }

    fun safeContext(): SafeDeleteContext {
        // Throws when there is no editor or the text cannot be read in full. The gesture hosts
        // wrap it in runCatching.
        val ic = currentInputConnection ?: error("No editor")
        val snapshot = AllTextTransferPort.readComplete(ic) ?: error("Editor text is unavailable")
        return SafeDeleteContext(session, profileId, epoch, snapshot, true, practiceSelectionSafety())
    }

    private fun cutSelected(ic: InputConnection) {
        // Any host cut still waiting for verification is dropped first, without a message.
        cancelSelectedCut(quiet = true)
        val generation = session
        val profile = profileId
        // Revision and epoch at the start let cutSelectedValid notice selection or connection
        // changes.
        val rev = revision
        val ep = epoch
        // attempted turns true once the host has been asked to change the field. before is filled
        // in through the port with the field as the cut began, and stays null when unreadable.
        val attempted = Ref.BooleanRef()
        val before = Ref.ObjectRef<EditorSnapshot?>()
        val port = CutSelectedPort(ic, this, generation, profile, attempted, rev, ep, before)
        fun finish(result: SelectedCut.Result): Boolean = when (result) {
            is SelectedCut.Result.Pending -> true
            // Only a confirmed cut is recorded, and it ends any Select all recovery.
            SelectedCut.Result.Confirmed -> { record(before.element, snapshot(ic)); clearRecovery(); false }
            // Cutting with no selection only explains and changes nothing.
            SelectedCut.Result.NoSelection -> { status("Select text to cut"); false }
            SelectedCut.Result.Uncertain -> { status("Cut could not be confirmed. Check the field."); false }
            is SelectedCut.Result.Rejected -> {
                // Without a readable context the host's own Cut is used and verified instead.
                if (before.element == null && !attempted.element) cutWithHost(ic, generation, profile, attempted, rev, ep) else status(result.reason)
                false
            }
        }
        // The first step runs at once.
        val result = SelectedCut.start(port)
        // A pending result is checked again on each poll, and a timeout cancels it.
        if (finish(result) && result is SelectedCut.Result.Pending) poll({ result.cancel() }) { finish(result.verify(port)) }
    }

    private fun cutWithHost(ic: InputConnection, generation: Long, profile: String, attempted: Ref.BooleanRef, rev: Long, ep: Long) {
        // The validity check is shared by the port and the delayed task, so both see the same
        // attempted flag.
        val valid = SpeedInputMethodServiceCutSnapshot(this, generation, profile, ic, attempted, rev, ep)
        // The port sets attempted as soon as it asks the host to cut.
        val port = CutSelectedWithHostPort(valid, ic, this) { attempted.element = true }
        // The host's own Cut either settles at once or leaves a pending result to check later.
        when (val result = NativeSelectedCut.start(port)) {
            is NativeSelectedCut.Result.Pending -> CutSelectedWithHostTask(valid, this, result, port).also {
                pendingCut = it
                // A pending host cut is checked again after 75 ms. The task is kept in pendingCut
                // so that it can be cancelled.
                main.postDelayed(it, 75)
            }
            else -> cutSelectedWithHostFinish(valid, result)
        }
    }

    fun cancelSelectedCut(quiet: Boolean = false) {
        // Removes the pending check, if any. quiet skips the message.
        pendingCut?.let(main::removeCallbacks)
        pendingCut = null
        if (!quiet) status("Nothing was cut")
    }

    internal fun cutSelectedWithHostFinish(valid: () -> Boolean, result: NativeSelectedCut.Result) {
        pendingCut = null
        when {
            // A confirmed cut counts only while it is still valid. A confirmed but invalid cut
            // falls through to the changed-context message.
            result == NativeSelectedCut.Result.Confirmed && valid() -> clearRecovery()
            result == NativeSelectedCut.Result.NoSelection -> status("Select text to cut")
            else -> status(SelectedCutContextReader.Failure.CHANGED_CONTEXT.cutMessage)
        }
    }

    fun clearRecovery() = recovery.clear()

    private fun selectAll(ic: InputConnection) {
        val before = snapshot(ic)
        // The host performs the Select all itself.
        ic.performContextMenuAction(android.R.id.selectAll)
        val selected = snapshot(ic)
        // The snapshots from before and after arm the recovery, so the earlier selection can be
        // restored from the menu.
        if (before != null && selected != null) recovery.arm(before, selected, now, !policy.sensitive)
    }

    private fun restoreSelectAll(ic: InputConnection) {
        val current = snapshot(ic)
        // recovery hands back the original only while it still applies to the current field, at
        // this time and with this sensitivity.
        val original = recovery.original(current, now, !policy.sensitive)
        if (current == null || original == null) return status("Nothing to restore")
        // Cleared before restoring so that a second request does not repeat the restore.
        recovery.clear()
        // The restore is checked by reading the field after it.
        if (!VerifiedHistoryRestore.restore(current, original, historyPort(ic))) status("Restore could not be confirmed")
    }

    private fun undo(ic: InputConnection) {
        // A safe-delete undo is tried first and cleared before it runs, so it is offered once. If
        // it gives null, Undo falls through to Cut all undo and then to the history.
        safeUndo?.let { plan ->
            safeUndo = null
            if (SafeDeleteCommit.undo(plan, SafeUndoCommitPort(this, ic)) != null) return
        }
        // A Cut all undo, when present, takes the turn even if it later fails.
        cutAllUndo?.let { performCutAllUndo(ic, it); return }
        val current = snapshot(ic) ?: return status("Undo needs the whole field")
        // The history gives a target only when its newest step matches the current field.
        val target = editHistory.undo(session, current) ?: return status("Nothing to undo")
        // A restore that cannot be confirmed resets this session's history.
        if (!VerifiedHistoryRestore.restore(current, target, historyPort(ic))) { editHistory.reset(session); status("Undo could not be confirmed") }
    }

    private fun redo(ic: InputConnection) {
        val current = snapshot(ic) ?: return status("Redo needs the whole field")
        val target = editHistory.redo(session, current) ?: return status("Nothing to redo")
        // Same as Undo, in the other direction.
        if (!VerifiedHistoryRestore.restore(current, target, historyPort(ic))) { editHistory.reset(session); status("Redo could not be confirmed") }
    }

    private fun performCutAllUndo(ic: InputConnection, capability: CutAllUndo) {
        val port = CutAllUndoPort(ic)
        // If the undo cannot start under its check, the right is dropped.
        if (!capability.undo.start(port, PerformCutAllUndoAllowed(capability, this, ic))) {
            cutAllUndo = null
            return status("Undo could not be confirmed")
        }
        // A timeout cancels and drops the right as well. It is cleared on both confirm and
        // failure, so it is used at most once.
        poll({ capability.undo.cancel(); cutAllUndo = null }) {
            when (capability.undo.advance(port, PerformCutAllUndoResultAllowed(capability, this, ic))) {
                AllTextUndo.Result.WAITING -> true
                AllTextUndo.Result.CONFIRMED -> { cutAllUndo = null; false }
                AllTextUndo.Result.FAILED -> { cutAllUndo = null; status("Undo could not be confirmed"); false }
            }
        }
    }

    /**
     * Counts the steps of the current Copy all or Cut all. It is reset at each start and capped at
     * 200 in runAllTextTransfer.
     */
    internal var transferTries = 0

    private fun transferAllText(ic: InputConnection, cut: Boolean) {
        val manager = clipboard() ?: return
        val source = snapshot(ic)
        // An empty field gets its own message. A field that cannot be read whole, or whose capture
        // is refused, gets the other.
        val transfer = source?.let { AllTextTransfer.capture(it, cut) }
            ?: return status(if (source?.text?.isEmpty() == true) "The field is empty" else "Copy all needs the whole field")
        val generation = session
        val profile = profileId
        val port = AllTextTransferPort(ic, manager)
        // A refused start ends the transfer with "Nothing was copied", for a cut as well.
        if (!transfer.start(port, TransferAllTextAllowed(generation, this, profile, ic))) return status("Nothing was copied")
        transferTries = 0
        val done = Ref.BooleanRef()
        // Held in a reference so the posted steps can read the message to show on success.
        val message = Ref.ObjectRef<String>().apply { element = if (cut) "Cut all text" else "Copied all text" }
        // The remaining steps run on the main handler and share done and message by reference.
        main.post { RunAllTextTransfer(done, this, message, transfer, port, generation, profile, ic)() }
    }

    private fun saveAllToNotepad(ic: InputConnection) {
        val generation = session
        val profile = profileId
        val port = SaveAllToNotepadPort(ic, generation, this, profile)
        // Nothing is saved when the port cannot read the field or the capture declines it.
        val capture = port.snapshot()?.let(NotepadTextCapture::capture) ?: return status("Nothing to save to Notepad")
        if (!capture.start(port, SaveAllToNotepadAllowed(generation, this, profile, ic))) return status("Text was not saved to Notepad")
        // Each poll advances the capture. A timeout cancels it under the cancel check.
        poll({ capture.cancel(port, SaveAllToNotepadCancel(generation, this, profile, ic)) }) {
            when (capture.advance(port, SaveAllToNotepadAllowedRetry(generation, this, profile, ic))) {
                NotepadTextCapture.Result.WAITING -> true
                NotepadTextCapture.Result.READY -> {
                    // The repository opens its store on load, so the capture follows it.
                    val notes = NotepadRepository(this)
                    // The repository rechecks the field before keeping the text. Its result is
                    // settled on the main thread, where the capture is cancelled in both outcomes
                    // and only the message differs.
                    notes.load { notes.capture(capture.source.text, SaveAllToNotepadAllowedRetry(generation, this, profile, ic)) { result ->
                        main.post {
                            capture.cancel(port, SaveAllToNotepadCancel(generation, this, profile, ic))
                            if (result.isSuccess) status("Saved to Notepad") else status("Text was not saved to Notepad")
                        }
                    } }
                    // Polling stops here while the save goes on asynchronously.
                    false
                }
                NotepadTextCapture.Result.FAILED -> {
                    // A failed capture is cancelled under its own failure check.
                    capture.cancel(port, SaveAllToNotepadFinishFailure(generation, this, profile, ic))
                    status("Text was not saved to Notepad")
                    false
                }
            }
        }
    }

    /** Hold Backspace: preview a word or whole-field delete, commit it on release, undo it with Undo. */
    private val safeDelete = object : SafeDeleteHost {
        // The one live preview. Arming always cancels the previous one first.
        var preview: SafeDeletePreview? = null

        override fun arm(pointer: Int, origin: Point, elapsed: Long, holdMs: Long, stepPx: Float, cancelTop: Float, bounds: SafeDeleteBounds): SafeDeleteSummary {
            cancel()
            // Without a readable field, arming reports CANCELLED.
            val context = runCatching { safeContext() }.getOrNull() ?: return SafeDeleteSummary(SafeDeleteMode.CANCELLED)
            return when (val result = SafeDeletePreview.arm(context, pointer, origin, elapsed, holdMs, stepPx, cancelTop, bounds, locale)) {
                is SafeDeleteArmResult.Ready -> { preview = result.preview; result.preview.summary }
                is SafeDeleteArmResult.Rejected -> { status(result.reason); SafeDeleteSummary(SafeDeleteMode.CANCELLED) }
            }
        }

        // With no preview, any move reports CANCELLED.
        override fun update(pointer: Int, point: Point, pointerCount: Int): SafeDeleteSummary =
            preview?.update(pointer, point, pointerCount) ?: SafeDeleteSummary(SafeDeleteMode.CANCELLED)

        override fun release(pointer: Int) {
            val active = preview ?: return
            // Cleared before committing so that a second release does nothing.
            preview = null
            val ic = currentInputConnection
            val context = runCatching { safeContext() }.getOrNull()
            // If the field is gone, the preview is cancelled instead of deleting.
            if (ic == null || context == null) { active.cancel(); return }
            // No plan from release means nothing is deleted and no message is shown.
            val plan = active.release(pointer, context) ?: return
            // A committed plan becomes Undo's first target. It is recorded with its expected
            // result instead of a fresh snapshot.
            if (SafeDeleteCommit.execute(plan, SafeHostReleasePort(this@SpeedInputMethodService, ic)) != null) {
                safeUndo = plan
                record(plan.before, plan.expectedAfter)
            } else {
                status("Nothing was deleted")
            }
        }

        override fun cancel() {
            preview?.cancel()
            preview = null
        }
    }

    private fun scrubContext(): SelectionScrubContext? {
        // Null when the field cannot be read. The last flag passed is whether the field is
        // non-sensitive.
        val snapshot = snapshot() ?: return null
        return SelectionScrubContext(session, profileId, epoch, snapshot, true, !policy.sensitive)
    }

    /** Select text by dragging Space while selection mode is armed. */
    private val scrub = object : SelectionScrubHost {
        // The scrub in progress, or null.
        var active: SelectionScrub? = null
        val port = object : SelectionScrub.Port {
            // The port's context throws when the field cannot be read.
            override fun context() = scrubContext() ?: error("Editor text is unavailable")
            // select reports false without a connection.
            override fun select(anchor: Int, edge: Int) = currentInputConnection?.setSelection(anchor, edge) == true
        }
        // A scrub is armed only while selection mode is on in the keys.
        override val isArmed get() = surface?.selectionModeArmed == true

        override fun arm(pointer: Int, origin: Point, stepPx: Float): SelectionScrubSummary {
            // Arming over an unreadable field leaves no scrub and reports zero.
            active = scrubContext()?.let { SelectionScrub.capture(it, origin, stepPx) }
            return active?.summary ?: SelectionScrubSummary(0, false)
        }

        override fun update(pointer: Int, point: Point, pointerCount: Int): SelectionScrubSummary =
            active?.move(point, port) ?: SelectionScrubSummary(0, false)

        // release and cancel hand the port back to the scrub, while abort drops it without using
        // the port. All three end with no scrub.
        override fun release(pointer: Int) { active?.release(port); active = null }
        override fun abort() { active?.abort(); active = null }
        override fun cancel() { active?.cancel(port); active = null }
    }

    // ---------------------------------------------------------------- panels over the keys

    private fun tr(key: String) = InterfaceText.text(this, key)

    private fun showPanel(view: View, heightPx: Int = 0) {
        // Closes any current panel first, so only one is ever shown.
        closePanel()
        panel = view
        host?.show(view, heightPx)
        // Back goes to this panel while it is shown.
        unregisterBack = PanelBackRegistration.register(window?.window) { back() }
        updateClipboardCapture()
        // Clipboard capture and candidates depend on the panel, so both are worked out again.
        refreshCandidates()
    }

    /** Replaces the shown panel without ending it, so it can be shown again. */
    private fun swap(view: View) {
        // Takes down the shown panel without disposing it, unlike closePanel, so the Notepad or AI
        // panel can be shown again later.
        panel = null
        typing = false
        unregisterBack()
        unregisterBack = {}
        typingSlot?.let { it.removeAllViews(); it.visibility = View.GONE }
        host?.hide()
        showPanel(view)
    }

    internal fun closePanel() {
        val view = panel ?: return
        // Cleared before the view is disposed, so the view is no longer treated as shown.
        panel = null
        typing = false
        unregisterBack()
        unregisterBack = {}
        typingSlot?.let { it.removeAllViews(); it.visibility = View.GONE }
        host?.hide()
        // Each panel type releases its own resources. Notepad and dictation also retire the speech
        // controller, and the AI panel is closed through its own method.
        when (view) {
            is EmojiPanel -> view.dispose()
            is SymbolPanel -> view.dispose()
            is CalculatorPanel -> view.dispose()
            is CalendarPanel -> view.dispose()
            is GamesPanel -> view.dispose()
            is TextCleanupPanel -> view.dispose()
            is FrenchAccentsPanel -> view.dispose()
            is MacroPickerPanel -> view.dispose()
            is ClipboardPanel -> view.dispose()
            is NotepadPanel -> { view.dispose(); retireSpeech() }
            is DictationPanel -> retireSpeech()
            is AiPanel -> view.closePanel()
        }
        updateClipboardCapture()
        refreshCandidates()
    }

    private fun back() {
        // Panels with inner levels handle Back themselves. When they do not consume it, the panel
        // closes.
        val consumed = when (val view = panel) {
            is CalculatorPanel -> view.handleBack()
            is CalendarPanel -> view.handleBack()
            is NotepadPanel -> view.handleBack()
            is FrenchAccentsPanel -> view.handleBack()
            is MacroPickerPanel -> view.handleBack()
            else -> false
        }
        if (!consumed) closePanel()
    }

    /** A panel that takes typed text moves above the keys, and the keys type into it. */
    private fun setTyping(view: View, on: Boolean) {
        // Ignored for a view that is not the shown panel, or when the state would not change.
        if (panel !== view || typing == on) return
        val slot = typingSlot ?: return
        // Set before the view moves, so the capture and candidate refreshes below see the new
        // state.
        typing = on
        (view as? SymbolPanel)?.preserveForReparent()
        if (on) {
            host?.hide()
            // Each panel asks for its own minimum height in the slot. Other views wrap their
            // content.
            val height = when (view) {
                is EmojiPanel -> view.minimumSearchHeightPx()
                is CalendarPanel -> view.minimumSearchHeightPx()
                is TextCleanupPanel -> view.minimumEditingHeightPx()
                is CalculatorPanel -> view.minimumConverterHeightPx()
                is NotepadPanel -> view.minimumPanelHeightPx()
                else -> ViewGroup.LayoutParams.WRAP_CONTENT
            }
            slot.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
            slot.visibility = View.VISIBLE
        } else {
            // Turning typing off moves the view back into the key area host.
            slot.removeView(view)
            slot.visibility = View.GONE
            host?.show(view)
        }
        // Whether keys type into a panel changes both clipboard capture and candidates.
        updateClipboardCapture()
        refreshCandidates()
    }

    /** Keys typed while a panel takes text go to that panel instead of the app's field. */
    private fun routeToPanel(action: Action): Boolean {
        // Only a panel in typing mode takes keys.
        val view = panel?.takeIf { typing } ?: return false
        val command = (action as? Action.Control)?.command
        // These keyboard-state keys always reach the keyboard, even while a panel is typing.
        if (command in setOf(Command.SHIFT, Command.LOWERCASE, Command.NUMERIC, Command.SYMBOL_LEGENDS, Command.HIDE_KEYBOARD, Command.INPUT_METHOD_PICKER, Command.BLANK)) return false
        // Keys become text: typed characters in the current case, Space as a space, and Enter,
        // Newline or Tab only for the Notepad and AI panels.
        val text = when {
            action is Action.Text -> (LegendCase.display(action, case.uppercase, locale) as Action.Text).value
            command == Command.SPACE -> " "
            (command == Command.NEWLINE || command == Command.ENTER) && (view is NotepadPanel || view is AiPanel) -> "\n"
            command == Command.TAB && (view is NotepadPanel || view is AiPanel) -> "\t"
            else -> null
        }
        // Only a typed letter updates the case state, as it does in the field.
        if (text != null && action is Action.Text && text.any(Char::isLetter)) { case.committedLetter(); refreshCase() }
        when (view) {
            is EmojiPanel -> if (text != null) view.appendSearch(text) else command?.let(view::handleSearchCommand)
            is SymbolPanel -> if (text != null) view.appendSearch(text) else if (command == Command.BACKSPACE) view.backspaceSearch()
            is CalendarPanel -> if (text != null) view.appendSearch(text) else command?.let(view::handleSearchCommand)
            is CalculatorPanel -> if (text != null) view.appendConverterText(text) else command?.let(view::handleConverterCommand)
            is TextCleanupPanel -> if (text != null) view.append(text) else command?.let(view::handle)
            is MacroPickerPanel -> if (text != null) view.append(text) else command?.let(view::handle)
            is AiPanel -> {
                // Without its own editor, the AI panel lets the key go to the app's field.
                val local = view.localConnection() ?: return false
                val forward = command == Command.DELETE_FORWARD || command == Command.DELETE_NEXT_WORD
                val word = command == Command.DELETE_PREVIOUS_WORD || command == Command.DELETE_NEXT_WORD
                when (command) {
                    // Clipboard opens a picker that inserts into the AI panel's own editor.
                    Command.CLIPBOARD -> openAiClipboard(view)
                    // Deletion runs on the AI panel's editor with the same rules as in the field,
                    // but without recording history.
                    Command.BACKSPACE, Command.DELETE_FORWARD, Command.DELETE_PREVIOUS_WORD, Command.DELETE_NEXT_WORD ->
                        EditorDeletion.execute(DeleteEditorPort(local, this), forward, word, locale)
                    Command.LEFT, Command.RIGHT, Command.WORD_LEFT, Command.WORD_RIGHT -> EditorCursor.move(
                        SpeedInputMethodServiceCursorPort(local), command == Command.RIGHT || command == Command.WORD_RIGHT,
                        command == Command.WORD_LEFT || command == Command.WORD_RIGHT, locale,
                    )
                    // Copy, Cut and Paste map to their menu ids, and Select all is the default.
                    Command.COPY, Command.CUT, Command.PASTE, Command.SELECT_ALL -> local.performContextMenuAction(
                        mapOf(Command.COPY to android.R.id.copy, Command.CUT to android.R.id.cut, Command.PASTE to android.R.id.paste).getOrDefault(command, android.R.id.selectAll),
                    )
                    else -> local.commitText(text ?: return false, 1)
                }
                // Candidates follow the AI panel's editor after each key.
                refreshCandidates()
            }
            is NotepadPanel -> when {
                text != null -> view.append(text)
                command == Command.BACKSPACE -> view.backspace()
                command == Command.DELETE_FORWARD -> view.backspace(forward = true)
                command == Command.DELETE_PREVIOUS_WORD -> view.backspace(word = true)
                command == Command.DELETE_NEXT_WORD -> view.backspace(forward = true, word = true)
                command == Command.LEFT -> view.move(-1)
                command == Command.RIGHT -> view.move(1)
                command == Command.WORD_LEFT -> view.move(-1, word = true)
                command == Command.WORD_RIGHT -> view.move(1, word = true)
                command == Command.DOCUMENT_START -> view.documentEdge(end = false)
                command == Command.DOCUMENT_END -> view.documentEdge(end = true)
                command == Command.COPY -> view.copySelection()
                command == Command.CUT -> view.cutSelection()
                command == Command.PASTE -> view.pasteClipboard()
                command == Command.SELECT_ALL -> view.selectAll()
                else -> return false
            }
            else -> return false
        }
        // Reaching here means the panel took the key, so dispatch stops.
        return true
    }

    /** Inserts into the field the panel was opened over, while that field is still current. */
    private fun editorInsert(): (String) -> Boolean {
        // Captures the field now. The returned function commits only while the same session,
        // profile and connection are current, and returns commit's result.
        val generation = session
        val profile = profileId
        val ic = currentInputConnection
        return { text -> ic != null && current(generation, profile, ic) && commit(ic, text) }
    }

    /** Inserts a picked character only while the field still matches the one the picker opened over. */
    private fun pickerInsert(): (String) -> Boolean {
        // The target moves on after each successful insert, so consecutive picks keep matching the
        // field. A failed match inserts nothing and keeps the old target.
        var target = CharacterPickerTarget.capture(currentInputConnection)
        return { text ->
            val ic = currentInputConnection
            val matched = target
            if (ic != null && matched != null && matched.matches(ic) && commit(ic, text)) {
                target = matched.afterSuccessfulInsert(ic, text)
                true
            } else false
        }
    }

    /**
     * Private when the setting is on or the field is sensitive. Panels get it as a lambda, so they
     * see changes live.
     */
    private val private get() = settings.options.privateMode || policy.sensitive

    private fun openEmoji() {
        // If the emoji assets fail to load, the panel stays closed.
        val loaded = runCatching { EmojiAssets.load(this) }.getOrNull() ?: return status("Emoji are unavailable")
        // lateinit so that the callbacks built with the panel can refer to it.
        lateinit var view: EmojiPanel
        view = EmojiPanel(this, loaded.catalog, loaded.typeface, InterfaceText.language(this), { private }, pickerInsert(), { setTyping(view, it) }) { closePanel() }
        showPanel(view)
    }

    private fun openSymbols() {
        lateinit var view: SymbolPanel
        // Symbol picks use the picker insert, so they stop when the field changes.
        view = SymbolPanel(this, pickerInsert(), { closePanel() }, { setTyping(view, it) }, { !private })
        showPanel(view)
    }

    private fun openCalculator() {
        lateinit var view: CalculatorPanel
        // Calculator results go into the field the panel opened over.
        view = CalculatorPanel(this, editorInsert(), { closePanel() }, { !private })
        view.onConverterTypingChanged = { setTyping(view, it); true }
        showPanel(view)
    }

    private fun openCalendar() {
        lateinit var view: CalendarPanel
        view = CalendarPanel(this, editorInsert(), { closePanel() }) { setTyping(view, it); true }
        showPanel(view)
    }

    private fun openGames() = showPanel(GamesPanel(this, locale, onClose = { closePanel() }))

    private fun openAccents() {
        // Accents need a profile that FrenchAccents accepts.
        if (!FrenchAccents.available(settings.configuration.active)) return status("Accents are for French profiles")
        showPanel(FrenchAccentsPanel(this, case.uppercase, pickerInsert()) { closePanel() })
    }

    private fun openPhrases(phrases: Boolean) {
        // Nothing opens when CustomerAccess.require refuses.
        if (!CustomerAccess.require(this, "quick_phrases_macros")) return
        // Phrases appear as macros with ids "phrase_0", "phrase_1" and so on, and triggers counted
        // from 1, so slot 0 shows trigger "1". Disabled and empty phrases are left out.
        val macros = if (phrases) settings.phrases.mapIndexedNotNull { index, phrase ->
            if (phrase.enabled && phrase.text.isNotEmpty()) SavedMacro(id = "phrase_$index", trigger = (index + 1).toString(), expansion = phrase.text, group = phrase.label) else null
        } else settings.macros
        // Captured when the panel opens, so picks go only to that field.
        val insert = editorInsert()
        lateinit var view: MacroPickerPanel
        view = MacroPickerPanel(
            this,
            macros,
            { macro ->
                val text = runCatching {
                    // A phrase id is turned back into its slot by removing the prefix, so
                    // "phrase_2" gives slot 2. An expansion that throws gives null and inserts
                    // nothing.
                    if (phrases) settings.expandPhrase(macro.id.removePrefix("phrase_").toInt()) else settings.expandMacro(macro.id)
                }.getOrNull()
                (text != null && insert(text)).also { if (it) closePanel() }
            },
            { closePanel() },
            { closePanel(); openSettings(if (phrases) "phrases" else "macros") },
            { setTyping(view, it); true },
            labels = if (phrases) macros.associate { it.id to (it.group.ifBlank { it.expansion.take(40) } to it.trigger) } else null,
            appearance = settings.configuration.active.appearance,
        )
        showPanel(view)
    }

    private fun insertPhrase(index: Int) {
        val ic = currentInputConnection ?: return
        // Only an enabled slot is used.
        if (settings.phrases.getOrNull(index)?.enabled != true) return
        // An expansion that throws or is empty commits nothing.
        runCatching { settings.expandPhrase(index) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { commit(ic, it) }
    }

    private fun openNotepad() {
        val ic = currentInputConnection ?: return
        // The guard remembers the field the Notepad opened over.
        val guard = NotepadInsertGuard<InputConnection>(ic, insertContext(ic))
        lateinit var view: NotepadPanel
        view = NotepadPanel(this, { text ->
            val target = currentInputConnection
            val context = insertContext(target)
            // Text is inserted only if the guard accepts the current field against the stored one.
            // The panel closes, then the text is committed to the app's field.
            if (target != null && context != null && guard.begin(target, context, !policy.sensitive)) {
                closePanel()
                commit(target, text)
            } else {
                // A changed field leaves the Notepad open with a message.
                view.showMessage(tr("The field changed. Nothing was inserted."))
            }
        }, { closePanel() })
        // The Notepad's own editor decides whether the keys type into it.
        view.onEditorContextChanged = { setTyping(view, view.localInputActive); refreshCandidates() }
        view.onVoiceRequested = { startVoice(view) }
        view.onVoiceStop = { stopVoiceExplicitly() }
        view.onVoiceCancel = { cancelVoice() }
        view.onCleanupRequested = { openCleanup(view) }
        showPanel(view)
    }

    private fun insertContext(ic: InputConnection?): NotepadInsertGuard.Context? {
        ic ?: return null
        // Gives null without a cursor or readable text. It keeps up to 64 characters on each side.
        val cursor = PredictionEditorBridge.cursor(ic) ?: return null
        return NotepadInsertGuard.Context(
            session, profileId, revision, cursor,
            ic.getTextBeforeCursor(64, 0)?.toString() ?: return null,
            ic.getTextAfterCursor(64, 0)?.toString() ?: return null,
        )
    }

    /** Text cleanup of the field's selection (or the whole field), or of a Notepad draft. */
    private fun openCleanup(notepad: NotepadPanel? = null) {
        val manager = clipboard()
        // copy reports success whenever a clipboard manager exists.
        val copy: (String) -> Boolean = { text -> manager?.setPrimaryClip(ClipData.newPlainText("", text)); manager != null }
        // Paste takes only a clip with exactly one item.
        val paste: () -> String? = { manager?.primaryClip?.takeIf { it.itemCount == 1 }?.getItemAt(0)?.text?.toString() }
        lateinit var view: TextCleanupPanel
        if (notepad != null) {
            // For a Notepad draft, the target is captured first. Applying checks that target, and
            // closing shows the Notepad again.
            val target = notepad.captureCleanupTarget() ?: return
            view = TextCleanupPanel(this, notepad.text, tr("Notepad"), true, { text ->
                if (notepad.replaceCleanupTarget(target, text)) TextCleanupPanel.ApplyResult.APPLIED else TextCleanupPanel.ApplyResult.STALE
            }, copy, paste, { showPanel(notepad) }) { setTyping(view, it); true }
            // swap keeps the Notepad alive for that return.
            return swap(view)
        }
        val ic = currentInputConnection ?: return
        // Cleanup of the field needs the whole field.
        val before = snapshot(ic) ?: return status("Text cleanup needs the whole field")
        val selected = before.selectionStart != before.selectionEnd
        // With a selection the cleanup covers it, otherwise the whole field. A selection of 7 to 3
        // gives from 3 and end 7.
        val from = if (selected) minOf(before.selectionStart, before.selectionEnd) else 0
        val end = if (selected) maxOf(before.selectionStart, before.selectionEnd) else before.text.length
        val generation = session
        val profile = profileId
        // Opened over the AI panel, the cleanup sets it aside and may apply only while it is the shown panel.
        val ownerAi = panel as? AiPanel
        val shown = Ref.ObjectRef<TextCleanupPanel?>()
        // Over the AI panel, validity also needs this cleanup to be the shown panel. Otherwise the
        // field check alone decides.
        val valid = ownerAi?.let { TextCleanupIdentity(this, shown, generation, profile, ic, it) } ?: { current(generation, profile, ic) }
        view = TextCleanupPanel(this, before.text.substring(from, end), tr("Current field"), true, { text ->
            val after = ReviewedEditorMutation.replacement(before, from, end, text)
            when {
                // A replacement that cannot be built, or a changed field, reports stale without
                // editing.
                after == null || !valid() -> TextCleanupPanel.ApplyResult.STALE
                // Applies the edit step by step and confirms it by reading the field again. Only a
                // confirmed edit is recorded.
                ReviewedEditorMutation.apply(ic, before, from, end, text, after, { snapshot(ic) ?: error("Editor text is unavailable") }, valid) -> {
                    record(before, after)
                    TextCleanupPanel.ApplyResult.APPLIED
                }
                else -> TextCleanupPanel.ApplyResult.UNCONFIRMED
            }
        }, copy, paste, { closePanel(); ownerAi?.let { showPanel(it); setTyping(it, true) } }) { setTyping(view, it); true }
        // Filled in after construction so that the identity check can compare against it.
        shown.element = view
        // Over the AI panel, swap sets the AI panel aside so that it can be shown again when
        // cleanup closes.
        if (ownerAi != null) swap(view) else showPanel(view)
    }

    private fun openClipboard() {
        val ic = currentInputConnection ?: return
        val generation = session
        val profile = profileId
        val manager = clipboard()
        // A clipboard read that throws counts as no current clip.
        val clip = manager?.let { runCatching { ClipboardCaptureReader.read(it) }.getOrNull() }
        val insert = editorInsert()
        lateinit var view: ClipboardPanel
        // Inserts and its validity check are tied to the field the panel opened over. History and
        // the current text are withheld while private.
        view = ClipboardPanel(
            this,
            { current(generation, profile, ic) },
            { text -> if (insert(text)) closePanel() },
            { closePanel() },
            historyEnabled = settings.options.clipboardHistory && !private,
            currentText = clip?.text?.takeIf { !private },
            canPersistHistory = { settings.options.clipboardHistory && !private },
            canOfferHistoryEnable = !settings.options.clipboardHistory && !private,
            enableHistory = { saveSettings(settings.copy(options = settings.options.copy(clipboardHistory = true))) },
            onInsertImage = { saved -> insertClipboardImage(view, saved, ic, generation, profile) },
        )
        showPanel(view)
    }

    private fun insertClipboardImage(view: ClipboardPanel, clip: SavedClip, ic: InputConnection, generation: Long, profile: String) {
        val image = clip.image ?: return
        // Validity also pins the epoch, this panel and the selection revision at the time of the
        // tap.
        val valid = InsertClipboardImageValid(this, generation, profile, epoch, view, ic, revision)
        // The image is offered by a content URI under this package's clipboard image authority,
        // keyed by the clip id.
        val uri = Uri.parse("content://$packageName.clipboard.images/image/${clip.id}")
        // The field's accepted content types decide whether the image can be offered at all.
        when (ClipboardImageCommit.offer(ic, uri, image.mime, currentInputEditorInfo?.contentMimeTypes, valid)) {
            ClipboardImageCommit.Result.OFFERED -> closePanel()
            ClipboardImageCommit.Result.UNSUPPORTED -> status("This field does not accept images")
            else -> status("The image was not inserted")
        }
    }

    private fun openDictation() {
        val ic = currentInputConnection ?: return
        // Any previous controller is retired before a new one starts.
        retireSpeech()
        val generation = session
        val profile = profileId
        lateinit var view: DictationPanel
        // Speech state is accepted only for this generation and field. An accepted transcript is
        // committed only while the field is current, and the panel closes either way.
        val controller = OfflineSpeechController(this, { it == generation && current(generation, profile, ic) }, { view.render(it) }, onAccept = { _, text ->
            if (current(generation, profile, ic)) commit(ic, text)
            closePanel()
        })
        speech = controller
        view = DictationPanel(this, controller, { generation }, { closePanel() }, { current(generation, profile, ic) })
        view.configure(settings.options.voiceLanguage, settings.options.spokenPunctuation)
        showPanel(view)
    }

    // ---------------------------------------------------------------- menu

    private fun openMenu() {
        val keyboard = surface ?: return
        // Menu labels depend on private mode, selection mode and whether numeric is locked for
        // this field now.
        val labels = ActionMenuModel.labels(settings.options.privateMode, keyboard.selectionModeArmed, numericLock.locked(field(), policy.sensitive, SystemClock.elapsedRealtime()))
        showPanel(KeyboardActionPanel(
            this, labels, { id -> closePanel(); menuAction(id) }, { closePanel() },
            symbolHints = keyboard.symbols,
            onSymbolHintsChanged = { shown -> saveSettings(SymbolHintsPreference.update(settings, profileId, shown)) },
        ))
    }

    /** A small secondary menu whose entries run choose(index). */
    private fun openChoices(heading: String, labels: List<String>, choose: (Int) -> Unit) {
        // Choosing an entry closes the menu before running it.
        showPanel(KeyboardActionPanel(this, labels, { closePanel(); choose(it) }, { closePanel() }, heading = heading, primaryIds = emptyList()))
    }

    private fun field(): NumericContinuity.Field {
        val info = currentInputEditorInfo
        // Missing editor info gives an empty package and zero id and type.
        return NumericContinuity.Field(info?.packageName.orEmpty(), info?.fieldId ?: 0, info?.inputType ?: 0, profileId)
    }

    private fun menuAction(id: Int) {
        val ic = currentInputConnection
        // Most entries reuse dispatch, so they go through the same path as keys. The menu has
        // already closed, so no panel takes them.
        val run: (Command) -> Unit = { dispatch(Action.Control(it)) }
        when (id) {
            0 -> requestHideSelf(0)
            1 -> openScreen(Intent(this, SetupActivity::class.java))
            2 -> run(Command.INPUT_METHOD_PICKER)
            // Picks the first profile whose layout tag starts with "en" or "fr". If none matches,
            // settings stay unchanged.
            3, 4 -> settings.configuration.profiles.firstOrNull { it.layoutTag.startsWith(if (id == 3) "en" else "fr") }
                ?.let { saveSettings(settings.copy(configuration = settings.configuration.copy(activeProfileId = it.id))) }
            5 -> {
                // Usage capture stays blocked from the start of the change until it is saved off.
                val on = !settings.options.privateMode
                val usage = UsageAnalytics.get(this)
                // Usage capture is told before saving and given a revision to finish with.
                val revision = usage.privateModeChangeStarted(on)
                saveSettings(settings.copy(options = settings.options.copy(privateMode = on)))
                // Completion reports whether the stored value really matches. A load that fails
                // counts as not matching.
                usage.privateModeChangeCompleted(revision, runCatching { store.load().options.privateMode == on }.getOrDefault(false))
            }
            6 -> run(Command.SELECT_ALL)
            7 -> run(Command.COPY)
            8 -> run(Command.CUT)
            9 -> run(Command.PASTE)
            10 -> run(Command.SETTINGS)
            11 -> openDictation()
            12 -> run(Command.PHRASES)
            13 -> run(Command.MACROS)
            14 -> run(Command.UNDO)
            15 -> run(Command.REDO)
            16 -> run(Command.CLIPBOARD)
            17 -> saveSettings(settings.copy(options = settings.options.copy(technical = !settings.options.technical)))
            18 -> run(Command.NEXT_PROFILE)
            19 -> run(Command.EMOJI)
            20 -> run(Command.SYMBOLS)
            21 -> surface?.showAlternativePicker()
            // Each choice runs the command paired with its label.
            22 -> selectionTools.let { tools -> openChoices("Selection tools", tools.map { it.first }) { run(tools[it].second) } }
            23 -> run(Command.SELECT_COPY_ALL)
            24 -> run(Command.AI_WRITE)
            25 -> run(Command.SELECT_TEXT)
            26 -> deleteTools.let { tools -> openChoices("Delete gestures", tools.map { it.first }) { run(tools[it].second) } }
            27 -> ic?.let(::restoreSelectAll)
            // Unlabelled phrases show as "Phrase" plus their slot counted from 1. The chosen slot
            // receives the selection.
            28 -> openChoices("Save selected text to phrase", settings.phrases.mapIndexed { i, p -> p.label.ifBlank { "${tr("Phrase")} ${i + 1}" } }) { savePhrase(it) }
            29 -> run(Command.TRANSLATE)
            30 -> toggleNumericLock()
            31 -> run(Command.NOTEPAD)
            32 -> run(Command.CALCULATOR)
            33 -> run(Command.CALENDAR)
            34 -> openGames()
            35 -> run(Command.REMINDERS)
            36 -> openScreen(Intent(this, BackupActivity::class.java))
            37 -> run(Command.LEARN_SPEED)
            38 -> openCleanup()
            39 -> openAccents()
        }
    }

    /**
     * Label and command pairs for the Selection tools submenu, chosen by index.
     */
    private val selectionTools = listOf(
        "Select all" to Command.SELECT_ALL, "Select text by dragging Space" to Command.SELECT_TEXT,
        "Move start left" to Command.SELECTION_START_LEFT, "Move start right" to Command.SELECTION_START_RIGHT,
        "Move end left" to Command.SELECTION_END_LEFT, "Move end right" to Command.SELECTION_END_RIGHT,
        "Move start one word left" to Command.SELECTION_START_WORD_LEFT, "Move start one word right" to Command.SELECTION_START_WORD_RIGHT,
        "Move end one word left" to Command.SELECTION_END_WORD_LEFT, "Move end one word right" to Command.SELECTION_END_WORD_RIGHT,
    )

    /**
     * Label and command pairs for the Delete gestures submenu.
     */
    private val deleteTools = listOf(
        "Delete previous word" to Command.DELETE_PREVIOUS_WORD, "Delete next word" to Command.DELETE_NEXT_WORD,
        "Delete forward" to Command.DELETE_FORWARD, "Delete all" to Command.DELETE_ALL,
    )

    private fun savePhrase(slot: Int) {
        val source = snapshot() ?: return status("Select text in the field first")
        val expected = settings.phrases.getOrNull(slot) ?: return
        // A refused capture is reported as needing a selection.
        val save = PhraseSelectionSave.capture(source, slot, expected, !private) ?: return status("Select text in the field first")
        // The field is read again, so a selection change between capture and save is caught.
        val current = snapshot()
        if (current == null || !save.matches(current, !private)) return status("The selection changed. Nothing was saved.")
        // A save that throws keeps the old settings and reports failure.
        runCatching { save.apply(settings, !private) }.onSuccess { saveSettings(it); status("Phrase saved") }.onFailure { status("The phrase was not saved") }
    }

    private fun toggleNumericLock() {
        val keyboard = surface ?: return
        val time = SystemClock.elapsedRealtime()
        // Locked turns numeric off. Unlocked tries to lock, which may be refused for this field.
        if (numericLock.locked(field(), policy.sensitive, time)) {
            numericLock.unlock()
            keyboard.numeric = false
        } else if (numericLock.lock(field(), policy.sensitive, time)) {
            keyboard.numeric = true
            val version = numericLock.lockVersion
            // The lock expires after two minutes, 120000 ms, unless a newer lock version has
            // replaced it.
            main.postDelayed({ if (numericLock.expire(version, SystemClock.elapsedRealtime())) surface?.numeric = false }, 2L * 60L * 1000L)
        }
    }

    // ---------------------------------------------------------------- screens and settings

    private fun editorKey(info: EditorInfo) = "${info.packageName}:${info.fieldId}:${info.inputType}"

    /** Tells the keyboard that a screen it opened has closed, so it can come back over the same field. */
    private fun returnReceiver() = object : ResultReceiver(main) {
        // When the screen reports back, the return is used only if the same field is current.
        // Otherwise it waits for that field's input to start.
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            val pending = screenReturn ?: return
            pending.closing(SystemClock.elapsedRealtime())
            val key = currentInputEditorInfo?.let(::editorKey) ?: return
            if (pending.consume(key, SystemClock.elapsedRealtime())) {
                screenReturn = null
                requestShowSelf(0)
            }
        }
    }

    private fun openScreen(intent: Intent) {
        // Remembers the field key and the time, so the keyboard can come back.
        currentInputEditorInfo?.let { screenReturn = TemporaryScreenImeReturn(editorKey(it), SystemClock.elapsedRealtime()) }
        requestHideSelf(0)
        // A launch that fails is ignored after the keyboard has hidden.
        runCatching { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    /**
     * The section, when given, is passed as the open_section extra.
     */
    private fun openSettings(section: String?) =
        openScreen(SettingsShortcutNavigation.fromKeyboard(this, returnReceiver()).apply { section?.let { putExtra("open_section", it) } })

    private fun saveSettings(value: AppSettings) {
        // Memory is updated first. A failed save to the store is ignored, so the change may not
        // survive a later reload.
        settings = CustomerRuntimeSettings.forKeyboard(value)
        runCatching { store.save(value) }
        applySettings()
    }

    private fun reloadSettings() {
        if (destroyed) return
        // If loading fails, the current settings are kept.
        settings = runCatching { CustomerRuntimeSettings.forKeyboard(store.load()) }.getOrDefault(settings)
        applySettings()
    }

    private fun applySettings() {
        surface?.let {
            it.applySettings(settings)
            it.privateMode = settings.options.privateMode
        }
        currentInputEditorInfo?.let {
            // Private mode and learning feed the policy, so it is rebuilt here.
            policy = SessionPolicy.from(it.inputType, it.imeOptions, settings.options.privateMode, settings.options.learning)
        }
        learning?.updateSession(session, policy.learningAllowed)
        refreshCase()
        updateClipboardCapture()
        refreshCandidates()
    }

    private fun switchProfile(step: Int) {
        val profiles = settings.configuration.profiles
        val index = profiles.indexOfFirst { it.id == profileId }
        // mod wraps around: with three profiles and the first active, -1 picks the last. If the
        // active id is missing, indexOfFirst gives -1, so +1 picks the first profile.
        val next = profiles[(index + step).mod(profiles.size)]
        saveSettings(settings.copy(configuration = settings.configuration.copy(activeProfileId = next.id)))
    }

    private fun openAi(feature: String) {
        // The access gate opens the upgrade page when the feature is not available, and nothing is sent.
        if (!CustomerAccess.require(this, feature)) return
        // The translate feature opens the same panel in translate mode.
        openAiPanel(feature == "ai_translate")
    }

    internal fun aiPolicy(): AiApplyPolicy {
        val info = currentInputEditorInfo
        // A no-personalized-learning flag, or a null input type, is passed to the AI policy.
        // Missing editor info counts as neither.
        return AiApplyPolicy(
            settings.ai.enabled, policy.sensitive,
            info != null && info.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0,
            info != null && info.inputType != InputType.TYPE_NULL,
        )
    }

    /** The field as the AI panel sees it: the selection and up to 256 characters either side. */
    internal fun aiField(ic: InputConnection): AiFieldSnapshot? {
        // Keeps the raw selection ends but slices by their sorted order. In a 1000-character field
        // with selection 600..500, the text before is 244..500, the selection 500..600 and the
        // text after 600..856.
        val s = snapshot(ic) ?: return null
        val start = minOf(s.selectionStart, s.selectionEnd)
        val end = maxOf(s.selectionStart, s.selectionEnd)
        return AiFieldSnapshot(session, profileId, s.selectionStart, s.selectionEnd, s.text.substring(0, start).takeLast(256), s.text.substring(start, end), s.text.substring(end).take(256))
    }

    private fun openAiPanel(translate: Boolean) {
        val ic = currentInputConnection ?: return
        val field = aiField(ic)
        val aiPolicy = aiPolicy()
        // The service keeps its own proof of the field the panel opened over; Apply must match it too.
        val guard = AiEditGuard.capture(field, aiPolicy) ?: return status("AI is off in this field")
        // A request token is prepared only when there is selected text. Otherwise it is 0.
        val token = field?.selectedText?.let { guard.prepareRequest(it, field, aiPolicy)?.token } ?: 0L
        val generation = session
        val profile = profileId
        // The routing snapshot is taken now. Every later send and apply must find the store still
        // matching it.
        val store = AiRoutingStore(this)
        val routing = store.snapshot()
        val options = settings.ai
        // authorized turns off when the panel ends its session, which also invalidates the guard,
        // so later checks fail.
        val authorized = AtomicBoolean(true)
        // busy lets one send check or apply run at a time.
        val busy = AtomicBoolean(false)
        val insert = editorInsert()
        lateinit var view: AiPanel
        view = AiPanel(
            this, generation, { aiField(ic) }, aiPolicy,
            { plan -> ApplyGuardedAiEdit(guard, this, ic, token, profile, plan.replacement, busy, routing, store, options)() == true },
            { insert(it) },
            { authorized.set(false); guard.invalidate(); if (panel === view) closePanel() },
            translate,
            AiAppliedValid(guard, this, ic, generation, ic, profile, authorized, routing, store, options),
            OnAiAction(this, guard, false, routing, token, profile, field?.selectedText.orEmpty(), busy, store, options, ic),
        )
        showPanel(view)
        // The AI panel takes the keys as soon as it opens.
        setTyping(view, true)
    }

    /** Clipboard picker for the AI panel's own editor; its pick goes into that editor, then the AI panel comes back. */
    private fun openAiClipboard(ai: AiPanel) {
        // Gives nothing when the AI panel's editor target cannot be captured.
        val target = ai.captureLocalTarget() ?: return
        val clip = clipboard()?.let { runCatching { ClipboardCaptureReader.read(it) }.getOrNull() }
        // Closing the picker, or a successful insert, brings the AI panel back in typing mode.
        val back = { closePanel(); showPanel(ai); setTyping(ai, true) }
        swap(ClipboardPanel(
            this, SpeedInputMethodServiceEligibility(ai, this, target, session, epoch, profileId),
            { text -> if (ai.insertLocal(target, text)) back() }, back,
            historyEnabled = settings.options.clipboardHistory && !private,
            currentText = clip?.text?.takeIf { !private },
        ))
    }

    /** Candidates for the word before the caret in the AI panel's own editor. */
    private fun aiSourceCandidates(row: LinearLayout, ai: AiPanel) {
        val local = ai.localConnection()
        val before = local?.getTextBeforeCursor(64, 0)?.toString()
        val cursor = local?.let(PredictionEditorBridge::cursor)
        val active = before?.let { ActiveToken.fromBeforeCursor(it, 64) }
        // Without the panel's editor, a cursor or a word before it, the strip is emptied.
        if (local == null || cursor == null || active == null || active.token.isEmpty()) {
            StableCandidateRow.render(row, emptyList(), ShowAiSourceCandidatesButton(this))
            return
        }
        // Holders passed along to onAiPanelText.
        val typed = Ref.ObjectRef<String?>()
        val chosen = Ref.ObjectRef<String?>()
        val result = Ref.ObjectRef<Any?>()
        // This query has learning off and no correction context.
        predictions.query(session, profileId, active.token, active.previousWord, languages, settings.personalWords + learnedWords, false, null) { prediction ->
            if (panel === ai) StableCandidateRow.render(row, prediction.candidates.filter { it.text != active.token }.map { c ->
                StableCandidateRow.Item(c.text, click = {
                    OnAiPanelText(this, typed, ai, chosen, local, result, (cursor - active.token.length).toLong(), cursor.toLong(), active.token, ai)(c.text)
                })
            }, ShowAiSourceCandidatesButton(this))
        }
    }

    // ---------------------------------------------------------------- clipboard history

    private fun clipboard() = getSystemService(ClipboardManager::class.java)

    /**
     * Compares the system's default input method with this service. An unset value never matches.
     */
    private fun isDefaultIme() = ComponentName.unflattenFromString(
        Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD).orEmpty()
    ) == ComponentName(this, SpeedInputMethodService::class.java)

    /** Copies made while the keyboard is shown go to clipboard history, when history is on and nothing private is open. */
    fun updateClipboardCapture() {
        if (destroyed) return
        // Capture needs the view shown, a connection, history on, this keyboard as default, an
        // unlocked device, no private mode, a non-sensitive field and no typing panel.
        val ready = isInputViewShown && currentInputConnection != null
        val unlocked = getSystemService(KeyguardManager::class.java)?.isKeyguardLocked != true
        val allowed = ClipboardCapturePolicy.allowed(
            ready, settings.options.clipboardHistory, isDefaultIme(), unlocked, settings.options.privateMode, policy.sensitive, typing,
        )
        // The capture is switched on or off first, so that tickets from a closed state are no
        // longer valid.
        clipboardCapture.update(allowed, settings.options.privateMode || policy.sensitive, now)
        // Screenshot import follows the same decision when it is configured.
        runCatching { screenshotImporter.update(allowed && screenshotImporter.configured(), session) }
        if (!allowed) return
        // With no readable text clip, an image clip is tried instead.
        val clip = clipboard()?.let { runCatching { ClipboardCaptureReader.read(it) }.getOrNull() } ?: return captureClipboardImage()
        // If history.clearedAt fails, Long.MAX_VALUE is used.
        val ticket = clipboardCapture.accept(clip, runCatching { history.clearedAt() }.getOrDefault(Long.MAX_VALUE), now) ?: return
        // A job the queue could not keep fails its ticket at once.
        captureQueue.offer(ClipboardCaptureJob(ticket, session, epoch, clip.timestamp))?.let { clipboardCapture.failed(it.ticket) }
        drainClipboard()
    }

    /** A copied image (one content URI of a PNG, JPEG or WebP type, not marked sensitive) goes to history on the manual lane. */
    private fun captureClipboardImage() {
        val manager = clipboard() ?: return
        val description = manager.primaryClipDescription ?: return
        // Clips marked sensitive by their source are never captured.
        if (description.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false) == true) return
        // Only a clip with a single item and no intent is used.
        val item = manager.primaryClip?.takeIf { it.itemCount == 1 }?.getItemAt(0)?.takeIf { it.intent == null } ?: return
        // Only a content URI is used.
        val uri = item.uri?.takeIf { it.scheme == ContentResolver.SCHEME_CONTENT } ?: return
        // The first MIME type that the source normalizes decides the type. None means no capture.
        val mime = (0 until description.mimeTypeCount).map(description::getMimeType).firstNotNullOfOrNull(ClipboardImageSource::normalizeMime) ?: return
        // The image is identified by its URI, so copying the same image again matches the same
        // text.
        val clip = ForegroundClipboardCapture.Clip("image:$uri", description.timestamp)
        val ticket = clipboardCapture.accept(clip, runCatching { history.clearedAt() }.getOrDefault(Long.MAX_VALUE), now) ?: return
        // The request rechecks that the ticket is still valid and that the clipboard still holds
        // the same URI.
        imageCapture.offer(ClipboardImageCapture.Request(uri, mime, ticket, { !destroyed && clipboardCapture.valid(ticket) }) {
            clipboard()?.primaryClip?.takeIf { it.itemCount == 1 }?.getItemAt(0)?.uri == uri
        })
    }

    private fun drainClipboard() {
        // Takes one job at a time. The single worker saves it, then the main thread settles the
        // ticket and asks for the next job.
        val job = captureQueue.poll() ?: return
        worker.execute {
            val saved = runCatching {
                // The retention check is made again during the save.
                history.capture(job.ticket.text, job.ticket.sensitive, explicit = true, now = job.timestamp, canRetain = DrainClipboardValid(this, job))
            }.isSuccess
            main.post {
                if (saved) clipboardCapture.acknowledge(job.ticket) else clipboardCapture.failed(job.ticket)
                if (!destroyed) drainClipboard()
            }
        }
    }

    // ---------------------------------------------------------------- voice

    private fun startVoice(notepad: NotepadPanel? = null) {
        val ic = currentInputConnection ?: return
        // Voice is refused while private.
        if (private) return status("Voice input is off in this field")
        // Cloud voice needs its entitlement: without it the upgrade page opens and nothing is recorded or sent.
        val cloud = VoicePreferences(this).snapshot().takeIf { notepad == null && it.engine == VoiceEngine.CLOUD }
        if (cloud != null && !CustomerAccess.require(this, "ai_voice_to_text")) return
        // Without microphone permission a screen asks for it and voice does not start.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            openScreen(Intent(this, MicrophonePermissionActivity::class.java).putExtra("request_from_mic_gesture", true))
            return
        }
        // Any earlier offline controller and cloud session are ended first.
        retireSpeech()
        cloudVoice?.close()
        cloudVoice = null
        val generation = session
        val profile = profileId
        val language = settings.options.voiceLanguage
        // A Notepad whose input target cannot be captured does not start voice.
        val target = notepad?.let { it.captureLocalInputTarget() ?: return }
        // For a Notepad, validity also needs its target and the voice language unchanged. For the
        // field, the field check alone decides.
        val valid: () -> Boolean = if (notepad != null && target != null) {
            NotepadVoiceTargetValid(generation, this, profile, ic, notepad, language, target)
        } else {
            { current(generation, profile, ic) }
        }
        // For the field, inline speech reads the field now. If that fails, voice does not start.
        val insert = if (notepad == null) inlineSpeech(ic, valid) ?: return else null
        voiceStrip?.setMode(cloud?.engine ?: VoiceEngine.OFFLINE)
        // Cloud voice takes over here when chosen.
        if (cloud != null && insert != null) return startCloudVoice(generation, cloud, valid, insert)
        lateinit var controller: OfflineSpeechController
        // A finished transcript is inserted only if it is still valid, into the Notepad target or
        // through inline speech.
        controller = OfflineSpeechController(this, { it == generation && valid() }, { renderVoice(controller, it, notepad) }, onAccept = { _, text ->
            if (valid()) {
                if (notepad != null && target != null) notepad.insertLocalDictation(target, text) else insert?.invoke(text)
            }
        })
        speech = controller
        // A voice language starting with "fr" uses French. Every other value uses English.
        controller.start(
            generation,
            if (language.startsWith("fr")) OfflineSpeechController.Language.FRENCH else OfflineSpeechController.Language.ENGLISH,
            settings.options.spokenPunctuation,
        )
    }

    private fun renderVoice(controller: OfflineSpeechController, state: OfflineSpeechController.State, notepad: NotepadPanel?) {
        // Maps controller phases to strip phases. IDLE gives null, which dismisses the strip.
        val phase = when (state.phase) {
            OfflineSpeechController.Phase.IDLE -> null
            OfflineSpeechController.Phase.PERMISSION_REQUIRED -> LocalVoicePhase.PERMISSION
            OfflineSpeechController.Phase.LOADING -> LocalVoicePhase.STARTING
            OfflineSpeechController.Phase.LISTENING -> LocalVoicePhase.LISTENING
            OfflineSpeechController.Phase.WAITING_STOP -> LocalVoicePhase.WAITING_STOP
            OfflineSpeechController.Phase.STOPPING -> LocalVoicePhase.PROCESSING
            OfflineSpeechController.Phase.READY -> LocalVoicePhase.INSERTING
            OfflineSpeechController.Phase.ERROR -> LocalVoicePhase.ERROR
        }
        // A finished transcript goes straight into the field.
        if (state.phase == OfflineSpeechController.Phase.READY) main.post { if (speech === controller) controller.accept() }
        if (phase == null) {
            if (notepad != null) notepad.dismissLocalDictation() else voiceStrip?.dismiss()
            return
        }
        // Stop is offered while loading, listening or waiting to stop.
        val canStop = state.phase in setOf(OfflineSpeechController.Phase.LOADING, OfflineSpeechController.Phase.LISTENING, OfflineSpeechController.Phase.WAITING_STOP)
        // The controller's message wins over the partial text when it is non-empty.
        val message = state.message.ifEmpty { state.text }
        if (notepad != null) notepad.renderLocalDictationStatus(message, phase, canStop, phase == LocalVoicePhase.ERROR)
        else voiceStrip?.render(phase, message, canStop, phase == LocalVoicePhase.ERROR)
    }

    /** Cloud voice: records until Stop, then uploads to the chosen transcription provider and inserts once. */
    private fun startCloudVoice(generation: Long, voice: VoicePreferenceSnapshot, valid: () -> Boolean, insert: (String) -> Boolean) {
        // Uploads are accepted only for this generation while validity holds. Voice routing comes
        // from the stored AI routing.
        val input = CloudVoiceInput(CloudVoiceRecorder(this), VoiceAudioClient(this) { it == generation && valid() }, voice, generation, valid, insert, AiRoutingStore(this).snapshot().voice) { phase, message ->
            val recording = phase in setOf(LocalVoicePhase.STARTING, LocalVoicePhase.LISTENING, LocalVoicePhase.WAITING_STOP)
            voiceStrip?.render(phase, tr(message), recording, phase == LocalVoicePhase.ERROR)
        }
        cloudVoice = input
        // Passes whether every retired offline controller has released the microphone.
        input.start(retiredSpeech.all { it.hasReleasedCapture() }) { voiceStrip?.updateTelemetry(it) }
    }

    /**
     * Inline speech editing: reads the field when voice starts; the transcript, with its spoken commands applied,
     * later replaces the selection the field had then, once, and only while the field is unchanged.
     */
    internal fun inlineSpeech(ic: InputConnection, valid: () -> Boolean): ((String) -> Boolean)? {
        // A failed read shows its message and voice does not start.
        val start = VoiceEditorContextReader.readWithFailure(ic, valid) { status(it.voiceMessage) } ?: return null
        // A selection unsafe for voice starts nothing and says so.
        val edit = InlineSpeechEdit.capture(start) ?: return null.also { status("The selection is not safe for voice insertion.") }
        val read = { VoiceEditorContextReader.read(ic, valid) }
        // Text before the selection lets formatting fit the transcript to what precedes it.
        val prefix = start.text.substring(0, minOf(start.selectionStart, start.selectionEnd))
        return insert@{ transcript ->
            val text = transcript.takeIf { it.length <= InlineSpeechEdit.MAX_CHARS }?.let {
                InlineSpeechFormatting.format(it, Locale.forLanguageTag(settings.options.voiceLanguage), settings.options.spokenPunctuation, prefix)
            }
            // The plan needs a fresh read that still matches. Otherwise the message depends on
            // whether the edit is still active.
            val plan = text?.let { edit.update(read(), it, terminal = true) } ?: return@insert false.also {
                status(if (edit.active) "Dictation exceeds this field's limit. Nothing was changed." else "The field changed. Nothing was inserted.")
            }
            // The edit is applied step by step and confirmed by reading the field again.
            val done = ReviewedEditorMutation.apply(ic, plan.before, plan.start, plan.end, plan.replacement, plan.after, { read() ?: error("Editor text is unavailable") }, valid)
            // The edit is told the outcome with a fresh read, so it is spent after one attempt.
            edit.applied(plan, read())
            if (done) record(plan.before, plan.after)
            done
        }
    }

    /** Stop on the voice strip: recording ends and the transcript is kept. */
    fun stopVoiceExplicitly() {
        // Stop keeps what was heard, for whichever engine is running.
        speech?.stop()
        cloudVoice?.stop()
    }

    private fun cancelVoice() {
        // Cancel discards the offline result and closes any cloud session.
        speech?.cancel()
        cloudVoice?.close()
        cloudVoice = null
        voiceStrip?.dismiss()
    }

    /** Closes the speech controller and keeps it until it has released the microphone. */
    private fun retireSpeech() {
        val controller = speech ?: return
        speech = null
        // A close that throws is ignored, and the controller is still kept until it releases the
        // microphone.
        runCatching { controller.close() }
        retiredSpeech += controller
        // Only one sweep runs at a time.
        if (voiceReleaseSweep == null) voiceReleaseSweep = RetireSpeechSweep(this).also { main.post(it) }
    }

    // ---------------------------------------------------------------- suggestion strip

    fun candidateButton(): Button = Button(this).apply {
        // Plain-case 15 sp medium text, shared by every candidate and status item.
        isAllCaps = false
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        CandidateViewport.styleButton(this)
    }

    /** A short message in the suggestion strip. */
    internal fun status(text: String) {
        val row = strip ?: return
        // Holds the strip for 2.5 seconds, and refreshCandidates does nothing until then.
        statusUntil = SystemClock.uptimeMillis() + 2_500
        StableCandidateRow.render(row, listOf(StableCandidateRow.Item(tr(text))), CandidateButtonSource(this))
    }

    /**
     * Kept as a Lazy so that onDestroy can close the controller only if it was created.
     */
    private val predictionsLazy = lazy { PredictionController(this) }
    private val predictions by predictionsLazy
    private val languages get() = settings.configuration.active.dictionaryTags

    internal fun refreshCandidates() {
        val row = strip ?: return
        // A status message still on show keeps the strip.
        if (SystemClock.uptimeMillis() < statusUntil) return
        (panel as? NotepadPanel)?.takeIf { typing }?.let { return notepadCandidates(row, it) }
        (panel as? AiPanel)?.takeIf { typing }?.let { return aiSourceCandidates(row, it) }
        val ic = currentInputConnection
        // No connection, an open panel, or suggestions disallowed or turned off leave the strip
        // empty.
        if (ic == null || panel != null || !policy.suggestionsAllowed || !settings.options.suggestions) {
            StableCandidateRow.render(row, emptyList(), CandidateButtonSource(this))
            return
        }
        // An unreadable field leaves the strip as it is.
        val before = ic.getTextBeforeCursor(64, 0)?.toString() ?: return
        val word = before.takeLastWhile { !it.isWhitespace() }
        // Address suggestions need the setting and at least two characters of the current word.
        // They take the strip instead of predictions.
        val addresses = if (settings.options.learnAddresses && word.length >= 2) learning?.addressSuggestions(word).orEmpty() else emptyList()
        if (addresses.isNotEmpty()) {
            StableCandidateRow.render(row, addresses.map { candidate(ic, word, it, address = true) }, ShowAddressCandidatesButton(this))
            return
        }
        val active = ActiveToken.fromBeforeCursor(before, 64)
        // A profile with script conversion offers the converted word instead of predictions.
        val conversionId = settings.configuration.active.conversion
        // Conversion cancels any prediction on its way and answers through showConversion.
        if (conversionId != "none" && active.token.isNotEmpty()) { predictions.cancel(); conversion?.query(session, active.token, conversionId); return }
        val after = ic.getTextAfterCursor(32, 0)?.toString().orEmpty()
        val profile = profileId
        // An unchanged query is not run again, and the answer already on its way stays the newest.
        val query = predictionQuery + 1
        // If query returns false, predictionQuery is not moved on, so a pending answer stays the
        // newest.
        if (predictions.query(
            session, profile, active.token, active.previousWord, languages, settings.personalWords + learnedWords,
            settings.options.learning && policy.learningAllowed, correctionContext(),
        ) { prediction ->
            ApplyRuntimePrediction(this, false, profile, query, false, ic, active.token, null, before, after, emptySet<String>(), prediction, "")()
        }) predictionQuery = query
    }

    private fun notepadCandidates(row: LinearLayout, notepad: NotepadPanel) {
        val target = notepad.captureLocalInputTarget()
        val active = ActiveToken.fromBeforeCursor(notepad.beforeCursor().takeLast(64), 64)
        // Without a Notepad target or a word, the strip is emptied.
        if (target == null || active.token.isEmpty()) {
            StableCandidateRow.render(row, emptyList(), ShowNotepadCandidatesButton(this))
            return
        }
        // Answers are shown only while the Notepad is still the panel.
        predictions.query(session, profileId, active.token, active.previousWord, languages, settings.personalWords + learnedWords, false, null) { prediction ->
            if (panel === notepad) StableCandidateRow.render(row, prediction.candidates.filter { it.text != active.token }.map { c ->
                StableCandidateRow.Item(c.text, click = { notepad.replacePredictionToken(target, active.token, c.text, false); refreshCandidates() })
            }, ShowNotepadCandidatesButton(this))
        }
    }

    /**
     * Address candidates, or the no-trailing-space setting, insert the text as is. Otherwise a
     * space follows, so "the" becomes "the ".
     */
    private fun candidate(ic: InputConnection, token: String, replacement: String, address: Boolean = false) =
        StableCandidateRow.Item(replacement, click = { replaceCandidate(ic, token, if (address || !settings.options.trailingSpace) replacement else "$replacement ", address) })

    /** Replaces the word before the caret with a tapped candidate, verified step by step. */
    private fun replaceCandidate(ic: InputConnection, token: String, replacement: String, address: Boolean) {
        val generation = session
        val profile = profileId
        // Without a cursor nothing is replaced.
        val cursor = PredictionEditorBridge.cursor(ic) ?: return
        val before = snapshot(ic)
        val edit = PendingTokenEdit.capture(ic, cursor, token, replacement)
        // Address candidates require the address setting. Other candidates require suggestions on.
        if (edit == null || !edit.start(ReplaceManualCandidateAllowed(generation, this, ic, profile, address, false, !address))) {
            return status("The word changed. Nothing was replaced.")
        }
        poll({ edit.cancel(ReplaceManualCandidateCancel(generation, this, ic, profile, address, false, !address)) }) {
            when (edit.advance(ReplaceManualCandidateRetry(generation, this, ic, profile, address, false, !address))) {
                PendingTokenEdit.Result.WAITING -> true
                PendingTokenEdit.Result.CONFIRMED -> {
                    // A confirmed edit is recorded only if the checks still pass at that moment.
                    if (ReplaceManualCandidateResult(generation, this, ic, profile, address, false, !address)()) record(before, snapshot(ic))
                    false
                }
                PendingTokenEdit.Result.FAILED -> {
                    // A failed edit is cancelled under the same checks.
                    edit.cancel(ReplaceManualCandidateCancel(generation, this, ic, profile, address, false, !address))
                    false
                }
            }
        }
    }

    /** Script conversion candidates replace the word before the caret that they were made from. */
    private fun showConversion(raw: String, candidates: List<String>) {
        val ic = currentInputConnection ?: return
        val row = strip ?: return
        val before = ic.getTextBeforeCursor(64, 0)?.toString() ?: return
        // The answer is shown only if no panel is open and the word before the caret is still the
        // one converted.
        if (panel != null || ActiveToken.fromBeforeCursor(before, 64).token != raw) return
        StableCandidateRow.render(row, candidates.filter { it != raw }.map { candidate(ic, raw, it) }, CandidateButtonSource(this))
    }

    internal fun showPrediction(ic: InputConnection, prediction: RuntimePrediction) {
        val row = strip ?: return
        // Remembered so autocorrect can use its candidates for the same token.
        shownPrediction = prediction
        // Matching macros, with sensitivity passed along, become candidates. Expansions that throw
        // are skipped.
        val macros = settings.rankedMacroMatches(prediction.token, language, sensitive = policy.sensitive).mapNotNull { macro ->
            runCatching { settings.expandMacro(macro.id, typedTrigger = prediction.token) }.getOrNull()?.let { candidate(ic, prediction.token, it) }
        }
        val words = prediction.candidates.filter { it.text != prediction.token }.map { candidate(ic, prediction.token, it.text) }
        // Macros come first, then words, at most 8 items in all.
        StableCandidateRow.render(row, (macros + words).take(8), CandidateButtonSource(this))
    }

    /**
     * Checks and steps called through the small function objects, so a captured session, profile
     * or token is checked against the live service.
     */
    companion object {
        /** Save all to Notepad may act only in the field, profile and connection it started in, and never in a private one. */
        fun saveAllToNotepadAllowed(generation: Long, service: SpeedInputMethodService, profile: String, connection: InputConnection): Boolean =
            service.current(generation, profile, connection) && !service.policy.sensitive

        fun replaceManualCandidateAllowed(
            generation: Long,
            service: SpeedInputMethodService,
            connection: InputConnection,
            profile: String,
            addressCandidate: Boolean,
            requireDisplayRepair: Boolean,
            requireSuggestions: Boolean,
        ): Boolean = service.current(generation, profile, connection) && !service.policy.sensitive &&
            (!requireSuggestions || service.policy.suggestionsAllowed && service.settings.options.suggestions) &&
            (!addressCandidate || service.settings.options.learnAddresses) &&
            (!requireDisplayRepair || service.settings.options.autocorrect)

        /** The undo of a Cut all runs only while it is the newest one and its field is still current. */
        fun performCutAllUndoAllowed(capability: CutAllUndo, service: SpeedInputMethodService, connection: InputConnection): Boolean =
            service.cutAllUndo === capability && service.current(capability.session, capability.profile, connection, capability.epoch)

        /** A case change stops when the field changes or Caps Lock is switched. */
        fun transformValid(generation: Long, service: SpeedInputMethodService, connection: InputConnection, profile: String, lockedCaps: Boolean): Boolean =
            service.current(generation, profile, connection) && service.case.caps == lockedCaps

        /**
         * Copy all or Cut all may act only in its field and never in a sensitive one.
         */
        fun transferAllTextAllowed(generation: Long, service: SpeedInputMethodService, profile: String, connection: InputConnection): Boolean =
            service.current(generation, profile, connection) && !service.policy.sensitive

        /**
         * Forwards unchanged to cutSelectedValid.
         */
        fun cutSelectedStillValid(
            service: SpeedInputMethodService,
            generation: Long,
            profile: String,
            connection: InputConnection,
            mutationAttempted: Ref.BooleanRef,
            revision: Long,
            epoch: Long,
        ): Boolean = service.cutSelectedValid(generation, profile, connection, mutationAttempted, revision, epoch)

        /** One step of Copy all / Cut all; it posts itself again while the editor has not caught up. */
        internal fun runAllTextTransfer(
            done: Ref.BooleanRef,
            service: SpeedInputMethodService,
            message: Ref.ObjectRef<*>,
            transfer: AllTextTransfer,
            port: AllTextTransferPort,
            start: Long,
            profile: String,
            connection: InputConnection,
        ): Any? {
            // done stops any repost still queued after the transfer has ended.
            if (done.element || service.destroyed) return Unit
            // More than 200 steps, about five seconds at 25 ms each, count as failure.
            val result = if (++service.transferTries > 200) AllTextTransfer.Result.FAILED
            else transfer.advance(port, TransferAllTextSecondAllowed(start, service, profile, connection))
            when (result) {
                // Each step waits 25 ms before the next one.
                AllTextTransfer.Result.WAITING -> service.main.postDelayed({
                    RunAllTextTransfer(done, service, message, transfer, port, start, profile, connection)()
                }, 25)
                AllTextTransfer.Result.CONFIRMED -> {
                    done.element = true
                    // Only a cut that is still allowed leaves an undo.
                    if (transfer.cut && TransferAllTextResultAllowed(start, service, profile, connection)()) {
                        // The undo is built against an empty field, the expected state once all
                        // text is cut.
                        val cleared = EditorSnapshot("", 0, 0)
                        service.cutAllUndo = AllTextUndo.capture(EditTransaction(transfer.source, cleared))
                            ?.let { CutAllUndo(it, start, profile, service.epoch) }
                    }
                    // Shows the message prepared at the start.
                    service.status(message.element as String)
                }
                AllTextTransfer.Result.FAILED -> {
                    done.element = true
                    // A failure is cancelled under its own check before the message.
                    transfer.cancel(port, TransferAllTextCancelAllowed(start, service, profile, connection))
                    service.status(if (transfer.cut) "Nothing was cut" else "Nothing was copied")
                }
            }
            return Unit
        }

        /** Applies an AI result over the field's captured selection, at most once at a time. */
        fun applyGuardedAiEdit(
            guard: AiEditGuard,
            service: SpeedInputMethodService,
            connection: InputConnection,
            token: Long,
            profile: Any?,
            text: String,
            busy: AtomicBoolean,
            routing: AiRouting,
            store: AiRoutingStore,
            options: AiOptions,
        ): Any? {
            // When another apply or send is already running, this returns false without touching
            // the field.
            if (!busy.compareAndSet(false, true)) return false
            return try {
                // An unreadable field applies nothing, and finally still frees busy.
                val snapshot = AllTextTransferPort.readComplete(connection) ?: return false
                ApplyAiEditToSnapshot(connection, snapshot, service, guard, token, profile, text, busy, routing, store, options)()
            } finally {
                // Freed whatever happens, so a thrown error does not block later applies.
                busy.set(false)
            }
        }

        /** Replaces the range the guard proves against the snapshot just read; the guard is spent only on success. */
        fun applyAiEditToSnapshot(
            connection: InputConnection,
            snapshot: EditorSnapshot,
            service: SpeedInputMethodService,
            guard: AiEditGuard,
            token: Long,
            profile: Any?,
            text: String,
            busy: AtomicBoolean,
            routing: AiRouting,
            store: AiRoutingStore,
            options: AiOptions,
        ): Any? {
            // The check uses the session as it is now, so it only guards against changes from here
            // on.
            val valid = AiUndoneValid(guard, service, connection, service.session, connection, profile as String, busy, routing, store, options)
            if (!valid()) return false
            // The guard must still accept the token against the field and policy read now.
            val plan = guard.beginApply(token, service.aiField(connection), service.aiPolicy(), text) ?: return false
            // A replacement that cannot be built fails the apply.
            val after = ReviewedEditorMutation.replacement(snapshot, plan.selectionStart, plan.selectionEnd, text)
            val ok = after != null && ReviewedEditorMutation.apply(
                connection, snapshot, plan.selectionStart, plan.selectionEnd, text, after,
                { AllTextTransferPort.readComplete(connection) ?: error("Editor text is unavailable") }, valid,
            )
            // The guard is told the outcome and is spent only on success.
            guard.completeApply(token, ok)
            if (ok) service.record(snapshot, after)
            return ok
        }

        /** The AI panel asks before each send: one ask at a time, and only over the field, routing and AI options it opened with. */
        fun onAiAction(
            service: SpeedInputMethodService,
            guard: AiEditGuard,
            android: Boolean,
            routing: AiRouting,
            token: Long,
            profile: Any?,
            text: String,
            busy: AtomicBoolean,
            store: AiRoutingStore,
            options: AiOptions,
            connection: InputConnection,
            action: AiAction,
            source: String,
            from: String,
            to: String,
        ): Any? {
            // While another ask is running, this one is dropped.
            if (!busy.compareAndSet(false, true)) return Unit
            if (openAiPanelValidEditor(guard, service, connection, service.session, connection, profile as String, busy, routing, store, options)) {
                // The routing check goes through the worker and then back to the main thread.
                service.worker.execute { RunAiRoutingTask(service, token, profile, source, busy, routing, store, options)() }
            } else {
                // A failed check settles at once with the send refused.
                OnAiRoutingDecision(service, token, profile, source, busy, routing, store, options)(false)
            }
            return Unit
        }

        /** Runs on the service's worker, off the typing thread; the answer is settled back on the main thread. */
        fun runAiRoutingTask(
            service: SpeedInputMethodService,
            token: Long,
            profile: Any?,
            text: String,
            busy: AtomicBoolean,
            routing: AiRouting,
            store: AiRoutingStore,
            options: AiOptions,
        ): Any? = service.main.post { FinishAiRoutingTask(service, token, profile, text, busy, routing, store, options)() }

        /** The send may go while the service, profile, stored routing and AI options are those the panel opened with. */
        fun finishAiRoutingTask(
            service: SpeedInputMethodService,
            token: Long,
            profile: Any?,
            text: String,
            busy: AtomicBoolean,
            routing: AiRouting,
            store: AiRoutingStore,
            options: AiOptions,
        ): Any? = OnAiRoutingDecision(service, token, profile, text, busy, routing, store, options)(
            !service.destroyed && service.profileId == profile && store.matches(routing) && service.settings.ai == options,
        )

        /** Frees the next ask and hands the AI panel its text route, or null when the send may not go. */
        fun onAiRoutingDecision(
            service: SpeedInputMethodService,
            token: Long,
            profile: Any?,
            text: String,
            busy: AtomicBoolean,
            routing: AiRouting,
            store: AiRoutingStore,
            options: AiOptions,
            allowed: Boolean,
        ): Any? {
            // Frees busy first, so the next ask can start even if no AI panel is shown.
            busy.set(false)
            (service.panel as? AiPanel)?.routed(routing.text.takeIf { allowed })
            return Unit
        }

        /** A tapped candidate replaces the typed word in the AI panel's own editor. */
        fun onAiPanelText(
            service: SpeedInputMethodService,
            typed: Ref.ObjectRef<*>,
            panel: AiPanel,
            chosen: Ref.ObjectRef<*>,
            connection: InputConnection,
            result: Ref.ObjectRef<*>,
            start: Long,
            end: Long,
            text: String,
            localPanel: AiPanel,
            candidate: String,
        ): Any? {
            // Ignored unless the same AI panel is shown, its editor is active and the range length
            // equals the typed token. For example, start 10 and end 14 fit a 4-letter word.
            if (service.panel !== panel || panel !== localPanel || !panel.localInputActive || end - start != text.length.toLong()) return Unit
            // The replacement ends at the range end.
            PredictionEditorBridge.replaceToken(connection, end.toInt(), text, candidate)
            service.refreshCandidates()
            return Unit
        }

        /** A cleanup opened for an AI panel may apply while it is the shown panel over the same field and its AI panel is set aside. */
        internal fun textCleanupIdentity(
            service: SpeedInputMethodService,
            panel: Ref.ObjectRef<TextCleanupPanel?>,
            generation: Long,
            profile: String,
            connection: InputConnection,
            ownerAi: AiPanel,
        ): Boolean = service.current(generation, profile, connection) && panel.element != null && service.panel === panel.element && service.panel !== ownerAi

        /** The AI panel's clipboard picker may insert only while its editor and the field are unchanged. */
        fun clipboardPickerEligible(
            localAi: AiPanel,
            service: SpeedInputMethodService,
            localTarget: AiPanel.LocalTarget,
            generation: Long,
            epoch: Long,
            profile: String,
        ): Boolean = !service.destroyed && service.session == generation && service.epoch == epoch && service.profileId == profile &&
            service.panel is ClipboardPanel && localAi.validLocalTarget(localTarget)

        /** Shows a prediction only while its query is the newest and the text before the caret is unchanged. */
        internal fun applyRuntimePrediction(
            service: SpeedInputMethodService,
            android: Boolean,
            profile: String,
            token: Long,
            impeccable: Boolean,
            connection: InputConnection,
            text: String,
            eligible: Int?,
            contextBefore: String,
            contextAfter: String,
            keys: Set<*>,
            prediction: RuntimePrediction,
            suffix: String,
        ): Any? {
            // Dropped unless its query number is the newest, its token matches, the field is
            // current for the prediction's session, and the text before the caret equals what was
            // read when the query was made.
            if (token != service.predictionQuery || prediction.token != text || !service.current(prediction.session, profile, connection) ||
                connection.getTextBeforeCursor(contextBefore.length, 0)?.toString() != contextBefore
            ) return Unit
            service.showPrediction(connection, prediction)
            return Unit
        }
    }
}

/** The AI panel may act while its field, profile, connection, routing and AI options are those it opened with. */
internal fun openAiPanelValidEditor(
    guard: AiEditGuard,
    service: SpeedInputMethodService,
    connection: InputConnection,
    generation: Long,
    identity: Any?,
    profile: String,
    authorization: AtomicBoolean,
    routeSnapshot: AiRouting,
    routingStore: AiRoutingStore,
    configuration: AiOptions,
): Boolean = authorization.get() && identity === connection && service.current(generation, profile, connection) &&
    routingStore.matches(routeSnapshot) && service.settings.ai == configuration

/** A queued clipboard capture may still be saved while its ticket is valid. */
internal fun clipboardCaptureJobValid(service: SpeedInputMethodService, job: SpeedInputMethodService.ClipboardCaptureJob): Boolean =
    !service.destroyed && service.clipboardCapture.valid(job.ticket)

/**
 * An image may be inserted only while the field, epoch, panel and selection revision are unchanged
 * since the tap.
 */
internal fun insertClipboardImageValid(
    service: SpeedInputMethodService,
    generation: Long,
    profile: String,
    epoch: Long,
    panel: ClipboardPanel,
    connection: InputConnection,
    revision: Long,
): Boolean = service.current(generation, profile, connection, epoch) && service.panel === panel && service.revision == revision

/**
 * Notepad dictation may insert only while the field is current, that Notepad is shown, the voice
 * language is unchanged and the Notepad's target is still valid.
 */
internal fun openNotepadVoiceTargetValid(
    generation: Long,
    service: SpeedInputMethodService,
    profile: String,
    connection: InputConnection,
    panel: NotepadPanel,
    voiceLanguage: String,
    target: NotepadPanel.LocalInputTarget,
): Boolean = service.current(generation, profile, connection) && service.panel === panel &&
    service.settings.options.voiceLanguage == voiceLanguage && panel.validLocalInputTarget(target)
