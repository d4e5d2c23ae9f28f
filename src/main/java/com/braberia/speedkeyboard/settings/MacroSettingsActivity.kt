/*
 * Runs the macro settings screen as one activity that switches between pages by the string route:
 * the list, the editor, advanced options, preview, examples, options, bulk delete and a blocked
 * page. render() picks the builder for the current route, and each builder calls screen() to
 * rebuild the whole view tree from fields such as data, draft, selection and errorMessage. Loads,
 * searches, previews and writes run in order on one worker thread. Their results come back through
 * runOnUiThread and are dropped when a ticket or epoch counter has moved on. The open draft
 * survives recreation through the instance-state bundle, and a generation number taken from the
 * store marks drafts whose basis changed. Such a draft cannot be saved until it is turned into a
 * new macro. Every write goes through persist(), which locks the page, applies a transform under
 * the store's transfer lock and then rebuilds the page.
 */
package com.braberia.speedkeyboard.settings

import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.InputOptions
import com.braberia.speedkeyboard.core.config.SavedMacro
import com.braberia.speedkeyboard.core.config.validLanguageTag
import com.braberia.speedkeyboard.core.macros.MacroEditing
import com.braberia.speedkeyboard.core.macros.MacroPickerSearch
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.preview.CustomerAccess
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Every control is built in code, so all on-screen state lives in the fields below and is redrawn
 * by render(). View state saving is switched off on the built views.
 */
class MacroSettingsActivity : Activity() {
    private lateinit var store: SettingsStore
    private lateinit var shell: LinearLayout
    private lateinit var body: LinearLayout
    /**
     * The last settings snapshot read from the store. Successful loads and persist() results
     * replace it, and pages read macros and options from it.
     */
    private var data = AppSettings()
    /**
     * A single thread, so loads, searches, previews and writes run one at a time in submission
     * order. onDestroy shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var activeDialog: Dialog? = null
    /**
     * The current page. Values used are "list", "editor", "advanced", "preview", "examples",
     * "options", "delete" and "blocked"; render() treats any other value as the list.
     */
    private var route = "list"
    private var query = ""
    /**
     * The macro being edited, updated on every keystroke through copy(). It is null whenever no
     * editor page is open.
     */
    private var draft: SavedMacro? = null
    /**
     * The fingerprint of the stored macro when editing began, passed to MacroEditing.save and
     * MacroEditing.delete. Null marks a draft that is not yet stored, which also picks the "Add
     * macro" title and hides the duplicate and delete row.
     */
    private var expected: String? = null
    /**
     * The draft's fingerprint when editing began. leaveDraft compares it with the current
     * fingerprint to decide whether to ask before discarding.
     */
    private var initial = ""
    /**
     * Volatile because the search worker reads it inside the cancel check passed to
     * MacroPickerSearch.find, while the UI thread increments it.
     */
    @Volatile private var searchEpoch = 0
    /**
     * Incremented by every screen() rebuild and by onDestroy. preview() compares it so a late
     * preview result never writes into a newer page.
     */
    private var epoch = 0
    /**
     * True while a write or the recovery reload is running. While set, clicks and back presses are
     * ignored and reloads are deferred through reloadAfterSave.
     */
    private var busy = false
    private var loaded = false
    private var settingsObserver: AutoCloseable? = null
    /**
     * Set when a reload was requested while busy. The reload runs once the pending work finishes.
     */
    private var reloadAfterSave = false
    /**
     * Restored from the bundle. It means the previous instance saved its state while a write might
     * still have been pending.
     */
    private var savedBusy = false
    /**
     * The generation returned by the most recent successful load.
     */
    private var latestLoadedGeneration = 0L
    /**
     * The generation the open draft is based on. persist() sends it to store.update, and reloads
     * compare it with newer generations.
     */
    private var transferGeneration = 0L
    /**
     * Empty when the draft can be saved. "restart" means the draft came from a different process,
     * and "restore" means the stored generation moved while the draft was open.
     */
    private var draftRecoveryReason = ""
    /**
     * Each reloadLatest call takes a new value. A result is applied only if its ticket is still
     * the latest, so only the newest reload counts.
     */
    private var reloadTicket = 0
    /**
     * The cursor range in the expansion field. It is copied out by captureSelection before the
     * view is rebuilt and reapplied by editor() and insertToken().
     */
    private var selectionStart = 0
    private var selectionEnd = 0
    private var textInput: EditText? = null
    private var shortcutInput: EditText? = null
    /**
     * Shown in red by screen() under the scope chip on the next rebuild. Editing a field clears
     * it.
     */
    private var errorMessage = ""

    private val ink = SettingsStyle.ink
    private val muted = SettingsStyle.muted
    private val blue = SettingsStyle.accent
    private val pageColor = SettingsStyle.page
    /**
     * True only when font scale exceeds 1.3 and the width is under 480 dp. For example, scale 1.5
     * on a 411 dp screen gives true, while scale 1.5 on a 600 dp tablet gives false. It stacks the
     * title, narrows padding, hides row chevrons and moves radio indicators above their text.
     */
    private fun wideTextLayout(): Boolean =
        resources.configuration.fontScale > 1.3f &&
            resources.configuration.screenWidthDp < 480

    /**
     * Restores the route and draft from the bundle synchronously, shows a loading label, then
     * loads settings on the worker before anything interactive is drawn.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Without macro access the activity finishes before store is assigned. That is why onStart
        // checks ::store.isInitialized.
        if (!CustomerAccess.require(this, "quick_phrases_macros")) {
            finish(); return
        }
        SafeInsets.configureWindow(this)
        store = SettingsStore(this)
        // A saved route wins. Otherwise the create_macro extra opens the editor directly.
        route = state?.getString("macro-route")
            ?: if (intent.getBooleanExtra("create_macro", false)) "editor" else "list"
        query = state?.getString("macro-query") ?: ""
        // The bundle holds the draft as exactly seven strings in the order written by
        // onSaveInstanceState: id, trigger, expansion, group, language, activation, casePolicy. A
        // list of any other size is ignored.
        draft = state?.getStringArrayList("macro-draft")?.takeIf { it.size == 7 }
            ?.let { SavedMacro(it[0], it[1], it[2], it[3], it[4], it[5], it[6]) }
        expected = state?.getString("macro-expected")
        initial = state?.getString("macro-initial") ?: ""
        selectionStart = state?.getInt("macro-selection-start") ?: 0
        selectionEnd = state?.getInt("macro-selection-end") ?: 0
        // Records whether the previous instance was saving, so the load below can tell if that
        // write already reached the store.
        savedBusy = state?.getBoolean("macro-saving") == true
        // Editor pages need a draft. If none was restored, a blank one is started and the route
        // falls back to the editor, so advanced or preview never open without one.
        if (draft == null && route in setOf("editor", "advanced", "preview")) {
            draft = SavedMacro(trigger = "", expansion = "")
            initial = MacroEditing.fingerprint(requireNotNull(draft)); route = "editor"
        }
        // Reads the transfer generation and recovery reason before the load, so back navigation
        // and the instance state are consistent while loading.
        restoreIncomingDraftGuard(state)
        // On API 33 and later the platform dispatcher drives back navigation. Older versions reach
        // the same navigateBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) { navigateBack() }
        }
        // A plain placeholder. No controls exist until the load finishes, so nothing can act on
        // default settings.
        setContentView(
            label(translate("Loading your macros…"), 18f).apply {
                setPadding(toPixels(20), toPixels(40), toPixels(20), toPixels(20)); SafeInsets.apply(this)
            },
        )
        worker.execute {
            val dataResult = runCatching { store.loadWithTransferGeneration() }
            runOnUiThread {
                // The activity may have gone away while the worker was reading.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // On failure, loaded stays false. render(), onResume and the change observer all
                // do nothing, so the error text remains and no write can start.
                if (!dataResult.isSuccess) {
                    setContentView(
                        label(
                            translate(
                                "Your macros could not be loaded. Existing data has not been overwritten. Close this screen and try again.",
                            ),
                            17f,
                        ).apply { setPadding(toPixels(20), toPixels(40), toPixels(20), toPixels(20)); SafeInsets.apply(this) },
                    )
                    return@runOnUiThread
                }
                val loaded = dataResult.getOrThrow()
                data = loaded.settings
                latestLoadedGeneration = loaded.generation
                // Now that the current generation is known, decides whether a restored draft is
                // out of date.
                restoreDraftGuard(state, loaded.generation)
                this@MacroSettingsActivity.loaded = true
                // If the stored list already holds a macro equal to the draft, the interrupted
                // save has landed. The draft is dropped instead of being offered again as unsaved.
                if (savedBusy && draft != null && data.macros.any { it == draft }) {
                    abandonDraft(); route = "list"
                }
                // The extra reload takes a fresh ticket and catches changes made between the first
                // read and now.
                render(); reloadLatest()
            }
        }
    }

    /**
     * Resets the guard fields from the bundle. It is called both before and after the load, so the
     * second call starts from the bundle values again.
     */
    private fun restoreIncomingDraftGuard(state: Bundle?) {
        // Zero when there is no bundle, which never equals a real saved generation tag in the
        // later comparison, except by coincidence of the store's numbering.
        transferGeneration = state?.getLong("macro-draft-generation") ?: 0L
        draftRecoveryReason = state?.getString("macro-recovery-reason") ?: ""
        // Without a draft there is nothing to protect, so any stale reason is discarded.
        if (draft == null) {
            draftRecoveryReason = ""; return
        }
        // Only a draft that came from the bundle can be flagged. A blank draft created in onCreate
        // is new.
        if (state?.getStringArrayList("macro-draft") == null) return
        // The companion's session id changes in every new process. A mismatch, or a bundle missing
        // the generation key, means the draft outlived its process. For example, after the system
        // kills and later restores the app, the ids differ and the reason becomes "restart".
        val sameProcess = state.getString("macro-process-session") == processSession &&
            state.containsKey("macro-draft-generation")
        // An earlier reason such as "restore" is kept rather than overwritten.
        if (!sameProcess && draftRecoveryReason.isEmpty()) draftRecoveryReason = "restart"
    }

    /**
     * Runs after the first load with its generation. It decides between keeping the restored
     * draft's old basis and adopting the latest one.
     */
    private fun restoreDraftGuard(state: Bundle?, latestGeneration: Long) {
        latestLoadedGeneration = latestGeneration
        restoreIncomingDraftGuard(state)
        // A bundle draft keeps the generation it was saved with. If no reason is set and that
        // number differs from the store's, for example 4 saved and 5 now, the reason becomes
        // "restore".
        if (draft != null && state?.getStringArrayList("macro-draft") != null) {
            if (draftRecoveryReason.isEmpty() && transferGeneration != latestGeneration) {
                draftRecoveryReason = "restore"
            }
        } else {
            // A new or absent draft is based on the data just loaded.
            transferGeneration = latestGeneration
        }
    }

    /**
     * Forgets the draft and its guards and re-bases on the latest generation. Callers set the
     * route themselves.
     */
    private fun abandonDraft() {
        draft = null; expected = null; savedBusy = false; draftRecoveryReason = ""
        transferGeneration = latestLoadedGeneration
    }

    /**
     * Both texts tell the user the draft is kept; they differ only in naming the cause.
     */
    private fun recoveryMessage(): String = if (draftRecoveryReason == "restore") {
        "Settings were restored while this draft was open. Your draft is kept. Reopen the saved macro, or review this draft as a new macro before saving."
    } else {
        "The app restarted while this draft was open. Your draft is kept. Review it as a new macro, or reopen the saved macro before saving."
    }

    /**
     * Change observation is active only between onStart and onStop. The store check covers the
     * early finish in onCreate.
     */
    override fun onStart() { super.onStart(); if (::store.isInitialized && !isFinishing) listenForChanges() }
    /**
     * Picks up changes made while the screen was in the background, once the first load has
     * succeeded.
     */
    override fun onResume() { super.onResume(); if (loaded) reloadLatest() }
    /**
     * Closing the observer stops callbacks from reaching a stopped activity. onStart registers a
     * new one.
     */
    override fun onStop() { settingsObserver?.close(); settingsObserver = null; super.onStop() }

    /**
     * Replaces any existing observer, so repeated starts never stack callbacks.
     */
    private fun listenForChanges() {
        settingsObserver?.close()
        settingsObserver = store.observeChanges {
            // The store may call back off the main thread, so the reload is posted to the main
            // handler.
            main.post {
                if (loaded && !isFinishing && !isDestroyed) reloadLatest()
            }
        }
    }

    /**
     * Rereads the store and brings data, the generation guard and possibly the page up to date,
     * without disturbing an open editor more than needed.
     */
    private fun reloadLatest() {
        // The ticket is taken even when the reload is deferred, so a reload already in flight is
        // invalidated.
        val ticket = ++reloadTicket
        // A load started during a write could overwrite the write's result. Instead the reload is
        // run again after persist or the recovery reload finishes.
        if (busy) { reloadAfterSave = true; return }
        worker.execute {
            val result = runCatching { store.loadWithTransferGeneration() }
            runOnUiThread {
                // Failed reloads are silent; the previous snapshot stays in use.
                if (isFinishing || isDestroyed || ticket != reloadTicket || !result.isSuccess) return@runOnUiThread
                val latest = result.getOrThrow()
                // Computed before data is replaced, because the comparison needs the old snapshot.
                val changed = latest.settings != data || latest.generation != transferGeneration
                // A change to private mode always forces a rebuild, so render() can block the
                // page.
                val privacyChanged = latest.settings.options.privateMode != data.options.privateMode
                data = latest.settings; latestLoadedGeneration = latest.generation
                val previousRecoveryReason = draftRecoveryReason
                // Same check as in onCreate: the pending save is confirmed by finding an equal
                // stored macro, and the editor closes to the list.
                if (savedBusy && draft != null && data.macros.any { it == draft }) {
                    abandonDraft(); errorMessage = ""; route = "list"; hideKeyboard(); render()
                    return@runOnUiThread
                } else when {
                    // With no draft, the new generation simply becomes the basis.
                    draft == null -> {
                        transferGeneration = latest.generation; draftRecoveryReason = ""
                    }
                    // With a draft open, a moved generation means its basis changed. Saving is
                    // blocked until it is turned into a new macro.
                    latest.generation != transferGeneration -> draftRecoveryReason = "restore"
                }
                // An open editor is rebuilt only when privacy changed or the recovery reason
                // changed. For example, another window edits an unrelated option while a draft is
                // open and the reason stays the same: changed is true but nothing is rebuilt, so
                // the typed text and focus stay put.
                if (changed && (privacyChanged || draft == null || previousRecoveryReason != draftRecoveryReason)) render()
            }
        }
    }

    /**
     * Everything needed to rebuild the page goes into the bundle under "macro-" keys read back in
     * onCreate and restoreIncomingDraftGuard.
     */
    override fun onSaveInstanceState(out: Bundle) {
        // Reads the cursor from the live field before it is written out.
        captureSelection()
        out.putString("macro-process-session", processSession)
        out.putLong("macro-draft-generation", transferGeneration)
        out.putString("macro-recovery-reason", draftRecoveryReason)
        out.putString("macro-route", route); out.putString("macro-query", query)
        out.putString("macro-expected", expected); out.putString("macro-initial", initial)
        // The field order must match the seven-item read in onCreate.
        draft?.let {
            out.putStringArrayList("macro-draft", arrayListOf(it.id, it.trigger, it.expansion, it.group, it.language, it.activation, it.casePolicy))
        }
        out.putInt("macro-selection-start", selectionStart)
        out.putInt("macro-selection-end", selectionEnd)
        // Records a pending or unconfirmed save, so the next instance can check whether it landed.
        out.putBoolean("macro-saving", busy || savedBusy)
        super.onSaveInstanceState(out)
    }

    /**
     * Bumping every counter makes pending worker results fail their checks. Queued work still
     * finishes after shutdown, but its callbacks find the activity destroyed.
     */
    override fun onDestroy() {
        epoch++; searchEpoch++; reloadTicket++
        settingsObserver?.close(); settingsObserver = null
        // Removes posted dialogs and reloads that have not run yet.
        main.removeCallbacksAndMessages(null); activeDialog?.dismiss(); activeDialog = null
        worker.shutdown(); super.onDestroy()
    }

    /**
     * Used only below API 33, where the dispatcher callback is not registered.
     */
    @Deprecated("Platform back dispatcher is used on API 33 and later")
    override fun onBackPressed() { navigateBack() }

    /** Leaving a temporary task opened from the keyboard tells the keyboard and removes the task. */
    override fun finish() {
        SettingsShortcutNavigation.returningToKeyboard(intent, isTaskRoot)
        if (SettingsShortcutNavigation.removeTemporaryTask(intent, isTaskRoot)) finishAndRemoveTask() else super.finish()
    }

    /**
     * Back goes up one level at a time: an open dialog first, then the editor exit check, then
     * subpages.
     */
    internal fun navigateBack() {
        // Ignored while a write is running, so the page cannot change under it.
        if (busy) return
        when {
            activeDialog?.isShowing == true -> activeDialog?.cancel()
            // Leaving the editor may ask before discarding unsaved edits.
            route == "editor" -> leaveDraft()
            // Advanced options and preview are children of the editor and return to it with the
            // draft intact.
            route in setOf("advanced", "preview") -> { route = "editor"; render() }
            // These pages hang off the list. The list itself and the blocked page finish the
            // activity.
            route in setOf("delete", "options", "examples") -> { route = "list"; render() }
            else -> finish()
        }
    }

    /**
     * Discards the draft and returns to the list. It asks first only when the draft's fingerprint
     * differs from the one taken when editing began.
     */
    private fun leaveDraft() {
        fun leave() {
            abandonDraft(); errorMessage = ""; route = "list"; hideKeyboard(); render()
        }
        // Keeps the cursor current in case the user cancels and stays.
        captureSelection()
        val current = draft
        // An unchanged draft, such as an opened macro with no edits, leaves at once.
        if (current != null && MacroEditing.fingerprint(current) != initial) dialog(
            ModernDialogs.confirm(
                this,
                translate("Discard this draft?"),
                "Your saved macros will stay unchanged.",
                "Discard draft",
            ) { leave() },
        ) else {
            leave()
        }
    }

    private fun translate(value: String): String = InterfaceText.text(this, value)
    /**
     * Converts dp to pixels rounded to the nearest pixel. For example, 14 dp at density 2.625
     * gives 36.75 + 0.5, which truncates to 37.
     */
    private fun toPixels(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Rounded card background. The stroke is at least one pixel, so it stays visible on
     * low-density screens.
     */
    private fun shape(fill: Int = Color.WHITE, stroke: Int = SettingsStyle.border): GradientDrawable =
        GradientDrawable().apply {
            // Radius 14 dp is shared by cards, rows, fields and buttons.
            setColor(fill); cornerRadius = toPixels(14).toFloat(); setStroke(toPixels(1).coerceAtLeast(1), stroke)
        }

    /**
     * View saving is off, because pages are rebuilt from the activity's own fields rather than
     * restored by the framework.
     */
    private fun label(value: String, size: Float = 16f, color: Int = ink, bold: Boolean = false): TextView =
        TextView(this).apply { text = value; textSize = size; setTextColor(color); if (bold) setTypeface(null, Typeface.BOLD); isSaveEnabled = false }

    /**
     * Builds a 48 dp text button. The tag names the control for lookup, and the action is skipped
     * while busy.
     */
    private fun button(value: String, tagValue: String, filled: Boolean = false, action: () -> Unit): Button =
        Button(this).apply {
            text = value; tag = tagValue
            isAllCaps = false; textSize = 16f
            setTextColor(if (filled) Color.WHITE else blue); minHeight = toPixels(48)
            minimumHeight = toPixels(48); minWidth = 0; minimumWidth = 0
            setPadding(toPixels(12), toPixels(10), toPixels(12), toPixels(10))
            background = RippleDrawable(
                ColorStateList.valueOf(0x203568C9),
                shape(if (filled) blue else Color.WHITE, if (filled) blue else SettingsStyle.border),
                null,
            )
            // The route is read when the button is built. Editor-page buttons lose elevation and
            // the press animator.
            if (route == "editor") {
                stateListAnimator = null; elevation = 0f
                // The back and toolbar actions get a transparent ripple here, although screen()
                // later repaints every toolbar button.
                if (tagValue in setOf("macro-back", "macro-toolbar-action")) {
                    background = RippleDrawable(
                        ColorStateList.valueOf(0x203568C9),
                        GradientDrawable().apply { setColor(Color.TRANSPARENT); cornerRadius = toPixels(12).toFloat() },
                        null,
                    )
                }
                if (tagValue == "macro-try") {
                    background = RippleDrawable(
                        ColorStateList.valueOf(0x203568C9),
                        shape(Color.rgb(232, 240, 250), Color.rgb(232, 240, 250)),
                        null,
                    )
                }
            }
            // Clicks are ignored while a write runs, in addition to the disabled state set by
            // persist.
            setOnClickListener { if (!busy) action() }
        }

    /**
     * Passing -1 and -2 gives match-parent width and wrap-content height. The top margin is given
     * in dp.
     */
    private fun add(view: View, top: Int = 12, target: LinearLayout = body) {
        target.addView(view, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(top) })
    }

    private fun notice(value: String): TextView =
        label(value, 14f, ink).apply { setPadding(toPixels(14), toPixels(12), toPixels(14), toPixels(12)); background = shape(Color.rgb(232, 240, 250), Color.rgb(232, 240, 250)) }

    /**
     * Builds a tappable row that assistive technology reads as one element. Its children are
     * hidden from accessibility, and the description joins the title and value with a comma.
     */
    private fun row(title: String, value: String? = null, tagValue: String, action: () -> Unit): View =
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            minimumHeight = toPixels(54); setPadding(toPixels(14), toPixels(14), toPixels(12), toPixels(14))
            background = RippleDrawable(ColorStateList.valueOf(0x221559A6), shape(), null)
            tag = tagValue; isClickable = true; isFocusable = true
            // For example, title "Group" with value "None" gives the description "Group, None".
            // Rows without a value use only the title.
            contentDescription = listOfNotNull(title, value).joinToString(", ")
            setOnClickListener { if (!busy) action() }
            addView(
                LinearLayout(this@MacroSettingsActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(label(title, 16f, bold = true).apply {
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    })
                    value?.let { addView(label(it, 14f, muted).apply { setPadding(0, toPixels(5), 0, 0); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }) }
                },
                LinearLayout.LayoutParams(0, -2, 1f),
            )
            // The chevron is dropped in wide text layouts to leave room for the enlarged text.
            if (!wideTextLayout()) addView(
                label(translate("›"), 25f, muted).apply { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO },
                LinearLayout.LayoutParams(toPixels(24), -2),
            )
            // The click action's spoken label is the row description passed through InterfaceText.
            accessibilityDelegate = object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.addAction(
                        AccessibilityNodeInfo.AccessibilityAction(
                            AccessibilityNodeInfo.ACTION_CLICK,
                            InterfaceText.text(host.context, host.contentDescription?.toString().orEmpty()),
                        ),
                    )
                }
            }
        }

    /**
     * Rebuilds the whole window for a page: a toolbar with back, title and optional action, an
     * empty body, and an optional Save footer. The caller then adds content to body through add().
     */
    private fun screen(
        title: String,
        right: String? = null,
        rightAction: (() -> Unit)? = null,
        save: Boolean = false,
        scroll: Boolean = true,
    ) {
        // The cursor must be read before textInput is cleared. The epochs move so previews and
        // searches started for the old page are dropped.
        captureSelection(); epoch++; searchEpoch++
        shortcutInput = null; textInput = null
        // A dialog from the previous page must not act on the new one.
        activeDialog?.dismiss(); activeDialog = null
        // The shell is recreated on every call, so views from an earlier page are never reused.
        shell = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(pageColor)
            isSaveEnabled = false
            SafeInsets.apply(this, true)
            // Keep autofill and content capture away from this screen and its fields.
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            if (Build.VERSION.SDK_INT >= 29) {
                importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
            }
        }
        // In wide text layouts the title moves below the action row, and a weighted spacer keeps
        // the action at the right.
        val stackedTitle = wideTextLayout()
        val titleView = label(title, 20f, bold = true).apply {
            tag = "macro-toolbar-title"
            if (route == "editor") {
                setPadding(toPixels(8), 0, 0, 0)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                isAccessibilityHeading = true
            }
        }
        val actions = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = toPixels(56)
            val backButton = button(translate("‹"), "macro-back", action = ::navigateBack)
                .apply { contentDescription = "Back" }
            addView(backButton, LinearLayout.LayoutParams(toPixels(48), -2))
            if (stackedTitle) {
                addView(View(this@MacroSettingsActivity), LinearLayout.LayoutParams(0, 1, 1f))
            } else {
                addView(titleView, LinearLayout.LayoutParams(0, -2, 1f))
            }
            // The right action appears only when both a label and a handler are given.
            if (right != null && rightAction != null) {
                addView(button(right, "macro-toolbar-action", action = rightAction), LinearLayout.LayoutParams(-2, -2))
            }
        }
        val toolbar = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(toPixels(if (stackedTitle) 12 else 4), 0, toPixels(8), 0)
            addView(actions, LinearLayout.LayoutParams(-1, -2))
            // The title is added under the action row only in the stacked layout, since the same
            // view cannot sit in both places.
            if (stackedTitle) addView(titleView, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = toPixels(12) })
            setBackgroundColor(Color.rgb(0, 50, 120))
        }
        // The toolbar is dark, so the title and all toolbar buttons are switched to white.
        titleView.setTextColor(Color.WHITE)
        // setBackgroundColor replaces the ripple backgrounds from button() with a plain
        // transparent color on every toolbar button.
        repeat(actions.childCount) { index ->
            (actions.getChildAt(index) as? Button)?.let { button ->
                button.setTextColor(Color.WHITE)
                button.setBackgroundColor(Color.TRANSPARENT)
            }
        }
        shell.addView(toolbar)
        // A one-pixel separator below the toolbar.
        shell.addView(View(this).apply { setBackgroundColor(SettingsStyle.border) }, LinearLayout.LayoutParams(-1, toPixels(1).coerceAtLeast(1)))
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(toPixels(if (wideTextLayout()) 12 else 20), toPixels(12), toPixels(if (wideTextLayout()) 12 else 20), toPixels(20)); isSaveEnabled = false }
        // When scroll is false the body is not attached here. manager() attaches it as the list
        // header.
        if (scroll) shell.addView(ScrollView(this).apply { isFillViewport = false; addView(body); tag = "macro-page-scroll" }, LinearLayout.LayoutParams(-1, 0, 1f))
        // The Save footer stays outside the scroll area, so it is always visible.
        if (save) shell.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(toPixels(20), toPixels(8), toPixels(20), toPixels(12)); setBackgroundColor(pageColor)
            val save = button(translate("Save macro"), "macro-save", filled = true, action = ::saveDraft)
            // Save stays disabled while a recovery reason is set. saveDraft and persist check the
            // same condition again.
            save.isEnabled = draftRecoveryReason.isEmpty()
            addView(save, LinearLayout.LayoutParams(-1, -2))
        })
        // The chip reads DRAFT on editor pages and ON THIS DEVICE elsewhere. Only its stroke color
        // differs between routes.
        val scope = label(
            if (route in setOf("editor", "advanced", "preview")) {
                translate("DRAFT")
            } else {
                translate("ON THIS DEVICE")
            },
            12f, blue, true,
        ).apply {
            tag = "macro-scope"
            setPadding(toPixels(10), toPixels(4), toPixels(10), toPixels(4))
            background = shape(
                if (route in setOf("editor", "advanced", "preview")) {
                    Color.rgb(232, 240, 250)
                } else {
                    Color.rgb(232, 240, 250)
                },
                if (route == "editor") {
                    Color.rgb(232, 240, 250)
                } else {
                    blue
                },
            )
        }
        body.addView(scope, LinearLayout.LayoutParams(-2, -2).apply { bottomMargin = toPixels(12) })
        // The body is in the window before the error label is added, so the label lands directly
        // under the chip.
        setContentView(shell)
        // The tag lets field() remove this label as soon as the user edits. The assertive live
        // region announces it right away.
        if (errorMessage.isNotEmpty()) add(
            label(errorMessage, 14f, Color.rgb(160, 38, 49)).apply {
                tag = "macro-error"
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE
            },
            top = 0,
        )
    }

    /**
     * Does nothing until the first load succeeds or once the activity is closing.
     */
    private fun render() {
        if (!loaded || isFinishing || isDestroyed) return
        // Private mode overrides every route and discards any draft. When it is turned off,
        // "blocked" falls to the list.
        if (data.options.privateMode) {
            abandonDraft(); route = "blocked"; screen("Macros")
            add(notice("Macros are unavailable in Private Mode.")); return
        }
        when (route) {
            "editor" -> editor()
            "delete" -> deleteSelection()
            "examples" -> examples()
            "options" -> options()
            "advanced" -> advanced()
            "preview" -> preview()
            else -> manager()
        }
    }

    /**
     * Only one dialog is tracked. Showing another dismisses the previous one.
     */
    private fun dialog(dialog: Dialog) {
        activeDialog?.takeIf { it !== dialog }?.dismiss()
        activeDialog = dialog
        // The reference is cleared only if it still points at this dialog, so closing an old
        // dialog never forgets a newer one.
        ModernDialogs.onClosed(dialog) { if (activeDialog === dialog) activeDialog = null }
    }

    private fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(window.decorView.windowToken, 0)
        window.decorView.clearFocus()
    }

    /**
     * EditText reports -1 when there is no selection. Clamping keeps the stored range valid.
     */
    private fun captureSelection() {
        textInput?.let {
            selectionStart = it.selectionStart.coerceAtLeast(0)
            selectionEnd = it.selectionEnd.coerceAtLeast(0)
        }
    }

    /**
     * Opens the editor for an existing macro, an example or a blank macro, and re-bases the draft
     * on the latest loaded generation.
     */
    private fun begin(existing: SavedMacro? = null, example: MacroEditing.Example? = null) {
        // A fresh edit starts from current data, so any earlier recovery flag no longer applies.
        draftRecoveryReason = ""; transferGeneration = latestLoadedGeneration; savedBusy = false
        expected = existing?.let(MacroEditing::fingerprint); draft = existing ?: SavedMacro(trigger = "", expansion = "")
        // Taken before an example is applied, so the example text counts as unsaved and leaving
        // asks first.
        initial = MacroEditing.fingerprint(requireNotNull(draft))
        if (example != null) draft = requireNotNull(draft).copy(trigger = example.shortcut, expansion = example.text)
        // The cursor starts at the end of the text. For example, "Thank you" places it at 9.
        selectionStart = draft?.expansion?.length ?: 0; selectionEnd = selectionStart
        query = ""; errorMessage = ""; route = "editor"; render()
    }

    /**
     * Builds the list page. It uses a ListView with the body as header and footer rows below, so
     * long lists scroll without a ScrollView.
     */
    private fun manager() {
        route = "list"
        // scroll is false because the ListView below provides scrolling.
        screen(
            "Macros",
            "Options",
            { route = "options"; render() },
            scroll = false,
        )
        add(notice(translate("Save text shortcuts to use from your keyboard.")), top = 0)
        add(label(translate("Search macros"), 14f, muted, true), top = 12)
        val search = EditText(this).apply {
            tag = "macro-manager-search"
            hint = "Trigger or expansion"
            isSingleLine = true
            textSize = 15f
            setTextColor(ink)
            setHintTextColor(muted)
            setPadding(toPixels(14), toPixels(10), toPixels(14), toPixels(10))
            minimumHeight = toPixels(48)
            background = shape()
            isSaveEnabled = false
            // Search input is capped at 120 characters.
            filters = arrayOf(InputFilter.LengthFilter(120))
            // Keep search text out of keyboard suggestions.
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setText(query)
        }
        add(search, top = 8)
        // Filled in by updateList once a search completes.
        val count = label(translate(""), 12f, muted, true).apply {
            tag = "macro-manager-count"
            setPadding(0, toPixels(8), 0, toPixels(4))
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        add(count, top = 10)

        // Shared by the adapter and the click listener. It is replaced on the UI thread when a
        // search result arrives.
        var matches: List<SavedMacro> = data.macros
        val footer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(toPixels(20), toPixels(4), toPixels(20), toPixels(24))
        }
        add(
            row(
                translate("Examples"),
                "Browse and add a useful starting point",
                "macro-examples",
            ) { route = "examples"; render() },
            top = 0,
            target = footer,
        )
        add(
            row(
                translate("Options"),
                "Ranking, trigger choices, formats and deletion",
                "macro-options",
            ) { route = "options"; render() },
            top = 8,
            target = footer,
        )
        add(
            label(
                translate(
                    "Tap an item to edit it. To use one, open Macros on your keyboard and choose the saved text.",
                ),
                14f,
                muted,
            ),
            top = 16,
            target = footer,
        )
        val list = ListView(this).apply {
            tag = "macro-manager-list"
            divider = null
            isVerticalScrollBarEnabled = true
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            // The header makes the notice and search box scroll with the list. Header and footer
            // positions are not selectable.
            addHeaderView(body, null, false)
            addFooterView(footer, null, false)
        }
        val listAdapter = object : BaseAdapter() {
            override fun getCount(): Int = matches.size
            override fun getItem(position: Int): Any = matches[position]
            // The id is the position, because rows are rebuilt for every result list.
            override fun getItemId(position: Int): Long = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val macro = matches[position]
                return LinearLayout(this@MacroSettingsActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(toPixels(20), toPixels(12), toPixels(20), toPixels(12))
                    addView(label(macro.trigger, 16f, bold = true))
                    addView(label(MacroPickerSearch.preview(macro), 14f, muted))
                }
            }
        }
        list.adapter = listAdapter
        // Click positions include the header, so it is subtracted. getOrNull ignores footer or
        // stale positions.
        list.setOnItemClickListener { _, _, position, _ ->
            matches.getOrNull(position - list.headerViewsCount)?.let { begin(existing = it) }
        }
        // The Add button sits below the list, outside the scrolling area.
        shell.addView(list, LinearLayout.LayoutParams(-1, 0, 1f))
        shell.addView(LinearLayout(this).apply {
            setPadding(toPixels(20), toPixels(8), toPixels(20), toPixels(12))
            addView(button(translate("＋ Add macro"), "macro-add", filled = true) { begin() }, LinearLayout.LayoutParams(-1, -2))
        })

        // Runs a search on the worker. While it runs, the list is cleared and disabled, so stale
        // rows cannot be tapped.
        fun updateList() {
            // Each call takes a new ticket. The cancel check passed to find lets an older search
            // stop early once a newer one starts.
            val ticket = ++searchEpoch
            val pattern = query
            // The pattern and macros are copied before leaving the UI thread, so the worker never
            // reads fields that change.
            val stored = data.macros
            count.text = "Searching…"
            matches = emptyList()
            list.isEnabled = false
            listAdapter.notifyDataSetChanged()
            worker.execute {
                val filtered = MacroPickerSearch.find(stored, pattern) { ticket == searchEpoch }
                runOnUiThread {
                    // The result is applied only if the list is still showing and no newer search
                    // began. Because every edit bumps the ticket, query here equals the pattern
                    // that was searched.
                    if (!isDestroyed && route == "list" && ticket == searchEpoch) {
                        matches = filtered
                        count.text = "${matches.size} " + if (query.isBlank()) "SAVED MACROS" else "RESULTS"
                        list.isEnabled = true
                        listAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
        // Every text change updates query and starts a new search.
        search.addTextChangedListener(watcher { query = it; updateList() })
        updateList()
    }

    /**
     * Only the text after a change is reported. A null Editable is reported as an empty string.
     */
    private fun watcher(changed: (String) -> Unit): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) {
            changed(s?.toString().orEmpty())
        }
    }

    /**
     * Builds a labelled input. Saving and keyboard suggestions are turned off
     * for macro text.
     */
    private fun field(
        title: String,
        value: String,
        tagValue: String,
        multi: Boolean,
        changed: (String) -> Unit,
    ): EditText {
        val labelView = label(title, 16f, bold = true)
        // Editor fields sit closer together than fields on other pages.
        add(labelView, if (route == "editor") 16 else 20)
        val input = EditText(this).apply {
            tag = tagValue
            // A generated id lets labelFor connect the label to this input.
            id = View.generateViewId()
            // Bind the visible label to the input for assistive technology.
            labelView.labelFor = id
            isSaveEnabled = false; setText(value); textSize = 18f; setTextColor(ink); setHintTextColor(muted)
            gravity = Gravity.TOP or Gravity.START; setPadding(toPixels(14), toPixels(12), toPixels(14), toPixels(12))
            background = shape(); minimumHeight = toPixels(54)
            // Single-line fields pass 0 in place of the multi-line flag, leaving plain text
            // without suggestions.
            inputType = (if (multi) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0) or
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            if (multi) {
                minLines = if (route == "editor") 3 else 4
                maxLines = 12; setHorizontallyScrolling(false)
                // The expansion accepts up to 200,000 characters and grows to 12 lines; the
                // shortcut is one line of at most 64.
                filters = arrayOf(InputFilter.LengthFilter(200_000))
            } else {
                isSingleLine = true
                filters = arrayOf(InputFilter.LengthFilter(64))
            }
            minHeight = toPixels(54); minimumHeight = toPixels(54)
            // The error is cleared in place without a rebuild, so focus, cursor and keyboard stay
            // where they are.
            addTextChangedListener(watcher { text ->
                // Any edit clears an earlier error message.
                setError(null)
                errorMessage = ""
                // Removes the label that screen() tagged "macro-error".
                body.findViewWithTag<View>("macro-error")?.let { body.removeView(it) }
                changed(text)
            })
        }
        add(input, 9)
        return input
    }

    /**
     * Builds the editor page from the draft. With no draft, begin() starts a blank one and renders
     * again.
     */
    private fun editor() {
        val value = draft ?: return begin()
        screen(
            if (expected == null) "Add macro" else "Edit macro",
            "Cancel",
            ::leaveDraft,
            save = true,
        )
        add(
            label(
                translate("Give it a shortcut and save the full text."),
                14f,
                muted,
            ),
            top = 0,
        )
        // A flagged draft shows the reason and offers to keep it as a new macro, the only way to
        // enable Save again.
        if (draftRecoveryReason.isNotEmpty()) {
            add(notice(recoveryMessage()), top = 14)
            add(
                button(
                    translate("Review as new macro"),
                    "macro-review-recovered",
                    action = ::reviewRecoveredDraft,
                ),
                top = 0,
            )
        }
        // Each keystroke replaces the draft with a copy holding the new text, so draft is always
        // the source for save, preview and the bundle.
        shortcutInput = field(translate("Shortcut"), value.trigger, "macro-shortcut", false) {
            draft = draft?.copy(trigger = it)
        }
        add(label(translate("A short name to find this later, like “thanks”."), 13f, muted), top = 8)
        textInput = field(translate("Text to insert"), value.expansion, "macro-text", true) {
            draft = draft?.copy(expansion = it)
        }
        // The saved range may be longer than the current text, for example after a token was
        // rejected, so both ends are clamped to the text length.
        textInput?.setSelection(
            selectionStart.coerceIn(0, textInput!!.length()),
            selectionEnd.coerceIn(0, textInput!!.length()),
        )
        // Try it and Advanced options capture the cursor first, so returning to the editor
        // restores it.
        add(
            button(translate("Try it"), "macro-try") {
                captureSelection()
                route = "preview"
                hideKeyboard()
                render()
            },
            top = 8,
        )
        add(
            button(translate("Advanced options"), "macro-advanced") {
                captureSelection()
                hideKeyboard()
                route = "advanced"
                render()
            },
            top = 12,
        )
        // Duplicate and delete are offered only for macros that are already stored.
        if (expected != null) {
            add(
                row(
                    translate("Duplicate or delete macro"),
                    null,
                    "macro-edit-more",
                ) {
                    dialog(
                        ModernDialogs.choose(
                            this,
                            translate("More options"),
                            listOf("Duplicate macro", "Delete macro"),
                        ) { index ->
                            if (index == 0) {
                                // A new id keeps the copy separate from the source macro.
                                val copy = requireNotNull(draft).copy(id = UUID.randomUUID().toString())
                                // Clearing expected makes the copy save as a new macro rather than
                                // replace the source.
                                expected = null
                                draft = copy
                                initial = ""
                                route = "editor"
                                render()
                            } else {
                                deleteOne()
                            }
                        },
                    )
                },
                top = 12,
            )
        }
    }

    /** Keeps the unsaved text and creates a different persistent identity. */
    private fun reviewRecoveredDraft() {
        // Keeps the draft's content but gives it a new id and drops its link to the stored macro.
        // It reloads first, so the new basis is the current generation.
        if (draft == null || busy) return
        dialog(
            ModernDialogs.confirm(
                this,
                translate("Review as a new macro?"),
                "Your draft text and advanced choices will be kept under a new identity. " +
                    "Existing saved macros stay unchanged. Nothing is saved until you review it and tap Save macro.",
                "Review as new",
            ) {
                val recovered = draft ?: return@confirm
                // Locks the page the same way persist does while the store is read.
                busy = true; shell.disable(true)
                worker.execute {
                    val result = runCatching { store.loadWithTransferGeneration() }
                    runOnUiThread {
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        busy = false
                        if (result.isSuccess) {
                            val latest = result.getOrThrow()
                            data = latest.settings
                            latestLoadedGeneration = latest.generation
                            transferGeneration = latest.generation
                            // The new id separates the draft from whatever stored macro it came
                            // from. Clearing expected and the reason re-enables Save.
                            draft = recovered.copy(id = UUID.randomUUID().toString())
                            expected = null; initial = ""; draftRecoveryReason = ""
                            savedBusy = false; errorMessage = ""; route = "editor"
                            render()
                        } else {
                            // On a failed read the draft and its recovery flag stay. Only the
                            // message changes.
                            errorMessage = "Current saved macros could not be loaded. Your draft is kept. Try again."
                            render()
                        }
                        // Runs any reload that was deferred while busy.
                        if (reloadAfterSave) { reloadAfterSave = false; reloadLatest() }
                    }
                }
            },
        )
    }

    /**
     * Checks the recovery flag and the field rules, then writes the draft through persist and
     * returns to the list on success.
     */
    private fun saveDraft() {
        // Saving a flagged draft only repeats the recovery message.
        if (draftRecoveryReason.isNotEmpty()) {
            errorMessage = recoveryMessage(); render(); return
        }
        val value = draft ?: return
        try {
            // Validation failures name the field, which gets the error and focus. No write is
            // started.
            MacroEditing.validate(value)
        } catch (error: MacroEditing.InvalidField) {
            if (error.field == "shortcut") shortcutInput?.run { setError(error.message); requestFocus() }
            if (error.field == "text") textInput?.run { setError(error.message); requestFocus() }
            // The message is stored without a rebuild. It shows in the page error label on the
            // next rebuild.
            errorMessage = error.message.orEmpty(); return
        }
        captureSelection()
        // Copied into a local so the worker uses the value as it was when Save was tapped.
        val expectedAtSave = expected
        persist({ MacroEditing.save(it, expectedAtSave, value) }, done = {
            abandonDraft(); query = ""; errorMessage = ""; route = "list"
            hideKeyboard()
            render()
            Toast.makeText(
                this,
                "Saved. Open Macros and tap ${value.trigger} to insert it.",
                Toast.LENGTH_LONG,
            ).show()
        })
    }

    /**
     * Runs one write on the worker. transform receives the stored settings and returns the new
     * ones, and may throw to abort with a message. done runs on the UI thread after success.
     */
    private fun persist(
        transform: (AppSettings) -> AppSettings,
        forget: Set<String> = emptySet(),
        clearPrevious: Boolean = false,
        done: () -> Unit = { render() },
    ) {
        // A second write is never started while one is pending.
        if (busy) return
        // Any write, not only a save, is refused while a flagged draft is open.
        if (draft != null && draftRecoveryReason.isNotEmpty()) {
            errorMessage = recoveryMessage(); render(); return
        }
        // The generation is read on the UI thread before the worker runs, so the write is checked
        // against the basis the user saw.
        val guardedGeneration = transferGeneration
        // Disables the whole tree. Controls come back only because the page is rebuilt afterwards.
        busy = true; shell.disable(true)
        worker.execute {
            val result = runCatching {
                // Holding the transfer lock keeps the update and the optional clearPrevious call
                // together.
                store.withTransferLock {
                    // The private mode check runs inside the transform against freshly stored
                    // settings, so a switch made elsewhere still aborts the write; its message
                    // becomes errorMessage.
                    store.update(!clearPrevious, forget, guardedGeneration) { current ->
                        if (current.options.privateMode) error("Macros are unavailable in Private Mode.")
                        transform(current)
                    }.also { if (clearPrevious) store.clearPrevious() }
                }
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Cleared before done() so the rebuilt page is clickable.
                busy = false
                if (result.isSuccess) {
                    // The settings returned by the update become the new snapshot.
                    data = result.getOrThrow(); errorMessage = ""; done()
                } else {
                    // A failure without a message gets a general text saying the draft is kept.
                    errorMessage = result.exceptionOrNull()?.message
                        ?: "Could not confirm the save. Your draft is kept. Reopen the saved list before trying again."
                    // After a failure the page is redrawn and the store is reread, so the next
                    // attempt uses current data.
                    render(); reloadLatest()
                }
                // Runs any reload requested during the write. If a reload already started above,
                // this one supersedes it through the ticket.
                if (reloadAfterSave) { reloadAfterSave = false; reloadLatest() }
            }
        }
    }

    /**
     * Applies the enabled state recursively, because disabling a ViewGroup alone leaves its
     * children clickable.
     */
    private fun View.disable(value: Boolean) {
        isEnabled = !value
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).disable(value)
    }

    /**
     * Shows what the draft would insert. The text is computed on the worker and shown only if this
     * preview page is still current.
     */
    private fun preview() {
        val value = draft ?: return begin()
        screen("Try your macro", "Done", { route = "editor"; render() })
        add(label(translate("This is what it inserts"), 25f, bold = true), top = 16)
        add(label(translate("A preview only. Nothing is inserted into another app or sent."), 14f, muted), top = 10)
        val expansion = label(translate("Preparing local preview…"), 17f).apply {
            tag = "macro-preview-output"
            setPadding(toPixels(16), toPixels(16), toPixels(16), toPixels(16))
            background = shape(); setTextIsSelectable(true); isSaveEnabled = false
        }
        add(expansion, top = 24)
        add(label(translate("How to use it"), 18f, bold = true), top = 24)
        add(
            label(
                "1  Save this macro.\n\n2  Open Macros on your keyboard.\n\n3  Tap ${value.trigger.ifBlank { "your macro" }} to insert the full text.",
                16f,
                muted,
            ),
            top = 14,
        )
        add(notice("The text goes into your message box. You still decide when to send."), top = 24)
        // Taken after screen() bumped the epoch, so any later rebuild invalidates this result.
        val ticket = epoch
        worker.execute {
            // Uses a fresh store.load() rather than data. Any failure, including a failed read, is
            // shown as the expansion error.
            val rendered = runCatching { MacroEditing.preview(store.load(), value) }
            runOnUiThread {
                if (!isDestroyed && route == "preview" && ticket == epoch) {
                    // Empty output gets an explanatory placeholder, and errors turn the text red.
                    rendered.fold({ expansion.text = it.ifEmpty { "(This macro inserts empty text.)" } }) {
                        expansion.text = "This macro cannot be expanded yet.\n${it.message ?: "Check the text and try again."}"
                        expansion.setTextColor(Color.rgb(160, 38, 49))
                    }
                }
            }
        }
    }

    /**
     * Lists MacroEditing.examples. Choosing one opens a new draft prefilled from it, and nothing
     * is stored until Save.
     */
    private fun examples() {
        screen("Macro examples", "Close", { route = "list"; render() })
        add(label(translate("Pick something useful"), 25f, bold = true), top = 6)
        add(label(translate("Choose an example, then make it yours. Nothing is saved until you tap Save."), 14f, muted), top = 10)
        MacroEditing.examples.forEachIndexed { index, example ->
            body.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; setPadding(toPixels(16), toPixels(14), toPixels(16), toPixels(10)); background = shape()
                add(label(example.name, 18f, bold = true), top = 0, target = this)
                add(label(example.text, 15f, muted), top = 8, target = this)
                // The index in the tag keeps each example button distinct.
                add(button(translate("Use this example →"), "macro-example-$index") { begin(example = example) }, top = 10, target = this)
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(16) })
        }
        add(button(translate("Start from scratch"), "macro-example-blank") { begin() }, top = 18)
    }

    /**
     * Edits the draft's activation, group, language and case policy, and inserts tokens. Most
     * choices update the draft and call advanced() again to redraw.
     */
    private fun advanced() {
        val value = draft ?: return begin()
        screen("Advanced options", "Done", { route = "editor"; render() })
        val options = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(toPixels(8), 0, toPixels(8), toPixels(8))
        }
        // The first value of each triple is what is stored in activation; the other two are
        // display text. The delimiter hint shows the draft's shortcut, or "thanks" when it is
        // blank.
        listOf(
            Triple("space", "After Space", "Recommended · type the shortcut, then Space"),
            Triple("manual", "When I choose it", "No automatic replacement"),
            Triple("delimiter", "After Space or punctuation", "Type ${value.trigger.ifBlank { "thanks" }}, then Space, to expand it"),
            Triple("immediate", "As soon as I finish the shortcut", "Replaces it immediately while typing"),
        ).forEach { (activation, name, description) ->
            options.addView(RadioButton(this).apply {
                tag = "macro-activation-$activation"
                text = "$name\n$description"; textSize = 14f; setTextColor(ink)
                buttonTintList = ColorStateList.valueOf(blue)
                // Each radio reflects the draft when built. Clicking rebuilds the page rather than
                // relying on a radio group.
                isChecked = value.activation == activation; minHeight = toPixels(64)
                setPadding(toPixels(10), toPixels(10), toPixels(10), toPixels(10))
                background = shape(
                    if (isChecked) Color.rgb(246, 250, 255) else Color.WHITE,
                    if (isChecked) blue else SettingsStyle.border,
                )
                setOnClickListener { draft = draft?.copy(activation = activation); advanced() }
                // In wide text layouts the radio indicator moves above the text, leaving the full
                // width for the label.
                if (wideTextLayout()) {
                    val indicator = buttonDrawable
                    buttonDrawable = null
                    setCompoundDrawablesWithIntrinsicBounds(null, indicator, null, null)
                    compoundDrawablePadding = toPixels(8)
                    gravity = Gravity.TOP or Gravity.START
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = toPixels(8) })
        }
        // The radios are collapsed into a section whose title shows the current activation label.
        add(
            SettingsExpandableSection(
                this,
                "Activation · ${MacroEditing.activationLabel(value.activation)}",
                options,
            ),
            top = 6,
        )
        add(row(translate("Group"), value.group.ifBlank { "None" }, "macro-group") {
            dialog(
                ModernDialogs.form(
                    this,
                    translate("Group"),
                    listOf(ModernDialogs.Field("Group (optional)", value.group)),
                    "Done",
                ) {
                    val updated = requireNotNull(draft).copy(group = it[0])
                    // A blank shortcut is swapped for "temporary" only for this check, so an
                    // unfinished shortcut does not block validating the group. If validation
                    // throws, draft stays unchanged.
                    MacroEditing.validate(updated.copy(trigger = updated.trigger.ifBlank { "temporary" }))
                    draft = updated
                    advanced()
                },
            )
        }, top = 18)
        add(row(translate("Language"), MacroEditing.languageLabel(value.language), "macro-language", ::chooseLanguage), top = 8)
        add(row(translate("Capitalization"), MacroEditing.caseLabel(value.casePolicy), "macro-case") {
            // The dialog index maps into this list. The current policy is preselected by its
            // position.
            val choices = listOf("exact", "ignore", "match")
            dialog(
                ModernDialogs.choose(
                    this,
                    translate("Capitalization"),
                    listOf(
                        "Exact match\nShortcut capitals must match exactly.",
                        "Ignore capitals\nFind the shortcut regardless of capitals; keep saved text unchanged.",
                        "Match output to typed capitals\nAdjust inserted text to the capitals in your typed shortcut.",
                    ),
                    choices.indexOf(value.casePolicy),
                ) { draft = draft?.copy(casePolicy = choices[it]); advanced() },
            )
        }, top = 8)
        add(label(translate("INSERT INTO YOUR TEXT"), 12f, muted, true), top = 24)
        val tokens = LinearLayout(this).apply {
            // Token buttons stack vertically at large font scales or under 360 dp, and otherwise
            // share one row equally.
            orientation = if (resources.configuration.fontScale > 1.3f || resources.configuration.screenWidthDp < 360) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        }
        // Each button inserts its literal token at the saved cursor range.
        listOf("Date" to "<date>", "Time" to "<time>").forEach { (name, token) ->
            tokens.addView(button(name, "macro-token-${name.lowercase()}") { insertToken(token) }, LinearLayout.LayoutParams(if (tokens.orientation == LinearLayout.VERTICAL) -1 else 0, -2, if (tokens.orientation == LinearLayout.VERTICAL) 0f else 1f))
        }
        tokens.addView(button(translate("Other macro"), "macro-token-other", action = ::chooseNested), LinearLayout.LayoutParams(if (tokens.orientation == LinearLayout.VERTICAL) -1 else 0, -2, if (tokens.orientation == LinearLayout.VERTICAL) 0f else 1f))
        add(tokens, 8)
        // Emoji code asks for a hex code point and inserts it as a token.
        add(button(translate("Emoji code"), "macro-token-unicode", action = ::insertUnicode), top = 0)
        add(label(translate("Extra tools stay here, not in the basic form. Your existing macro settings are preserved."), 13f, muted), top = 12)
        add(row(translate("Try expansion"), "Preview the result safely", "macro-advanced-preview") {
            captureSelection()
            route = "preview"
            hideKeyboard()
            render()
        }, top = 16)
        add(row(translate("Preview date and time formats"), null, "macro-advanced-formats", ::formats), top = 8)
        add(button(translate("Done"), "macro-advanced-done", filled = true) { route = "editor"; render() }, top = 16)
    }

    /**
     * Replaces the saved selection in the expansion with a token, checks the result, and returns
     * to the editor with the cursor after the token.
     */
    private fun insertToken(token: String) {
        val value = draft ?: return
        // The range is normalized and clamped, so a reversed or stale selection still works. For
        // example, start 7 and end 3 on a 5-character text give 3 to 5.
        val start = minOf(selectionStart, selectionEnd).coerceIn(0, value.expansion.length)
        val end = maxOf(selectionStart, selectionEnd).coerceIn(0, value.expansion.length)
        // For example, "Hi " with the cursor at 3 and token "<date>" gives "Hi <date>". The cursor
        // then moves to 9.
        val expansion = value.expansion.replaceRange(start, end, token).toString()
        try {
            val candidate = value.copy(expansion = expansion)
            MacroEditing.validate(candidate.copy(trigger = candidate.trigger.ifBlank { "temporary" }))
        } catch (failure: Exception) {
            // On a failed check the draft is unchanged and the advanced page is shown again with
            // the message.
            errorMessage = failure.message
                ?: "This item could not be added. Your text is unchanged."
            advanced()
            return
        }
        errorMessage = ""
        draft = value.copy(expansion = expansion)
        selectionStart = start + token.length; selectionEnd = selectionStart
        route = "editor"; render()
    }

    /**
     * Offers the catch-all "*", English, French, every language already used by a macro and the
     * draft's own, plus an entry for a custom tag.
     */
    private fun chooseLanguage() {
        val value = draft ?: return
        // distinct keeps first occurrences in order. For example, macros using "en" and "de" give
        // "*", "en", "fr", "de".
        val options = (listOf("*", "en", "fr") + data.macros.map { it.language } + value.language).distinct()
        // The extra entry has index options.size, which selects the custom tag form.
        dialog(ModernDialogs.choose(this, translate("Language"), options.map(MacroEditing::languageLabel) + "Other language tag…", options.indexOf(value.language)) { index ->
            if (index < options.size) { draft = draft?.copy(language = options[index]); advanced() }
            else main.post {
                // Posted so the form opens after the choice dialog's callback returns. The prefill
                // is blank when the current language is "*".
                dialog(ModernDialogs.form(this, translate("Language tag"), listOf(ModernDialogs.Field("Language tag", value.language.takeUnless { it == "*" }.orEmpty(), placeholder = "en, fr, en-GB", singleLine = true)), "Done") {
                    // require throws with this message when the tag fails validLanguageTag. draft
                    // is then left unchanged.
                    require(validLanguageTag(it[0])) { "Use a valid language tag, such as en or fr." }
                    draft = draft?.copy(language = it[0]); advanced()
                })
            }
        })
    }

    /**
     * Lists macros that can be nested by shortcut: not the draft itself, no shortcut shared by two
     * stored macros, and not the draft's own shortcut.
     */
    private fun chooseNested() {
        // For example, stored "hi" twice and "bye" once with a draft shortcut "bye" leaves no
        // choices, so the message below is shown.
        val choices = data.macros.filter { it.id != draft?.id && data.macros.count { other -> other.trigger == it.trigger } == 1 && it.trigger != draft?.trigger }
        if (choices.isEmpty()) return dialog(ModernDialogs.message(this, translate("No other macro available"), "Create another macro with a unique shortcut first. Duplicate shortcuts cannot be used as nested references."))
        // The chosen macro is referenced by its trigger as <macro:trigger>. Previews are cut to 70
        // characters.
        dialog(ModernDialogs.choose(this, translate("Insert another macro"), choices.map { "${it.trigger} · ${MacroPickerSearch.preview(it).take(70)}" }) { insertToken("<macro:${choices[it].trigger}>") })
    }

    private fun insertUnicode() {
        // Trims the input and strips a U+ or u+ prefix, then parses it as hex. It accepts only a
        // valid code point outside the surrogate range D800 to DFFF, and otherwise throws with the
        // shown hint.
        dialog(ModernDialogs.form(this, translate("Insert a Unicode character"), listOf(ModernDialogs.Field("Hex code, such as 1F600", "", "1F600", singleLine = true)), "Insert") { fields ->
            val code = fields[0].trim().removePrefix("U+").removePrefix("u+").toIntOrNull(16)
                ?.takeIf(Character::isValidCodePoint)
                ?.takeIf { it !in 0xD800..0xDFFF }
                ?: throw IllegalArgumentException("Enter a valid Unicode code, such as 1F600.")
            // Written in uppercase hex without padding. For example, "u+1f600" gives "<u1F600>",
            // and "00e9" gives "<uE9>".
            insertToken("<u${code.toString(16).uppercase()}>")
        })
    }

    /**
     * Shows options that apply to all macros. Each write checks that the stored value still
     * matches what this page showed, and aborts with a message if another window changed it.
     */
    private fun options() {
        screen("Macro options", "Done", { route = "list"; render() })
        add(label(translate("Choices and ranking"), 23f, bold = true), top = 6)
        add(SettingsSwitchRow(this, "Rank by local use frequency", data.options.macroFrequencyRanking) {
            if (!busy) {
                // The value shown now. Inside the transform, it is the new switch state passed to
                // this callback.
                val expected = data.options.macroFrequencyRanking
                persist({ current ->
                    if (current.options.macroFrequencyRanking != expected)
                        error("Ranking changed in another window. Reopen Options before changing it.")
                    current.copy(options = current.options.copy(macroFrequencyRanking = it))
                })
            }
        }.apply { tag = "macro-ranking" }, top = 16)
        add(label(translate("Counts stay on this device and are recorded only while opted in, after explicit selection in a non-sensitive field. Turning this off stops collection and ranking; saved counts remain until cleared."), 14f, muted), top = 8)
        // The count is stored as 1 to 10 while dialog indexes run 0 to 9. For example, a count of
        // 3 preselects index 2.
        add(row(translate("Visible trigger choices"), data.options.macroChoiceCount.toString(), "macro-choice-count") {
            val expected = data.options.macroChoiceCount
            dialog(ModernDialogs.choose(this, translate("Visible trigger choices"), (1..10).map(Int::toString), expected - 1) { index ->
                persist({ current ->
                    if (current.options.macroChoiceCount != expected)
                        error("This choice changed in another window. Reopen Options.")
                    current.copy(options = current.options.copy(macroChoiceCount = index + 1))
                })
            })
        }, top = 20)
        add(label(translate("Applies to suggestions for a typed shortcut. The Macros drawer always shows every saved macro."), 13f, muted), top = 8)
        add(row(translate("Date and time formats"), null, "macro-options-formats", ::formats), top = 20)
        add(button(translate("Clear macro frequency counts"), "macro-clear-counts") {
            dialog(ModernDialogs.confirm(this, translate("Clear frequency counts?"), "Delete all saved macro use counts? Saved macros stay unchanged.", "Clear counts") {
                // Empties macroUsage, passes "MACROS" to forget, and asks persist to call
                // store.clearPrevious() under the same lock.
                persist({ it.copy(macroUsage = emptyMap()) }, forget = setOf("MACROS"), clearPrevious = true)
            })
        }, top = 18)
        add(row(translate("Select macros to delete"), null, "macro-bulk-delete") { route = "delete"; render() }, top = 14)
        add(SettingsDisclosure(this, "Text token reference", "Advanced text tokens: <date>, <time>, <u1F600> and <macro:name>. Escape < as \\<. Nesting is limited to eight levels and 100,000 output characters. Macros do not execute code or open URLs."), top = 22)
    }

    /**
     * A two-step flow: the form validates the patterns and builds a preview, then a confirm dialog
     * writes them. The values are compared with those read when the form opened.
     */
    private fun formats() {
        val current = data.options
        dialog(ModernDialogs.form(this, translate("Date and time formats"), listOf(
            ModernDialogs.Field("Date pattern (blank = device default)", current.datePattern),
            ModernDialogs.Field("Time pattern (blank = device default)", current.timePattern),
        ), "Preview") {
            // validate() runs before the preview, so an invalid pattern stops the flow inside the
            // form.
            val updated = current.copy(datePattern = it[0], timePattern = it[1]); updated.validate()
            // The preview is built from a copy of data with the new options. It is not stored.
            val preview = data.copy(options = updated).formatPreview()
            // Posted so the confirm dialog replaces the form after its callback returns.
            main.post {
                dialog(ModernDialogs.confirm(this, translate("Use these formats?"), "Device timezone preview: ${preview.first} · ${preview.second}\n\nThese formats apply to all macros and quick phrases that use date or time tokens.", "Save formats") {
                    persist({
                        // Compares against current, captured when the form opened, so edits made
                        // elsewhere in the meantime abort the save.
                        if (it.options.datePattern != current.datePattern ||
                            it.options.timePattern != current.timePattern
                        ) {
                            error("Formats changed in another window. Reopen formats before saving.")
                        }
                        it.copy(options = it.options.copy(datePattern = updated.datePattern, timePattern = updated.timePattern))
                    })
                })
            }
        })
    }

    /**
     * Deletes the macro open in the editor after confirmation, then closes the editor.
     */
    private fun deleteOne() {
        val value = draft ?: return
        // A draft that was never stored has no expected fingerprint, so there is nothing to
        // delete.
        val expectedValue = expected ?: return
        dialog(ModernDialogs.confirm(this, "Delete ${value.trigger}?", "This deletes the saved macro and its use count. Other macros stay unchanged.", "Delete macro") {
            // The id is paired with the fingerprint captured when editing began, and "MACROS" is
            // passed to forget.
            persist({ MacroEditing.delete(it, mapOf(value.id to expectedValue)) }, forget = setOf("MACROS"), done = { abandonDraft(); route = "list"; render() })
        })
    }

    /**
     * Lets the user tick macros and delete them in one write. Each tick records the macro's
     * fingerprint from the loaded snapshot.
     */
    private fun deleteSelection() {
        screen("Select macros to delete", "Cancel", { route = "list"; render() })
        add(label(translate("Choose only the macros you want to delete."), 16f), top = 8)
        // Maps id to fingerprint, keeping insertion order. Unticking removes the entry.
        val selected = LinkedHashMap<String, String>()
        val deleteButton = button(translate("Delete selected macros"), "macro-delete-selected", filled = true) {
            if (selected.isEmpty()) return@button
            // Copied so ticks changed while the dialog is open do not alter what was confirmed.
            val choices = selected.toMap()
            dialog(ModernDialogs.confirm(this, "Delete ${choices.size} macros?", "Only the selected macros and their use counts will be deleted.", "Delete macros") {
                persist({ MacroEditing.delete(it, choices) }, forget = setOf("MACROS"), done = { route = "list"; render() })
            })
        }
        // Disabled until at least one macro is ticked.
        deleteButton.isEnabled = false
        add(deleteButton, top = 16)
        data.macros.forEach { macro ->
            add(CheckBox(this).apply {
                tag = "macro-delete-choice:${macro.id}"
                text = "${macro.trigger}\n${MacroPickerSearch.preview(macro)}"; textSize = 15f; minHeight = toPixels(56); setTextColor(ink)
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selected[macro.id] = MacroEditing.fingerprint(macro) else selected.remove(macro.id)
                    deleteButton.isEnabled = selected.isNotEmpty()
                    deleteButton.text = "Delete ${selected.size} selected macros"
                }
            }, top = 10)
        }
        // An empty store shows a note in place of checkboxes, and the delete button stays
        // disabled.
        if (data.macros.isEmpty()) add(label(translate("No saved macros to delete."), 15f, muted), top = 16)
    }

    /**
     * processSession is written into the bundle and compared on restore. A fresh value in each
     * process marks drafts carried over from an earlier one.
     */
    companion object {
        // Identifies this process so drafts restored from an earlier process can be flagged.
        private val processSession: String = UUID.randomUUID().toString()
    }
}
