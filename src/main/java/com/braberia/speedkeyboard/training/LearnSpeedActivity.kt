/*
 * Runs the Learn Speed training screens. Settings and stored lesson progress are loaded on one
 * background worker. Each screen is then built in code into a shared column, and actions from an
 * on-screen KeyboardSurface are routed into guided exercises, tool-shortcut practice, a
 * numbers-switch drill or tool tours. The fields screen, lesson, stage, attempt and saved hold the
 * shared state, and every screen builder first tears the previous screen down through base or
 * home. Progress is written by checkpoint on the worker, tagged with the store generation captured
 * at load. Handlers drop input while backgrounded, while settings reload, or once that generation
 * no longer matches the store's.
 */
package com.braberia.speedkeyboard.training

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.SavedMacro
import com.braberia.speedkeyboard.core.training.GuidedAttempt
import com.braberia.speedkeyboard.core.training.GuidedCourse
import com.braberia.speedkeyboard.core.training.LearningOverview
import com.braberia.speedkeyboard.core.training.NumbersSwitchPractice
import com.braberia.speedkeyboard.core.training.OptionalPractice
import com.braberia.speedkeyboard.core.training.ShortcutCourse
import com.braberia.speedkeyboard.core.training.ToolTours
import com.braberia.speedkeyboard.emoji.SymbolPanel
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.notepad.NotepadPanel
import com.braberia.speedkeyboard.preview.PreviewAccountActivity
import com.braberia.speedkeyboard.reminders.RemindersActivity
import com.braberia.speedkeyboard.runtime.CalculatorPanel
import com.braberia.speedkeyboard.runtime.CalendarPanel
import com.braberia.speedkeyboard.runtime.KeyboardActionPanel
import com.braberia.speedkeyboard.runtime.MacroPickerPanel
import com.braberia.speedkeyboard.settings.SafeInsets
import com.braberia.speedkeyboard.settings.SettingsActivity
import com.braberia.speedkeyboard.settings.SettingsShortcutNavigation
import com.braberia.speedkeyboard.settings.SettingsStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Only one screen is live at a time. Most callbacks re-check screen, backgrounded,
 * settingsRefreshing and the store generation before acting, because views from a replaced screen
 * can still deliver clicks or keyboard actions.
 */
class LearnSpeedActivity : Activity() {

    /**
     * Replaced by base on every screen build. Helpers such as body, button and actionRow always
     * append to whichever column is current, so a screen must call base (or home) before adding
     * views.
     */
    private lateinit var column: LinearLayout
    /**
     * Holds the settings as normalised by GuidedCourse (next.settings). Lesson routes, the
     * keyboard surfaces and the private-mode checks all read this copy.
     */
    private var settings = AppSettings()
    /**
     * Holds the settings exactly as loaded from SettingsStore. They are only used to fill the
     * phrase and macro pickers opened from shortcut practice.
     */
    private var toolSettings = AppSettings()
    /**
     * Holds the in-memory progress record that checkpoint writes. In private mode it is a blank
     * Progress, because loadSettings skips the store read and checkpoint refuses to save.
     */
    private var saved = LearnProgressStore.Progress()
    private lateinit var course: GuidedCourse
    /**
     * Index into course.lessons. Each lesson also owns bit (1 shl lesson) in the completed,
     * independent and practise masks; for example, lesson 3 uses bit 8.
     */
    private var lesson = 0
    /**
     * Runs from 0 to 4. Stage 0 is the watch or intro page, stages 1 to 3 run exercises[stage -
     * 1], and 4 marks the lesson complete; openLesson clamps entry to 0..3.
     */
    private var stage = 0
    /**
     * Holds the exercise in progress. It is kept across a settings reload or a resume so that
     * exercise() can rebuild the screen without losing typed text, and it is cleared whenever a
     * new step or screen starts.
     */
    private var attempt: GuidedAttempt? = null
    private var feedback: TextView? = null
    private var input: TextView? = null
    private var demo: LearnGestureView? = null
    private var tourView: ToolTourView? = null
    private var loaded = false
    /**
     * Starts true so that no handler acts before the first load finishes. loadSettings sets it
     * again on every reload and clears it only when a result is applied.
     */
    private var settingsRefreshing = true
    /**
     * Incremented for each loadSettings call. A result is applied only if its ticket is still the
     * latest, so an older, slower load cannot overwrite a newer one.
     */
    private var settingsLoadTicket = 0L
    /**
     * The LearnProgressStore generation the current course and progress were read under. Comparing
     * it with LearnProgressStore.generation() tells handlers whether the store has moved on since
     * then.
     */
    private var generation = 0L
    /**
     * Names the live screen. The values used are home, reference, free, shortcuts, shortcut,
     * shortcut-watch, shortcut-progress, tool-tour, tour-completed, watch, numbers-switch,
     * exercise, complete and progress. Handlers and checkpoint branch on it.
     */
    private var screen = "home"
    private var referenceFrench = false
    /**
     * Set from the saved instance state. It makes the first applied load reopen the reference page
     * instead of home, and is then cleared.
     */
    private var restoreReference = false
    /**
     * Gates the numbers lesson. While it is false, both watch and exercise redirect to
     * numbersIntro; openLesson and a retake reset it.
     */
    private var numbersSwitchPassed = false
    /**
     * Locked capitals. This stays set after a letter is typed, unlike shift.
     */
    private var caps = false
    /**
     * One-shot capital. handle clears it after the next text containing a letter.
     */
    private var shift = false
    private var savingFailed = false
    private var backgrounded = false
    private var keyboard: KeyboardSurface? = null
    private var gestureDialog: AlertDialog? = null
    private var currentDirection: GuidedCourse.Route? = null
    private var hint: TextView? = null
    private var advance: Button? = null
    private var practiceAgain: Button? = null
    private var freeEditor: EditText? = null
    private var freePractice: OptionalPractice? = null
    private var directionHost: LinearLayout? = null
    private var shortcutHost: TrainingKeyboardHost? = null
    private var shortcutCue: KeyboardSurface.PracticeCue? = null
    private var shortcutTool: View? = null
    private var shortcutContinue: View? = null
    /**
     * Keys are fingerprint/lesson/route. Each route is auto-demonstrated once per activity
     * instance; a retake clears the set so the demonstrations play again.
     */
    private val seenDirections = mutableSetOf<String>()
    /**
     * Holds the replay/try and hint/directions rows of an exercise, which showPracticeSuccess
     * hides once the attempt is complete.
     */
    private val practiceSupportRows = mutableListOf<View>()
    private val ink = LearnLessonUi.ink
    private val muted = LearnLessonUi.muted
    private val blue = LearnLessonUi.blue
    private val errorRed = Color.rgb(180, 35, 24)
    private val canvas = LearnLessonUi.canvas
    private val pale = LearnLessonUi.pale

    /**
     * The reference language comes from the saved state when there is one, otherwise from the
     * interface language. A plain loading label stays on screen until the first load replaces it.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        SafeInsets.configureWindow(this)
        referenceFrench = state?.getBoolean("reference_french") ?: (InterfaceText.language(this) == "fr")
        restoreReference = state?.getBoolean("reference_open", false) == true
        setContentView(TextView(this).apply { text = frLabel(this, "Loading Learn Speed…"); textSize = 18f })
        loadSettings(true)
    }

    /**
     * Reloads only after the first load has succeeded; onCreate already started the initial load.
     * backgrounded is cleared first so that the resume branch of loadSettings restores the screen.
     */
    override fun onResume() {
        super.onResume()
        backgrounded = false
        if (loaded) loadSettings(false)
    }

    /**
     * Loads settings and progress on the worker, then applies them on the UI thread. When nothing
     * relevant changed since the last load (and this is not the initial load), the current screen
     * is kept and only re-enabled. Otherwise saved is replaced and the app returns to home or the
     * reference page.
     */
    private fun loadSettings(initial: Boolean) {
        settingsRefreshing = true
        // Claims a new ticket. Any result from an earlier call still in flight is discarded when
        // it arrives.
        val loadTicket = ++settingsLoadTicket
        worker.execute {
            // The generation is read before and after the store read. If a write lands in between,
            // the two reads differ and the whole load is repeated.
            val loadGeneration = LearnProgressStore.generation()
            val result = runCatching {
                val fresh = SettingsStore(this).load()
                val next = GuidedCourse(fresh)
                // In private mode the stored progress is not read at all, and the screens start
                // from a blank record.
                val progress = if (fresh.options.privateMode) {
                    LearnProgressStore.Progress()
                } else {
                    LearnProgressStore(this).read(next.fingerprint)
                }
                Triple(fresh, next, progress)
            }
            val currentGeneration = LearnProgressStore.generation()
            runOnUiThread {
                // Results that arrive after the activity is closing, or that a newer loadSettings
                // call has superseded, are ignored.
                if (isDestroyed || isFinishing || loadTicket != settingsLoadTicket) return@runOnUiThread
                // Progress was written while loading; read everything again.
                if (loadGeneration != currentGeneration ||
                    currentGeneration != LearnProgressStore.generation()
                ) {
                    // Retries with the same initial flag, so a first load that raced a write still
                    // ends on home or the reference page.
                    loadSettings(initial)
                    return@runOnUiThread
                }
                result.onSuccess { (fresh, next, progress) ->
                    val changed =
                        !loaded || course.fingerprint != next.fingerprint ||
                            generation != currentGeneration ||
                            settings.options.privateMode != fresh.options.privateMode
                    toolSettings = fresh
                    settings = next.settings
                    course = next
                    generation = currentGeneration
                    loaded = true
                    settingsRefreshing = false
                    if (initial || changed) {
                        // Captured before saved and screen change. A reload that happens on the
                        // reference page stays there rather than jumping to home.
                        val keepReference = screen == "reference" || restoreReference
                        saved = progress
                        attempt = null
                        restoreReference = false
                        if (keepReference) referencePage() else home()
                    } else {
                        // Resume path, undoing onPause. The new settings are applied to the live
                        // surface, the paused attempt and keyboard are re-enabled, and any cue or
                        // hint that onPause removed is restored.
                        keyboard?.applySettings(settings)
                        if (!backgrounded) {
                            // onPause stopped the tour view, so the tour page is rebuilt at the
                            // same intro/guide position.
                            if (screen == "tool-tour") showToolTour(stage == 0)
                            attempt?.paused = false
                            // The keyboard stays disabled when the attempt is already complete.
                            // When there is no attempt, the comparison is true and the keyboard is
                            // enabled.
                            keyboard?.isEnabled = attempt?.complete != true
                            if (screen == "shortcut" || screen == "numbers-switch") keyboard?.practiceCue = shortcutCue
                            // Mirrors when exercise shows hints: always on stage 1, and on later
                            // stages only once a hint has been used.
                            if (screen == "exercise" && attempt?.complete != true) {
                                if (
                                    stage == 1 ||
                                    attempt?.usedHint == true
                                ) {
                                    showHint(false)
                                }
                            }
                        }
                    }
                }
                // A failed read changes nothing. The dialog offers only Close, which finishes the
                // activity.
                result.onFailure {
                    AlertDialog.Builder(this)
                        .setTitle(frLabel(this, "Learning could not be opened"))
                        .setMessage(
                            frLabel(this,
                                "Your keyboard settings could not be read. No settings or progress were changed. Try opening Learn Speed again.",
                            ),
                        )
                        .setPositiveButton(frLabel(this, "Close")) { _, _ -> finish() }
                        .show()
                }
            }
        }
    }

    /**
     * backgrounded is set first so that callbacks fired while tearing down are ignored. Running
     * animations, open tools and dialogs are stopped, an unfinished attempt is paused and the
     * keyboard is disabled, then the current progress is saved.
     */
    override fun onPause() {
        backgrounded = true
        tourView?.stop()
        closeShortcutTool()
        gestureDialog?.dismiss()
        demo?.stop()
        keyboard?.stopPracticeReplay()
        keyboard?.cancelAll()
        keyboard?.practiceCue = null
        attempt?.let { if (!it.complete) it.paused = true }
        keyboard?.isEnabled = false
        checkpoint()
        super.onPause()
    }

    /**
     * The free-typing text is wiped before the views go away. Tools and animations are stopped
     * just as in onPause.
     */
    override fun onDestroy() {
        discardFreeEditor()
        tourView?.stop()
        closeShortcutTool()
        gestureDialog?.dismiss()
        demo?.stop()
        keyboard?.cancelAll()
        super.onDestroy()
    }

    @Deprecated("Android compatibility")
    override fun onBackPressed() {
        // An open tool panel closes first. Back leaves the activity only from home; from any other
        // screen it saves the position and returns home.
        when {
            shortcutTool != null -> closeShortcutTool()
            screen == "home" -> super.onBackPressed()
            else -> { checkpoint(); home() }
        }
    }

    /** Leaving a temporary task opened from the keyboard tells the keyboard and removes the task. */
    override fun finish() {
        SettingsShortcutNavigation.returningToKeyboard(intent, isTaskRoot)
        if (SettingsShortcutNavigation.removeTemporaryTask(intent, isTaskRoot)) finishAndRemoveTask() else super.finish()
    }

    /**
     * Only the reference page and its language survive recreation. Every other screen is rebuilt
     * from stored progress through home after the load.
     */
    override fun onSaveInstanceState(state: Bundle) {
        state.putBoolean("reference_open", screen == "reference")
        state.putBoolean("reference_french", referenceFrench)
        super.onSaveInstanceState(state)
    }

    /**
     * Converts dp to pixels, truncating the fraction. For example, 8 at density 2.75 gives 22.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun card(color: Int = Color.WHITE) = LearnLessonUi.card(this, color)

    /**
     * Adds the text to the current column at full width and wraps its height. It returns the view
     * so callers can tag or restyle it.
     */
    private fun body(textValue: String, size: Float = 16f, color: Int = ink) = LearnLessonUi.text(this, textValue, size, color).also { column.addView(it, LinearLayout.LayoutParams(-1, -2)) }

    /**
     * Appends the button to the column straight away. actionRow may later move it into a shared
     * row.
     */
    private fun button(textValue: String, primary: Boolean = false, continueAction: Boolean = false, action: () -> Unit) = LearnLessonUi.styledButton(this, textValue, primary, continueAction, action).also { column.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8); bottomMargin = dp(3) }) }

    /**
     * Both views are detached from the column first. Android allows a view only one parent, so
     * adding them to the row while they are still in the column would throw.
     */
    private fun actionRow(first: View, second: View) {
        column.removeView(first)
        column.removeView(second)
        column.addView(
            LearnLessonUi.actionRow(this, first, second),
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(8); bottomMargin = dp(4)
            },
        )
    }

    /**
     * Builds the back button, the lesson title and the stage progress strip for the current lesson
     * and stage.
     */
    private fun lessonHeader(practice: Boolean) {
        column.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            // The back arrow saves the current position before returning home.
            addView(LearnLessonUi.button(this@LearnSpeedActivity, "‹") { checkpoint(); home() }.apply {
                contentDescription = frLabel(this, "Save place and return")
                setPadding(0, 0, 0, 0)
            }, LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(LearnLessonUi.text(this@LearnSpeedActivity, frLabel(this@LearnSpeedActivity, course.lessons[lesson].title), 19f).apply {
                typeface = Typeface.DEFAULT_BOLD
                setPadding(dp(10), 0, dp(6), 0)
                if (Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // Large text or narrow screens: the title gets its own row.
            if (resources.configuration.fontScale >= 1.4f || resources.configuration.screenWidthDp < 360) {
                val title = getChildAt(1)
                removeView(title)
                this@LearnSpeedActivity.column.addView(title, LinearLayout.LayoutParams(-1, -2))
            }
        }, LinearLayout.LayoutParams(-1, -2))
        // The progress strip labels the final stage differently for the shortcuts lesson than for
        // typing lessons.
        column.addView(
            LearnLessonUi.progress(
                this,
                stage,
                if (course.lessons[lesson].id == "shortcuts") "Try on your own" else "Everyday typing",
            ),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6); bottomMargin = dp(4) },
        )
    }

    companion object {
        /**
         * A single thread runs loads, saves and clears in the order they were queued. A checkpoint
         * queued before a reload or a clear is therefore finished before that later task reads or
         * clears the store.
         */
        private val worker: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * Handles actions in the numbers-switch drill. Only a Numeric control action counts, and
         * only until the drill is complete. The practice's numeric flag is copied to the keyboard
         * so the surface shows the layer the drill expects.
         */
        private fun numbersIntroAccept(
            activity: LearnSpeedActivity,
            practice: NumbersSwitchPractice,
            instruction: TextView,
            route: TextView,
            proceed: Button,
            fr: Boolean,
            action: Action,
        ) {
            // Ignore actions once the numbers-switch screen is no longer live.
            if (
                activity.screen != "numbers-switch" ||
                activity.backgrounded ||
                activity.settings.options.privateMode ||
                activity.generation != LearnProgressStore.generation()
            ) return

            // Any other action, including typed text, is ignored on this screen.
            if (action == Action.Control(Command.NUMERIC) && !practice.complete) {
                practice.toggle()
                activity.keyboard?.numeric = practice.numeric
                numbersIntroRefresh(instruction, practice, activity, route, proceed, fr)
            }
        }

        /**
         * A settings change on the drill surface whose wideSwapped option differs from the
         * activity's is counted as a Numeric switch.
         */
        private fun numbersIntroSettingsChanged(
            activity: LearnSpeedActivity,
            surface: KeyboardSurface,
            practice: NumbersSwitchPractice,
            instruction: TextView,
            route: TextView,
            proceed: Button,
            fr: Boolean,
            fresh: AppSettings,
        ) {
            // A changed wide-swap option is treated as a numeric switch.
            if (
                fresh.options.wideSwapped !=
                activity.settings.options.wideSwapped
            ) {
                numbersIntroAccept(
                    activity,
                    practice,
                    instruction,
                    route,
                    proceed,
                    fr,
                    Action.Control(Command.NUMERIC),
                )
            }
            // The revised settings are adopted only if they produce the same course fingerprint.
            // Otherwise the surface is put back on the activity's settings, so the drill keeps its
            // key assignments.
            val revised = GuidedCourse(fresh)
            if (revised.fingerprint == activity.course.fingerprint) {
                activity.settings = revised.settings
                activity.course = revised
            }
            surface.applySettings(activity.settings)
            numbersIntroRefresh(instruction, practice, activity, route, proceed, fr)
        }

        /**
         * Redraws the drill for its three states: on letters, on numbers, or complete. It also
         * sets the keyboard cue and enables Continue only once both switches are done.
         */
        private fun numbersIntroRefresh(
            instruction: TextView,
            practice: NumbersSwitchPractice,
            activity: LearnSpeedActivity,
            route: TextView,
            proceed: Button,
            french: Boolean,
        ) {
            // complete is checked first because the practice can be complete while its numeric
            // flag is still set.
            instruction.text = when {
                practice.complete ->
                    if (french) "Vous avez changé de mode dans les deux sens. Continuez quand vous êtes prêt."
                    else "You switched both ways. Continue when ready."
                practice.numeric ->
                    if (french) "Utilisez maintenant le geste indiqué pour revenir aux lettres."
                    else "Now use the shown gesture to return to letters."
                else ->
                    if (french) "Utilisez le geste indiqué sur ce clavier pour afficher les nombres."
                    else "Use the shown gesture on this keyboard to open numbers."
            }
            val accent = when {
                practice.complete -> Color.rgb(8, 116, 67)
                practice.numeric -> activity.blue
                else -> activity.ink
            }
            instruction.setTextColor(accent)
            instruction.typeface =
                if (practice.numeric || practice.complete) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            route.setTextColor(if (practice.numeric || practice.complete) accent else activity.muted)
            route.typeface = if (practice.numeric && !practice.complete) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            // Looks up the Numeric route from the layer the practice is currently on. When no
            // route is assigned, a Settings hint is shown instead and no cue is set.
            val routeValue = activity.course.routeFor(Command.NUMERIC, practice.numeric)
            route.text = routeValue?.instruction
                ?: if (french) "Ce changement n’est pas attribué. Vérifiez les affectations dans les paramètres."
                else "This switch is not mapped. Review the keyboard assignments in Settings."
            // The cue is dropped once the drill is complete or when the route's key is not visible
            // on the surface. shortcutCue is kept so loadSettings can restore it after a pause.
            activity.shortcutCue = (
                routeValue
                    ?.takeUnless { practice.complete }
                    ?.takeIf { it.visibleOnSurface }
                    ?.let { KeyboardSurface.PracticeCue(it.key, it.gesture, it.numeric) }
            )
            activity.keyboard?.practiceCue = activity.shortcutCue
            proceed.isEnabled = practice.complete
        }
    }

    /**
     * Clears every per-screen reference and stops animations and tools, then starts a fresh column
     * with an optional bold heading. It leaves screen and attempt to the caller. When withKeyboard
     * is true, the caller sets the content view itself, usually a TrainingKeyboardHost.
     */
    private fun base(title: String, withKeyboard: Boolean = false) {
        discardFreeEditor()
        tourView?.stop(); tourView = null; closeShortcutTool(); demo?.stop(); demo = null; keyboard?.cancelAll(); keyboard = null
        shortcutCue = null; shortcutHost = null; shortcutContinue = null; feedback = null
        input = null; hint = null; advance = null; practiceAgain = null; practiceSupportRows.clear(); directionHost = null; currentDirection = null
        column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(6), dp(14), dp(6)); setBackgroundColor(canvas) }
        if (title.isNotEmpty()) body(title, 26f).apply {
            typeface = Typeface.DEFAULT_BOLD
            if (Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
            contentDescription = title
        }
        if (!withKeyboard) {
            setContentView(ScrollView(this).apply {
                isFillViewport = true; setBackgroundColor(canvas); addView(column)
                SafeInsets.apply(this)
            })
        }
    }

    /**
     * Resets the same per-screen state as base, and also drops the attempt and free practice. It
     * then shows the overview, whose callbacks open lessons, progress, games, the reference,
     * optional lessons, free typing or the shortcut list.
     */
    private fun home() {
        discardFreeEditor()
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

    /**
     * Private mode leaves this screen unreachable. The text typed here belongs only to the
     * EditText; it is never tied to the attempt or the saved progress.
     */
    private fun freeTyping() {
        if (settings.options.privateMode) return
        attempt = null; screen = "free"; shift = false; caps = false; freePractice = null
        base("", true)
        // A scroll view is set here because base was called with a keyboard flag but no keyboard
        // surface is used; the system input method supplies the keys.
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
                android.view.inputmethod.EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING or
                android.view.inputmethod.EditorInfo.IME_ACTION_NONE
            privateImeOptions = "speedkeyboard.disposable-practice.v1"
            // Caps input at 256 characters, matching the limit stated in the description above.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(256))
            // The text is kept out of saved instance state and autofill, so it lives only while
            // this editor is shown.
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
        // The window resizes around the system keyboard so the field stays visible.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Focus the field now and ask for the keyboard once the view has been posted,
        // as long as this editor is still the visible free-typing field.
        editor.requestFocus()
        editor.post {
            // The post may run after the user has left this screen or been backgrounded. The
            // identity check stops a stale editor from raising the keyboard.
            if (screen != "free" || backgrounded || freeEditor !== editor) return@post
            val manager = getSystemService(InputMethodManager::class.java)
            manager?.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Empties and unfocuses the free-typing field and hides the system keyboard before the
     * reference is dropped. base and home call it on every screen change.
     */
    private fun discardFreeEditor() {
        freeEditor?.run {
            setText("")
            getSystemService(InputMethodManager::class.java)
                ?.hideSoftInputFromWindow(windowToken, 0)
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
        // One button per ShortcutCourse skill. The tag carries the command name so each button can
        // be identified.
        ShortcutCourse.skills.forEachIndexed { index, skill ->
            button(if (fr) skill.fr else skill.en) { shortcutPractice(index) }.tag = "shortcut:${skill.command}"
        }
        body(
            if (fr) "Redimensionner : dans le clavier réel, glissez vers le haut/bas depuis la touche main. Les affectations personnalisées et la disposition Zoom peuvent modifier les raccourcis disponibles."
            else "Resize: on the real keyboard, slide up/down from the hand key. Custom assignments and Zoom layout can change the available shortcuts.",
            14f, muted
        )
    }

    /**
     * Practises one tool shortcut. When guided is true, this is a round of the shortcuts lesson:
     * Continue waits for a correct gesture and walks through every skill that has a route.
     * Otherwise it is a free pick from the shortcut list, with Next action and Finish buttons.
     */
    private fun shortcutPractice(index: Int, guided: Boolean = false) {
        if (settings.options.privateMode) return
        val item = ShortcutCourse.skills[index]
        // The route depends on the current key assignments. When it is null, the page ends with a
        // message and no keyboard.
        val route = ShortcutCourse.route(item, settings)
        val fr = InterfaceText.language(this) == "fr"
        screen = "shortcut"
        attempt = null
        freePractice = null
        base("", true)
        val header = button("‹ Actions · ${if (fr) item.fr else item.en}") {
            if (guided) home() else shortcutList()
        }.apply { tag = "shortcut-compact-header" }
        if (guided) {
            // Positions are counted among routed skills only. For example, if skills 0, 2 and 3
            // have routes and index is 2, this shows "Action 2 of 3".
            val available = ShortcutCourse.skills.indices.filter { ShortcutCourse.route(ShortcutCourse.skills[it], settings) != null }
            val place = available.indexOf(index) + 1
            body(if (fr) "Action $place sur ${available.size}" else "Action $place of ${available.size}", 13f, muted)
        }
        val help = button(if (fr) "Aide" else "Help") {
            AlertDialog.Builder(this)
                .setTitle(if (fr) item.fr else item.en)
                .setMessage(if (fr) item.aide else item.help)
                .setPositiveButton("OK", null)
                .show()
        }
        actionRow(header, help)
        if (route == null) {
            body(if (fr) "Aucun geste disponible dans votre profil actuel. Retrouvez cet outil dans Actions du clavier, ou vérifiez vos affectations dans Paramètres. Aucun réglage n’a été changé." else "No gesture is available in your current profile. Find this tool in Keyboard actions, or review your assignments in Settings. No setting has been changed.", 16f)
            val scroll = ScrollView(this).apply {
                addView(column)
            }
            SafeInsets.apply(scroll)
            setContentView(scroll)
            return
        }
        // French wording for each drag direction. The English text uses route.instruction
        // unchanged, except for the Hold case.
        val directions = if (fr) mapOf(Direction.N to "en haut", Direction.NE to "en diagonale haut-droite", Direction.E to "à droite", Direction.SE to "en diagonale bas-droite", Direction.S to "en bas", Direction.SW to "en diagonale bas-gauche", Direction.W to "à gauche", Direction.NW to "en diagonale haut-gauche") else emptyMap()
        val key = if (fr) when (route.keyLabel) { "Hand" -> "la main"; "Enter" -> "Entrée"; "Space" -> "Espace"; "Delete" -> "Supprimer"; else -> route.keyLabel } else route.keyLabel
        val instruction = if (fr) when (val gesture = route.gesture) {
            Gesture.Tap -> "Touchez $key."
            Gesture.Hold -> "Maintenez $key, puis levez le doigt."
            is Gesture.Drag -> "Partez de $key, glissez ${directions[gesture.direction]}, puis levez."
            is Gesture.Return -> "Partez de $key, glissez ${directions[gesture.direction]}, revenez sur la touche puis levez."
            else -> route.instruction
        } else if (route.gesture == Gesture.Hold) "Hold $key, then lift." else route.instruction
        // Guided stages 2 and 3 show neither the written instruction nor the on-key cue, so the
        // gesture must be recalled.
        if (!guided || stage == 1) {
            body(instruction, 16f, blue).tag = "shortcut-instruction"
        }
        feedback = body(if (fr) "Essayez le geste ci-dessous." else "Try the gesture below.", 14f).apply { tag = "shortcut-feedback" }
        var recognised = false
        var next: TextView? = null
        // Checked against every keyboard action. While a tool panel is open, input goes to that
        // panel. Otherwise a match enables Continue and opens the matching tool, and in guided
        // mode a miss marks this lesson for more practice.
        fun accept(action: Action) {
            if (screen == "shortcut" && !backgrounded && !settingsRefreshing && !settings.options.privateMode && generation == LearnProgressStore.generation()) {
                if (shortcutTool != null) {
                    dispatchShortcutTool(action)
                } else {
                    if (ShortcutCourse.matches(item, action)) {
                        recognised = true
                        next?.isEnabled = true
                    } else if (guided) {
                        // Sets this lesson's practise bit. For example, lesson 5 ORs in 32.
                        saved = saved.copy(practise = saved.practise or (1 shl lesson))
                    }
                    feedback?.text = if (ShortcutCourse.matches(item, action)) { if (fr) "Bien joué !" else "Correct!" } else { if (fr) "Pas encore. Réessayez le geste indiqué." else "Not yet. Try the shown gesture again." }
                    if (ShortcutCourse.matches(item, action)) openShortcutTool(item.command)
                }
            }
        }
        keyboard = KeyboardSurface(this) { action -> accept(action) }.apply {
            applySettings(this@LearnSpeedActivity.settings)
            onHideKeyboard = { accept(Action.Control(Command.HIDE_KEYBOARD)) }
            onExactCaseText = { value -> accept(Action.Text(value)) }
            // The practice surface always returns to the activity's settings, so a settings
            // gesture cannot change assignments mid-lesson. The cue is then re-applied.
            onSettingsChanged = { changed ->
                // A numeric bank switch counts as the Numeric gesture.
                if (item.command == Command.NUMERIC && changed.options.wideSwapped != this@LearnSpeedActivity.settings.options.wideSwapped) accept(Action.Control(Command.NUMERIC))
                keyboard?.applySettings(this@LearnSpeedActivity.settings); keyboard?.practiceCue = shortcutCue
            }
        }
        shortcutCue = if (!guided || stage == 1) KeyboardSurface.PracticeCue(route.key, route.gesture, route.numeric) else null
        keyboard?.practiceCue = shortcutCue
        button(if (fr) "Revoir" else "Show gesture") {
            // Only the practise mark depends on the stage. The replay after the semicolon runs on
            // every press, on any stage.
            if (guided && stage > 1) saved = saved.copy(practise = saved.practise or (1 shl lesson)); keyboard?.replayPracticeCue(KeyboardSurface.PracticeCue(route.key, route.gesture, route.numeric))
        }.apply { tag = "shortcut-demo" }
        // After the last routed skill, the stage advances. Stages 1 to 3 each run through all
        // routed skills, and reaching stage 4 completes the lesson. For example, finishing stage 1
        // saves stage 2, and shortcutLesson reopens the first skill without the cue.
        next = if (guided) button(frLabel(this, "Continue"), true, continueAction = true) {
            if (recognised && !backgrounded && !settings.options.privateMode && generation == LearnProgressStore.generation()) {
                val routedNext = ShortcutCourse.skills.indices.firstOrNull {
                    it > index && ShortcutCourse.route(ShortcutCourse.skills[it], settings) != null
                }
                if (routedNext != null) shortcutPractice(routedNext, true) else {
                    stage++
                    val bit = 1 shl lesson
                    saved = saved.copy(lesson = lesson, stage = stage, completed = if (stage == 4) saved.completed or bit else saved.completed)
                    // Leaving screen "shortcut" first makes accept ignore further gestures, and
                    // keeps checkpoint's rule for the shortcut screen from skipping this save.
                    screen = "shortcut-progress"
                    checkpoint()
                    if (stage == 4) completed() else shortcutLesson()
                }
            }
        }.apply { isEnabled = false; tag = "shortcut-continue" }
        else if (index < ShortcutCourse.skills.lastIndex) button(if (fr) "Action suivante" else "Next action") { shortcutPractice(index + 1) }
        else button(if (fr) "Terminer" else "Finish") { shortcutList() }
        shortcutContinue = next
        // Tightens the margins of every text and button on this page so they fit above the
        // keyboard host.
        for (childIndex in 0 until column.childCount) {
            val child = column.getChildAt(childIndex)
            if (child is TextView && child !is Button) child.setPadding(0, dp(2), 0, dp(2))
            (child.layoutParams as? LinearLayout.LayoutParams)?.apply { topMargin = dp(2); bottomMargin = dp(2) }
        }
        // The non-null assertion holds because keyboard was assigned just above in this same call.
        shortcutHost = TrainingKeyboardHost(this, column, keyboard!!).apply { setBackgroundColor(canvas) }
        setContentView(shortcutHost)
    }

    /** Opens the tool a recognised shortcut gesture stands for, inside the lesson. */
    private fun openShortcutTool(command: Command) {
        // Only one tool can be open at a time. Recognised gestures do nothing while backgrounded,
        // reloading, private or stale.
        if (shortcutTool != null || backgrounded || settingsRefreshing || settings.options.privateMode ||
            generation != LearnProgressStore.generation()
        ) return
        // Numeric has no panel; it just flips the practice surface between letters and numbers.
        if (command == Command.NUMERIC) {
            keyboard?.let { it.numeric = !it.numeric }
            return
        }
        // These commands open full activities on top of the lesson instead of an in-lesson panel.
        when (command) {
            Command.SETTINGS -> { shortcutToolLaunch(SettingsActivity::class.java); return }
            Command.GAMES -> { shortcutToolLaunch(TrainingActivity::class.java); return }
            Command.REMINDERS -> { shortcutToolLaunch(RemindersActivity::class.java); return }
            Command.AI_ACCOUNT -> { shortcutToolLaunch(PreviewAccountActivity::class.java); return }
            Command.LEARN_SPEED -> { shortcutToolLaunch(LearnSpeedActivity::class.java); return }
            else -> Unit
        }
        val host = shortcutHost ?: return
        // lateinit lets each panel's callbacks refer to the panel being built. The identity checks
        // in shortcutToolInsert and shortcutToolClose use this reference.
        lateinit var panel: View
        panel = when (command) {
            Command.NOTEPAD -> NotepadPanel(
                this,
                { shortcutToolInsert(panel, it) },
                { shortcutToolClose(panel) },
                insertLabel = if (InterfaceText.language(this) == "fr") "Aperçu dans la leçon" else "Preview in lesson",
            )
            Command.CALCULATOR -> CalculatorPanel(
                this,
                { shortcutToolInsert(panel, it) },
                { shortcutToolClose(panel) },
            )
            Command.CALENDAR -> CalendarPanel(
                this,
                { shortcutToolInsert(panel, it) },
                { shortcutToolClose(panel) },
                { open ->
                    host.toolTyping(open)
                    true
                },
            )
            Command.SYMBOLS -> SymbolPanel(
                this,
                { shortcutToolInsert(panel, it) },
                { shortcutToolClose(panel) },
                { open -> host.toolTyping(open) },
                { false },
            )
            Command.PHRASES, Command.MACROS -> {
                val phrases = command == Command.PHRASES
                // Enabled, non-empty phrases become pickable macros. The trigger is the phrase's
                // original 1-based position, so a phrase at index 2 gets trigger "3" even if an
                // earlier phrase was skipped.
                val macros = if (phrases) toolSettings.phrases.mapIndexedNotNull { index, phrase ->
                    if (phrase.enabled && phrase.text.isNotEmpty()) SavedMacro(
                        id = "phrase_$index",
                        trigger = (index + 1).toString(),
                        expansion = phrase.text,
                        group = phrase.label,
                    ) else null
                } else toolSettings.macros
                MacroPickerPanel(
                    this,
                    macros,
                    { shortcutToolInsert(panel, it.expansion) },
                    { shortcutToolClose(panel) },
                    { shortcutToolOpenSettings(phrases, panel) },
                    { open ->
                        host.toolTyping(open)
                        true
                    },
                    labels = if (phrases) macros.associate { it.id to (it.group.ifBlank { it.expansion.take(40) } to it.trigger) } else null,
                    appearance = settings.configuration.active.appearance,
                )
            }
            Command.MENU -> KeyboardActionPanel(
                this,
                ShortcutCourse.skills.map { if (InterfaceText.language(this@LearnSpeedActivity) == "fr") it.fr else it.en },
                { index ->
                    shortcutToolClose(panel)
                    // Choosing an action from the menu closes the menu first, so the guard at the
                    // top of openShortcutTool lets the chosen tool open.
                    openShortcutTool(ShortcutCourse.skills[index].command)
                },
                { shortcutToolClose(panel) },
                primaryIds = emptyList(),
            )
            else -> {
                // Recognised commands without an in-lesson tool only change the feedback text.
                feedback?.text = if (InterfaceText.language(this) == "fr")
                    "Geste reconnu. Utilisez cette action dans un champ de texte réel."
                else "Gesture recognised. Use this action in a real text field."
                return
            }
        }
        // The tool is recorded before it is shown. From here on, accept forwards keyboard actions
        // to it through dispatchShortcutTool.
        shortcutTool = panel
        (panel as? NotepadPanel)?.onEditorContextChanged = {
            if (shortcutTool === panel && !backgrounded)
                host.toolTyping((panel as NotepadPanel).localInputActive)
        }
        // Closes the tool and presses the lesson's own Continue or Next button. In guided mode
        // that button was enabled when the gesture was recognised.
        val continueButton = LearnLessonUi.button(this, frLabel(this, "Continue"), primary = true) {
            if (shortcutTool === panel && !backgrounded && !settingsRefreshing && !settings.options.privateMode && generation == LearnProgressStore.generation()) {
                shortcutToolClose(panel)
                shortcutContinue?.performClick()
            }
        }.apply { tag = "shortcut-tool-continue" }
        val footer = if (panel is NotepadPanel) LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(LearnLessonUi.text(
                this@LearnSpeedActivity,
                if (InterfaceText.language(this@LearnSpeedActivity) == "fr")
                    "Notes réelles : vos modifications sont enregistrées."
                else "Real notes: edits here are saved.",
                13f,
            ))
            addView(continueButton)
        } else continueButton
        host.showTool(panel, footer)
    }

    /**
     * The optional section is passed as the open_section extra, so Settings can start on the
     * phrases or macros page.
     */
    private fun shortcutToolLaunch(type: Class<*>, section: String? = null) {
        startActivity(Intent(this, type).apply {
            if (section != null) putExtra("open_section", section)
        })
    }

    /**
     * Callbacks from a panel that is no longer the open tool do nothing.
     */
    private fun shortcutToolClose(panel: View) {
        if (shortcutTool === panel) closeShortcutTool()
    }

    /**
     * Nothing is inserted anywhere. The value is only previewed in the feedback line, with
     * newlines turned into spaces and cut to 80 characters; for example, "a\nb" shows as "Preview:
     * a b". It returns false when the panel is stale or the screen is not live.
     */
    private fun shortcutToolInsert(panel: View, value: String): Boolean {
        if (shortcutTool !== panel || backgrounded || settingsRefreshing || settings.options.privateMode ||
            generation != LearnProgressStore.generation()
        ) return false
        feedback?.text =
            if (InterfaceText.language(this) == "fr") "Aperçu : ${value.replace('\n', ' ').take(80)}"
            else "Preview: ${value.replace('\n', ' ').take(80)}"
        shortcutToolClose(panel)
        return true
    }

    private fun shortcutToolOpenSettings(phrases: Boolean, panel: View) {
        shortcutToolClose(panel)
        shortcutToolLaunch(SettingsActivity::class.java, if (phrases) "phrases" else "macros")
    }

    /**
     * Menu, Escape and Hide keyboard act as Back: the panel may handle Back itself, and the tool
     * closes only when it does not. Numeric flips the layer. Other actions go to the panel's own
     * text or search handlers; a panel type not listed below ignores them.
     */
    private fun dispatchShortcutTool(action: Action) {
        val panel = shortcutTool ?: return
        if (backgrounded || settingsRefreshing || settings.options.privateMode ||
            generation != LearnProgressStore.generation()
        ) return
        if (
            action is Action.Control &&
            action.command in listOf(Command.MENU, Command.ESCAPE, Command.HIDE_KEYBOARD)
        ) {
            val handled = when (panel) {
                is MacroPickerPanel -> panel.handleBack()
                is CalendarPanel -> panel.handleBack()
                is NotepadPanel -> panel.handleBack()
                else -> false
            }
            if (!handled) closeShortcutTool()
            return
        }
        if (action == Action.Control(Command.NUMERIC)) {
            keyboard?.numeric = !(keyboard?.numeric ?: false)
            return
        }
        when (panel) {
            is MacroPickerPanel -> when (action) {
                is Action.Text -> panel.append(action.value)
                is Action.Control -> panel.handle(action.command)
                else -> Unit
            }
            is CalendarPanel -> when (action) {
                is Action.Text -> panel.appendSearch(action.value)
                is Action.Control -> panel.handleSearchCommand(action.command)
                else -> Unit
            }
            is SymbolPanel -> when (action) {
                is Action.Text -> panel.appendSearch(action.value)
                is Action.Control -> when (action.command) {
                    Command.BACKSPACE -> panel.backspaceSearch()
                    Command.SPACE -> panel.appendSearch(" ")
                    // Enter leaves symbol search mode instead of adding text.
                    Command.ENTER -> panel.searchMode = false
                    else -> Unit
                }
                else -> Unit
            }
            is NotepadPanel -> when (action) {
                is Action.Text -> panel.append(action.value)
                is Action.Control -> when (action.command) {
                    Command.BACKSPACE -> panel.backspace()
                    Command.SPACE -> panel.append(" ")
                    Command.ENTER, Command.NEWLINE -> panel.append("\n")
                    Command.LEFT -> panel.move(-1)
                    Command.RIGHT -> panel.move(1)
                    else -> Unit
                }
                else -> Unit
            }
        }
    }

    /**
     * The field is cleared before the host and panel are torn down. Any close callback fired
     * during dispose finds no tool and returns early.
     */
    private fun closeShortcutTool() {
        val panel = shortcutTool ?: return
        shortcutTool = null
        shortcutHost?.closeTool()
        when (panel) {
            is NotepadPanel -> panel.dispose()
            is CalculatorPanel -> panel.dispose()
            is CalendarPanel -> panel.dispose()
            is MacroPickerPanel -> panel.dispose()
            is SymbolPanel -> panel.dispose()
        }
    }

    /**
     * Opens the shortcuts lesson at the first skill that has a route. Stage 0 shows a
     * demonstration page; later stages go straight to guided practice. With no routed skill at
     * all, nothing changes.
     */
    private fun shortcutLesson() {
        val first = ShortcutCourse.skills.indices.firstOrNull {
            ShortcutCourse.route(ShortcutCourse.skills[it], settings) != null
        } ?: return
        if (stage > 0) return shortcutPractice(first, true)
        screen = "shortcut-watch"
        base("")
        lessonHeader(practice = false)
        val fr = InterfaceText.language(this) == "fr"
        body(
            if (fr) "Regardez, essayez avec aide, puis sans aide. " +
                "Les gestes disponibles dans votre profil sont utilisés. " +
                "Les outils peuvent s’ouvrir ; Retour ramène à l’exercice."
            else "Watch, try with guidance, then try on your own. " +
                "We use the gestures available in your profile. Tools can open; Back returns to practice."
        )
        // The non-null assertion holds because first was chosen only among skills whose route is
        // not null.
        val view = LearnGestureView(this, ShortcutCourse.route(
            ShortcutCourse.skills[first], settings)!!, settings.options.reduceMotion)
        column.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(220)))
        view.replay(); demo = view
        button(frLabel("Watch demo")) { demo?.replay() }
        button(frLabel("Continue"), true, continueAction = true) {
            // Starts stage 1 and saves it before practice begins, so leaving now resumes at
            // practice.
            stage = 1; saved = saved.copy(lesson = lesson, stage = stage); checkpoint(); shortcutPractice(first, true)
        }
    }

    /**
     * Shows the static gesture reference. Switching language rebuilds the page with the new flag,
     * and onSaveInstanceState keeps both the page and the language.
     */
    private fun referencePage() {
        screen = "reference"
        base("")
        val view = LearnReferenceView(
            this,
            french = referenceFrench,
            back = ::home,
            language = {
                referenceFrench = it
                referencePage()
            },
        )
        setContentView(ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(canvas)
            addView(view)
            SafeInsets.apply(this)
        })
    }

    /**
     * Opens a lesson at a step. Indices are clamped: for example, openLesson(99, 7) opens the last
     * lesson at stage 3. The position is saved, then the lesson dispatches to a tool tour, the
     * shortcuts lesson, the numbers drill, the watch page or an exercise.
     */
    private fun openLesson(index: Int, from: Int) {
        if (settings.options.privateMode) return
        lesson = index.coerceIn(0, course.lessons.lastIndex)
        stage = from.coerceIn(0, 3)
        attempt = null
        numbersSwitchPassed = false
        val selected = course.lessons[lesson]
        // Tool-tour guide positions are stored from lesson 6 onwards.
        if (ToolTours.group(selected.id) != null && stage == 0 && (saved.completed and (1 shl lesson)) == 0 &&
            saved.guides[lesson - 6] > 0
        ) stage = 1
        if (selected.unavailable != null) {
            AlertDialog.Builder(this).setTitle(frLabel(selected.title))
                .setMessage(selected.unavailable?.let { frLabel(it) })
                .setPositiveButton(frLabel("OK"), null).show()
            return
        }
        // Restarting an ordinary lesson from stage 0 clears its independent and practise bits. For
        // example, lesson 2 ANDs both masks with the inverse of 4.
        if (stage == 0 && ToolTours.group(selected.id) == null) {
            saved = saved.copy(
                independent = saved.independent and (1 shl lesson).inv(),
                practise = saved.practise and (1 shl lesson).inv(),
            )
        }
        // Restarting a tool tour from stage 0 also resets its guide position to 0.
        saved = saved.copy(
            lesson = lesson,
            stage = stage,
            guides = if (ToolTours.group(selected.id) != null && stage == 0)
                saved.guides.mapIndexed { i, v -> if (i == lesson - 6) 0 else v }
            else saved.guides,
        )
        checkpoint()
        when {
            ToolTours.group(selected.id) != null -> showToolTour(stage == 0)
            selected.id == "shortcuts" -> shortcutLesson()
            selected.id == "numbers" -> numbersIntro()
            stage == 0 -> watch()
            else -> exercise()
        }
    }

    /**
     * Shows a tool tour's intro page, or its guide page at the saved position. Back steps from a
     * guide page to the previous one, from the first guide page to the intro, and from the intro
     * to home, saving each move.
     */
    private fun showToolTour(intro: Boolean) {
        val group = ToolTours.group(course.lessons[lesson].id) ?: return
        tourView?.stop(); base("")
        screen = "tool-tour"; attempt = null
        val guide = saved.guides[lesson - 6]
        lateinit var view: ToolTourView
        view = ToolTourView(
            this, group, guide, settings, intro,
            back = {
                if (!valid(view)) return@ToolTourView
                if (intro) home() else if (guide == 0) {
                    stage = 0
                    saved = saved.copy(stage = 0)
                    checkpoint()
                    showToolTour(true)
                } else {
                    val updated = saved.guides.mapIndexed { index, value ->
                        if (index == lesson - 6) guide - 1 else value
                    }
                    saved = saved.copy(guides = updated)
                    checkpoint()
                    showToolTour(false)
                }
            },
            next = { onToolTourAdvance(intro, this, guide, group, view) },
        )
        tourView = view
        setContentView(view)
    }

    /**
     * Tour callbacks count only while this view is still the live tour. A tour rebuilt on resume
     * or after a reload makes the old view's buttons inert.
     */
    private fun valid(view: ToolTourView) =
        tourView === view && screen == "tool-tour" && !backgrounded && !settingsRefreshing &&
            !settings.options.privateMode && generation == LearnProgressStore.generation()

    /**
     * Moves a tour forward. From the intro it goes to stage 1; on the last command it sets stage 4
     * and the completed bit; otherwise it saves guide index + 1. For a group of three commands,
     * guide pages 0 and 1 advance and page 2 completes the lesson.
     */
    private fun onToolTourAdvance(
        intro: Boolean,
        activity: LearnSpeedActivity,
        index: Int,
        group: ToolTours.Group,
        view: ToolTourView,
    ) {
        if (activity.valid(view)) {
            if (intro) {
                activity.stage = 1
                activity.saved = activity.saved.copy(stage = 1)
                activity.checkpoint()
                activity.showToolTour(false)
                return
            }
            if (index == group.commands.lastIndex) {
                activity.stage = 4
                activity.saved = activity.saved.copy(stage = 4,
                    completed = activity.saved.completed or (1 shl activity.lesson))
                activity.checkpoint()
                activity.tourCompleted()
            } else {
                // Record how far this tour group has advanced.
                activity.saved = activity.saved.copy(guides = activity.saved.guides.mapIndexed { guideIndex, value ->
                    if (guideIndex == activity.lesson - 6) index + 1 else value
                })
                activity.checkpoint()
                activity.showToolTour(false)
            }
        }
    }

    /**
     * page and finishedLesson are captured, so buttons on an older copy of this page act only
     * while that exact column is still shown.
     */
    private fun tourCompleted() {
        screen = "tour-completed"
        base("")
        val french = InterfaceText.language(this) == "fr"
        body(if (french) "✓ Leçon terminée" else "✓ Completed", 26f, Color.rgb(20, 129, 77))
        body(if (french) "Bien joué ! Vous avez découvert ces raccourcis." else "Well done! You’ve explored these shortcuts.",
            20f)
        val page = column
        val finishedLesson = lesson
        button(if (french) "Reprendre cette leçon" else "Retake this lesson", action = {
            if (tourCompletedValid(this, page)) openLesson(finishedLesson, 0)
        })
        // The last lesson offers a return to the list instead of a next lesson.
        if (lesson < course.lessons.lastIndex) {
            button(
                if (french) "Continuer vers la leçon suivante" else "Continue to the next lesson",
                true,
                action = { if (tourCompletedValid(this, page)) openLesson(finishedLesson + 1, 0) },
            )
        } else button(if (french) "Retour aux leçons" else "Back to lessons", true, action = {
            if (tourCompletedValid(this, page)) home()
        })
    }

    private fun tourCompletedValid(activity: LearnSpeedActivity, page: LinearLayout): Boolean =
        activity.column === page && activity.screen == "tour-completed" && !activity.backgrounded &&
            !activity.settingsRefreshing && activity.generation == LearnProgressStore.generation()

    /**
     * Shows the demonstration for stage 0. The numbers lesson first requires the switch drill. The
     * page stops after the summary when the lesson has no demonstration route.
     */
    private fun watch(afterNumbersIntro: Boolean = false) {
        if (course.lessons[lesson].id == "numbers" && !numbersSwitchPassed) {
            numbersIntro()
            return
        }
        screen = "watch"
        base("")
        lessonHeader(false)
        body(frLabel(this, course.lessons[lesson].summary), 18f)
        val route = course.lessons[lesson].demonstration ?: return
        // A route without output stands for a correction step, so a generic correction title is
        // shown instead of a character.
        body(route.output?.let { "Try ${GuidedCourse.display(it)}" } ?: frLabel(this, "Correct a practice word"), 24f)
            .typeface = Typeface.DEFAULT_BOLD
        val pathIntro =
            if (route.numeric) frLabel(this, "On the numbers layer: ") else ""
        body(pathIntro + route.instruction)
        demo = LearnGestureView(this, route, settings.options.reduceMotion).apply {
            background = card(pale)
            column.addView(this, LinearLayout.LayoutParams(-1, dp(220)).apply {
                topMargin = dp(8)
                bottomMargin = dp(10)
            })
            replay()
        }
        // Letter lessons explain the small direction labels; other lessons get a generic
        // instruction.
        body(
            if (course.lessons[lesson].id in setOf("taps", "slides", "words", "case"))
                "Small letters show a direction. Start inside the large key; you do not need to hit the tiny label."
            else "Start on the indicated key and follow the demonstrated gesture.",
            14f,
            muted,
        ).apply {
            background = card(pale)
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        button(if (settings.options.reduceMotion) "Show static gesture" else "Replay slowly", action = {
            demo?.replay()
        })
        // Moves to stage 1 and saves before the first exercise is built.
        button("Try it myself", true, action = {
            demo?.stop(); stage = 1; saved = saved.copy(lesson = lesson, stage = stage); checkpoint(); exercise()
        })
        button(
            if (InterfaceText.language(this) == "fr") "Retour aux leçons" else "Back to lessons",
            action = { checkpoint(); home() },
        )
        body(
            frLabel(
                this,
                "TalkBack can read the steps and use the keyboard’s accessible key actions.",
            ),
            13f,
            muted,
        )
    }

    /**
     * Runs the drill that requires switching to numbers and back before the numbers lesson
     * continues. A fresh NumbersSwitchPractice is created each time this screen opens, so the
     * switch must be shown again after leaving.
     */
    private fun numbersIntro() {
        screen = "numbers-switch"
        base("", true)
        lessonHeader(false)
        val french = InterfaceText.language(this) == "fr"
        fun t(en: String, fr: String) = if (french) fr else en
        val practice = NumbersSwitchPractice()
        body(t("First, switch between numbers and letters", "D’abord, passez des chiffres aux lettres"), 24f)
            .typeface = Typeface.DEFAULT_BOLD
        val instruction = body("", 16f).apply {
            tag = "numbers-switch-instruction"
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        val route = body("", 14f, muted).apply { tag = "numbers-switch-route" }
        // Passing the drill unlocks watch and exercise for this visit. Stage 0 continues to the
        // demonstration; later stages go to the exercise.
        val proceed = button(frLabel(this, "Continue"), true, true, action = {
            if (practice.complete && !backgrounded &&
                generation == LearnProgressStore.generation()) {
                numbersSwitchPassed = true
                if (stage == 0) watch(true) else exercise()
            }
        }).apply { tag = "numbers-switch-continue"; isEnabled = false }
        // Replays the switch gesture for the layer the drill is on, only while the drill is live
        // and unfinished.
        button(t("Replay slowly", "Revoir lentement"), action = {
            if (screen != "numbers-switch" || backgrounded || settingsRefreshing ||
                practice.complete || generation != LearnProgressStore.generation()) return@button
            course.routeFor(Command.NUMERIC, practice.numeric)
                ?.takeIf { it.visibleOnSurface }?.let {
                    keyboard?.replayPracticeCueSlowly(
                        KeyboardSurface.PracticeCue(it.key, it.gesture, it.numeric)
                    )
                }
        }).tag = "numbers-switch-replay"
        button(
            if (InterfaceText.language(this) == "fr") "Retour aux leçons" else "Back to lessons",
            action = { checkpoint(); home() },
        )
        val surface = KeyboardSurface(this, { action ->
            numbersIntroAccept(this, practice, instruction, route, proceed, french, action)
        }).apply {
            applySettings(this@LearnSpeedActivity.settings)
            // The drill always starts from letters, matching a fresh practice.
            numeric = false
            onExactCaseText = {}
            // Hiding the keyboard leaves the drill, saving the position first.
            onHideKeyboard = { checkpoint(); home() }
            onSettingsChanged = { updated ->
                numbersIntroSettingsChanged(
                    this@LearnSpeedActivity, this, practice, instruction, route, proceed, french, updated,
                )
            }
        }
        setContentView(
            TrainingKeyboardHost(this, column, surface).apply { setBackgroundColor(canvas) },
        )
        // keyboard is assigned before the first refresh, so the initial cue reaches this surface.
        keyboard = surface
        numbersIntroRefresh(instruction, practice, this, route, proceed, french)
    }

    /**
     * Builds the exercise for stages 1 to 3. An existing attempt is reused, so a rebuild after
     * resume or a reload keeps the typed text; otherwise exercises[stage - 1] starts fresh (for
     * example, stage 2 uses exercises[1]).
     */
    private fun exercise() {
        if (course.lessons[lesson].id == "numbers" && !numbersSwitchPassed) {
            numbersIntro()
            return
        }
        screen = "exercise"
        shift = false
        caps = false
        val content = course.lessons[lesson]
        if (attempt == null) {
            attempt = GuidedAttempt(
                content.exercises[stage - 1]
            )
        }
        base("", true)
        lessonHeader(true)

        if (content.id == "numbers") {
            body(
                frLabel("123 opens numbers and punctuation. ABC brings you back to letters."),
                14f,
                muted,
            )
        }
        val instruction = body(frLabel("Type this below"), 16f).apply {
            tag = "practice-instruction"
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        feedback = instruction

        // Hidden until the attempt completes. On stage 3 the label changes to Finish lesson.
        advance = button(frLabel(if (stage == 3) "Finish lesson" else "Continue"), true, true) {
            finishStep()
        }.apply {
            visibility = View.GONE
            isEnabled = false
            tag = "practice-continue"
        }
        // Captured so the retake button acts only for this attempt, not for a later one created on
        // the same screen.
        val activePractice = attempt!!
        // Retaking is accepted only while this completed attempt is still the live one.
        practiceAgain = button(
            if (InterfaceText.language(this@LearnSpeedActivity) == "fr")
                "Reprendre cette leçon"
            else
                "Retake this lesson",
        ) {
            if (
                screen != "exercise" ||
                attempt !== activePractice ||
                !activePractice.complete ||
                backgrounded ||
                settingsRefreshing ||
                generation != LearnProgressStore.generation()
            ) return@button
            // A retake keeps the signal that this lesson needed help: mistakes, or a hint used
            // after stage 1, set the practise bit.
            if (activePractice.mistakes > 0 || stage > 1 && activePractice.usedHint) {
                saved = saved.copy(practise = saved.practise or (1 shl lesson))
            }
            stage = 0
            attempt = null
            numbersSwitchPassed = false
            seenDirections.clear()
            // Positional copy: lesson and stage 0, other fields unchanged.
            saved = saved.copy(lesson, 0)
            checkpoint()
            if (course.lessons[lesson].id == "shortcuts") shortcutLesson() else watch()
        }.apply {
            visibility = View.GONE
            tag = "practice-again"
        }
        val target = LearnLessonUi.text(this, attempt!!.exercise.target, 24f, blue).apply {
            tag = "practice-example"
            contentDescription = "${frLabel("Target")}: $text"
        }
        // Shows the attempt's text with a cursor bar. It is focusable only so that screen readers
        // and focus can land on it; the keys come from the practice keyboard.
        val typed = LearnLessonUi.text(this, "", 24f).apply {
            tag = "practice-input"
            minLines = 1
            isFocusableInTouchMode = true
            setOnClickListener { requestFocus() }
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        input = typed
        val comparison = LearnLessonUi.actionRow(
            this,
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(LearnLessonUi.text(this@LearnSpeedActivity, frLabel("Target"), 12f, muted))
                addView(target)
            },
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(LearnLessonUi.text(this@LearnSpeedActivity, frLabel("Your text"), 12f, muted))
                addView(typed)
            },
        ).apply {
            background = card()
            setPadding(dp(12), dp(4), dp(12), dp(4))
            tag = "practice-comparison"
        }
        column.addView(
            comparison,
            LinearLayout.LayoutParams(-1, -2),
        )
        // Filled and cleared by showHint, showPracticeSuccess and the try-myself button; the
        // watcher hides the card whenever its text is empty.
        hint = body("", 14f, blue).apply {
            background = card(pale)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            visibility = View.GONE
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

                override fun afterTextChanged(s: Editable?) {
                    // The hint card is shown only while it has text.
                    visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                }
            })
        }
        // Emptied and hidden by showFirstDirection on each route change.
        directionHost = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        column.addView(directionHost, LinearLayout.LayoutParams(-1, -2))
        val replay = button(frLabel("Watch demo")) { replayOnKeyboard() }.apply {
            tag = "practice-replay"
        }
        // Clears the cue and hint so the learner works unaided. While the text contains an error,
        // the correction message and its hint stay visible instead.
        val independent = button(frLabel("Try it myself")) {
            keyboard?.stopPracticeReplay()
            input?.requestFocus()
            val current = attempt
            if (current != null && !current.complete) {
                if (current.correctionMessage() != null) {
                    feedback?.setTextColor(errorRed)
                    feedback?.text = current.correctionMessage()
                    showHint(false)
                } else {
                    keyboard?.practiceCue = null
                    hint?.text = ""
                    feedback?.setTextColor(ink)
                    feedback?.text = if (InterfaceText.language(this@LearnSpeedActivity) == "fr") {
                        "À vous. Utilisez le clavier ci-dessous."
                    } else {
                        "Your turn. Use the keyboard below."
                    }
                }
            }
        }
        actionRow(replay, independent)
        // The row created by actionRow is the button's parent. Saving it lets showPracticeSuccess
        // hide the whole row.
        practiceSupportRows += replay.parent as View
        val help = button(frLabel("Hint")) {
            attempt?.usedHint = true
            showHint(true)
            // Using a hint is saved straight away, so it counts in finishStep even if the app is
            // closed.
            checkpoint()
        }.apply { contentDescription = frLabel("Show a hint / find the key") }
        val directions = button(frLabel("Directions")) { showDirections() }
            .apply { contentDescription = frLabel("Show directions") }
        actionRow(help, directions)
        practiceSupportRows += help.parent as View
        actionRow(practiceAgain!!, advance!!)

        lateinit var activeKeyboard: KeyboardSurface
        // Keys go to handle. Settings changes from the surface are accepted only when they keep
        // the course fingerprint; otherwise the surface reverts, so the lesson's key assignments
        // stay fixed.
        activeKeyboard = KeyboardSurface(this) { handle(it) }.apply {
            onExactCaseText = { handle(Action.Text(it), exactCase = true) }
            onHideKeyboard = { practiceMenu() }
            onSettingsChanged = { revised ->
                val revisedCourse = GuidedCourse(revised)
                if (revisedCourse.fingerprint == course.fingerprint) {
                    this@LearnSpeedActivity.settings = revisedCourse.settings
                    course = revisedCourse
                    if (stage == 1 || attempt?.usedHint == true) showHint(false)
                } else {
                    applySettings(this@LearnSpeedActivity.settings)
                    feedback?.text = this@LearnSpeedActivity.frLabel(
                        "Keep these key assignments for this lesson. Change your profile from Settings outside practice.",
                    )
                }
            }
            applySettings(this@LearnSpeedActivity.settings)
            numeric = false
            // A paused attempt (set in onPause) or a backgrounded activity starts with the
            // keyboard disabled.
            isEnabled = attempt?.paused != true && !backgrounded
        }
        setContentView(
            TrainingKeyboardHost(this, column, activeKeyboard).apply {
                setBackgroundColor(canvas)
            },
        )
        keyboard = activeKeyboard
        updateText()
        input?.requestFocus()
        // An attempt that was already complete before a rebuild goes straight to the success
        // state.
        if (attempt?.complete == true) {
            showPracticeSuccess()
        } else if (stage == 1) {
            // The first stage opens with its hint shown.
            showHint(false)
        }
    }

    /**
     * Switches the exercise into its finished state. It removes cues and support rows, shows
     * Retake and Continue, scrolls to the top after layout, and announces the result.
     */
    private fun showPracticeSuccess() {
        keyboard?.stopPracticeReplay()
        keyboard?.cancelAll()
        keyboard?.practiceCue = null
        feedback?.setTextColor(ink)
        feedback?.text = if (InterfaceText.language(this) == "fr") "Bien joué !" else "Nice work!"
        hint?.text = ""
        directionHost?.visibility = android.view.View.GONE
        practiceSupportRows.forEach { it.visibility = android.view.View.GONE }
        practiceAgain?.visibility = android.view.View.VISIBLE
        advance?.isEnabled = true
        advance?.visibility = android.view.View.VISIBLE
        column.post { (column.parent as? ScrollView)?.smoothScrollTo(0, 0) }
        feedback?.announceForAccessibility(
            if (InterfaceText.language(this) == "fr") {
                "Bien joué ! Reprenez cette leçon ou continuez."
            } else {
                "Nice work! Retake this lesson or continue when ready."
            },
        )
    }

    /**
     * Feeds one keyboard action into the attempt. The menu and hide commands always open the
     * practice menu, even when the attempt is complete. Numeric, Shift and Lowercase are handled
     * here and never reach the attempt. Other actions are case-mapped, applied, and then drive the
     * text, feedback and hint.
     */
    private fun handle(action: Action, exactCase: Boolean = false) {
        val current = attempt ?: return
        if (
            screen != "exercise" ||
            backgrounded ||
            settingsRefreshing ||
            generation != LearnProgressStore.generation()
        ) return
        if (
            action is Action.Control &&
            action.command in setOf(Command.MENU, Command.HIDE_KEYBOARD)
        ) {
            practiceMenu()
            return
        }
        if (current.paused || current.complete) return
        if (action is Action.Control) {
            when (action.command) {
                Command.NUMERIC -> {
                    keyboard?.numeric = keyboard?.numeric != true
                    showHint(false)
                    return
                }
                Command.SHIFT -> {
                    // From off, Shift gives a one-shot capital, and a second press locks capitals.
                    // From locked, a press goes back to one-shot, so only Lowercase turns both
                    // off.
                    if (shift) { caps = true; shift = false } else { shift = true; caps = false }
                    updateCase()
                    return
                }
                Command.LOWERCASE -> {
                    shift = false
                    caps = false
                    updateCase()
                    return
                }
                else -> Unit
            }
        }
        val mapped = if (
            action is Action.Text && !exactCase && (shift || caps)
        ) {
            // Capitals use the course locale. Exact-case text from the surface is passed through
            // unchanged.
            Action.Text(action.value.uppercase(course.locale))
        } else {
            action
        }
        // The attempt refuses actions that play no part in this exercise. The text stays as it was
        // and only the feedback changes.
        if (!current.act(mapped)) {
            feedback?.text = frLabel(
                this,
                "That action is not used here. Your practice text stays in this screen.",
            )
            return
        }
        // Text containing a letter uses up a one-shot shift. Locked capitals stay.
        if (mapped is Action.Text && mapped.value.any(Char::isLetter)) {
            shift = false
            updateCase()
        }
        updateText()
        feedback?.setTextColor(if (current.correctionMessage() != null) errorRed else ink)
        if (current.complete) {
            showPracticeSuccess()
        } else if (current.correctionMessage() != null) {
            feedback?.text = current.correctionMessage()
            current.usedHint = true
            showHint(false)
        } else {
            // A text that is still a prefix of the target is on track. Otherwise the learner is
            // told to correct it in place.
            feedback?.text = frLabel(
                this,
                if (current.exercise.target.startsWith(current.text)) {
                    "On track. Keep going at your own pace."
                } else {
                    "Keep correcting the practice text. No restart needed."
                },
            )
            // Hints follow the learner on stage 1, or after any hint has been used; otherwise the
            // hint card is emptied.
            if (stage == 1 || current.usedHint) showHint(false) else hint?.text = ""
        }
    }

    /**
     * Mirrors shift and caps on the surface: uppercase legends, the shift indicator and a text
     * label.
     */
    private fun updateCase() {
        keyboard?.uppercaseLegends = shift || caps
        keyboard?.shiftIndicatorMode = when {
            caps -> com.braberia.speedkeyboard.core.ShiftIndicatorMode.LOCKED
            shift -> com.braberia.speedkeyboard.core.ShiftIndicatorMode.ONE_SHOT
            else -> com.braberia.speedkeyboard.core.ShiftIndicatorMode.OFF
        }
        keyboard?.caseLabel =
            if (caps) "CAPS" else if (shift) "Shift" else ""
    }

    /**
     * Draws the text with a bar at the cursor; for example, "cat" with cursor 1 shows "c│at". The
     * spoken position counts code points, so a character made of a surrogate pair counts once.
     */
    private fun updateText() {
        val current = attempt ?: return
        input?.text =
            if (current.text.isEmpty()) frLabel(this, "│ Type here")
            else current.text.substring(0, current.cursor) + "│" +
                current.text.substring(current.cursor)
        input?.contentDescription =
            "Your practice text: ${current.text}. Cursor at character " +
                "${current.text.codePointCount(0, current.cursor)}."
        // Every text change may move to a new next route, which may trigger a first-time
        // demonstration.
        showFirstDirection()
    }

    /**
     * Works out the next route for the attempt and demonstrates it automatically the first time
     * that route appears in this lesson. The numbers lesson prefers numeric routes; other lessons
     * pass null. An unchanged route returns early, so repeated updates do not replay.
     */
    private fun showFirstDirection() {
        val host = directionHost ?: return
        val current = attempt ?: return
        val route = if (
            current.paused ||
            current.complete
        ) {
            null
        } else {
            current.next(
                course,
                preferredNumeric = true.takeIf {
                    course.lessons[lesson].id == "numbers"
                },
            )
        }
        if (route == currentDirection) return
        demo?.stop()
        demo = null
        currentDirection = route
        host.removeAllViews()
        host.visibility = android.view.View.GONE
        if (route == null) return
        val seenKey = course.fingerprint + "/" + lesson + "/" + route
        // Set.add returns false for a route already demonstrated, so each route plays once per
        // activity instance.
        if (!seenDirections.add(seenKey)) return
        // An automatic demonstration counts as hint use.
        current.usedHint = true
        replayOnKeyboard()
    }

    /**
     * Demonstrates the next route. When the key is on the surface, the keyboard is put on that
     * route's layer and the cue is replayed there; otherwise the gesture is shown in a dialog.
     * Either way this counts as a hint and is saved.
     */
    private fun replayOnKeyboard() {
        val current = attempt ?: return
        if (
            current.paused ||
            current.complete ||
            backgrounded
        ) {
            return
        }
        val route = current.next(
            course,
            preferredNumeric = true.takeIf {
                course.lessons[lesson].id == "numbers"
            },
        ) ?: return
        current.usedHint = true
        showHint(false)
        checkpoint()
        if (route.visibleOnSurface) {
            keyboard?.numeric = route.numeric
            keyboard?.replayPracticeCue(
                KeyboardSurface.PracticeCue(
                    key = route.key,
                    gesture = route.gesture,
                    numeric = route.numeric,
                ),
            )
        } else {
            showGesture(route)
        }
    }

    /**
     * Builds the hint text and the on-key cue for the next route. The text starts with any
     * capitals warning and then any layer-switch step before the route's own instruction; a
     * pending correction message goes in front of it all.
     */
    private fun showHint(explicit: Boolean) {
        val current = attempt ?: return
        if (
            current.complete
        ) {
            hint?.text = ""
            keyboard?.practiceCue = null
            return
        }
        if (current.paused) {
            hint?.text = ""
            return
        }
        val safeRoute = current.next(
            course,
            preferredNumeric = true.takeIf {
                course.lessons[lesson].id == "numbers"
            },
        )
        // Blue while the text still matches the start of the target, red once it has gone off
        // track.
        hint?.setTextColor(if (current.exercise.target.startsWith(current.text)) blue else errorRed)
        keyboard?.practiceCue = (
            safeRoute
                ?.takeIf(GuidedCourse.Route::visibleOnSurface)
                ?.let {
                    KeyboardSurface.PracticeCue(
                        key = it.key,
                        gesture = it.gesture,
                        numeric = it.numeric,
                    )
                }
        )
        val nextInstruction = safeRoute?.let { route ->
            val modeSwitch =
                if (
                    settings.options.arrangement != "normal" &&
                    !settings.options.zoom
                ) {
                    "Use the ${if (route.numeric) "numbers" else "letters"} grid. "
                } else {
                    val mismatch = route.numeric != (keyboard?.numeric ?: false)
                    if (!mismatch) "" else {
                        "Switch to ${if (route.numeric) "numbers" else "letters"} first. " +
                            (course.routeFor(Command.NUMERIC, keyboard?.numeric ?: false)
                                ?.instruction?.let { "$it " }
                                ?: "Review your keyboard switch assignment in Settings. ")
                    }
                }
            val shiftGuidance = if (shift || caps) {
                "Capitals are armed. Use the lowercase gesture if you need lowercase. "
            } else {
                ""
            }
            "$shiftGuidance$modeSwitch${route.instruction}"
        } ?: "Use Delete on the keyboard to correct the text, or review the demonstration."
        hint?.text = current.correctionMessage()?.let { "$it $nextInstruction" } ?: nextInstruction
        if (explicit) hint?.announceForAccessibility(hint?.text)
    }

    /**
     * Lists one row per distinct output in the target, walking code points so multi-unit
     * characters stay whole. For example, target "aa1" gives two rows. The numbers lesson prefers
     * numeric routes. Picking a row shows that gesture.
     */
    private fun showDirections() {
        val a = attempt ?: return; if (a.paused) return
        val routes = a.exercise.target.codePoints().toArray().asSequence()
            .mapNotNull { point ->
                val text = String(Character.toChars(point))
                (if (course.lessons[lesson].id == "numbers") course.routeFor(text, true) else null)
                    ?: course.routeFor(text)
            }.distinctBy { it.output }.toList()
        if (routes.isEmpty()) return
        // Opening the list counts as a hint, and is saved, only while the attempt is unfinished.
        if (!a.complete) { a.usedHint = true; showHint(true); checkpoint() }
        AlertDialog.Builder(this).setTitle(frLabel(this, "Directions for this exercise"))
            .setItems(routes.map { "${GuidedCourse.display(it.output ?: "")}  ·  ${frLabel(this, it.directionCue)}" }.toTypedArray()) { _, i -> showGesture(routes[i]) }
            .setNegativeButton(frLabel(this, "Close"), null).show()
    }

    /**
     * Shows one gesture animation in a dialog, dismissing any earlier one.
     */
    private fun showGesture(route: GuidedCourse.Route) {
        val view = LearnGestureView(this, route, settings.options.reduceMotion)
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(12), dp(16), dp(12))
            addView(TextView(this@LearnSpeedActivity).apply { text = route.instruction; textSize = 17f; setTextColor(ink) })
            addView(view, LinearLayout.LayoutParams(-1, dp(180)))
        }
        val dialog = AlertDialog.Builder(this).setTitle(frLabel(this, "Show the gesture")).setView(panel)
            .setPositiveButton(frLabel(this, "Try again"), null).setNeutralButton(frLabel(this, "Replay"), null).create()
        gestureDialog?.dismiss(); gestureDialog = dialog
        // The Replay listener is set after show. That replaces the default button handling, so
        // Replay restarts the animation without closing the dialog.
        dialog.setOnShowListener { view.replay(); dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { view.replay() } }
        // The field is cleared only if this dialog is still the current one; a newer dialog keeps
        // its reference.
        dialog.setOnDismissListener { view.stop(); if (gestureDialog === dialog) gestureDialog = null }
        dialog.show()
    }

    /**
     * The menu offers Continue or Learning path for a finished attempt, and Keep practising, Show
     * a hint or Learning path otherwise. Keep practising (choice 0) just closes the menu.
     */
    private fun practiceMenu() {
        val a = attempt ?: return
        val items = if (a.complete) arrayOf(frLabel(this, if (stage == 3) "Finish lesson" else "Continue"), "Learning path")
        else arrayOf("Keep practising", frLabel(this, "Show a hint"), "Learning path")
        AlertDialog.Builder(this).setTitle(frLabel(this, "Practice menu")).setItems(items) { _, choice ->
            if (a.complete) if (choice == 0) finishStep() else { checkpoint(); home() }
            else when (choice) { 1 -> { a.usedHint = true; showHint(true) }; 2 -> { checkpoint(); home() } }
        }.setNegativeButton(frLabel(this, "Close"), null).show()
    }

    /**
     * Completes the current stage. It updates this lesson's bits, advances the stage, saves, and
     * opens the next exercise or the completion page.
     */
    private fun finishStep() {
        val a = attempt ?: return; if (!a.complete || a.paused || screen != "exercise") return
        // Each lesson owns one bit in the completed, independent and practise masks.
        val bit = 1 shl lesson
        // Mistakes, or a hint used after stage 1, mark the lesson for more practice.
        val practise = if (a.mistakes > 0 || (stage > 1 && a.usedHint)) saved.practise or bit else saved.practise
        // A clean stage 2 sets the independent bit, and any hint on stage 2 or 3 clears it. For
        // example, a clean stage 2 followed by a hinted stage 3 ends with the bit cleared.
        val independent = if (stage == 2 && !a.usedHint) saved.independent or bit
            else if (stage >= 2 && a.usedHint) saved.independent and bit.inv() else saved.independent
        stage++
        saved = saved.copy(lesson, stage, if (stage == 4) saved.completed or bit else saved.completed, independent, practise)
        checkpoint(); attempt = null
        if (stage == 4) completed() else exercise()
    }

    private fun completed() {
        screen = "complete"; base(frLabel(this, "Nice work"))
        body(frLabel(this, "Lesson complete"), 28f).typeface = Typeface.DEFAULT_BOLD
        body(frLabel(this, course.lessons[lesson].title), 20f, blue)
        body(if (course.lessons[lesson].id == "shortcuts") {
            if (InterfaceText.language(this) == "fr") "Trois séries de gestes terminées." else "Three rounds of tool gestures complete."
        } else frLabel(
            this,
            "You finished three practice exercises, including everyday typing. Accuracy and confidence come before speed."
        ))
        // The practise bit chooses the closing advice between reviewing once more and moving on.
        val looksMoreOnly = saved.practise and (1 shl lesson) != 0
        body(frLabel(this, if (looksMoreOnly) {
            "A useful next step: review this skill once more to make the movement feel familiar."
        } else {
            "You matched the targets. Move on when you feel ready."
        }), 16f, muted)
        button(frLabel(this, "Review this lesson")) { openLesson(lesson, 0) }
        // The next-lesson button appears only when another lesson follows. On the last lesson,
        // Return becomes the primary button instead.
        if (lesson < course.lessons.lastIndex) button(InterfaceText.format(this, "Next: %s", frLabel(this, course.lessons[lesson + 1].title)), true) { openLesson(lesson + 1, 0) }
        button(frLabel(this, "Return to learning path"), lesson == course.lessons.lastIndex) { home() }
        button(frLabel(this, "Learning progress")) { progressPage() }
        body(frLabel(this, "Progress stays on this device. No scoreboards or streaks to protect."), 13f, muted)
    }

    private fun progressPage() {
        // Private mode has no stored progress to show, so this goes back home.
        if (settings.options.privateMode) return home()
        screen = "progress"; base("")
        val progress = LearningOverview(
            saved.lesson,
            saved.stage,
            saved.completed,
            course.lessons.map { it.unavailable == null }
        )
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            addView(LearnProgressView(
                this@LearnSpeedActivity,
                settings.configuration.active.name,
                course.lessons.map { frLabel(this@LearnSpeedActivity, it.title) },
                progress,
                { home() },
                { index, step -> openLesson(index, step) },
                { confirmClearProgress() }
            ))
        }
        SafeInsets.apply(scroll)
        setContentView(scroll)
    }

    /**
     * Clears all stored progress on the worker after confirmation. The activity then takes the
     * store's new generation as its own, so later checkpoints and handlers accept it, and restarts
     * from a blank record.
     */
    private fun confirmClearProgress() {
        AlertDialog.Builder(this)
            .setTitle(frLabel(this, "Clear Learn Speed progress?"))
            .setMessage(frLabel(this, "This clears lesson positions and completion for all profiles on this device. Games records and keyboard settings stay unchanged."))
            .setPositiveButton(frLabel(this, "Clear")) { _, _ ->
                worker.execute {
                    val ok = LearnProgressStore(this).clearAll()
                    val freshGeneration = LearnProgressStore.generation()
                    runOnUiThread {
                        if (isDestroyed) return@runOnUiThread
                        generation = freshGeneration
                        if (ok) { saved = LearnProgressStore.Progress(); home() } else saveError()
                    }
                }
            }
            .setNegativeButton(frLabel(this, "Cancel"), null)
            .show()
    }

    /**
     * Saves a snapshot of saved on the worker. It skips this before the first load, on the
     * reference and shortcut-list pages, in unguided shortcut practice, in private mode, and when
     * the store generation has moved on. A failed save shows one toast until the next successful
     * one.
     */
    private fun checkpoint() {
        if (!loaded || screen in setOf("reference", "shortcuts")) return
        if (screen == "shortcut" && course.lessons[lesson].id != "shortcuts") return
        if (settings.options.privateMode || generation != LearnProgressStore.generation()) return
        // The snapshot, course key and session are captured on the UI thread. Later edits to saved
        // cannot change what this task writes.
        val snapshot = saved; val key = course.fingerprint; val session = generation
        worker.execute {
            val ok = runCatching { LearnProgressStore(this).save(key, snapshot, session) }
                .getOrDefault(false)
            runOnUiThread {
                // A result from an older session is ignored, so a save that races a clear or a
                // reload does not report against the new state.
                if (isDestroyed || isFinishing || session != generation ||
                    session != LearnProgressStore.generation()) return@runOnUiThread
                if (!ok && !savingFailed) saveError() else if (ok) savingFailed = false
            }
        }
    }

    /**
     * The flag stops repeated failed saves from stacking toasts. checkpoint clears it after the
     * next successful save.
     */
    private fun saveError() {
        savingFailed = true
        Toast.makeText(
            this,
            "Learning progress could not be saved. Check device storage or clear old learning progress. This exercise is still available while the screen stays open.",
            Toast.LENGTH_LONG
        ).show()
    }

}
