/*
 * Drives the keyboard's input method service end to end under Robolectric. A real EditText in an
 * activity supplies an InputConnection, which is written into InputMethodService's private fields
 * so the service acts as if input has started. Keys enter through dispatch, touch strokes through
 * the keyboard surface, and menu entries through a reflective call. Panel buttons are found by
 * text, description or tag and clicked. Each test then checks the editor's text, the clipboard,
 * the settings store or the next started activity. Settings are saved before the service is built,
 * so its first load already holds the seeded word and phrase.
 */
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
import com.braberia.speedkeyboard.analytics.UsageAnalytics
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.Point
import com.braberia.speedkeyboard.core.SafeDeleteBounds
import com.braberia.speedkeyboard.core.SafeDeleteMode
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.PersonalWord
import com.braberia.speedkeyboard.core.config.QuickPhrase
import com.braberia.speedkeyboard.core.config.SavedMacro
import com.braberia.speedkeyboard.runtime.CalculatorPanel
import com.braberia.speedkeyboard.runtime.KeyboardActionPanel
import com.braberia.speedkeyboard.settings.SettingsActivity
import com.braberia.speedkeyboard.settings.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SpeedInputMethodServiceTest {
    /**
     * Built fresh in setUp for every test and destroyed in tearDown, so no keyboard state carries
     * from one test to the next.
     */
    private lateinit var service: SpeedInputMethodService
    private lateinit var editor: EditText
    /**
     * The view returned by onCreateInputView. It is never attached to a window, so layOut must
     * measure and place it by hand before touch bounds or view searches can rely on sizes.
     */
    private lateinit var input: View

    @Before
    fun setUp() {
        // The personal word "zebra" feeds the suggestion-strip test. Only the first of the 18
        // phrase slots is filled, with "See you soon", and the phrase-panel and slide-to-slot
        // tests insert that text. All other slots keep their default value.
        SettingsStore(RuntimeEnvironment.getApplication()).save(
            AppSettings(personalWords = listOf(PersonalWord("zebra", "en")), phrases = List(18) { if (it == 0) QuickPhrase("See you soon", "Bye") else QuickPhrase() }),
        )
        // The activity gives the EditText a window, so it can take focus and create an input
        // connection for the service to write through.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        editor = EditText(activity)
        activity.setContentView(editor)
        editor.requestFocus()
        service = Robolectric.buildService(SpeedInputMethodService::class.java).create().get()
        // Multi-line text class: the Enter test expects ENTER to insert a line break until
        // imeOptions is later changed to a send action.
        val info = EditorInfo().apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            packageName = activity.packageName
        }
        val connection = editor.onCreateInputConnection(info)
        // The connection, editor info and started flag are normally filled when the system starts
        // input. Writing them here lets currentInputConnection and currentInputEditorInfo point at
        // this EditText.
        fun set(name: String, value: Any?) =
            InputMethodService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(service, value)
        set("mStartedInputConnection", connection)
        set("mInputEditorInfo", info)
        set("mInputStarted", true)
        // Calls run in the platform's order: start input, create the view, then start the input
        // view. The tests need the surface and settings to exist afterwards.
        service.onStartInput(info, false)
        input = service.onCreateInputView()
        service.onStartInputView(info, false)
    }

    @After
    fun tearDown() = service.onDestroy()

    /** Each key reaches the service, and the editor's new selection is reported back as Android does. */
    private fun press(vararg actions: Action) {
        // Each action is dispatched on its own, so every step sees the selection update from the
        // step before it.
        actions.forEach {
            val before = Triple(editor.text.toString(), editor.selectionStart, editor.selectionEnd)
            service.dispatch(it)
            // onUpdateSelection is reported only when text or selection actually changed, with the
            // old and new ranges. The last two values are -1 because no composing region is
            // tracked here.
            if (before != Triple(editor.text.toString(), editor.selectionStart, editor.selectionEnd)) {
                service.onUpdateSelection(before.second, before.third, editor.selectionStart, editor.selectionEnd, -1, -1)
            }
        }
        // The looper is drained once after all actions, which runs anything the service posted
        // while handling them.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Spaces become the SPACE command and every other character is sent as a one-character Text
     * action. For example, "so dont " becomes seven actions, two of them SPACE.
     */
    private fun type(text: String) = press(*text.map { if (it == ' ') Action.Control(Command.SPACE) else Action.Text(it.toString()) }.toTypedArray())

    /** Clicks the view with this text, description or tag, waiting for panels that load in the background. */
    private fun click(root: View, label: String) {
        // A view counts as visible only if it and every ancestor up the parent chain are VISIBLE.
        fun View.visible(): Boolean = visibility == View.VISIBLE && (parent as? View)?.visible() != false
        fun find(view: View): View? = when {
            // A tag match needs no click listener and no visibility. Text and description matches
            // need both, so hidden or inert views with the same label are passed over. The search
            // is depth-first, and the first hit wins.
            view.tag == label || view.hasOnClickListeners() && view.visible() && (view as? TextView)?.text?.toString() == label -> view
            view.hasOnClickListeners() && view.visible() && view.contentDescription?.toString() == label -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // The layout is redone on every retry, because panels that load in the background add
        // views after the first pass.
        await { layOut(); find(root) }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Polls up to 200 times, idling the main looper and then sleeping 25 ms of real time, so it
     * gives up after about five seconds. It returns the first non-null result and otherwise throws
     * "Timed out".
     */
    private fun <T> await(find: () -> T?): T {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            find()?.let { return it }
            Thread.sleep(25)
        }
        error("Timed out")
    }

    private fun menu(id: Int) {
        // Calls the service's private menuAction with a raw id, then drains the looper so any
        // panel or setting change it posts takes effect.
        SpeedInputMethodService::class.java.getDeclaredMethod("menuAction", Int::class.java).apply { isAccessible = true }.invoke(service, id)
        ShadowLooper.idleMainLooper()
    }

    private fun layOut() {
        // Exactly 1080 px wide, with unspecified height, so the input view picks its own height.
        // Key bounds come from this layout.
        input.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        input.layout(0, 0, 1080, input.measuredHeight)
    }

    /**
     * Advances the paused main looper's clock by ms and runs the delayed tasks that fall due. This
     * is what lets holds, long presses and key repeat happen in tests.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** One finger on a key: down at the first point, through the rest, up at the last; points in key-size units from its centre. */
    private fun stroke(key: Int, vararg path: Pair<Float, Float>, holdMs: Long = 0) {
        val keyboard = service.surface!!
        val r = keyboard.bounds.getValue(key)
        // Offsets are scaled by the smaller side of the key, so both axes use the same unit. On a
        // 100 by 120 px key, 0.4 means 40 px.
        val unit = minOf(r.width(), r.height())
        // All events share one down time, so the surface sees them as a single gesture.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, p: Pair<Float, Float>) {
            // Each event is followed by 16 ms of looper time, about one frame, so time-based
            // gesture logic sees the points spread out.
            keyboard.onTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, r.centerX() + p.first * unit, r.centerY() + p.second * unit, 0))
            idle(16)
        }
        send(MotionEvent.ACTION_DOWN, path.first())
        // holdMs of looper time passes between the down event and the first move, which is how
        // long-press and repeat behaviour is reached.
        idle(holdMs)
        path.drop(1).forEach { send(MotionEvent.ACTION_MOVE, it) }
        // The up event repeats the last point. A one-point path is therefore a tap or a hold in
        // place with no movement.
        send(MotionEvent.ACTION_UP, path.last())
    }

    /**
     * Key indices are used directly as virtual view ids of the surface's accessibility provider.
     */
    private fun node(key: Int) = service.surface!!.accessibilityNodeProvider.createAccessibilityNodeInfo(key)!!

    @Test
    fun typingReachesTheEditorWithSentenceCapitals() {
        // The first letter is capitalized at the start of the field. The backspace removes only
        // "x", leaving "Hi ".
        type("hi x")
        press(Action.Control(Command.BACKSPACE))
        assertEquals("Hi ", editor.text.toString())
    }

    @Test
    fun autocorrectFixesTheWordAndBackspaceRightAfterKeepsWhatWasTyped() {
        // The space after "dont" triggers the correction to "don't". A backspace straight
        // afterwards puts back the typed word and also drops the space.
        type("so dont ")
        assertEquals("So don't ", editor.text.toString())
        press(Action.Control(Command.BACKSPACE))
        assertEquals("So dont", editor.text.toString())
        // Waits until the learning store records exactly one rejected correction. The next "dont"
        // must then stay as typed.
        await { com.braberia.speedkeyboard.runtime.AdaptiveLearningStore(service).snapshotData().rejected.singleOrNull() }
        type(" dont.")
        assertEquals("So dont dont.", editor.text.toString())
        type(" see tomorow")
        // Waits until the suggestion strip shows "tomorrow", so the correction for "tomorow" is
        // ready before the space that applies it. "See" is capitalized because it follows a
        // period.
        await { layOut(); ArrayList<View>().also { input.findViewsWithText(it, "tomorrow", View.FIND_VIEWS_WITH_TEXT) }.firstOrNull() }
        type(" ")
        assertEquals("So dont dont. See tomorrow ", editor.text.toString())
        press(Action.Control(Command.BACKSPACE))
        assertEquals("So dont dont. See tomorow", editor.text.toString())
    }

    @Test
    fun doubleSpaceEndsTheSentence() {
        type("hi")
        // The taps go through onPhysicalSpaceTap, not dispatch. Two of them after "Hi" turn into a
        // period and one space.
        repeat(2) { service.surface!!.onPhysicalSpaceTap!!.invoke() }
        assertEquals("Hi. ", editor.text.toString())
    }

    @Test
    fun shiftTwiceLocksCapitals() {
        // LOWERCASE first clears the automatic sentence capital, so the two SHIFTs lock capitals
        // from a known state. The surface then reports "CAPS".
        press(Action.Control(Command.LOWERCASE), Action.Control(Command.SHIFT), Action.Control(Command.SHIFT))
        type("ab")
        assertEquals("AB", editor.text.toString())
        assertEquals("CAPS", service.surface!!.caseLabel)
    }

    @Test
    fun undoAndRedoFollowTheEditHistory() {
        type("ab")
        // Undo removes only the last typed letter, and the auto-capital on "A" stays. Redo puts
        // "b" back.
        press(Action.Control(Command.UNDO))
        assertEquals("A", editor.text.toString())
        press(Action.Control(Command.REDO))
        assertEquals("Ab", editor.text.toString())
    }

    @Test
    fun cutAllCopiesTheTextAndUndoBringsItBack() {
        type("ab")
        // Cut-all empties the field and puts "Ab" on the clipboard. The undo after it restores the
        // whole text.
        press(Action.Control(Command.SELECT_CUT_ALL))
        assertEquals("", editor.text.toString())
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
        assertEquals("Ab", clipboard.primaryClip!!.getItemAt(0).text.toString())
        press(Action.Control(Command.UNDO))
        assertEquals("Ab", editor.text.toString())
    }

    @Test
    fun titleCaseAndLowercaseRecaseTheWordBeforeTheCaret() {
        // LOWERCASE stops the start of the field from capitalizing "hello", so TITLECASE and
        // LOWER_WORD each have a visible effect on the word before the caret.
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
        // After select-all, the typed "z" replaces everything and is capitalized at the field
        // start. The menu action called next puts back the text that was replaced.
        press(Action.Control(Command.SELECT_ALL), Action.Text("z"))
        assertEquals("Z", editor.text.toString())
        menu(27)
        assertEquals("Ab", editor.text.toString())
    }

    @Test
    fun safeDeleteRemovesWordsOnReleaseAndUndoRestoresThem() {
        type("one two three")
        val host = service.surface!!.safeDeleteHost!!
        val bounds = SafeDeleteBounds(0f, 0f, 1000f, 1000f)
        // Arms safe-delete with pointer 1 at (500, 500) inside a 1000 by 1000 box. Moving 85 px to
        // the left puts it in WORDS mode, and release deletes "two three".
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
        // The caret is at 0 before SELECT_TEXT, which arms the selection scrub host without any
        // touch.
        press(Action.Control(Command.SELECT_TEXT))
        val host = service.surface!!.selectionScrubHost!!
        assertTrue(host.isArmed)
        host.arm(1, Point(0f, 0f, 0), 10f)
        // A 20 px drag to the right, once released, extends the selection from 0 to 2, as the
        // assertion checks.
        host.update(1, Point(20f, 0f, 10), 1)
        host.release(1)
        assertEquals(0 to 2, editor.selectionStart to editor.selectionEnd)
    }

    @Test
    fun phrasesPanelInsertsThePhraseAndCloses() {
        press(Action.Control(Command.PHRASES))
        // Slot 0 of the seeded phrases has this tag. Clicking it inserts the phrase and closes the
        // panel.
        service.panel!!.findViewWithTag<View>("macro-picker-item-phrase_0").performClick()
        assertEquals("See you soon", editor.text.toString())
        assertNull(service.panel)
    }

    @Test
    fun menuOpensTheChosenPanel() {
        press(Action.Control(Command.MENU))
        // The menu panel is searched by its label "Calculator". The test then checks that the open
        // panel was replaced by the calculator panel.
        click(service.panel!!, "Calculator")
        assertTrue(service.panel is CalculatorPanel)
    }

    @Test
    fun settingsShortcutLeavesTheKeyboardForSettings() {
        press(Action.Control(Command.SETTINGS))
        // nextStartedActivity reads the intents the application started, which shows that the
        // shortcut left the keyboard.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun aiWriteStaysBehindTheAccessGate() {
        // AI writing opens no panel. It starts an activity whose "customer_feature" extra is
        // "ai_write".
        press(Action.Control(Command.AI_WRITE))
        assertNull(service.panel)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("ai_write", started.getStringExtra("customer_feature"))
    }

    @Test
    fun privateModeFromTheMenuIsSavedAndShown() {
        // The same menu id toggles private mode. The first call saves it, shows it on the surface
        // and sets the analytics flag, and the second call clears that flag.
        menu(5)
        assertTrue(SettingsStore(RuntimeEnvironment.getApplication()).load().options.privateMode)
        assertTrue(service.surface!!.privateMode)
        assertTrue(UsageAnalytics.privateTransitionBlocksLocalSave())
        menu(5)
        assertFalse(UsageAnalytics.privateTransitionBlocksLocalSave())
    }

    @Test
    fun suggestionStripReplacesTheCurrentWord() {
        type("ze")
        // Real sleep followed by a looper drain lets the background word lookup post "zebra" to
        // the strip before the click looks for it.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        // Picking the suggestion replaces the whole current word and adds a trailing space.
        click(input, "zebra")
        assertEquals("zebra ", editor.text.toString())
    }

    @Test
    fun copiedTextGoesToClipboardHistory() {
        val app = RuntimeEnvironment.getApplication()
        // Makes this service the default input method in secure settings, and the next step marks
        // its window as shown. Both are set before capture is triggered.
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
        // Capture runs off the main thread, so the test waits 500 ms of real time and drains the
        // looper before reading the stored history.
        service.updateClipboardCapture()
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("copied words"), com.braberia.speedkeyboard.settings.ClipboardHistory(app).items().map { it.text })
    }

    @Test
    fun dragReturnCircleAndHoldTypeOnTheGrid() {
        layOut()
        press(Action.Control(Command.LOWERCASE))
        // Each of the four strokes on key 4 types one character, in order: a short rightward drag,
        // an up-and-back return, a circle and a 600 ms hold. Together they give "bUO5".
        stroke(4, 0f to 0f, 0.2f to 0f, 0.4f to 0f)
        stroke(4, 0f to 0f, 0f to -0.2f, 0f to -0.4f, 0f to -0.2f, 0f to 0f)
        // 21 points at 0.35 rad steps run from 0 to 7.0 rad, just over one full turn (about 6.28
        // rad), at radius 0.3 key units.
        stroke(4, *(0..20).map { 0.3f * kotlin.math.cos(it * 0.35f) to 0.3f * kotlin.math.sin(it * 0.35f) }.toTypedArray())
        stroke(4, 0f to 0f, holdMs = 600)
        assertEquals("bUO5", editor.text.toString())
    }

    @Test
    fun enterNewlineTabAndTheDeleteKeysEditTheField() {
        var editorAction = -1
        // Records the editor action id, so the test can tell an ENTER that performs an action from
        // one that inserts a line break.
        editor.setOnEditorActionListener { _, action, _ -> editorAction = action; true }
        type("one two three")
        // With no action in imeOptions, NEWLINE and ENTER both insert "\n", and TAB inserts "\t".
        press(Action.Control(Command.NEWLINE), Action.Control(Command.TAB), Action.Control(Command.ENTER))
        assertEquals("One two three\n\t\n", editor.text.toString())
        // With the send action set, ENTER fires it instead of inserting. The two backspaces remove
        // "\n" and "\t", and the word delete removes "three\n", leaving "One two ".
        service.currentInputEditorInfo.imeOptions = EditorInfo.IME_ACTION_SEND
        press(Action.Control(Command.ENTER), Action.Control(Command.BACKSPACE), Action.Control(Command.BACKSPACE), Action.Control(Command.DELETE_PREVIOUS_WORD))
        assertEquals(EditorInfo.IME_ACTION_SEND, editorAction)
        assertEquals("One two ", editor.text.toString())
        // Forward delete at the start removes "O". The next-word delete removes "ne", which leaves
        // " two ".
        press(Action.Control(Command.DOCUMENT_START), Action.Control(Command.DELETE_FORWARD), Action.Control(Command.DELETE_NEXT_WORD))
        assertEquals(" two ", editor.text.toString())
        press(Action.Control(Command.DELETE_ALL))
        assertEquals("", editor.text.toString())
    }

    @Test
    fun caretMovesByCharacterWordAndDocument() {
        type("one two")
        // The caret starts at 7 in "One two". WORD_LEFT goes to 4, LEFT to 3, start then RIGHT to
        // 1, WORD_RIGHT to the end of "One" at 3, and DOCUMENT_END back to 7.
        press(Action.Control(Command.WORD_LEFT))
        assertEquals(4, editor.selectionStart)
        press(Action.Control(Command.LEFT))
        assertEquals(3, editor.selectionStart)
        press(Action.Control(Command.DOCUMENT_START), Action.Control(Command.RIGHT))
        assertEquals(1, editor.selectionStart)
        press(Action.Control(Command.WORD_RIGHT))
        assertEquals(3, editor.selectionStart)
        press(Action.Control(Command.DOCUMENT_END))
        assertEquals(7, editor.selectionStart)
    }

    @Test
    fun holdingBackspaceRepeatsInTheField() {
        layOut()
        // 40 characters are typed. A one-second hold on key 11 must leave between 1 and 37, so at
        // least three are deleted and the field is not emptied.
        type("abcdefghij".repeat(4))
        stroke(11, 0f to 0f, holdMs = 1000)
        val left = editor.text.length
        assertTrue(left in 1..37)
        // Another second of looper time changes nothing, which shows the repeat stopped when the
        // finger lifted.
        idle(1000)
        assertEquals(left, editor.text.length)
    }

    @Test
    fun shiftAndLowercaseChangeTheLegendsAndTheStatusOnSpace() {
        layOut()
        press(Action.Control(Command.LOWERCASE))
        // Key descriptions start with the key's legend and a comma, so "a," and "A," show the
        // current case of key 0.
        assertTrue(node(0).contentDescription.startsWith("a,"))
        press(Action.Control(Command.SHIFT), Action.Control(Command.SHIFT))
        assertTrue(node(0).contentDescription.startsWith("A,"))
        // Key 13's description ends with the case status, which reads "CAPS" while locked.
        assertTrue(node(13).contentDescription.endsWith("CAPS"))
        press(Action.Control(Command.LOWERCASE))
        assertTrue(node(0).contentDescription.startsWith("a,"))
    }

    @Test
    fun numericKeySwapsDigitsAndLettersAndSymbolLegendsAreSaved() {
        layOut()
        press(Action.Control(Command.NUMERIC))
        // In numeric mode, key 10's legend reads "ABC", and clicking key 0 types "1". Switching
        // back restores the "123" legend.
        assertTrue(node(10).contentDescription.startsWith("ABC,"))
        service.surface!!.accessibilityNodeProvider.performAction(0, AccessibilityNodeInfo.ACTION_CLICK, null)
        ShadowLooper.idleMainLooper()
        press(Action.Control(Command.NUMERIC))
        assertTrue(node(10).contentDescription.startsWith("123,"))
        assertEquals("1", editor.text.toString())
        val shown = service.surface!!.symbols
        // Toggling symbol legends flips the surface flag and also saves the new value in the
        // active profile's appearance.
        press(Action.Control(Command.SYMBOL_LEGENDS))
        assertEquals(!shown, service.surface!!.symbols)
        assertEquals(!shown, SettingsStore(RuntimeEnvironment.getApplication()).load().configuration.active.appearance.showSymbols)
    }

    @Test
    fun menuKeyGesturesResizeAndSplitAndAreSaved() {
        layOut()
        val store = SettingsStore(RuntimeEnvironment.getApplication())
        val height = store.load().configuration.active.portrait.heightDp
        // Dragging up 1.5 key units from key 9 makes the saved portrait height larger. The view is
        // laid out again afterwards because its height changed.
        stroke(9, 0f to 0f, 0f to -0.5f, 0f to -1f, 0f to -1.5f)
        assertTrue(store.load().configuration.active.portrait.heightDp > height)
        layOut()
        // A right-and-back stroke on key 9 saves the "double-letters" arrangement. A plain
        // leftward stroke opens the keyboard action panel.
        stroke(9, 0f to 0f, 0.2f to 0f, 0.4f to 0f, 0.2f to 0f, 0f to 0f)
        assertEquals("double-letters", store.load().options.arrangement)
        stroke(9, 0f to 0f, -0.2f to 0f, -0.4f to 0f)
        assertTrue(service.panel is KeyboardActionPanel)
    }

    @Test
    fun aChangeOnTheKeysKeepsWordsSavedMeanwhileFromSettings() {
        val store = SettingsStore(RuntimeEnvironment.getApplication())
        // A settings snapshot is taken before "yak" is saved elsewhere. Applying that stale
        // snapshot with zoom on must keep "yak" and still save the zoom change.
        val shown = service.settings
        store.save(store.load().copy(personalWords = listOf(PersonalWord("yak", "en"))))
        service.surface!!.onSettingsChanged!!(shown.copy(options = shown.options.copy(zoom = true)))
        assertEquals(listOf("yak"), store.load().personalWords.map { it.word })
        assertTrue(store.load().options.zoom)
    }

    @Test
    fun holdingKey10AndSlidingToASlotInsertsThePhrase() {
        layOut()
        val from = service.surface!!.bounds.getValue(10)
        val to = service.surface!!.bounds.getValue(0)
        val unit = minOf(from.width(), from.height())
        // After a 600 ms hold on key 10, the path goes halfway and then all the way to key 0's
        // centre, in key units. Releasing there inserts the seeded slot-0 phrase.
        stroke(10, 0f to 0f, (to.centerX() - from.centerX()) / unit / 2 to (to.centerY() - from.centerY()) / unit / 2, (to.centerX() - from.centerX()) / unit to (to.centerY() - from.centerY()) / unit, holdMs = 600)
        assertEquals("See you soon", editor.text.toString())
    }

    @Test
    fun alternativesPickerAndKeyAccessibilityActionsType() {
        layOut()
        press(Action.Control(Command.LOWERCASE))
        val keys = service.surface!!.accessibilityNodeProvider
        // Each key node offers both click and long click. Click types "a", and long click opens a
        // popup of alternative characters, where "v" is chosen.
        assertTrue(node(0).actionList.map { it.id }.containsAll(listOf(AccessibilityNodeInfo.ACTION_CLICK, AccessibilityNodeInfo.ACTION_LONG_CLICK)))
        keys.performAction(0, AccessibilityNodeInfo.ACTION_CLICK, null)
        ShadowLooper.idleMainLooper()
        keys.performAction(0, AccessibilityNodeInfo.ACTION_LONG_CLICK, null)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map(popup.menu::getItem).first { it.title == "v" }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        ShadowLooper.idleMainLooper()
        assertEquals("av", editor.text.toString())
        // This menu id opens a keys popup. Its item 4 opens a letters popup, where "q" is chosen,
        // giving "avq".
        menu(21)
        val keysMenu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(keysMenu).onMenuItemClickListener.onMenuItemClick(keysMenu.menu.findItem(4))
        val letters = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(letters).onMenuItemClickListener.onMenuItemClick((0 until letters.menu.size()).map(letters.menu::getItem).first { it.title == "q" })
        ShadowLooper.idleMainLooper()
        assertEquals("avq", editor.text.toString())
    }

    @Test
    fun emojiPanelInsertsAndCloses() {
        press(Action.Control(Command.EMOJI))
        click(input, "grinning face")
        assertEquals("😀", editor.text.toString())
        // In the search, the newline key ends the search instead of typing a line break.
        click(input, "emoji-query")
        // The search query is typed on the keys and capitalized to "Grin". NEWLINE then leaves
        // search mode instead of inserting a line break.
        type("grin"); press(Action.Control(Command.NEWLINE))
        assertFalse((service.panel as com.braberia.speedkeyboard.emoji.EmojiPanel).searchMode)
        assertEquals("Grin", input.findViewWithTag<TextView>("emoji-query").text.toString())
        click(input, "emoji-close")
        assertNull(service.panel)
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    fun symbolsPanelInsertsAndCloses() {
        press(Action.Control(Command.SYMBOLS))
        // A category is opened by its label first, and only then is its "€" button reachable.
        click(input, "Money")
        click(input, "€")
        assertEquals("€", editor.text.toString())
        click(input, "Close symbols and return to keyboard")
        assertNull(service.panel)
    }

    @Test
    fun clipboardPanelPastesTheCurrentClipAndCloses() {
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(android.content.ClipData.newPlainText("", "copied words"))
        press(Action.Control(Command.CLIPBOARD))
        // The paste button's description includes the clip text. Clicking it pastes and closes the
        // panel.
        click(input, "Paste clipboard text: copied words")
        assertEquals("copied words", editor.text.toString())
        assertNull(service.panel)
    }

    @Test
    fun notepadDraftTypedOnTheKeysIsInsertedIntoTheApp() {
        press(Action.Control(Command.NOTEPAD))
        click(input, "Create your first note")
        // Waits until the notepad takes key input locally. Until then, typed keys would still
        // reach the app's field.
        await { (service.panel as com.braberia.speedkeyboard.notepad.NotepadPanel).localInputActive.takeIf { it } }
        type("note")
        // While the note has local input, typed keys stay in the note and the app field remains
        // empty. Inserting then writes the capitalized "Note".
        assertEquals("", editor.text.toString())
        click(input, "Insert into app")
        assertEquals("Note", editor.text.toString())
        assertNull(service.panel)
    }

    @Test
    fun calculatorAndItsConverterInsertResults() {
        press(Action.Control(Command.CALCULATOR))
        // Typing 1, Add, 2 and then computing inserts "3".
        listOf("1", "Add", "2", "Calculate result", "Insert calculator result").forEach { click(input, it) }
        assertEquals("3", editor.text.toString())
        press(Action.Control(Command.CALCULATOR))
        click(input, "Converter tab")
        click(input, "converter-amount")
        type("2")
        // The editor already holds "3" from the calculator, so the converter's inserted text
        // follows it and must end with " lb".
        click(input, "Insert result + unit")
        assertTrue(editor.text.toString(), editor.text.startsWith("3") && editor.text.endsWith(" lb"))
        assertNull(service.panel)
    }

    @Test
    fun calculatorMemoryStoresAddsAndRecallsIntoTheExpression() {
        press(Action.Control(Command.CALCULATOR))
        // 1 + 2 gives 3. MS stores it and M+ adds it again, so memory holds 6. After clearing, MR
        // brings 6 back into the expression, and that is inserted.
        listOf("1", "Add", "2", "History", "MS", "M+", "Clear calculator", "MR", "Insert calculator result").forEach { click(input, it) }
        assertEquals("6", editor.text.toString())
    }

    @Test
    fun calendarInsertsTheDateAndWorldClockTimesAndCloses() {
        press(Action.Control(Command.CALENDAR))
        // The shown date is read before inserting, so the check does not depend on the clock.
        val date = (service.panel!!.findViewWithTag<TextView>("calendar-selected-date")).text.toString()
        click(input, "Insert date")
        assertEquals(date, editor.text.toString())
        assertNull(service.panel)
        press(Action.Control(Command.CALENDAR))
        click(input, "calendar-time-zones-tab")
        // The zone insert must contain "UTC+00:00". The panel closes after each insert.
        click(input, "time-zone-insert")
        assertTrue(editor.text.toString(), editor.text.contains("UTC+00:00"))
        assertNull(service.panel)
    }

    @Test
    fun gamesOpenFromTheMenuAndCloseBackToTyping() {
        // Games open only through this menu id, not a key command. Closing returns to typing with
        // no panel.
        menu(34)
        click(input, "Play Word Scramble")
        click(input, "Close games and return to typing")
        assertNull(service.panel)
    }

    @Test
    fun textCleanupAppliesToTheField() {
        // Spaces sent as SPACE commands leave the double space in place. Cleanup of the current
        // field reduces it to one.
        type("one  two")
        menu(38)
        click(input, "Current field")
        assertEquals("One two", editor.text.toString())
        click(input, "Close")
        assertNull(service.panel)
    }

    @Test
    fun frenchAccentsInsertAndCloseInAFrenchProfile() {
        // The first call opens nothing. After menu(4), the same id opens the accents panel, whose
        // "É" button inserts and closes it.
        menu(39)
        assertNull(service.panel)
        menu(4)
        menu(39)
        click(input, "accents:letter:É")
        assertEquals("É", editor.text.toString())
        assertNull(service.panel)
    }

    @Test
    fun macrosPanelInsertsTheMacroAndCloses() {
        val store = SettingsStore(RuntimeEnvironment.getApplication())
        store.save(store.load().copy(macros = listOf(SavedMacro(id = "brb", trigger = "brb", expansion = "be right back"))))
        // Draining the looper lets the service take in the saved macro before the picker is built.
        ShadowLooper.idleMainLooper()
        press(Action.Control(Command.MACROS))
        click(input, "macro-picker-item-brb")
        assertEquals("be right back", editor.text.toString())
        assertNull(service.panel)
    }

    @Test
    fun dictationPanelOpensFromTheMenuAndCancels() {
        // Dictation opens a DictationPanel from this menu id, and "Cancel" closes it without
        // typing.
        menu(11)
        assertTrue(service.panel is com.braberia.speedkeyboard.speech.DictationPanel)
        click(input, "Cancel")
        assertNull(service.panel)
    }

    @Test
    fun copyPasteSelectAllCopyAllAndSaveAllToNotepad() {
        val app = RuntimeEnvironment.getApplication()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        type("ab")
        press(Action.Control(Command.SELECT_ALL), Action.Control(Command.COPY))
        // Copy keeps the select-all selection at 0 to 2.
        assertEquals(0 to 2, editor.selectionStart to editor.selectionEnd)
        assertEquals("Ab", clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Pasting at the end gives "AbAb", and copy-all then puts all of it on the clipboard.
        press(Action.Control(Command.DOCUMENT_END), Action.Control(Command.PASTE), Action.Control(Command.SELECT_COPY_ALL))
        idle(100)
        assertEquals("AbAb", clipboard.primaryClip!!.getItemAt(0).text.toString())
        press(Action.Control(Command.SELECT_ALL_TO_NOTEPAD))
        val repository = com.braberia.speedkeyboard.notepad.NotepadRepository(app)
        // The repository loads through a callback. The inner await waits for the callback to run,
        // and the outer one retries until the saved draft reads "AbAb".
        await {
            idle(20)
            var text: String? = null
            repository.load { text = it.getOrNull()?.draft?.text }
            await { text }.takeIf { it == "AbAb" }
        }
    }

    /** Records what the service asks of the system about its own window (show or hide). */
    private fun selfRequests(): List<String> {
        // A live list: it keeps filling as the service calls the proxy after this method returns.
        val calls = mutableListOf<String>()
        val type = Class.forName("com.android.internal.inputmethod.IInputMethodPrivilegedOperations")
        // A dynamic proxy over the platform's hidden privileged-operations interface. It records
        // each method name and returns null.
        val ops = java.lang.reflect.Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            calls += method.name
            // If the last argument is a CompletableFuture, it is completed, so a caller waiting on
            // the result does not block.
            @Suppress("UNCHECKED_CAST") (args?.lastOrNull() as? java.util.concurrent.CompletableFuture<Any?>)?.complete(null)
            null
        }
        val holder = InputMethodService::class.java.getDeclaredField("mPrivOps").apply { isAccessible = true }.get(service)
        // Replaces the operations object held in the service's mPrivOps field, so later show and
        // hide requests reach the proxy.
        holder.javaClass.getMethod("set", type).invoke(holder, ops)
        return calls
    }

    @Test
    fun settingsAndRemindersShortcutsLeaveAndTheKeyboardComesBack() {
        val app = RuntimeEnvironment.getApplication()
        val requests = selfRequests()
        // Leaving for reminders asks to hide the keyboard. "Back to keyboard" plus a new
        // onStartInput must then ask to show it.
        press(Action.Control(Command.REMINDERS))
        assertEquals("hideMySoftInput", requests.last())
        val reminders = shadowOf(app).nextStartedActivity
        click(Robolectric.buildActivity(com.braberia.speedkeyboard.reminders.RemindersActivity::class.java, reminders).setup().get().window.decorView, "Back to keyboard")
        service.onStartInput(service.currentInputEditorInfo, false)
        ShadowLooper.idleMainLooper()
        assertEquals("showMySoftInput", requests.last())
        press(Action.Control(Command.SETTINGS))
        assertEquals("hideMySoftInput", requests.last())
        // The settings activity is started from the intent and finished straight away, standing
        // for the user returning.
        Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(app).nextStartedActivity).setup().get().finish()
        ShadowLooper.idleMainLooper()
        service.onStartInput(service.currentInputEditorInfo, false)
        ShadowLooper.idleMainLooper()
        assertEquals("showMySoftInput", requests.last())
        // The learn-speed shortcut follows the same hide, start, finish and show path as settings.
        press(Action.Control(Command.LEARN_SPEED))
        assertEquals("hideMySoftInput", requests.last())
        val learn = shadowOf(app).nextStartedActivity
        assertEquals(com.braberia.speedkeyboard.training.LearnSpeedActivity::class.java.name, learn.component!!.className)
        Robolectric.buildActivity(com.braberia.speedkeyboard.training.LearnSpeedActivity::class.java, learn).setup().get().finish()
        ShadowLooper.idleMainLooper()
        service.onStartInput(service.currentInputEditorInfo, false)
        ShadowLooper.idleMainLooper()
        assertEquals("showMySoftInput", requests.last())
    }

    @Test
    fun moreActionsFromTheMenuReachPrivateModeTextCleanupAndInFrenchProfilesAccents() {
        // Opens the main menu, then the "More actions" page, whose label can be passed in, and
        // then the named entry.
        fun more(label: String, more: String = "More actions") { press(Action.Control(Command.MENU)); click(service.panel!!, more); click(service.panel!!, label) }
        more("Private")
        assertTrue(SettingsStore(RuntimeEnvironment.getApplication()).load().options.privateMode)
        more("Exit private")
        assertFalse(SettingsStore(RuntimeEnvironment.getApplication()).load().options.privateMode)
        more("Text cleanup")
        assertTrue(service.panel is com.braberia.speedkeyboard.runtime.TextCleanupPanel)
        // After menu(4), the menu labels are French, so the helper is given "Plus d’actions" to
        // reach the accents entry.
        menu(4)
        more("Accents", "Plus d’actions")
        assertTrue(service.panel is com.braberia.speedkeyboard.accents.FrenchAccentsPanel)
    }

    @Test
    fun bundledEnglishAndFrenchDictionariesCompleteTheWord() {
        // "the" is capitalized at the field start. Picking the completion adds a trailing space.
        type("the helicopt")
        click(input, "helicopter")
        assertEquals("The helicopter ", editor.text.toString())
        menu(4)
        // "bonjour" follows a space, not a sentence end, so it stays lowercase.
        type("bonjou")
        click(input, "bonjour")
        assertEquals("The helicopter bonjour ", editor.text.toString())
    }

    @Test
    fun romanizationProfileOffersHangulForTheWord() {
        val store = SettingsStore(RuntimeEnvironment.getApplication())
        val settings = store.load()
        // Sets the active profile's conversion to "romanization-hangul" and saves it. Draining the
        // looper lets the service load the change before typing.
        store.save(settings.copy(configuration = settings.configuration.update(settings.configuration.active.copy(conversion = "romanization-hangul"))))
        ShadowLooper.idleMainLooper()
        type("hangeul")
        // The strip offers the converted word, and picking it inserts it followed by a space.
        click(input, "한글")
        assertEquals("한글 ", editor.text.toString())
    }
}
