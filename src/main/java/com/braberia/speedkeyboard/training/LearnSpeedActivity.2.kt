package com.braberia.speedkeyboard.training

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.training.GuidedAttempt
import com.braberia.speedkeyboard.core.training.GuidedCourse
import com.braberia.speedkeyboard.core.training.LearningOverview
import com.braberia.speedkeyboard.core.training.OptionalPractice
import com.braberia.speedkeyboard.core.training.ShortcutCourse
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.settings.SafeInsets

/**
 * Hosts the Learn Speed screens. Each screen rebuilds the whole content view, so the previous
 * screen's views, animations and keyboard are stopped and dropped first. The screen field names
 * the one showing, such as "home", "free" or "shortcuts".
 */
class LearnSpeedActivity : Activity() {
    private var settings = AppSettings()
    private var saved = LearnProgressStore.Progress()
    private lateinit var course: GuidedCourse
    private var screen = "home"
    private var attempt: GuidedAttempt? = null
    private var freePractice: OptionalPractice? = null
    private var freeEditor: EditText? = null
    private var demo: LearnGestureView? = null
    private var tourView: ToolTourView? = null
    private var keyboard: KeyboardSurface? = null
    private var shortcutCue: KeyboardSurface.PracticeCue? = null
    private var shortcutHost: TrainingKeyboardHost? = null
    private var shortcutContinue: View? = null
    private var backgrounded = false
    private lateinit var column: LinearLayout
    private var feedback: TextView? = null
    private var input: TextView? = null
    private var hint: TextView? = null
    private var advance: Button? = null
    private var practiceAgain: Button? = null
    private val practiceSupportRows = mutableListOf<View>()
    private var directionHost: LinearLayout? = null
    private var currentDirection: GuidedCourse.Route? = null
    private var shift = false
    private var caps = false
    private val muted = LearnLessonUi.muted
    private val canvas = LearnLessonUi.canvas

    private fun base(title: String, withKeyboard: Boolean = false) {
        // This must run before the views are replaced. The editor is still attached then, so its
        // window token can still be used to hide the soft keyboard.
        discardFreeEditor()
        tourView?.stop(); tourView = null; closeShortcutTool(); demo?.stop(); demo = null; keyboard?.cancelAll(); keyboard = null
        shortcutCue = null; shortcutHost = null; shortcutContinue = null; feedback = null
        input = null; hint = null; advance = null; practiceAgain = null; practiceSupportRows.clear(); directionHost = null; currentDirection = null
        column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(6), dp(14), dp(6)); setBackgroundColor(canvas) }
        // An empty title adds no heading. The free-typing and shortcut screens pass "" and add
        // their own header.
        if (title.isNotEmpty()) body(title, 26f).apply {
            typeface = Typeface.DEFAULT_BOLD
            if (Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
            contentDescription = title
        }
        // With a keyboard, the caller sets the content view itself. freeTyping does this so it can
        // pass its own SafeInsets option.
        if (!withKeyboard) {
            setContentView(ScrollView(this).apply {
                isFillViewport = true; setBackgroundColor(canvas); addView(column)
                SafeInsets.apply(this)
            })
        }
    }

    private fun home() {
        discardFreeEditor()
        // This repeats the teardown in base() but also clears attempt and freePractice. Home uses
        // its own overview view instead of the shared column.
        tourView?.stop(); tourView = null; closeShortcutTool(); attempt = null; freePractice = null; screen = "home"; demo?.stop(); demo = null; keyboard?.cancelAll(); keyboard = null
        shortcutCue = null; shortcutHost = null; shortcutContinue = null; feedback = null
        input = null; hint = null; advance = null; practiceAgain = null; practiceSupportRows.clear(); directionHost = null; currentDirection = null
        setContentView(ScrollView(this).apply {
            isFillViewport = true; setBackgroundColor(canvas); addView(LearnOverviewView(this@LearnSpeedActivity, settings.configuration.active.name,
                course.lessons.map { frLabel(this@LearnSpeedActivity, it.title) },
                LearningOverview(saved.lesson, saved.stage, saved.completed, course.lessons.map { it.unavailable == null }), settings.options.privateMode, { finish() },
                { lesson, step -> openLesson(lesson, step) }, { progressPage() }, { startActivity(Intent(this@LearnSpeedActivity, TrainingActivity::class.java)) }, { referencePage() },
                { startActivity(Intent(this@LearnSpeedActivity, OptionalLessonsActivity::class.java)) },
                { freeTyping() }, { shortcutList() }))
            SafeInsets.apply(this)
        })
    }

    private fun freeTyping() {
        // In private mode the request is ignored and the current screen stays as it is.
        if (settings.options.privateMode) return
        attempt = null; screen = "free"; shift = false; caps = false; freePractice = null
        base("", true)
        setContentView(ScrollView(this).apply { isFillViewport = true; setBackgroundColor(canvas); addView(column); SafeInsets.apply(this, true) })
        actionRow(
            button(frLabel(this, "‹ Learn Speed")) { home() },
            button(frLabel(this, "Clear practice")) { freeTyping() }
        )
        body(frLabel(this, "Typing practice"), 22f).typeface = Typeface.DEFAULT_BOLD
        body(
            if (InterfaceText.language(this) == "fr")
                "Texte temporaire, non enregistré. Suggestions et correction normales. Copier partage le texte avec le presse-papiers Android. IA et voix désactivées ici. 256 caractères maximum."
            else
                "Temporary text, not saved. Normal suggestions and correction. Copy shares text with the Android clipboard. AI and voice are disabled here. Up to 256 characters.",
            13f, muted
        )
        val editor = EditText(this).apply {
            id = 5460043
            tag = "free-practice-input"
            contentDescription = frLabel(this, "Typing practice")
            textSize = 22f
            minLines = 4
            gravity = Gravity.TOP or Gravity.START
            background = card()
            setPadding(dp(12), dp(10), dp(12), dp(10))
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                android.text.InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or
                android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            imeOptions = android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI or
                // Asks the input method not to learn from what is typed here, in line with the
                // text being temporary.
                android.view.inputmethod.EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING or
                android.view.inputmethod.EditorInfo.IME_ACTION_NONE
            privateImeOptions = "speedkeyboard.disposable-practice.v1"
            // Matches the 256-character limit promised in the help text above.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(256))
            // Instance state is not saved, so the text is not restored if the activity is
            // recreated.
            isSaveEnabled = false
            isSaveFromParentEnabled = false
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
        freeEditor = editor
        input = editor
        column.addView(editor, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        // Resizing lets the window shrink above the soft keyboard so the field stays in view.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Focus the field now and ask for the keyboard once the view has been posted,
        // as long as this editor is still the visible free-typing field.
        editor.requestFocus()
        editor.post {
            // The identity check matters because Clear builds a new editor. A runnable queued for
            // the old one must not raise the keyboard for it, and the same applies after leaving
            // the screen or going to the background.
            if (screen != "free" || backgrounded || freeEditor !== editor) return@post
            val manager = getSystemService(InputMethodManager::class.java)
            manager.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun discardFreeEditor() {
        freeEditor?.run {
            // The text is emptied before the reference is dropped, so nothing typed outlives the
            // screen.
            setText("")
            getSystemService(InputMethodManager::class.java)
                .hideSoftInputFromWindow(windowToken, 0)
            clearFocus()
        }
        freeEditor = null
    }

    private fun shortcutList() {
        if (settings.options.privateMode) return
        screen = "shortcuts"; attempt = null; freePractice = null; base("")
        val fr = InterfaceText.language(this) == "fr"
        button(if (fr) "‹ Apprendre Speed" else "‹ Learn Speed") { home() }
        body(if (fr) "Les gestes des outils" else "Tool shortcut practice", 24f)
        body(
            if (fr) "Choisissez une action, regardez son geste puis essayez-le. Les outils s’ouvrent pour vous entraîner. Enregistrer ou modifier nécessite leurs commandes. Aucun texte n’est inséré dans une autre application."
            else "Choose an action, see its gesture, then try it. Tools open for practice. Saving or changing anything requires using the tool’s own controls. No text is inserted into another app.",
            14f, muted
        )
        ShortcutCourse.skills.forEachIndexed { index, skill ->
            button(if (fr) skill.fr else skill.en) { shortcutPractice(index) }.tag = "shortcut:${skill.command}"
        }
        body(
            if (fr) "Redimensionner : dans le clavier réel, glissez vers le haut/bas depuis la touche main. Les affectations personnalisées et la disposition Zoom peuvent modifier les raccourcis disponibles."
            else "Resize: on the real keyboard, slide up/down from the hand key. Custom assignments and Zoom layout can change the available shortcuts.",
            14f, muted
        )
    }

}
