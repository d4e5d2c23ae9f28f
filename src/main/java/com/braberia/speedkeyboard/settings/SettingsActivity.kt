/*
 * The settings screen: a home page with search and the 13 sections of SettingsCatalog. Each page
 * is rebuilt from data by its builder function, and every change is written through commit(),
 * which applies a transform to the stored settings under SettingsStore.update and then rebuilds the
 * current page. The keyboard reads the same store, so it follows each change.
 */
package com.braberia.speedkeyboard.settings

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import com.braberia.speedkeyboard.SetupActivity
import com.braberia.speedkeyboard.ai.AiClient
import com.braberia.speedkeyboard.ai.AiCredentialStore
import com.braberia.speedkeyboard.ai.AiModelCache
import com.braberia.speedkeyboard.ai.AiRoutingStore
import com.braberia.speedkeyboard.ai.AndroidTranslationHistoryStore
import com.braberia.speedkeyboard.analytics.UsageAnalytics
import com.braberia.speedkeyboard.backup.BackupActivity
import com.braberia.speedkeyboard.clipboard.ScreenshotPreferences
import com.braberia.speedkeyboard.core.ClipboardCapacityPolicy
import com.braberia.speedkeyboard.core.ClipboardRetention
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.InterfaceLanguage
import com.braberia.speedkeyboard.core.ai.AiModelCapabilities
import com.braberia.speedkeyboard.core.ai.AiModelChoice
import com.braberia.speedkeyboard.core.ai.AiModelListResult
import com.braberia.speedkeyboard.core.ai.AiModelSnapshot
import com.braberia.speedkeyboard.core.ai.AiModelUse
import com.braberia.speedkeyboard.core.ai.AiProvider
import com.braberia.speedkeyboard.core.ai.AiRoute
import com.braberia.speedkeyboard.core.clipboard.ScreenshotPickerLocation
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.Appearance
import com.braberia.speedkeyboard.core.config.AppearanceThemeDraft
import com.braberia.speedkeyboard.core.config.AppearanceThemes
import com.braberia.speedkeyboard.core.config.Binding
import com.braberia.speedkeyboard.core.config.Configuration
import com.braberia.speedkeyboard.core.config.ConfigurationEdits
import com.braberia.speedkeyboard.core.config.EncryptedBackup
import com.braberia.speedkeyboard.core.config.FrenchProfilePreset
import com.braberia.speedkeyboard.core.config.GestureSettings
import com.braberia.speedkeyboard.core.config.InputOptions
import com.braberia.speedkeyboard.core.config.KeyboardHeight
import com.braberia.speedkeyboard.core.config.OrientationGeometry
import com.braberia.speedkeyboard.core.config.PersonalWord
import com.braberia.speedkeyboard.core.config.PersonalWordsManager
import com.braberia.speedkeyboard.core.config.Profile
import com.braberia.speedkeyboard.core.config.ProfilePresentation
import com.braberia.speedkeyboard.core.config.QuickPhrase
import com.braberia.speedkeyboard.core.config.SettingsCatalog
import com.braberia.speedkeyboard.core.config.SettingsCodec
import com.braberia.speedkeyboard.core.config.Theme
import com.braberia.speedkeyboard.core.conversion.ScriptLayouts
import com.braberia.speedkeyboard.core.speech.VoiceAudioContracts
import com.braberia.speedkeyboard.diagnostics.DiagnosticsActivity
import com.braberia.speedkeyboard.diagnostics.RecoveryActivity
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.packs.PackDownloadsActivity
import com.braberia.speedkeyboard.preview.CustomerAccess
import com.braberia.speedkeyboard.runtime.AdaptiveLearningStore
import com.braberia.speedkeyboard.runtime.AddressLearningStore
import com.braberia.speedkeyboard.speech.VoicePreferences
import com.braberia.speedkeyboard.training.LearnSpeedActivity
import com.braberia.speedkeyboard.training.PracticePrivacyReset
import java.io.File
import java.util.UUID
import kotlin.enums.EnumEntries
import kotlin.jvm.internal.Ref

/**
 * Builds every settings page in code on a single Activity: page() resets the title bar, the
 * scrolling body and the Back target, and each page function then appends rows whose handlers
 * write through save, saveOptions, saveProfile or saveAppearance, or through commit when they run
 * inside a dialog. The page on screen, the open dialog, the pending picker continuation, the
 * gesture draft and two generation counters are kept in fields, so refresh() can call the current
 * builder again and land on the same page with fresh data. Dialog actions call commit directly, so
 * a thrown error reaches the dialog, while page controls use save, which turns the error into a
 * toast and rebuilds. Picker results come back through onActivityResult, which runs the stored
 * continuation once. The companion object holds the helpers for the gesture command and macro
 * choosers and for the cached-model chooser.
 */
class SettingsActivity : Activity() {
    /**
     * Created in onCreate before the first reload; every load, update, restore and clear goes
     * through it.
     */
    private lateinit var store: SettingsStore
    /** The settings snapshot the pages are built from; replaced by every load and commit. */
    internal var data = AppSettings()
    /**
     * The transfer generation read together with data. commit passes it as the expected
     * generation, so the store can reject a write built on settings older than a transfer made
     * elsewhere; only reload changes it.
     */
    private var generation = 0L
    /**
     * The change subscription opened in onStart and closed in onStop, so outside changes reload
     * the page only while the activity is started.
     */
    private var observer: AutoCloseable? = null
    /**
     * Main-thread handler used to defer work until the current dialog callback has returned;
     * onDestroy clears everything still queued on it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The column of the page on screen. page() replaces it, so add() and the helpers built on it
     * always write into the newest page.
     */
    private lateinit var body: LinearLayout
    /**
     * Read by refresh() before the builder replaces it, so the old scroll offset can be applied to
     * the new page.
     */
    private var scroll: ScrollView? = null
    /** The builder of the page on screen, called again to refresh it. */
    private var current: () -> Unit = ::home
    /** Where Back goes from this page; null leaves settings. */
    private var parent: (() -> Unit)? = null
    /**
     * The one dialog this activity tracks. show() closes the previous one, Back cancels it, and
     * the change observer does not rebuild the page while it is showing.
     */
    private var dialog: Dialog? = null
    /** The continuation of the document or photo picker that is open. */
    private var pending: ((Uri) -> Unit)? = null
    /** Gesture assignments are edited on a draft configuration until Apply or Discard. */
    private var draft: Configuration? = null
    /**
     * The key index edited on the gesture assignments page; kept across rebuilds, so choosing a
     * gesture does not jump back to key 0.
     */
    private var selectedKey = 0
    /**
     * Passed to Profile.mappingSlot, so the same key and gesture map to a separate slot when this
     * is on.
     */
    private var numericLayer = false
    /** Bumped when the cached model list or the page changes, so a stale chooser tap is dropped. */
    private var modelGeneration = 0L
    /**
     * Incremented by every page() call. A model chooser remembers the value it was built with and
     * ignores taps once another page has been built.
     */
    private var pageGeneration = 0L
    /**
     * Created on the first model fetch, reused for later fetches and closed in onDestroy.
     */
    private var aiClient: AiClient? = null
    /** The personal-words search and the saved-clips filter (all, pinned, images) kept across refreshes. */
    private var wordQuery = ""
    private var clipFilter = 0

    /**
     * Order matters: the window is configured before any content is set, and the store is created
     * and data loaded before open() builds a page from data.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        SafeInsets.configureWindow(this)
        store = SettingsStore(this)
        reload()
        open(intent)
    }

    /**
     * setIntent makes later reads of intent, for example in finish(), see the new extras instead
     * of those that first started the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        open(intent)
    }

    /** Opens the page named by the open_section and edit_clip_id extras; anything else opens home. */
    private fun open(intent: Intent) {
        // A clip id wins over open_section. The clipboard page is built first, so when the edit
        // form closes the user is left on the clipboard page.
        val clip = intent.getStringExtra("edit_clip_id")
        if (clip != null) {
            clipboard(); editClip(clip); return
        }
        // A missing or unknown section value opens the home page.
        when (intent.getStringExtra("open_section")) {
            "about" -> about()
            "clipboard" -> clipboard()
            "phrases" -> phrases()
            "backup_legacy" -> backupLegacy()
            "voice" -> voice()
            // Macros take this intent, so a temporary task from the keyboard is theirs to end and signal.
            "macros" -> { startActivity(Intent(intent).setClass(this, MacroSettingsActivity::class.java)); super.finish() }
            else -> home()
        }
    }

    override fun onStart() {
        super.onStart()
        // Changes made elsewhere, for example by the keyboard or a restore, reload the page. The
        // reload is posted, so a commit made here has returned and its data is already current.
        observer = store.observeChanges {
            // The reload runs on the main thread, where pages are built and data is read.
            main.post {
                val before = data
                reload()
                // Example: a commit made on this page writes, the observer fires, and the posted
                // reload reads the same settings, so data equals before and no rebuild happens. A
                // rebuild is also skipped while a dialog shows, because page() would dismiss it.
                if (!isFinishing && dialog?.isShowing != true && data != before) refresh()
            }
        }
    }

    override fun onStop() {
        // Clearing the field lets onStart register afresh without leaving an older subscription
        // open.
        observer?.close(); observer = null
        super.onStop()
    }

    override fun onDestroy() {
        // Drops posted reloads and deferred dialogs, so none of them runs against a destroyed
        // activity.
        main.removeCallbacksAndMessages(null)
        // Dismissing here keeps a showing dialog from outliving its window.
        dialog?.dismiss()
        aiClient?.close()
        super.onDestroy()
    }

    @Deprecated("Platform back dispatcher is used on API 33 and later")
    override fun onBackPressed() = navigateBack()

    /**
     * Shared by the system Back key and the title bar's back button.
     */
    private fun navigateBack() {
        val open = dialog
        when {
            // An open dialog is closed first; the page under it stays as it is.
            open?.isShowing == true -> open.cancel()
            // Goes to the page's parent builder, for example Edit profile back to Languages and
            // profiles.
            parent != null -> parent?.invoke()
            else -> finish()
        }
    }

    /** Leaving a temporary task opened from the keyboard tells the keyboard and removes the task. */
    override fun finish() {
        // The keyboard is told about the return before the activity decides how it ends.
        SettingsShortcutNavigation.returningToKeyboard(intent, isTaskRoot)
        // A temporary task opened from the keyboard is removed whole; otherwise the activity just
        // finishes.
        if (SettingsShortcutNavigation.removeTemporaryTask(intent, isTaskRoot)) finishAndRemoveTask() else super.finish()
    }

    /**
     * On failure data and generation keep their previous values, so the page still shows the last
     * good snapshot and the next commit carries the generation that went with it.
     */
    private fun reload() {
        runCatching { store.loadWithTransferGeneration() }
            .onSuccess { data = it.settings; generation = it.generation }
            .onFailure { toast("Could not load settings. Existing data has not been overwritten.") }
    }

    /**
     * Applies transform to the stored settings. It throws on failure, so dialogs can show the
     * message and stay open; a restore made elsewhere reloads the data first.
     */
    internal fun commit(forget: Set<String> = emptySet(), transform: (AppSettings) -> AppSettings) {
        // data takes the settings the store returns, so pages built afterwards show what was
        // actually stored, including the transform's effect on the stored state it was given.
        try {
            data = store.update(forgetTransferCategories = forget, expectedTransferGeneration = generation, transform = transform)
        } catch (e: SettingsStore.StaleTransferException) {
            // Reloading first means a retry after the message is built on the settings and
            // generation that the restore left behind; rethrowing lets the caller show the
            // failure.
            reload(); throw e
        }
    }

    /** commit() for page controls: a failure is shown as a message, and the page is rebuilt. */
    private fun save(forget: Set<String> = emptySet(), transform: (AppSettings) -> AppSettings) {
        // Any RuntimeException from the transform or the store becomes a toast; other throwables
        // are not caught here.
        try {
            commit(forget, transform)
        } catch (e: RuntimeException) {
            toast(e.message ?: "Could not save. Previous settings are preserved.")
        }
        // The page is rebuilt even after a failure, so a switch or slider that was moved goes back
        // to the stored value.
        refresh()
    }

    /**
     * Changes only the options block shared by all profiles; the transform receives the stored
     * options at commit time, not the page snapshot.
     */
    private fun saveOptions(transform: (InputOptions) -> InputOptions) = save { it.copy(options = transform(it.options)) }

    /**
     * Replaces the active profile through configuration.update with the transformed copy of the
     * stored active profile.
     */
    private fun saveProfile(transform: (Profile) -> Profile) =
        save { it.copy(configuration = it.configuration.update(transform(it.configuration.active))) }

    /**
     * Nested in saveProfile, so an appearance change touches only the active profile's appearance.
     */
    private fun saveAppearance(transform: (Appearance) -> Appearance) = saveProfile { it.copy(appearance = transform(it.appearance)) }

    /** Profile edits are merged against the configuration this page was built from. */
    private fun saveConfiguration(next: Configuration) {
        // before is captured at call time; ConfigurationEdits.merge then receives that base, the
        // edited configuration and the configuration stored at commit time. The call goes through
        // commit, so it can throw; page callers wrap it in act.
        val before = data.configuration
        commit { it.copy(configuration = ConfigurationEdits.merge(before, next, it.configuration)) }
    }

    /** Rebuilds the current page and keeps its scroll position. */
    private fun refresh() {
        // The offset is read before current() replaces the scroll view; with no page built yet it
        // is 0.
        val y = scroll?.scrollY ?: 0
        current()
        // Posted so the scroll runs after the new page is laid out; scrolling a view with no
        // measured content would not move it.
        scroll?.let { view -> view.post { view.scrollTo(0, y) } }
    }

    // ---------------------------------------------------------------- page building

    private fun tr(value: String) = InterfaceText.text(this, value)
    /**
     * Converts dp to pixels for this activity's display.
     */
    private fun dp(value: Int) = SettingsStyle.dp(this, value)
    /**
     * The message is passed through tr, so callers pass the English source text.
     */
    private fun toast(message: String) = Toast.makeText(this, tr(message), Toast.LENGTH_LONG).show()

    /**
     * Sets the builder used by refresh(), the Back target and a new page generation, and closes
     * any open dialog before the content is replaced. The home page passes null as back, so Back
     * there finishes the activity.
     */
    private fun page(title: String, builder: () -> Unit, back: (() -> Unit)? = ::home) {
        current = builder; parent = back; pageGeneration++
        dialog?.dismiss(); dialog = null
        // A new body is created for every page; the previous page's views are dropped with the old
        // content view.
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(24)) }
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(56); setBackgroundColor(Color.rgb(0, 50, 120))
            // The button is told whether this is a top page (no parent) and calls the same
            // navigateBack as the system Back key.
            addView(SettingsNavButton(this@SettingsActivity, back == null) { navigateBack() }, LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(SettingsStyle.text(this@SettingsActivity, tr(title), 20f, Color.WHITE).apply {
                setTypeface(typeface, Typeface.BOLD); tag = "settings-title"
                // The heading flag exists only from API 28, so older versions skip it.
                if (Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }
        // body is the only child of the scroll view, so the whole page scrolls under the fixed
        // title bar.
        val pageScroll = ScrollView(this).apply { addView(body); tag = "settings-scroll" }
        scroll = pageScroll
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(SettingsStyle.page)
            addView(bar, LinearLayout.LayoutParams(-1, -2))
            // Height 0 with weight 1 lets the scroll view take all the height the bar leaves.
            addView(pageScroll, LinearLayout.LayoutParams(-1, 0, 1f))
            SafeInsets.apply(this, true)
        })
    }

    /**
     * Every row is full width and as tall as its content; top is a margin in dp, 8 unless the
     * caller passes another value.
     */
    private fun add(view: View, top: Int = 8) = body.addView(view, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top) })

    /**
     * Headings get a larger 20 dp top margin to separate sections.
     */
    private fun heading(text: String) = add(SettingsStyle.text(this, tr(text), 18f).apply { setTypeface(typeface, Typeface.BOLD) }, 20)

    private fun note(text: String) = add(SettingsStyle.text(this, tr(text), 14f, SettingsStyle.muted))

    private fun row(title: String, description: String? = null, destructive: Boolean = false, onClick: () -> Unit) =
        add(SettingsActionRow(this, title, tr(title), description?.let(::tr), destructive = destructive, onClick = onClick))

    /**
     * The switch only reports changes; the caller decides where to save them.
     */
    private fun toggle(label: String, checked: Boolean, change: (Boolean) -> Unit) = add(SettingsSwitchRow(this, label, checked, change))

    /**
     * Reads and writes the options block shared by all profiles; compare look and timing, which
     * change only the active profile.
     */
    private fun option(label: String, get: InputOptions.() -> Boolean, set: InputOptions.(Boolean) -> InputOptions) =
        toggle(label, data.options.get()) { value -> saveOptions { it.set(value) } }

    /**
     * Reads the active profile's appearance and saves through saveAppearance.
     */
    private fun look(label: String, get: Appearance.() -> Boolean, set: Appearance.(Boolean) -> Appearance) =
        toggle(label, data.configuration.active.appearance.get()) { value -> saveAppearance { it.set(value) } }

    /**
     * Reads the active profile's gesture settings and saves them into that profile.
     */
    private fun timing(label: String, get: GestureSettings.() -> Boolean, set: GestureSettings.(Boolean) -> GestureSettings) =
        toggle(label, data.configuration.active.gestures.get()) { value -> saveProfile { it.copy(gestures = it.gestures.set(value)) } }

    /**
     * The label sits above the row; selected is -1 when the stored value is not among the choices,
     * as indexOf returns for a missing item.
     */
    private fun choice(label: String, choices: List<String>, selected: Int, choose: (Int) -> Unit) {
        add(SettingsStyle.text(this, tr(label), 14f, SettingsStyle.muted), 12)
        add(AppearanceChoiceRow(this, label, choices.map(::tr), selected, choose), 4)
    }

    /** A slider whose value button asks for an exact number in range. */
    private fun slider(label: String, value: Int, range: IntRange, unit: String = "", set: (Int) -> Unit) = add(
        AppearanceSlider(this, tr(label), value, range, unit, precise = {
            form(label, listOf(ModernDialogs.Field("${range.first}–${range.last}$unit", value.toString(), singleLine = true)), "Save") {
                // The text is trimmed, so " 12 " is accepted as 12.
                val exact = it[0].trim().toIntOrNull()?.takeIf { number -> number in range } ?: throw IllegalArgumentException("Enter a whole number")
                set(exact)
            }
        }, save = set),
        12,
    )

    /**
     * Only a different dialog is dismissed, so showing the same dialog again does not close it.
     */
    private fun show(next: Dialog) {
        dialog?.takeIf { it !== next }?.dismiss()
        dialog = next
        // The field is cleared only if it still refers to this dialog, so closing an older dialog
        // does not forget a newer one.
        ModernDialogs.onClosed(next) { if (dialog === next) dialog = null }
    }

    private fun confirm(title: String, message: String, label: String, action: () -> Unit) = show(ModernDialogs.confirm(this, title, message, label, action))
    private fun choose(title: String, items: List<String>, selected: Int = -1, action: (Int) -> Unit) = show(ModernDialogs.choose(this, title, items, selected, action))
    private fun form(title: String, fields: List<ModernDialogs.Field>, label: String, action: (List<String>) -> Unit) = show(ModernDialogs.form(this, title, fields, label, action))
    private fun message(title: String, text: String) = show(ModernDialogs.message(this, title, text))

    /**
     * Only afterTextChanged reports; a null Editable is passed on as an empty string.
     */
    private fun watcher(changed: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = changed(s?.toString().orEmpty())
    }

    private fun searchField(hintText: String, tagValue: String) = EditText(this).apply {
        hint = tr(hintText); tag = tagValue; isSingleLine = true; textSize = 16f
        minimumHeight = dp(48); background = SettingsStyle.surface(this@SettingsActivity)
        setPadding(dp(14), dp(10), dp(14), dp(10))
        // Suggestions are turned off for search fields.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    }

    /** Starts a system picker; then receives the chosen document. */
    private fun launch(intent: Intent, then: (Uri) -> Unit) {
        pending = then
        runCatching { startActivityForResult(intent, PICK) }.onFailure { pending = null; toast("Unavailable file") }
    }

    @Deprecated("Activity results are delivered here on every supported version")
    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)
        // The continuation is taken only for PICK and cleared in every case, so a cancelled picker
        // does not leave it behind for a later result.
        val then = pending.takeIf { requestCode == PICK }
        pending = null
        val uri = result?.data
        // Cancelled pickers, other request codes and results without a URI end here silently.
        if (then == null || resultCode != RESULT_OK || uri == null) return
        // Exceptions thrown by the continuation, such as require and error messages, are shown as
        // a toast with their message.
        try {
            then(uri)
        } catch (e: Exception) {
            toast(e.message ?: "Unavailable file")
        }
    }

    // ---------------------------------------------------------------- home

    fun home() {
        // Back is null here, so Back from home leaves settings.
        page("Settings", ::home, null)
        val search = searchField("Search all settings", "settings-search")
        add(search, 12)
        add(SettingsPreviewCard(this, data), 12)
        val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; tag = "settings-results" }
        add(results)
        // Rebuilds the results below the search field on every keystroke; groupBy keeps groups in
        // the order their first entries appear in the search result.
        fun list(query: String) {
            results.removeAllViews()
            val found = SettingsCatalog.search(query)
            // The empty message is added before the loop; with no results the loop adds nothing
            // after it.
            if (found.isEmpty()) results.addView(SettingsStyle.text(this, tr("No matching settings. Try a shorter word."), 15f, SettingsStyle.muted))
            found.groupBy { it.group }.forEach { (group, entries) ->
                results.addView(SettingsStyle.text(this, tr(group), 18f).apply { setTypeface(typeface, Typeface.BOLD); setPadding(0, dp(16), 0, 0) })
                entries.forEach { entry ->
                    results.addView(SettingsActionRow(this, entry.title, tr(entry.title), tr(entry.summary)) { openEntry(entry.title) },
                        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
                }
            }
        }
        search.addTextChangedListener(watcher(::list))
        // Fills the results once for the empty query before the user types.
        list("")
        heading("Interface language")
        note("Typing, prediction and voice languages stay unchanged.")
        // The labels must stay in the same order as InterfaceLanguage.choices; a choice missing
        // from that list gives -1, and getOrNull then leaves the row without a description.
        val labels = listOf("Follow keyboard profile", "Phone language", "English", "Français")
        val chosen = InterfaceLanguage.choices.indexOf(InterfaceText.choice(this))
        row("Interface language", labels.getOrNull(chosen)) {
            choose("Interface language", labels, chosen) { index ->
                InterfaceText.setChoice(this, InterfaceLanguage.choices[index]); home()
            }
        }
        row("Open keyboard setup") { startActivity(Intent(this, SetupActivity::class.java)) }
    }

    /**
     * Matches the English catalog titles; any title not listed opens About. Macros and backup open
     * their own activities instead of a page here.
     */
    private fun openEntry(title: String) = when (title) {
        "Languages and profiles" -> languages()
        "Appearance" -> appearance()
        "Layout and gestures" -> layout()
        "Prediction" -> prediction()
        "Personal words" -> words()
        "Macros" -> startActivity(Intent(this, MacroSettingsActivity::class.java))
        "Quick phrases" -> phrases()
        "Clipboard" -> clipboard()
        "Voice" -> voice()
        "Optional AI" -> ai()
        "Backup and restore" -> startActivity(Intent(this, BackupActivity::class.java))
        "Privacy" -> privacy()
        else -> about()
    }

    // ---------------------------------------------------------------- languages and profiles

    fun languages() {
        page("Languages and profiles", ::languages)
        note("Your layout, suggestions and typing preferences.")
        val configuration = data.configuration
        // Each card receives the shared bilingual and suggestions options along with the profile
        // and whether it is active.
        configuration.profiles.forEach { profile ->
            add(ProfileManagementCard(
                this, profile, profile.id == configuration.activeProfileId, data.options.bilingual, data.options.suggestions,
                onEdit = { editProfile(profile.id) },
                onUse = { act { saveConfiguration(configuration.copy(activeProfileId = profile.id)); languages() } },
                onMore = {
                    choose(profile.name, listOf("Duplicate profile", "Delete profile")) { index ->
                        if (index == 0) act {
                            // The duplicate gets a fresh id and a name capped at 80 characters,
                            // for example "Travel" becomes "Travel copy".
                            val copy = profile.copy(id = UUID.randomUUID().toString(), name = "${profile.name} copy".take(80))
                            saveConfiguration(configuration.copy(profiles = configuration.profiles + copy))
                            languages()
                        } else confirm("Delete profile", "Delete ${profile.name}? At least one profile is kept.", "Delete") {
                            // configuration.remove builds the edited copy; the dialog receives any
                            // error that commit throws.
                            saveConfiguration(configuration.remove(profile.id)); languages()
                        }
                    }
                },
            ), 12)
        }
        row("Start a profile", "Start with English or French, then customize.") {
            choose("Start a profile", listOf("English", "Français")) { index ->
                val base = if (index == 0) Profile() else FrenchProfilePreset.profile()
                act { saveConfiguration(configuration.add(base.copy(id = UUID.randomUUID().toString()))); languages() }
            }
        }
        note("Layout and prediction languages are independent.")
    }

    /** Runs a page action whose failure is shown as a message. */
    private fun act(action: () -> Unit) {
        try {
            action()
        } catch (e: RuntimeException) {
            toast(e.message ?: "Could not save. Previous settings are preserved.")
        }
    }

    private fun editProfile(id: String) {
        // A profile deleted elsewhere sends the user back to the profile list.
        val profile = data.configuration.profiles.firstOrNull { it.id == id } ?: return languages()
        // The builder captures the id, so refresh() reopens the same profile.
        page("Edit profile", { editProfile(id) }, ::languages)
        val configuration = data.configuration
        // Every change is made on the configuration read when this page was built and merged by
        // saveConfiguration.
        fun change(next: Profile) = saveConfiguration(configuration.update(next))
        val language = InterfaceText.language(this)
        row("Profile name", profile.name) {
            form("Profile name", listOf(ModernDialogs.Field("Profile name", profile.name, singleLine = true)), "Save") {
                // The trimmed name is saved from within the form, so a commit failure reaches the
                // form; refresh() then shows the new name.
                change(profile.copy(name = it[0].trim())); refresh()
            }
        }
        row("Character layout", ProfilePresentation.layoutName(profile, language)) {
            val layouts = ScriptLayouts.all
            // indexOfFirst gives -1 when the profile's layout tag matches no layout, so nothing is
            // preselected.
            choose("Character layout", layouts.map { it.name }, layouts.indexOfFirst { it.id == profile.layoutTag }) { index ->
                act { change(profile.copy(layoutTag = layouts[index].id)); refresh() }
            }
        }
        row("Prediction dictionaries", ProfilePresentation.dictionaryNames(profile.dictionaryTags, language)) {
            // Choosing a language adds it, or removes it when already chosen; at most 4 are kept.
            val tags = ScriptLayouts.all.mapNotNull { it.dictionaryTag }.distinct()
            // Each entry shows "✓ " in front when its tag is already among the profile's
            // dictionary tags.
            choose("Prediction dictionaries", tags.map { (if (it in profile.dictionaryTags) "✓ " else "") + ProfilePresentation.languageName(it, language) }) { index ->
                val tag = tags[index]
                // Example: with tags [en, fr], choosing fr gives [en]; choosing es gives [en, fr,
                // es].
                val next = if (tag in profile.dictionaryTags) profile.dictionaryTags - tag else profile.dictionaryTags + tag
                act { change(profile.copy(dictionaryTags = next)); refresh() }
            }
        }
        row("Script conversion", ProfilePresentation.conversionName(profile.conversion, language)) {
            // The conversion ids are turned into a list so an index from the chooser maps back to
            // its id.
            val ids = Profile.conversionIds.toList()
            choose("Script conversion", ids.map { ProfilePresentation.conversionName(it, language) }, ids.indexOf(profile.conversion)) { index ->
                act { change(profile.copy(conversion = ids[index])); refresh() }
            }
        }
        // The row is built only for a profile that is not active.
        if (profile.id != configuration.activeProfileId) row("Use profile") {
            act { saveConfiguration(configuration.copy(activeProfileId = profile.id)); refresh() }
        }
    }

    // ---------------------------------------------------------------- appearance

    fun appearance() {
        page("Appearance", ::appearance)
        val profile = data.configuration.active
        val a = profile.appearance
        // The preview card is built from data, so it changes on each rebuild after a save.
        add(SettingsPreviewCard(this, data), 12)
        note(AppearanceThemes.summary(a))
        val modes = listOf(Theme.SYSTEM, Theme.LIGHT, Theme.DARK)
        choice("Theme", listOf("Follow device", "Light", "Dark"), modes.indexOf(AppearanceThemes.mode(a))) { index ->
            val draft = AppearanceThemeDraft(profile).apply { selectMode(modes[index]) }
            save { it.copy(configuration = it.configuration.update(draft.apply(it.configuration.active))) }
        }
        row("Colour palette", AppearanceThemes.palette(a.palette).name) {
            val palettes = AppearanceThemes.palettes
            choose("Colour palette", palettes.map { it.name }, palettes.indexOfFirst { it.id == a.palette }) { index ->
                val draft = AppearanceThemeDraft(profile).apply { selectPalette(palettes[index].id) }
                save { it.copy(configuration = it.configuration.update(draft.apply(it.configuration.active))) }
            }
        }
        look("High contrast", { highContrast }) { copy(highContrast = it) }
        heading("Fine-tune colours & shape")
        look("Use custom colours", { customColors }) { copy(customColors = it) }
        row("Edit individual colours") { editColours() }
        // Only the colour fields and customColors are reset; shape, fonts, legends and the photo
        // stay.
        row("Reset colours only") {
            val base = Appearance()
            saveAppearance {
                it.copy(background = base.background, key = base.key, label = base.label, accent = base.accent, border = base.border,
                    secondary = base.secondary, symbol = base.symbol, modifier = base.modifier, suggestion = base.suggestion,
                    trace = base.trace, touchDotColor = base.touchDotColor, customColors = false)
            }
        }
        // Each slider's range bounds both dragging and the exact-number form.
        slider("Corner radius", a.radiusDp, 0..28, " dp") { value -> saveAppearance { it.copy(radiusDp = value) } }
        slider("Key gap", a.gapDp, 0..12, " dp") { value -> saveAppearance { it.copy(gapDp = value) } }
        heading("Text & labels")
        val fonts = listOf("system", "sans", "serif", "mono")
        choice("Keyboard font", listOf("System", "Sans", "Serif", "Mono"), fonts.indexOf(a.fontFamily)) { index ->
            saveAppearance { it.copy(fontFamily = fonts[index]) }
        }
        slider("Letter size", a.textSizeSp, 16..48, " sp") { value -> saveAppearance { it.copy(textSizeSp = value) } }
        slider("Legend size", a.legendSizeSp, 8..24, " sp") { value -> saveAppearance { it.copy(legendSizeSp = value) } }
        slider("Label opacity", a.labelOpacity, 0..100, "%") { value -> saveAppearance { it.copy(labelOpacity = value) } }
        look("Show punctuation and symbol legends", { showSymbols }) { copy(showSymbols = it) }
        look("Show secondary letter legends", { showLetters }) { copy(showLetters = it) }
        look("Show modifier and arrow legends", { showModifiers }) { copy(showModifiers = it) }
        // Options marked "All profiles" live in the shared options block, not in the profile's
        // appearance.
        option("Allow blank mode · All profiles", { blankEnabled }) { copy(blankEnabled = it) }
        option("Blank labels now · All profiles", { blank }) { copy(blank = it) }
        look("Center reference marker in blank mode", { blankCenterMarker }) { copy(blankCenterMarker = it) }
        look("Left-handed control column", { leftHanded }) { copy(leftHanded = it) }
        heading("Background")
        // openFromAppearance launches the image picker with importPhoto as its continuation.
        row("Choose a photo") {
            // A current photo is replaced only after confirmation.
            if (a.backgroundImage.isEmpty()) openFromAppearance(this)
            else confirm("Choose a photo", "Replace the current photo?", "Choose a photo") { openFromAppearance(this) }
        }
        // Removal goes through setBackgroundPhoto(""), which also deletes the file once nothing
        // refers to it.
        if (a.backgroundImage.isNotEmpty()) row("Remove current photo") { setBackgroundPhoto("") }
        val patterns = listOf("none", "dots", "lines")
        choice("Pattern", listOf("None", "Dots", "Lines"), patterns.indexOf(a.pattern)) { index -> saveAppearance { it.copy(pattern = patterns[index]) } }
        slider("Background opacity", a.backgroundOpacity, 0..100, "%") { value -> saveAppearance { it.copy(backgroundOpacity = value) } }
        heading("Touch feedback")
        add(FeedbackPreviewView(this).apply { contentDescription = tr("Touch feedback preview") }.also { it.minimumHeight = dp(72) })
        look("Touch-point dots", { touchDot }) { copy(touchDot = it) }
        slider("Touch dot size", a.touchDotSizeDp, 4..36, " dp") { value -> saveAppearance { it.copy(touchDotSizeDp = value) } }
        row("Touch dot colour", a.touchDotColor) {
            form("Touch dot colour", listOf(ModernDialogs.Field("#RRGGBB", a.touchDotColor, singleLine = true)), "Save") { values ->
                commit { it.copy(configuration = it.configuration.update(it.configuration.active.let { p -> p.copy(appearance = p.appearance.copy(touchDotColor = values[0].trim())) })) }
                refresh()
            }
        }
        look("Finger trail", { traceEnabled }) { copy(traceEnabled = it) }
        slider("Trail width", a.traceWidthDp, 0..12, " dp") { value -> saveAppearance { it.copy(traceWidthDp = value) } }
        slider("Trail opacity", a.traceOpacity, 0..100, "%") { value -> saveAppearance { it.copy(traceOpacity = value) } }
        look("Trail endpoint", { traceEndpoint }) { copy(traceEndpoint = it) }
        option("Reduced motion · All profiles", { reduceMotion }) { copy(reduceMotion = it) }
        heading("Sound & vibration")
        option("Sound feedback", { sound }) { copy(sound = it) }
        option("Haptic feedback", { haptics }) { copy(haptics = it) }
        val sounds = listOf("click", "navigation", "return", "off")
        val names = listOf("Click", "Navigation", "Return", "Off")
        val options = data.options
        choice("Tap sound", names, sounds.indexOf(options.soundTap)) { index -> saveOptions { it.copy(soundTap = sounds[index]) } }
        slider("Tap volume", options.tapVolume, 0..100, "%") { value -> saveOptions { it.copy(tapVolume = value) } }
        choice("Gesture sound", names, sounds.indexOf(options.soundGesture)) { index -> saveOptions { it.copy(soundGesture = sounds[index]) } }
        slider("Gesture volume", options.gestureVolume, 0..100, "%") { value -> saveOptions { it.copy(gestureVolume = value) } }
        choice("Error sound", names, sounds.indexOf(options.soundError)) { index -> saveOptions { it.copy(soundError = sounds[index]) } }
        slider("Error volume", options.errorVolume, 0..100, "%") { value -> saveOptions { it.copy(errorVolume = value) } }
        row("Restore appearance defaults", destructive = true) {
            // The whole appearance of the active profile is replaced by the defaults, the photo
            // reference included.
            confirm("Restore appearance defaults", "Restore this profile's appearance defaults?", "Restore") {
                commit { it.copy(configuration = it.configuration.update(it.configuration.active.copy(appearance = Appearance()))) }
                appearance()
            }
        }
    }

    /**
     * The ten names and values are zipped in one order, and the save reads the results by index,
     * so c[0] is Background and c[9] is Trail.
     */
    private fun editColours() {
        val look = data.configuration.active.appearance
        val names = listOf("Background", "Key", "Letters", "Accent", "Border", "Secondary letters", "Symbols", "Modifiers", "Suggestions", "Trail")
        val values = listOf(look.background, look.key, look.label, look.accent, look.border, look.secondary, look.symbol, look.modifier, look.suggestion, look.trace)
        form("Edit individual colours", names.zip(values) { name, value -> ModernDialogs.Field(name, value, "#RRGGBB", singleLine = true) }, "Save") { v ->
            val c = v.map(String::trim)
            commit {
                val p = it.configuration.active
                it.copy(configuration = it.configuration.update(p.copy(appearance = p.appearance.copy(
                    background = c[0], key = c[1], label = c[2], accent = c[3], border = c[4], secondary = c[5], symbol = c[6],
                    modifier = c[7], suggestion = c[8], trace = c[9], customColors = true,
                ))))
            }
            appearance()
        }
    }

    /**
     * Stores the chosen photo as filesDir/background-<id>.jpg, at most 1600 px on its long side,
     * and points the active profile at it. The previous photo is deleted once nothing refers to it.
     */
    private fun importPhoto(uri: Uri) {
        // First pass reads only the image size; no pixels are decoded.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // A stream that cannot be opened or decoded leaves the size at 0 and fails here.
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Invalid image" }
        var sample = 1
        // Halves the sample until the long side is at most 3200 px. Example: 8000×6000 gives 8000
        // > 3200, then 4000 > 3200, then 2000, so sample is 4 and the decode is about 2000×1500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 3200) sample *= 2
        val decoded = contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw IllegalArgumentException("Invalid image")
        // Continuing the example, 1600 / 2000 = 0.8, so the stored image is 1600×1200; images
        // already within 1600 px keep scale 1.
        val scale = minOf(1f, 1600f / maxOf(decoded.width, decoded.height))
        val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt(), (decoded.height * scale).toInt(), true) else decoded
        val name = "background-${UUID.randomUUID()}.jpg"
        // JPEG quality 85; a compress call that returns false throws, and onActivityResult shows
        // the message.
        File(filesDir, name).outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it)) { "Export failed; check available storage" } }
        setBackgroundPhoto(name)
    }

    /**
     * Saves the new name first, then cleans up files that nothing uses.
     */
    private fun setBackgroundPhoto(name: String) {
        val old = data.configuration.active.appearance.backgroundImage
        saveAppearance { it.copy(backgroundImage = name) }
        // save() turns a failure into a toast, so the stored name is checked; if the new name did
        // not land, its fresh file is deleted.
        if (data.configuration.active.appearance.backgroundImage != name) {
            if (name.isNotEmpty()) File(filesDir, name).delete()
            return
        }
        // In use means any profile's photo or a background the store keeps for a previous
        // transfer. Example: two profiles share the old photo, so replacing it in one keeps the
        // file.
        val inUse = data.configuration.profiles.map { it.appearance.backgroundImage }.toSet() + store.transferPreviousBackgrounds()
        if (old.isNotEmpty() && old !in inUse) File(filesDir, old).delete()
    }

    // ---------------------------------------------------------------- layout and gestures

    fun layout() {
        page("Layout and gestures", ::layout)
        val options = data.options
        val gestures = data.configuration.active.gestures
        row("Size & position", "Portrait geometry · Landscape geometry") { sizePosition() }
        // The draft is cleared so the editor starts from the stored configuration.
        row("Gesture assignments", "Key actions and alternatives") { draft = null; assignments() }
        heading("Arrangement")
        val arrangements = listOf("normal", "letters-numbers", "double-letters", "split")
        // A stored arrangement not in the list gives -1 and nothing is preselected.
        choice("Arrangement", listOf("Normal", "Letters + numbers", "Double letters", "Split"), arrangements.indexOf(options.arrangement)) { index ->
            saveOptions { it.copy(arrangement = arrangements[index]) }
        }
        slider("Split gap (dp)", options.splitGapDp, 0..160) { value -> saveOptions { it.copy(splitGapDp = value) } }
        option("Swap wide grid contents", { wideSwapped }) { copy(wideSwapped = it) }
        option("Letters and numbers in split mode", { splitNumbers }) { copy(splitNumbers = it) }
        heading("Typing modes · all profiles")
        option("Nine-key Zoom", { zoom }) { copy(zoom = it) }
        option("Visible characters only", { visibleOnly }) { copy(visibleOnly = it) }
        option("Advanced terminal modifiers", { technical }) { copy(technical = it) }
        option("ASCII control characters for compatible terminals", { asciiControls }) { copy(asciiControls = it) }
        option("Automatic accent composition", { automaticAccents }) { copy(automaticAccents = it) }
        option("Double Space inserts period", { doubleSpace }) { copy(doubleSpace = it) }
        option("Automatic sentence capitals", { autoCapitalization }) { copy(autoCapitalization = it) }
        heading("Delete hold · all profiles")
        // Choosing either entry also records deleteHoldChosen.
        choice("Delete hold", listOf("Repeat", "Safe preview"), if (options.safeDeleteHold) 1 else 0) { index ->
            saveOptions { it.copy(safeDeleteHold = index == 1, deleteHoldChosen = true) }
        }
        timing("Accelerate held deletion to words", { wordDeleteAcceleration }) { copy(wordDeleteAcceleration = it) }
        heading("Timing & advanced")
        // Writes the gesture settings of the active profile, read at commit time.
        fun gesture(change: (GestureSettings) -> GestureSettings) = saveProfile { it.copy(gestures = change(it.gestures)) }
        slider("Hold", gestures.holdMs, 200..1500, " ms") { value -> gesture { it.copy(holdMs = value) } }
        slider("Repeat", gestures.repeatMs, 40..500, " ms") { value -> gesture { it.copy(repeatMs = value) } }
        slider("Accelerated repeat", gestures.acceleratedRepeatMs, 20..200, " ms") { value -> gesture { it.copy(acceleratedRepeatMs = value) } }
        slider("Drag sensitivity", gestures.dragPercent, 5..35, "%") { value -> gesture { it.copy(dragPercent = value) } }
        slider("Minimum drag", gestures.minimumDragDp, 4..40, " dp") { value -> gesture { it.copy(minimumDragDp = value) } }
        // Each slider range limits the values stored for that timing.
        slider("Maximum simultaneous pointers", gestures.maxPointers, 1..10) { value -> gesture { it.copy(maxPointers = value) } }
        slider("Zoom long gesture % of key pitch", gestures.zoomLongPercent, 150..300, "%") { value -> gesture { it.copy(zoomLongPercent = value) } }
        timing("Hold letters for digits", { holdForDigits }) { copy(holdForDigits = it) }
        timing("Calculator numeric order", { calculatorOrder }) { copy(calculatorOrder = it) }
        timing("Calibration: inward-letter direction bias (optional)", { inwardLetterBias }) { copy(inwardLetterBias = it) }
        heading("Typing shortcuts")
        row("Enable word spacing + next-word + double-Space", "What the typing preset changes") {
            // The preset is applied as a transform of the stored options.
            saveOptions(RecommendedTypingPreset::apply)
        }
        // Turns Zoom and blank mode off in one save.
        row("Recovery: exit Zoom and blank mode") { saveOptions { it.copy(zoom = false, blank = false) } }
        row("Restore gesture defaults", "Need a fresh start?", destructive = true) {
            confirm("Restore gesture defaults", "Restore timing and gesture assignments of this profile?", "Restore") {
                // Resets both the timing settings and every gesture override of the active
                // profile.
                commit { it.copy(configuration = it.configuration.update(it.configuration.active.copy(gestures = GestureSettings(), overrides = emptyMap()))) }
                layout()
            }
        }
    }

    fun sizePosition() {
        page("Size & position", ::sizePosition, ::layout)
        val profile = data.configuration.active
        // The editor's preview callback updates the live preview: a height of 240 dp shows a
        // compact height of 120 dp, and width 90% sets scaleX to 0.9.
        fun edit(title: String, geometry: OrientationGeometry, put: (Profile, OrientationGeometry) -> Profile) {
            val preview = SettingsLivePreview(this, data)
            show(SettingsGeometryEditor.show(this, tr(title), geometry, SettingsGeometryEditor.Preview(preview) { next ->
                preview.setCompactHeightDp(next.heightDp / 2); preview.scaleX = next.widthPercent / 100f
            }) { next ->
                commit { it.copy(configuration = it.configuration.update(put(it.configuration.active, next))) }
                sizePosition()
            })
        }
        row("Portrait geometry", "${profile.portrait.heightDp} dp · ${profile.portrait.widthPercent}%") {
            edit("Portrait geometry", profile.portrait) { p, g -> p.copy(portrait = g) }
        }
        row("Landscape geometry", "${profile.landscape.heightDp} dp · ${profile.landscape.widthPercent}%") {
            edit("Landscape geometry", profile.landscape) { p, g -> p.copy(landscape = g) }
        }
        heading("Quick height adjustments")
        note("Portrait height: ${profile.portrait.heightDp} dp")
        // KeyboardHeight.adjust is given -1 or 1 as the step direction and the current stored
        // height.
        row("Lower by ${KeyboardHeight.STEP} dp") { saveProfile { it.copy(portrait = it.portrait.copy(heightDp = KeyboardHeight.adjust(it.portrait.heightDp, -1))) } }
        row("Raise by ${KeyboardHeight.STEP} dp") { saveProfile { it.copy(portrait = it.portrait.copy(heightDp = KeyboardHeight.adjust(it.portrait.heightDp, 1))) } }
    }

    /** Keys 0..15 except 9; each gesture of the selected key can get text, a command, a macro or nothing. */
    private fun assignments() {
        // The draft is reused across rebuilds; on first entry it is seeded from the stored
        // configuration.
        val base = draft ?: data.configuration
        draft = base
        page("Gesture assignments", ::assignments, ::layout)
        val profile = base.active
        // Fifteen keys: 0 to 15 without 9.
        val keys = (0..15).filter { it != 9 }
        // Key numbers shown are 1-based; the tap label is added when the layout has one at that
        // index.
        fun keyName(key: Int) = ScriptLayouts.get(profile.layoutTag).taps.getOrNull(key)?.let { "Key ${key + 1} · $it" } ?: "Key ${key + 1}"
        row("Selected key", keyName(selectedKey)) {
            choose("Select a key", keys.map(::keyName), keys.indexOf(selectedKey)) { index -> selectedKey = keys[index]; assignments() }
        }
        toggle("Edit numeric layer", numericLayer) { numericLayer = it; assignments() }
        // Only gestures whose slot is valid for the selected key and layer are listed.
        Profile.gestures.filter { Profile.validSlot(Profile.mappingSlot(selectedKey, it, numericLayer)) }.forEach { gesture ->
            val binding = profile.overrides[Profile.mappingSlot(selectedKey, gesture, numericLayer)]
            // A gesture with no override shows Default; others show the binding's kind and value.
            row(gesture, binding?.let { "${it.kind}: ${it.value}" } ?: tr("Default")) { assign(base, profile, gesture) }
        }
        heading("Draft tools")
        row("Practice this unsaved layout") {
            // Practice uses a copy of data carrying the draft configuration, so unsaved bindings
            // can be tried.
            val pad = LayoutPractice(this, data.copy(configuration = base), numericLayer)
            show(ModernDialogs.custom(this, tr("Practice this unsaved layout"), pad, listOf(ModernDialogs.Action("Done", primary = true) {})))
        }
        row("Apply draft") {
            // The draft is cleared only after saveConfiguration returns; on failure act shows a
            // toast and the draft stays.
            act { saveConfiguration(base); draft = null; layout() }
        }
        row("Discard draft", destructive = true) { draft = null; layout() }
    }

    /**
     * The slot is computed once from the key and layer selected when the menu opens.
     */
    private fun assign(configuration: Configuration, profile: Profile, gesture: String) {
        val title = "${tr("Assigned action")} · $gesture"
        val slot = Profile.mappingSlot(selectedKey, gesture, numericLayer)
        fun set(binding: Binding?) {
            // Default (null) removes the override; any other binding must pass validate before the
            // draft changes.
            val overrides = if (binding == null) profile.overrides - slot else profile.overrides + (slot to binding.also(Binding::validate))
            draft = configuration.update(profile.copy(overrides = overrides)); assignments()
        }
        choose(title, listOf("Text", "Command", "Macro", "Disabled", "Default")) { kind ->
            main.post {
                when (kind) {
                    0 -> form(title, listOf(ModernDialogs.Field("Text", "", singleLine = true)), "Save") { set(Binding("text", it[0])) }
                    1 -> choose(title, Command.entries.map { it.name }) {
                        EntrySelected(Command.entries, this, title, gesture, null, selectedKey, profile, gesture, configuration).invoke(it)
                    }
                    2 -> {
                        // Only triggers of 1 to 64 characters from letters, digits, underscore,
                        // dot, space and hyphen are offered, each once.
                        val triggers = data.macros.map { it.trigger }.filter { Regex("[A-Za-z0-9_. -]{1,64}").matches(it) }.distinct()
                        if (triggers.isEmpty()) message(title, "Create a macro first")
                        else choose(title, triggers) {
                            EntryListSelected(triggers, this, title, gesture, null, selectedKey, profile, gesture, configuration).invoke(it)
                        }
                    }
                    3 -> set(Binding("disabled", ""))
                    else -> set(null)
                }
            }
        }
    }

    /**
     * Validates before touching the draft, so an invalid binding leaves the draft unchanged; the
     * slot uses the current numeric-layer flag.
     */
    private fun assignInDraft(configuration: Configuration, profile: Profile, index: Int, label: String, binding: Binding) {
        binding.validate()
        val slot = Profile.mappingSlot(index, label, numericLayer)
        draft = configuration.update(profile.copy(overrides = profile.overrides + (slot to binding)))
        assignments()
    }

    // ---------------------------------------------------------------- prediction and personal words

    fun prediction() {
        page("Prediction", ::prediction)
        option("Suggestions", { suggestions }) { copy(suggestions = it) }
        // Stored onset 3 selects index 2; choosing index 0 stores 1.
        choice("Show after characters", (1..5).map(Int::toString), data.options.suggestionOnset - 1) { index ->
            saveOptions { it.copy(suggestionOnset = index + 1) }
        }
        option("Add space after accepted word", { trailingSpace }) { copy(trailingSpace = it) }
        option("Quick double-Space inserts period", { doubleSpace }) { copy(doubleSpace = it) }
        option("Conservative autocorrection", { autocorrect }) { copy(autocorrect = it) }
        option("Next-word predictions", { nextWord }) { copy(nextWord = it) }
        option("English + French bilingual prediction", { bilingual }) { copy(bilingual = it) }
        heading("Local learning")
        note("Optional · stored only on this device")
        option("Learn names and word choices locally (opt in)", { learning }) { copy(learning = it) }
        option("Also remember typed email and website addresses", { learnAddresses }) { copy(learnAddresses = it) }
        row("Clear learned prediction data", destructive = true) {
            // The clear runs inside the confirmation dialog; wrapping the exception gives it a
            // translated message.
            confirm("Clear learned prediction data", "Clear learned prediction data?", "Clear") {
                try {
                    AdaptiveLearningStore(this).clear(); AddressLearningStore(this).clear()
                } catch (e: Exception) {
                    throw IllegalStateException(tr("Learned data could not be cleared"), e)
                }
            }
        }
        heading("Your data")
        row("Manage personal words", "${data.personalWords.size}") { words() }
        row("Restore prediction defaults", destructive = true) {
            // Only the listed prediction fields are copied from the defaults; other options keep
            // their values.
            val d = InputOptions()
            saveOptions {
                it.copy(suggestions = d.suggestions, suggestionOnset = d.suggestionOnset, trailingSpace = d.trailingSpace, autocorrect = d.autocorrect,
                    nextWord = d.nextWord, bilingual = d.bilingual, learning = d.learning, learnAddresses = d.learnAddresses, doubleSpace = d.doubleSpace)
            }
        }
    }

    fun words() {
        page("Personal words", ::words)
        row("Add word") { editPersonalWord(null) }
        // The saved query is set before the listener is attached, so no callback fires;
        // filter(wordQuery) below fills the list.
        val search = searchField("Search", "words-search").apply { setText(wordQuery) }
        add(search, 12)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; tag = "words-list" }
        add(list)
        fun filter(query: String) {
            wordQuery = query
            list.removeAllViews()
            // At most 200 matches are shown.
            val found = PersonalWordsManager.matching(data.personalWords, query, null)
            found.take(200).forEach { word ->
                list.addView(SettingsActionRow(this, "word:${word.word}:${word.language}", word.word, word.language) {
                    choose(word.word, listOf("Edit", "Delete")) { index ->
                        if (index == 0) editPersonalWord(word)
                        else save(setOf("WORDS")) { it.copy(personalWords = it.personalWords - word) }
                    }
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
            }
            if (found.isEmpty()) list.addView(SettingsStyle.text(this, tr("No saved words."), 14f, SettingsStyle.muted))
        }
        search.addTextChangedListener(watcher(::filter))
        filter(wordQuery)
        heading("Import and export")
        // Imported words take the first dictionary tag of the active profile, or "en" when it has
        // none.
        val language = data.configuration.active.dictionaryTags.firstOrNull() ?: "en"
        row("Import words from text file", "${tr("Language for imported words")}: $language") {
            launch(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain")) { uri ->
                val text = contentResolver.openInputStream(uri)?.use { String(readBytesBounded(it, 1048576), Charsets.UTF_8) } ?: error("Unavailable file")
                importWords(text, language)
            }
        }
        row("Paste words") {
            form("Paste words", listOf(ModernDialogs.Field("Import one-word-per-line text", ""), ModernDialogs.Field("Language for imported words", language, singleLine = true)), "Import") {
                val preview = PersonalWordsManager.preview(it[0], it[1].trim(), data.personalWords)
                // Posted so the confirmation opens after the paste form has finished its callback.
                main.post { confirmImport(preview) }
            }
        }
        row("Export words (.txt)") {
            launch(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain").putExtra(Intent.EXTRA_TITLE, "personal-words.txt")) { uri ->
                contentResolver.openOutputStream(uri, "wt")?.use { out -> out.write(data.personalWords.joinToString("\n") { it.word }.toByteArray()) }
                    ?: error("Unavailable destination")
                toast("Saved on this device")
            }
        }
        heading("Word options & clearing")
        option("Double-tap add/remove compatibility shortcut", { personalWordDoubleTap }) { copy(personalWordDoubleTap = it) }
        row("Clear all personal words", destructive = true) {
            confirm("Clear all personal words", "Delete every saved personal word?", "Clear") {
                commit(setOf("WORDS")) { it.copy(personalWords = emptyList()) }; words()
            }
        }
    }

    private fun importWords(text: String, language: String) = confirmImport(PersonalWordsManager.preview(text, language, data.personalWords))

    private fun confirmImport(preview: PersonalWordsManager.ImportPreview) {
        confirm("Import words", "${preview.additions.size} new · ${preview.duplicates} duplicates · ${preview.invalid} invalid", "Import") {
            // The preview is merged into the words stored at commit time.
            commit(setOf("WORDS")) { it.copy(personalWords = PersonalWordsManager.merge(it.personalWords, preview)) }
            words()
        }
    }

    /**
     * null adds a new word; otherwise the original is replaced by the edited word.
     */
    private fun editPersonalWord(original: PersonalWord?) {
        val language = original?.language ?: data.configuration.active.dictionaryTags.firstOrNull() ?: "en"
        form(if (original == null) "Add word" else "Edit", listOf(
            ModernDialogs.Field("Word", original?.word.orEmpty(), singleLine = true),
            ModernDialogs.Field("Language", language, singleLine = true),
        ), "Save") {
            val replacement = PersonalWord(it[0].trim(), it[1].trim())
            commit(setOf("WORDS")) { current -> current.copy(personalWords = PersonalWordsManager.replace(current.personalWords, original, replacement)) }
            words()
        }
    }

    // ---------------------------------------------------------------- quick phrases

    private fun phrases() {
        page("Quick phrases", ::phrases)
        note("ⓘ  Changes save automatically.")
        data.phrases.forEachIndexed { index, phrase ->
            val title = "${tr("Slot")} ${index + 1}" + phrase.label.takeIf { it.isNotEmpty() }?.let { " · $it" }.orEmpty()
            // Up to 80 characters of the text, or Empty, followed by Off when the phrase is
            // disabled.
            val summary = phrase.text.take(80).ifEmpty { tr("Empty") } + if (phrase.enabled) "" else " · ${tr("Off")}"
            row(title, summary) { phraseMenu(index) }
        }
    }

    private fun phraseMenu(index: Int) {
        val phrase = data.phrases[index]
        // Replaces one slot by index in the stored phrase list and forgets PHRASES.
        fun change(next: QuickPhrase) = commit(setOf("PHRASES")) { it.copy(phrases = it.phrases.toMutableList().also { list -> list[index] = next }) }
        choose("${tr("Slot")} ${index + 1}", listOf("Edit phrase", "Icon", if (phrase.enabled) "Turn off" else "Turn on", "Swap with slot", "Clear this slot?")) { item ->
            when (item) {
                // The editor is shown and then tracked through show(), so Back and page changes
                // close it.
                0 -> show(PhraseEditorDialog.create(this, data.configuration.active.appearance, "${tr("Slot")} ${index + 1}", phrase.label, phrase.text) { title, text ->
                    change(phrase.copy(label = title, text = text)); phrases()
                }.also { it.show() })
                1 -> main.post {
                    val icons = listOf("text", "home", "work", "heart", "calendar", "star", "phone", "mail")
                    choose("Icon", icons, icons.indexOf(phrase.icon)) { act { change(phrase.copy(icon = icons[it])); phrases() } }
                }
                2 -> act { change(phrase.copy(enabled = !phrase.enabled)); phrases() }
                3 -> main.post {
                    // Choices are slots 1 to 18; the chosen index is the list index. Example: slot
                    // 2 with slot 5 swaps indices 1 and 4 in the stored list.
                    choose("Swap with slot", (1..18).map(Int::toString), index) { other ->
                        save(setOf("PHRASES")) { it.copy(phrases = it.phrases.toMutableList().also { list -> list[index] = it.phrases[other]; list[other] = it.phrases[index] }) }
                    }
                }
                else -> main.post { confirm("Clear this slot?", phrase.text.take(80), "Clear") { change(QuickPhrase()); phrases() } }
            }
        }
    }

    // ---------------------------------------------------------------- clipboard

    private fun clipboard() {
        page("Clipboard", ::clipboard)
        // Capacity, retention and saved clips all come from this history object.
        val history = ClipboardHistory(this)
        heading("History settings")
        option("Keep eligible text and images locally", { clipboardHistory }) { copy(clipboardHistory = it) }
        val capacities = ClipboardCapacityPolicy.OPTIONS
        // A stored capacity not among the options gives -1, so nothing is preselected.
        choice("Maximum saved clips", capacities.map(Int::toString), capacities.indexOf(history.capacity())) { index ->
            act { history.setCapacity(capacities[index]) }; refresh()
        }
        val retentions = ClipboardRetention.entries
        row("Ordinary unpinned retention", tr(history.retention().label)) {
            choose("Ordinary unpinned retention", retentions.map { it.label }, retentions.indexOf(history.retention())) { index ->
                act { history.setRetention(retentions[index]) }; refresh()
            }
        }
        option("Copy with no selection requests Copy All", { copyAllWhenEmpty }) { copy(copyAllWhenEmpty = it) }
        heading("Screenshots")
        val screenshots = ScreenshotPreferences(this)
        toggle("Import screenshots", screenshots.enabled) { screenshots.enabled = it }
        row("Screenshot folder", screenshots.tree?.let { Uri.parse(it).lastPathSegment } ?: tr("Not set")) { chooseScreenshotFolder(screenshots) }
        heading("Saved clips")
        // In Private Mode no clip text or images are listed.
        if (data.options.privateMode) {
            note("Saved clipboard previews are hidden in Private Mode.")
        } else {
            choice("Show", listOf("All", "Pinned", "Images"), clipFilter) { clipFilter = it; refresh() }
            val manager = getSystemService(ClipboardManager::class.java)
            val latest = runCatching { manager?.primaryClip }.getOrNull()
            // The current clip's sensitive flag and first item text are passed to the sort.
            val sensitive = latest?.description?.extras?.getBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, false) == true
            val latestText = latest?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text?.toString()
            // If reading history throws, a warning is shown and the list stays empty.
            val clips = runCatching { history.items() }.getOrElse { note("Clipboard protection could not be confirmed. History is blocked. Retry or clear saved history in Clipboard settings."); emptyList() }
                .filter { clipFilter == 0 || (clipFilter == 1 && it.pinned) || (clipFilter == 2 && it.image != null) }
                .sortedWith(LatestClipFirst(sensitive, latestText))
            if (clips.isEmpty()) note("No saved clips. Retention is adjustable in Settings > Clipboard. Pin a clip to keep it.")
            clips.forEach { clip ->
                val label = when {
                    // Sensitive clips are masked; images get a label; text shows up to 80
                    // characters.
                    clip.sensitive -> "••••••"
                    clip.image != null -> tr("Saved image")
                    else -> clip.text.take(80)
                }
                row(label, if (clip.pinned) tr("Pin") + " ✓" else null) { clipMenu(clip) }
            }
        }
        row("Clear clipboard history", destructive = true) {
            confirm("Clear clipboard history", "Pinned ordinary clips stay until removed. Capacity and image storage limits still apply, even with no expiry. Clear saved clips does not clear Android’s current clipboard.", "Clear") {
                history.clear(); clipboard()
            }
        }
    }

    private fun clipMenu(clip: SavedClip) {
        val history = ClipboardHistory(this)
        // Sensitive clips offer only Delete; image clips have no Edit.
        val items = if (clip.sensitive) listOf("Delete") else listOfNotNull(if (clip.pinned) "Unpin" else "Pin", "Edit".takeIf { clip.image == null }, "Delete")
        choose(if (clip.sensitive) "Sensitive text clip" else "Saved clip", items) { index ->
            when (items[index]) {
                "Pin", "Unpin" -> act { history.pin(clip.id, !clip.pinned) }
                "Edit" -> { main.post { editClip(clip.id) }; return@choose }
                else -> act { history.delete(clip.id) }
            }
            clipboard()
        }
    }

    /** Only a non-sensitive text clip can be edited. */
    private fun editClip(id: String) {
        // Read errors give an empty list, so the clip is treated as not found.
        val clip = runCatching { ClipboardHistory(this).items() }.getOrDefault(emptyList()).firstOrNull { it.id == id && it.image == null && !it.sensitive }
            ?: return toast("Protected clips cannot be edited")
        form("Edit", listOf(ModernDialogs.Field("Saved clip", clip.text)), "Save") {
            // A false result throws, so the form shows the message.
            check(ClipboardHistory(this).edit(id, it[0])) { "Could not save. Previous settings are preserved." }
            clipboard()
        }
    }

    /** Asks for the Screenshots folder tree; only a folder ScreenshotFolder allows is kept. */
    private fun chooseScreenshotFolder(preferences: ScreenshotPreferences) {
        // A saved tree URI that cannot be parsed leaves saved as null.
        val saved = preferences.tree?.let { runCatching { DocumentsContract.getTreeDocumentId(Uri.parse(it)) }.getOrNull() }
        // The picker starts at a document on the external storage provider chosen by
        // ScreenshotPickerLocation.
        val initial = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", ScreenshotPickerLocation.documentId(saved))
        launch(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra(DocumentsContract.EXTRA_INITIAL_URI, initial)) { uri ->
            require(ScreenshotFolder.isAllowed(uri)) { "Choose the Screenshots folder" }
            // A persistable read grant keeps access to the folder after the app restarts.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            preferences.tree = uri.toString(); preferences.enabled = true
            clipboard()
        }
    }

    // ---------------------------------------------------------------- voice

    private fun voice() {
        page("Voice", ::voice)
        val languages = listOf("en", "fr")
        choice("Voice language", listOf("English", "Français"), languages.indexOf(data.options.voiceLanguage)) { index ->
            saveOptions { it.copy(voiceLanguage = languages[index]) }
        }
        option("Spoken punctuation commands", { spokenPunctuation }) { copy(spokenPunctuation = it) }
        row("Bundled speech model") { startActivity(Intent(this, PackDownloadsActivity::class.java)) }
        heading("Voice mode")
        val preferences = VoicePreferences(this)
        val snapshot = preferences.snapshot()
        val modes = listOf("Offline", "Cloud transcription · Groq", "Cloud transcription · OpenAI")
        // Groq maps to 1, OpenAI to 2, and any other provider or none to Offline.
        val selected = when (snapshot.audioProvider) { AiProvider.GROQ -> 1; AiProvider.OPENAI -> 2; else -> 0 }
        row("Voice mode", tr(modes[selected])) {
            choose("Voice mode", modes, selected) { index ->
                if (index == 0) preferences.useOffline()
                else if (CustomerAccess.require(this, "ai_voice_to_text")) main.post {
                    val provider = if (index == 1) AiProvider.GROQ else AiProvider.OPENAI
                    confirm("Voice consent and data handling", "Recorded audio is sent to ${provider.name} for transcription.", "Cloud transcription") {
                        // A false result from enableCloud throws, so the consent dialog shows the
                        // failure.
                        check(preferences.enableCloud(provider, if (index == 1) VoiceAudioContracts.MODEL else VoiceAudioContracts.OPENAI_MODEL))
                        voice()
                    }
                }
                voice()
            }
        }
        row("Revoke all remote voice consent", destructive = true) { preferences.revokeAll(); voice() }
    }

    // ---------------------------------------------------------------- optional AI

    fun ai() {
        page("Optional AI", ::ai)
        val options = data.ai
        val provider = AiProvider.valueOf(options.provider)
        // The switch saves through save(), so a failure shows a toast and rebuilds.
        toggle("Enable optional AI", options.enabled) { value -> save { it.copy(ai = it.ai.copy(enabled = value)) } }
        val providers = AiProvider.entries
        row("AI provider", provider.name) {
            choose("AI provider", providers.map { it.name }, providers.indexOf(provider)) { index ->
                save { it.copy(ai = it.ai.copy(provider = providers[index].name, model = "")) }; routeText()
            }
        }
        row("Provider model ID", options.model.ifEmpty { tr("Not set") }) {
            form("Provider model ID", listOf(ModernDialogs.Field("Model ID", options.model, singleLine = true)), "Save") { values ->
                commit { it.copy(ai = it.ai.copy(model = values[0].trim())) }; routeText(); ai()
            }
        }
        heading("Provider key")
        val credentials = AiCredentialStore(this)
        // The note only says whether a key exists; the key itself is not read back.
        note(if (credentials.hasKey(provider)) "Saved on this device" else "Not set")
        row("Save or replace API key") {
            // The key is passed as a char array.
            form("Provider key", listOf(ModernDialogs.Field("API key", "", singleLine = true)), "Save") { credentials.save(provider, it[0].trim().toCharArray()); ai() }
        }
        row("Delete this provider's key", destructive = true) { act { credentials.delete(provider) }; ai() }
        heading("Model catalogue")
        row("Fetch models from selected provider") {
            // Reuses one client for every fetch.
            val client = aiClient ?: AiClient(this) { true }.also { aiClient = it }
            // On success the model generation is bumped before the chooser opens, so a chooser
            // left from an older list ignores taps.
            client.listModelsReviewed(provider, true) { result ->
                if (result is AiModelListResult.Success) { modelGeneration++; chooseModel(result.snapshot) }
                else toast("${tr("Model catalogue")}: ${(result as AiModelListResult.Failure).code}")
            }
        }
        row("Choose from cached model list") {
            // A missing cache shows a toast.
            AiModelCache(this).load(provider)?.let(::chooseModel) ?: toast("Not set")
        }
        // Clearing the cache also invalidates any open chooser.
        row("Clear cached model list") { act { AiModelCache(this).clear(provider) }; modelGeneration++; ai() }
        row("Choose models", "Use one primary model and up to two backups.") { routes() }
    }

    /** The model chosen here becomes the text route's primary, so the next request uses it; with no usable model the text route empties. */
    private fun routeText() {
        // Example: route [A, B, C] and choice B gives [B] + ([B, C] − B) = [B, C]; choice D gives
        // [D, B, C]. The old primary is always dropped.
        val choice = settingsModel()?.takeIf { AiModelCapabilities.supports(it, AiModelUse.TEXT) }
        AiRoutingStore(this).update { r -> r.copy(text = r.text.copy(models = choice?.let { listOf(it) + (r.text.models.drop(1) - it) }.orEmpty())) }
    }

    /** The provider and model saved in Optional AI, or null while no valid model is set. */
    private fun settingsModel() = runCatching { AiModelChoice(AiProvider.valueOf(data.ai.provider), data.ai.model) }.getOrNull()

    /** For text and for voice, a primary and up to two backups from the saved or cached models; each change is saved at once. */
    private fun routes() {
        page("Choose models", ::routes, ::ai)
        note("Text AI handles writing, translation and chat. Voice transcription handles recorded audio. Choosing models does not enable uploads; voice needs separate permission.")
        val routing = AiRoutingStore(this).snapshot()
        val voice = VoicePreferences(this).snapshot()
        // Candidates are the Optional AI model, the voice model and every cached model; duplicates
        // are removed below.
        val known = listOfNotNull(
            settingsModel(),
            voice.audioProvider?.let { provider -> voice.audioModel?.let { AiModelChoice(provider, it) } },
        ) + AiProvider.entries.flatMap { provider -> AiModelCache(this).load(provider)?.models.orEmpty().map { AiModelChoice(provider, it.id) } }
        for (use in AiModelUse.entries) {
            val route = routing.route(use)
            fun edit(change: (AiRoute) -> AiRoute) {
                // The update is checked against the revision read when this page was built; it
                // returns false if the routes changed since.
                val saved = AiRoutingStore(this).update(routing.revision) { if (use == AiModelUse.TEXT) it.copy(text = change(it.text)) else it.copy(voice = change(it.voice)) }
                if (!saved) toast("Model choices changed or could not be saved. Reload and try again.")
                refresh()
            }
            heading(if (use == AiModelUse.TEXT) "Text AI models" else "Voice models")
            note(if (use == AiModelUse.TEXT) "Used for writing, translation and chat." else "Only compatible speech-to-text models appear here.")
            if (route.models.isEmpty()) note("No model selected yet.")
            route.models.forEachIndexed { index, model ->
                row(model.model, if (index == 0) "Primary" else "Backup") {
                    choose(model.model, listOf("Move up", "Move down", "Remove model")) { action ->
                        edit { it.copy(models = it.models.toMutableList().apply { removeAt(index); if (action < 2) add((index + action * 2 - 1).coerceIn(0, size), model) }) }
                    }
                }
            }
            val choices = known.distinct().filter { AiModelCapabilities.supports(it, use) && it !in route.models }
            // Add is offered only below AiRoute.MAX_MODELS and when a compatible model not yet in
            // the route exists.
            if (route.models.size < AiRoute.MAX_MODELS && choices.isNotEmpty()) row("Add model") {
                choose("Choose a model", choices.map { "${it.model}\n${it.provider.name}" }) { index -> edit { it.copy(models = it.models + choices[index]) } }
            }
            // The fallback switch appears only with two or more models.
            if (route.models.size > 1) toggle("Enable fallback", route.fallbackEnabled) { on -> edit { it.copy(fallbackEnabled = on) } }
        }
        heading("Fallback and privacy")
        note("Fallback only uses the approved models in this list. It does not run on safety refusals or after uncertain network errors. Typing prediction remains local and is not routed to these models.")
    }

    private fun chooseModel(snapshot: AiModelSnapshot) {
        // The holder is filled after the rows are built, because the rows need it to dismiss the
        // dialog; rows can only be tapped once it is shown.
        val holder = Ref.ObjectRef<Dialog?>()
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val search = searchField("Search", "ai-model-search")
        val choices = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; tag = "ai-model-choices" }
        content.addView(search); content.addView(choices)
        // The watcher and the first render receive the generations current now, so later taps
        // compare against them.
        search.addTextChangedListener(AiModelChooserWatcher(choices, search, snapshot, this, modelGeneration, pageGeneration, holder))
        renderAiModelChooser(choices, search, snapshot, this, modelGeneration, pageGeneration, holder)
        holder.element = ModernDialogs.custom(this, tr("Choose a cached model"), content, listOf(ModernDialogs.Action("Cancel") {}))
        show(holder.element!!)
    }

    // ---------------------------------------------------------------- backup tools, privacy, about

    private fun backupLegacy() {
        page("Backup and restore", ::backupLegacy)
        row("Open backup and restore") { startActivity(Intent(this, BackupActivity::class.java)) }
        heading("Export public preset")
        row("Show public exchange code") {
            // The code is copied to the clipboard and also shown.
            val code = SettingsCodec.exchange(data.publicPreset())
            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("Speed preset", code))
            message("Show public exchange code", code)
        }
        row("Import exchange code") {
            form("Paste exchange code", listOf(ModernDialogs.Field("Paste exchange code", "", "SPEED1:…")), "Import") { values ->
                val imported = SettingsCodec.fromExchange(values[0].trim())
                // The imported preset is merged into the stored settings and SETTINGS is
                // forgotten.
                commit(setOf("SETTINGS")) { it.merge(imported) }; backupLegacy()
            }
        }
        heading("Personal backup")
        row("Export personal backup") {
            form("Personal backup", listOf(ModernDialogs.Field("Password", "", singleLine = true)), "Export") { values ->
                require(values[0].length >= 8) { "Use at least 8 characters." }
                val password = values[0].toCharArray()
                // Posted so the document picker starts after the password form has finished.
                main.post {
                    launch(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, "speed-backup.bin")) { uri ->
                        val bytes = EncryptedBackup.encrypt(SettingsCodec.encode(data, true), password)
                        contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) } ?: error("Unavailable destination")
                        toast("Saved on this device")
                    }
                }
            }
        }
        row("Import preset or backup") {
            launch(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")) { uri ->
                val bytes = contentResolver.openInputStream(uri)?.use { readBytesBounded(it, 8 * 1024 * 1024) } ?: error("Unavailable file")
                if (!EncryptedBackup.isEncrypted(bytes)) {
                    // Text starting with "SPEED1:" is read as an exchange code; anything else is
                    // decoded as unencrypted settings bytes.
                    val imported = String(bytes, Charsets.UTF_8).trim().let { if (it.startsWith("SPEED1:")) SettingsCodec.fromExchange(it) else SettingsCodec.decode(bytes) }
                    confirm("Import preset or backup", "Merge the imported profiles and data into your settings?", "Import") {
                        commit(setOf("SETTINGS")) { it.merge(imported) }; backupLegacy()
                    }
                } else form("Personal backup", listOf(ModernDialogs.Field("Password", "", singleLine = true)), "Import") { values ->
                    val imported = runCatching { SettingsCodec.decode(EncryptedBackup.decrypt(bytes, values[0].toCharArray())) }
                        .getOrElse { throw IllegalArgumentException(tr("Wrong password, corrupted file or unsupported backup")) }
                    // An encrypted backup forgets more transfer categories than a plain import.
                    commit(setOf("SETTINGS", "WORDS", "MACROS", "PHRASES", "PRACTICE")) { it.merge(imported) }; backupLegacy()
                }
            }
        }
        row("Restore previous configuration") {
            confirm("Restore previous configuration", "Replace the current settings with the previous configuration?", "Restore") {
                try {
                    // IllegalArgumentException is rethrown with a translated message so the dialog
                    // shows it.
                    data = store.restorePrevious()
                } catch (e: IllegalArgumentException) {
                    throw IllegalArgumentException(tr("Previous configuration is unavailable"), e)
                }
                backupLegacy()
            }
        }
        row("Export / share keyboard preview JPG") {
            launch(Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/jpeg").putExtra(Intent.EXTRA_TITLE, "speed-keyboard.jpg")) { uri ->
                contentResolver.openOutputStream(uri, "wt")?.use { SettingsPreview.bitmap(data.configuration.active).compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    ?: error("Unavailable destination")
                toast("Saved on this device")
            }
        }
    }

    private fun privacy() {
        page("Privacy", ::privacy)
        toggle("Private Mode", data.options.privateMode) { on ->
            // Usage capture stays blocked from the start of the change until it is saved off.
            val usage = UsageAnalytics.get(this)
            // The revision from the start is handed back on completion with whether the stored
            // value now equals on, since save can fail.
            val revision = usage.privateModeChangeStarted(on)
            saveOptions { it.copy(privateMode = on) }
            usage.privateModeChangeCompleted(revision, data.options.privateMode == on)
        }
        heading("Usage statistics")
        val usage = UsageAnalytics.get(this)
        // The checks run in order; refresh() shows the stored state after any outcome.
        toggle("Share usage statistics", usage.isEnabled()) { on ->
            when {
                on && usage.hasStateRecoveryFailure() -> toast("Saved usage state could not be read. Capture and sending are blocked. Retry recovery before changing this preference.")
                on && !usage.canEnable() -> toast("Finish pending deletion requests before enabling usage statistics again.")
                else -> runCatching { usage.setEnabled(on) }.onFailure { toast("Usage statistics preference could not be saved. Please try again.") }
            }
            refresh()
        }
        note("Stored only on this device for now. Sending is disabled until a verified service is available. Turning this off stops capture and clears queued statistics.")
        heading("Clear saved data")
        // The confirmation text is the title plus "?"; a throwing action reaches the dialog and
        // privacy() is not rebuilt.
        fun clear(title: String, action: () -> Unit) = row(title, destructive = true) {
            confirm(title, "$title?", "Clear") { action(); privacy() }
        }
        clear("Clear personal words") { commit(setOf("WORDS")) { it.copy(personalWords = emptyList()) } }
        clear("Clear saved clipboard") { ClipboardHistory(this).clear() }
        clear("Clear translation history") { check(AndroidTranslationHistoryStore(this).clear()) }
        clear("Clear macros and phrases") {
            // Phrases are reset to 18 empty slots.
            commit(setOf("MACROS", "PHRASES")) { it.copy(macros = emptyList(), macroUsage = emptyMap(), phrases = List(18) { QuickPhrase() }) }
        }
        clear("Clear practice and learning progress") { PracticePrivacyReset.clear(this) }
        clear("Reset settings and listed data") {
            store.clearAll()
            ClipboardHistory(this).clear()
            AiCredentialStore(this).deleteAll()
            AiModelCache(this).clearAll()
            AdaptiveLearningStore(this).clear()
            AddressLearningStore(this).clear()
            // The result is checked only after the other clears have run, so one failure does not
            // stop the rest.
            val historyCleared = AndroidTranslationHistoryStore(this).clear()
            PracticePrivacyReset.clear(this)
            VoicePreferences(this).revokeAll()
            // Reload picks up the cleared store before the page is rebuilt.
            reload()
            check(historyCleared) { "Translation history could not be cleared" }
        }
    }

    private fun about() {
        page("About and licences", ::about)
        // A missing version name shows nothing after the product name.
        val version = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull()
        note("Speed Keyboard ${version.orEmpty()}")
        note("Speed Keyboard is developed by Speed Technologies LLC. It is an independent keyboard and is not affiliated with Exideas or MessagEase. Open-source licences and resource credits are available here.")
        row("Open-source licences") { message("Open-source licences", "Explore the open-source licences and language resources included with Speed Keyboard.") }
        heading("Help on this device")
        row("Learn Speed shortcuts") { startActivity(Intent(this, LearnSpeedActivity::class.java)) }
        row("Local diagnostics") { startActivity(Intent(this, DiagnosticsActivity::class.java)) }
        row("Speed Recovery") { startActivity(Intent(this, RecoveryActivity::class.java)) }
    }

    companion object {
        /**
         * Request code that onActivityResult matches to the pending continuation.
         */
        private const val PICK = 41

        /** Opens the photo picker for the keyboard background (Appearance › Choose a photo). */
        fun openFromAppearance(activity: SettingsActivity) {
            // importPhoto runs on the picked URI; its errors become a toast.
            activity.launch(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), activity::importPhoto)
        }

        /** Assigns entries[selected], a command, to gesture label of key index in the draft. */
        fun selectEntry(
            entries: EnumEntries<*>, activity: SettingsActivity, title: String, subtitle: String, hint: String?,
            index: Int, profile: Profile, label: String, configuration: Configuration, selected: Int,
        ): Any = activity.assignInDraft(configuration, profile, index, label, Binding("command", entries[selected].name))

        /** Assigns the macro trigger entries[selected] to gesture label of key index in the draft. */
        fun selectFromList(
            entries: List<String>, activity: SettingsActivity, title: String, subtitle: String, hint: String?,
            index: Int, profile: Profile, label: String, configuration: Configuration, selected: Int,
        ): Any = activity.assignInDraft(configuration, profile, index, label, Binding("macro", entries[selected]))

        /**
         * Lists the models matching the search text. A tap saves the model only while both
         * generations still match, then closes the chooser.
         */
        fun renderAiModelChooser(
            choices: LinearLayout, search: EditText, snapshot: AiModelSnapshot, activity: SettingsActivity,
            expectedModelGeneration: Long, expectedPageGeneration: Long, dialog: Ref.ObjectRef<Dialog?>,
        ) {
            // Models match when the trimmed query is empty or occurs, ignoring case, in the id or
            // the label; at most 200 are listed, and the id is shown under the label only when the
            // two differ.
            choices.removeAllViews()
            val query = search.text.toString().trim()
            snapshot.models.filter { query.isEmpty() || it.id.contains(query, true) || it.label.contains(query, true) }.take(200).forEach { model ->
                choices.addView(SettingsActionRow(activity, "model:${model.id}", model.label, model.id.takeIf { it != model.label }) {
                    // A tap after a new fetch, a cache clear or a page change only closes the
                    // chooser.
                    if (expectedModelGeneration == activity.modelGeneration && expectedPageGeneration == activity.pageGeneration) {
                        // act shows any save error; the chooser is then closed and the page
                        // rebuilt either way.
                        activity.act { activity.commit { it.copy(ai = it.ai.copy(provider = snapshot.provider.name, model = model.id)) }; activity.routeText() }
                        dialog.element?.dismiss()
                        activity.ai()
                    } else {
                        dialog.element?.dismiss()
                    }
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = SettingsStyle.dp(activity, 4) })
            }
            // Shown when the snapshot holds only part of the provider's list.
            if (snapshot.truncated) choices.addView(SettingsStyle.text(activity, InterfaceText.text(activity, "Showing part of the list."), 13f, SettingsStyle.muted))
        }
    }
}
