/*
 * Exercises SettingsActivity section by section and checks the results in SettingsStore and the
 * related stores. The helpers find views by tag in the activity or in the latest dialog, and they
 * idle the main looper after each click so the next step sees what that click opened. pick answers
 * a started picker with a chosen Uri. The tests cover reaching every section from setup while a
 * keyboard service follows each change, and personal words, quick phrases, clipboard and privacy
 * resets. They also cover practising a draft gesture, a background photo, the optional AI key and
 * model routes, legacy backup codes, returning to the keyboard, and switching the interface to
 * French.
 */
package com.braberia.speedkeyboard.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.DocumentsContract
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.SetupActivity
import com.braberia.speedkeyboard.SpeedInputMethodService
import com.braberia.speedkeyboard.ai.AiCredentialStore
import com.braberia.speedkeyboard.ai.AiModelCache
import com.braberia.speedkeyboard.ai.AiRoutingStore
import com.braberia.speedkeyboard.backup.BackupActivity
import com.braberia.speedkeyboard.core.ai.AiModelChoice
import com.braberia.speedkeyboard.core.ai.AiModelOption
import com.braberia.speedkeyboard.core.ai.AiModelSnapshot
import com.braberia.speedkeyboard.core.ai.AiProvider
import com.braberia.speedkeyboard.core.ai.AiRoute
import com.braberia.speedkeyboard.clipboard.ScreenshotPreferences
import com.braberia.speedkeyboard.core.ClipboardRetention
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.AppearanceThemes
import com.braberia.speedkeyboard.core.config.Binding
import com.braberia.speedkeyboard.core.config.PersonalWord
import com.braberia.speedkeyboard.core.config.Profile
import com.braberia.speedkeyboard.core.config.QuickPhrase
import com.braberia.speedkeyboard.core.config.SavedMacro
import com.braberia.speedkeyboard.core.config.Theme
import com.braberia.speedkeyboard.core.training.GuidedCourse
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.training.LearnProgressStore
import com.braberia.speedkeyboard.training.LearnSpeedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun stored() = SettingsStore(app).load()
    private fun settings(intent: Intent? = null) = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    /**
     * Finds the view by tag, where a missing tag fails on !!, clicks it, and runs the main looper
     * so the new section or dialog is in place before the next line.
     */
    private fun Activity.click(tag: String) { window.decorView.findViewWithTag<View>(tag)!!.performClick(); idle() }
    private fun Activity.title() = window.decorView.findViewWithTag<TextView>("settings-title").text.toString()
    /**
     * Idles first, so a dialog opened by the last click is already the latest one.
     */
    private fun <T : View> dialog(tag: String): T { idle(); return ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag(tag)!! }
    private fun tap(tag: String) { dialog<View>(tag).performClick(); idle() }
    /**
     * Fills the latest dialog's fields in order, starting with dialog-field:0.
     */
    private fun fill(vararg values: String) = values.forEachIndexed { i, v -> dialog<EditText>("dialog-field:$i").setText(v) }
    /**
     * Yields the root first, then every descendant depth-first in child order.
     */
    private fun View.all(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { g.getChildAt(it).all() } } ?: emptySequence())
    private fun View.text(label: String) = all().first { it is TextView && it.text.toString() == label }
    /**
     * Clicks the row that starts a picker, then returns RESULT_OK to the request's own intent,
     * with the given Uri as data.
     */
    private fun Activity.pick(tag: String, uri: Uri) {
        click(tag)
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)); idle()
    }

    @Test
    fun everySectionOpensFromSetupAndTheKeyboardFollowsItsChange() {
        // Built before any change, so each check can confirm that the running keyboard sees the
        // new settings as well as the store.
        val keyboard = Robolectric.buildService(SpeedInputMethodService::class.java).create().get()
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        setup.click("home-settings")
        // Follows the intent started by the setup screen, so Settings is reached the way its home
        // button reaches it.
        val a = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(setup).nextStartedActivity).setup().get()
        // The profile count before the change, used by the Languages and profiles check.
        val profiles = stored().configuration.profiles.size
        // Each entry gives a section title, the change to make there, and a test that must hold
        // both for the stored settings and for the keyboard's settings.
        val changes = listOf<Triple<String, () -> Unit, (AppSettings) -> Boolean>>(
            Triple("Languages and profiles", { a.click("settings-action:Start a profile"); tap("dialog-choice:0") }) { it.configuration.profiles.size == profiles + 1 },
            Triple("Appearance", { a.click("appearance-choice:Theme:Dark") }) { AppearanceThemes.mode(it.configuration.active.appearance) == Theme.DARK },
            Triple("Layout and gestures", { a.click("settings-toggle:Nine-key Zoom") }) { it.options.zoom },
            Triple("Prediction", { a.click("settings-toggle:Suggestions") }) { !it.options.suggestions },
            Triple("Personal words", { a.click("settings-toggle:Double-tap add/remove compatibility shortcut") }) { it.options.personalWordDoubleTap },
            Triple("Quick phrases", { a.click("settings-action:Slot 1"); tap("dialog-choice:2") }) { !it.phrases[0].enabled },
            Triple("Clipboard", { a.click("settings-toggle:Keep eligible text and images locally") }) { !it.options.clipboardHistory },
            Triple("Voice", { a.click("appearance-choice:Voice language:Français") }) { it.options.voiceLanguage == "fr" },
            Triple("Optional AI", { a.click("settings-toggle:Enable optional AI") }) { it.ai.enabled },
            Triple("Privacy", { a.click("settings-toggle:Private Mode") }) { it.options.privateMode },
        )
        // Each section is opened from the top-level list and left with a back press, which must
        // return the Settings title before the next section.
        for ((section, change, changed) in changes) {
            a.click("settings-action:$section")
            assertEquals(section, a.title())
            change()
            assertTrue(section, changed(stored()) && changed(keyboard.settings))
            a.onBackPressed()
            assertEquals("Settings", a.title())
        }
        // These rows open a page or another activity instead of changing a setting, so the class
        // of the started intent is checked.
        a.click("settings-action:About and licences")
        assertEquals("About and licences", a.title())
        a.click("settings-action:Learn Speed shortcuts")
        assertEquals(LearnSpeedActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Back leaves the About and licences page before the Macros row is clicked.
        a.onBackPressed()
        a.click("settings-action:Macros")
        assertEquals(MacroSettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.click("settings-action:Backup and restore")
        assertEquals(BackupActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun personalWordsAreAddedEditedDeletedImportedAndExported() {
        val a = settings()
        a.click("settings-action:Personal words")
        a.click("settings-action:Add word")
        // Only the word is filled in. The row tag then carries both the word and its language, en
        // here.
        fill("Zorblax"); tap("dialog-action:Save")
        a.click("settings-action:word:Zorblax:en")
        // Choice 0 edits the word in place, giving Zorblix.
        tap("dialog-choice:0"); fill("Zorblix"); tap("dialog-action:Save")
        assertEquals(listOf(PersonalWord("Zorblix", "en")), stored().personalWords)
        a.click("settings-action:Paste words")
        // The pasted list repeats alpha, and two Import taps pass through two dialog steps. The
        // final list shows alpha stored once.
        fill("alpha\nbeta\nalpha"); tap("dialog-action:Import"); tap("dialog-action:Import")
        a.click("settings-action:word:beta:en")
        // Choice 1 removes beta.
        tap("dialog-choice:1")
        val file = Uri.parse("content://files/words.txt")
        shadowOf(app.contentResolver).registerInputStream(file, "gamma\n".byteInputStream())
        // The file is read through the content resolver and needs its own Import confirmation.
        a.pick("settings-action:Import words from text file", file)
        tap("dialog-action:Import")
        assertEquals(listOf("Zorblix", "alpha", "gamma"), stored().personalWords.map { it.word })
        val out = ByteArrayOutputStream()
        val export = Uri.parse("content://files/out.txt")
        shadowOf(app.contentResolver).registerOutputStream(export, out)
        a.pick("settings-action:Export words (.txt)", export)
        // Export writes the words in stored order, joined by newlines, with no newline after the
        // last word.
        assertEquals("Zorblix\nalpha\ngamma", out.toString())
    }

    @Test
    fun quickPhrasesAreEditedSwappedAndCleared() {
        // open_section lands straight on the quick phrases section.
        val a = settings(Intent().putExtra("open_section", "phrases"))
        a.click("settings-action:Slot 1")
        tap("dialog-choice:0")
        dialog<EditText>("phrase-editor-title").setText("Omw")
        dialog<EditText>("phrase-editor-text").setText("On my way")
        // The Save phrase button is found by its text, not by a tag.
        ShadowDialog.getLatestDialog().window!!.decorView.text("Save phrase").performClick()
        // QuickPhrase takes the text first and the title second.
        assertEquals(QuickPhrase("On my way", "Omw"), stored().phrases[0])
        a.click("settings-action:Slot 1 · Omw")
        // Choice 3 starts a swap and choice 2 picks the third slot, so the phrase moves to index
        // 2.
        tap("dialog-choice:3"); tap("dialog-choice:2")
        assertEquals("On my way", stored().phrases[2].text)
        a.click("settings-action:Slot 3 · Omw")
        // Choice 4 clears the slot after confirmation, leaving a default QuickPhrase.
        tap("dialog-choice:4"); tap("dialog-action:Clear")
        assertEquals(QuickPhrase(), stored().phrases[2])
    }

    @Test
    fun clipboardSettingsAndSavedClips() {
        val history = ClipboardHistory(app)
        // One explicit, non-sensitive capture gives exactly one stored clip.
        history.capture("hello there", sensitive = false, explicit = true)
        val id = history.items().single().id
        // edit_clip_id opens the edit dialog for that clip at once.
        settings(Intent().putExtra("edit_clip_id", id))
        fill("hello world"); tap("dialog-action:Save")
        assertEquals("hello world", history.items().single().text)
        val a = settings(Intent().putExtra("open_section", "clipboard"))
        // The capacity choice is written through to the clipboard history itself.
        a.click("appearance-choice:Maximum saved clips:50")
        assertEquals(50, history.capacity())
        a.click("settings-action:Ordinary unpinned retention")
        // Choice 4 keeps unpinned clips until they are cleared.
        tap("dialog-choice:4")
        assertEquals(ClipboardRetention.UNTIL_CLEARED, history.retention())
        a.click("settings-action:hello world")
        // Choice 0 on a clip's row pins it.
        tap("dialog-choice:0")
        assertTrue(history.items().single().pinned)
        // A tree Uri for the screenshots folder, handed back as the picker result and stored as
        // its string form.
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Pictures/Screenshots")
        a.pick("settings-action:Screenshot folder", tree)
        assertEquals(tree.toString(), ScreenshotPreferences(app).tree)
        a.click("settings-action:Clear clipboard history")
        tap("dialog-action:Clear")
        assertEquals(emptyList<SavedClip>(), history.items())
    }

    @Test
    fun privacyResetsClearTheirData() {
        // Seeds personal words, a macro and 18 non-empty phrases, so each reset has something to
        // clear.
        SettingsStore(app).update {
            it.copy(personalWords = listOf(PersonalWord("zebra", "en")), macros = listOf(SavedMacro(trigger = "brb", expansion = "be right back")),
                phrases = List(18) { QuickPhrase("Hi") })
        }
        val progress = LearnProgressStore(app)
        // Progress is keyed by the course fingerprint, which is built from the current settings.
        val course = GuidedCourse(stored()).fingerprint
        progress.save(course, LearnProgressStore.Progress(completed = 3), LearnProgressStore.generation())
        val a = settings()
        a.click("settings-action:Privacy")
        fun clear(title: String) { a.click("settings-action:$title"); tap("dialog-action:Clear") }
        clear("Clear personal words")
        assertEquals(emptyList<PersonalWord>(), stored().personalWords)
        clear("Clear macros and phrases")
        assertTrue(stored().macros.isEmpty() && stored().phrases.all { it.text.isEmpty() })
        clear("Clear practice and learning progress")
        assertEquals(0, progress.read(course).completed)
        // Private Mode is switched on first, so the full reset must also return that option to the
        // AppSettings default.
        a.click("settings-toggle:Private Mode")
        clear("Reset settings and listed data")
        assertEquals(AppSettings().options, stored().options)
    }

    @Test
    fun draftAssignmentIsPractisedThenApplied() {
        val a = settings()
        a.click("settings-action:Layout and gestures")
        a.click("settings-action:Gesture assignments")
        a.click("settings-action:TAP")
        // Choice 0 binds the TAP gesture of key 0 to typing z. The binding is held as an unsaved
        // draft.
        tap("dialog-choice:0"); fill("z"); tap("dialog-action:Save")
        a.click("settings-action:Practice this unsaved layout")
        val pad = ShadowDialog.getLatestDialog().window!!.decorView
        val surface = pad.all().filterIsInstance<KeyboardSurface>().single()
        // The surface gets a measure, layout and draw pass at 1080 × 700, so bounds holds key
        // rectangles to aim at.
        surface.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY))
        surface.layout(0, 0, 1080, 700)
        surface.draw(Canvas(Bitmap.createBitmap(1080, 700, Bitmap.Config.ARGB_8888)))
        // Key 0 matches mapping slot 0, the slot checked at the end.
        val key = surface.bounds.getValue(0)
        val now = SystemClock.uptimeMillis()
        // A down and an up at the same point and the same time make a tap at the key's centre.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) surface.onTouchEvent(MotionEvent.obtain(now, now, action, key.centerX(), key.centerY(), 0))
        // A short idle lets the tap's result reach the pad.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        // Practice shows z in the pad, while the saved overrides stay empty until Apply draft.
        pad.text("z")
        assertTrue(stored().configuration.active.overrides.isEmpty())
        tap("dialog-action:Done")
        a.click("settings-action:Apply draft")
        assertEquals(Binding("text", "z"), stored().configuration.active.overrides[Profile.mappingSlot(0, "TAP", false)])
    }

    @Test
    fun backgroundPhotoIsStoredAndRemoved() {
        val photo = Uri.parse("content://photos/1")
        // A real 40 × 30 PNG, so the picker returns a valid image file.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(app.contentResolver).registerInputStreamSupplier(photo) { png.inputStream() }
        val a = settings()
        a.click("settings-action:Appearance")
        a.pick("settings-action:Choose a photo", photo)
        // The appearance keeps only a file name, relative to filesDir.
        val name = stored().configuration.active.appearance.backgroundImage
        assertTrue(name, java.io.File(app.filesDir, name).length() > 0)
        a.click("settings-action:Remove current photo")
        // Removing the photo sets the name to the empty string.
        assertEquals("", stored().configuration.active.appearance.backgroundImage)
    }

    @Test
    fun aiKeyIsSavedFetchingStaysGatedAndACachedModelIsChosen() {
        val a = settings()
        a.click("settings-action:Optional AI")
        a.click("settings-toggle:Enable optional AI")
        a.click("settings-action:Save or replace API key")
        fill("sk-test-key"); tap("dialog-action:Save")
        // The key is checked through AiCredentialStore.
        assertTrue(AiCredentialStore(app).hasKey(AiProvider.OPENAI))
        a.click("settings-action:Fetch models from selected provider")
        // Fetching is refused while the catalogue is disabled, and the refusal is reported in a
        // toast.
        assertEquals("Model catalogue: DISABLED", ShadowToast.getTextOfLatestToast())
        val cache = AiModelCache(app)
        // Writes a cached snapshot directly, using the cache's current revision for the provider.
        cache.save(AiModelSnapshot(AiProvider.OPENAI, 1L, listOf(AiModelOption("gpt-4o-mini", "GPT-4o mini"), AiModelOption("o3", "o3")), false), cache.revision(AiProvider.OPENAI))
        a.click("settings-action:Choose from cached model list")
        // The search field filters the cached models by name before the model row is tapped.
        dialog<EditText>("ai-model-search").setText("mini")
        tap("settings-action:model:gpt-4o-mini")
        assertEquals("gpt-4o-mini", stored().ai.model)
    }

    @Test
    fun modelRoutesAreChosenWithFallbackAndASettingsModelBecomesThePrimary() {
        val cache = AiModelCache(app)
        cache.save(AiModelSnapshot(AiProvider.OPENAI, 1L, listOf(AiModelOption("gpt-4o-mini", "GPT-4o mini"), AiModelOption("o3", "o3")), false), cache.revision(AiProvider.OPENAI))
        val a = settings()
        a.click("settings-action:Optional AI")
        a.click("settings-action:Choose models")
        // Adding twice with choice 0 yields the two cached models in cache order, as the assertion
        // below shows.
        repeat(2) { a.click("settings-action:Add model"); tap("dialog-choice:0") }
        a.click("settings-toggle:Enable fallback")
        val o3 = AiModelChoice(AiProvider.OPENAI, "o3")
        assertEquals(AiRoute(listOf(AiModelChoice(AiProvider.OPENAI, "gpt-4o-mini"), o3), true), AiRoutingStore(app).snapshot().text)
        a.onBackPressed()
        a.click("settings-action:Provider model ID")
        fill("gpt-4.1"); tap("dialog-action:Save")
        // A model ID set in settings replaces only the first route entry, and o3 stays as the
        // fallback.
        assertEquals(listOf(AiModelChoice(AiProvider.OPENAI, "gpt-4.1"), o3), AiRoutingStore(app).snapshot().text.models)
    }

    @Test
    fun backupToolsShareTheExchangeCodeAndRestoreThePreviousConfiguration() {
        val a = settings(Intent().putExtra("open_section", "backup_legacy"))
        // Two saves, zoom off and then on, so a previous configuration with zoom off exists to
        // restore.
        for (zoom in listOf(false, true)) SettingsStore(app).update { it.copy(options = it.options.copy(zoom = zoom)) }
        a.click("settings-action:Show public exchange code")
        // Showing the code also puts it on the clipboard, where the test reads it.
        val code = app.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        a.click("settings-action:Restore previous configuration")
        tap("dialog-action:Restore")
        assertFalse(stored().options.zoom)
        a.click("settings-action:Import exchange code")
        fill("SPEED1:garbage"); tap("dialog-action:Import")
        // A malformed code keeps the settings as they were and shows the error inside the dialog.
        assertEquals("Could not save. Previous settings are preserved.", dialog<TextView>("dialog-error").text.toString())
        assertFalse(stored().options.zoom)
        // The valid code, taken while zoom was on, is typed into the same dialog. Four profiles
        // follow the import.
        fill(code); tap("dialog-action:Import")
        assertEquals(4, stored().configuration.profiles.size)
    }

    @Test
    fun settingsFromTheKeyboardReturnToIt() {
        var returned = 0
        // A ResultReceiver with no handler runs onReceiveResult on the sending thread, so returned
        // is set as soon as the result is sent.
        val receiver = object : android.os.ResultReceiver(null) { override fun onReceiveResult(code: Int, data: android.os.Bundle?) { returned = code } }
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, SettingsShortcutNavigation.fromKeyboard(app, receiver)).setup()
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
        // RESULT_FIRST_USER is the code sent back to the keyboard.
        assertEquals(Activity.RESULT_FIRST_USER, returned)
    }

    @Test
    fun macrosFromTheKeyboardStayOpenUntilTheyReturnAndVoiceOpensItsSection() {
        var returned = 0
        val receiver = object : android.os.ResultReceiver(null) { override fun onReceiveResult(code: Int, data: android.os.Bundle?) { returned = code } }
        val a = settings(SettingsShortcutNavigation.fromKeyboard(app, receiver).putExtra("open_section", "macros"))
        val macros = Robolectric.buildActivity(MacroSettingsActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // Settings hands off to the macros screen and finishes. The keyboard receives nothing
        // until the macros screen itself finishes.
        assertTrue(a.isFinishing && !macros.isFinishing && returned == 0)
        macros.finish()
        assertEquals(Activity.RESULT_FIRST_USER, returned)
        // open_section "voice" lands on the Voice section.
        assertEquals("Voice", settings(Intent().putExtra("open_section", "voice")).title())
    }

    @Test
    fun interfaceLanguageSwitchesToFrench() {
        val a = settings()
        a.click("settings-action:Interface language")
        // Choice 3 selects French.
        tap("dialog-choice:3")
        assertEquals("fr", InterfaceText.language(a))
        assertEquals("Paramètres", a.title())
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        // A fresh setup screen is also in French, so the language choice reaches activities opened
        // later.
        assertEquals("Activer le clavier", setup.window.decorView.findViewWithTag<TextView>("home-enable").text.toString())
    }
}
