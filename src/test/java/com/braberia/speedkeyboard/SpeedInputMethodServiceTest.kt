package com.braberia.speedkeyboard

import android.app.Activity
import android.content.ClipboardManager
import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.Point
import com.braberia.speedkeyboard.core.SafeDeleteBounds
import com.braberia.speedkeyboard.core.SafeDeleteMode
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.PersonalWord
import com.braberia.speedkeyboard.core.config.QuickPhrase
import com.braberia.speedkeyboard.runtime.CalculatorPanel
import com.braberia.speedkeyboard.settings.SettingsActivity
import com.braberia.speedkeyboard.settings.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SpeedInputMethodServiceTest {
    private lateinit var service: SpeedInputMethodService
    private lateinit var editor: EditText
    private lateinit var input: View

    @Before
    fun setUp() {
        SettingsStore(RuntimeEnvironment.getApplication()).save(
            AppSettings(personalWords = listOf(PersonalWord("zebra", "en")), phrases = List(18) { if (it == 0) QuickPhrase("See you soon", "Bye") else QuickPhrase() }),
        )
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        editor = EditText(activity)
        activity.setContentView(editor)
        editor.requestFocus()
        service = Robolectric.buildService(SpeedInputMethodService::class.java).create().get()
        val info = EditorInfo().apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            packageName = activity.packageName
        }
        val connection = editor.onCreateInputConnection(info)
        fun set(name: String, value: Any?) =
            InputMethodService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(service, value)
        set("mStartedInputConnection", connection)
        set("mInputEditorInfo", info)
        set("mInputStarted", true)
        service.onStartInput(info, false)
        input = service.onCreateInputView()
        service.onStartInputView(info, false)
    }

    private fun press(vararg actions: Action) {
        actions.forEach(service::dispatch)
        ShadowLooper.idleMainLooper()
    }

    private fun type(text: String) = press(*text.map { if (it == ' ') Action.Control(Command.SPACE) else Action.Text(it.toString()) }.toTypedArray())

    private fun click(root: View, label: String) {
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == label && view.hasOnClickListeners() -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(root)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun typingReachesTheEditorWithSentenceCapitals() {
        type("hi x")
        press(Action.Control(Command.BACKSPACE))
        assertEquals("Hi ", editor.text.toString())
    }

    @Test
    fun doubleSpaceEndsTheSentence() {
        type("hi")
        repeat(2) { service.surface!!.onPhysicalSpaceTap!!.invoke() }
        assertEquals("Hi. ", editor.text.toString())
    }

    @Test
    fun shiftTwiceLocksCapitals() {
        press(Action.Control(Command.LOWERCASE), Action.Control(Command.SHIFT), Action.Control(Command.SHIFT))
        type("ab")
        assertEquals("AB", editor.text.toString())
        assertEquals("CAPS", service.surface!!.caseLabel)
    }

    @Test
    fun undoAndRedoFollowTheEditHistory() {
        type("ab")
        press(Action.Control(Command.UNDO))
        assertEquals("A", editor.text.toString())
        press(Action.Control(Command.REDO))
        assertEquals("Ab", editor.text.toString())
    }

    @Test
    fun cutAllCopiesTheTextAndUndoBringsItBack() {
        type("ab")
        press(Action.Control(Command.SELECT_CUT_ALL))
        assertEquals("", editor.text.toString())
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
        assertEquals("Ab", clipboard.primaryClip!!.getItemAt(0).text)
        press(Action.Control(Command.UNDO))
        assertEquals("Ab", editor.text.toString())
    }

    @Test
    fun titleCaseAndLowercaseRecaseTheWordBeforeTheCaret() {
        press(Action.Control(Command.LOWERCASE))
        type("hello")
        press(Action.Control(Command.TITLECASE))
        assertEquals("Hello", editor.text.toString())
        press(Action.Control(Command.LOWER_WORD))
        assertEquals("hello", editor.text.toString())
    }

    @Test
    fun cutRemovesTheSelectionIntoTheClipboard() {
        type("ab")
        editor.setSelection(0, 1)
        press(Action.Control(Command.CUT))
        assertEquals("b", editor.text.toString())
        assertEquals("A", RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun selectAllRecoveryRestoresTextReplacedAfterSelectAll() {
        type("ab")
        press(Action.Control(Command.SELECT_ALL), Action.Text("z"))
        assertEquals("z", editor.text.toString())
        SpeedInputMethodService::class.java.getDeclaredMethod("menuAction", Int::class.java).apply { isAccessible = true }.invoke(service, 27)
        assertEquals("Ab", editor.text.toString())
    }

    @Test
    fun safeDeleteRemovesWordsOnReleaseAndUndoRestoresThem() {
        type("one two three")
        val host = service.surface!!.safeDeleteHost!!
        val bounds = SafeDeleteBounds(0f, 0f, 1000f, 1000f)
        host.arm(1, Point(500f, 500f, 0), 600, 500, 40f, 100f, bounds)
        assertEquals(SafeDeleteMode.WORDS, host.update(1, Point(415f, 500f, 10), 1)!!.mode)
        host.release(1)
        assertEquals("One ", editor.text.toString())
        press(Action.Control(Command.UNDO))
        assertEquals("One two three", editor.text.toString())
    }

    @Test
    fun selectTextModeExtendsTheSelectionWithSpaceDrags() {
        type("abc")
        editor.setSelection(0)
        press(Action.Control(Command.SELECT_TEXT))
        val host = service.surface!!.selectionScrubHost!!
        assertTrue(host.isArmed)
        host.arm(1, Point(0f, 0f, 0), 10f)
        host.update(1, Point(20f, 0f, 10), 1)
        host.release(1)
        assertEquals(0 to 2, editor.selectionStart to editor.selectionEnd)
    }

    @Test
    fun phrasesPanelInsertsThePhraseAndCloses() {
        press(Action.Control(Command.PHRASES))
        service.panel!!.findViewWithTag<View>("macro-picker-item-phrase_0").performClick()
        assertEquals("See you soon", editor.text.toString())
        assertNull(service.panel)
    }

    @Test
    fun menuOpensTheChosenPanel() {
        press(Action.Control(Command.MENU))
        click(service.panel!!, "Calculator")
        assertTrue(service.panel is CalculatorPanel)
    }

    @Test
    fun settingsShortcutLeavesTheKeyboardForSettings() {
        press(Action.Control(Command.SETTINGS))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun aiWriteStaysBehindTheAccessGate() {
        press(Action.Control(Command.AI_WRITE))
        assertNull(service.panel)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("ai_write", started.getStringExtra("customer_feature"))
    }

    @Test
    fun privateModeFromTheMenuIsSavedAndShown() {
        SpeedInputMethodService::class.java.getDeclaredMethod("menuAction", Int::class.java).apply { isAccessible = true }.invoke(service, 5)
        assertTrue(SettingsStore(RuntimeEnvironment.getApplication()).load().options.privateMode)
        assertTrue(service.surface!!.privateMode)
    }

    @Test
    fun suggestionStripReplacesTheCurrentWord() {
        type("ze")
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        click(input, "zebra")
        assertEquals("zebra ", editor.text.toString())
    }

    @Test
    fun copiedTextGoesToClipboardHistory() {
        val app = RuntimeEnvironment.getApplication()
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.DEFAULT_INPUT_METHOD,
            android.content.ComponentName(app, SpeedInputMethodService::class.java).flattenToString())
        listOf("mIsInputViewShown", "mDecorViewVisible", "mWindowVisible").forEach {
            InputMethodService::class.java.getDeclaredField(it).apply { isAccessible = true }.set(service, true)
        }
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("", "copied words"))
        // Robolectric stamps clips with its uptime clock; Android stamps them with the wall clock.
        android.content.ClipDescription::class.java.getMethod("setTimestamp", Long::class.java)
            .invoke(clipboard.primaryClip!!.description, System.currentTimeMillis())
        service.updateClipboardCapture()
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("copied words"), com.braberia.speedkeyboard.settings.ClipboardHistory(app).items().map { it.text })
    }
}
