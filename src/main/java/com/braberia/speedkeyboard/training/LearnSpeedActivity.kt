package com.braberia.speedkeyboard.training

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.training.GuidedAttempt
import com.braberia.speedkeyboard.core.training.GuidedCourse
import com.braberia.speedkeyboard.core.training.OptionalPractice
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.settings.SafeInsets
import com.braberia.speedkeyboard.settings.SettingsStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LearnSpeedActivity : Activity() {

    private lateinit var column: LinearLayout
    private var settings = AppSettings()
    private var toolSettings = AppSettings()
    private var saved = LearnProgressStore.Progress()
    private lateinit var course: GuidedCourse
    private var lesson = 0
    private var stage = 0
    private var attempt: GuidedAttempt? = null
    private var feedback: TextView? = null
    private var input: TextView? = null
    private var demo: LearnGestureView? = null
    private var tourView: ToolTourView? = null
    private var loaded = false
    private var settingsRefreshing = true
    private var settingsLoadTicket = 0L
    private var generation = 0L
    private var screen = "home"
    private var referenceFrench = false
    private var restoreReference = false
    private var numbersSwitchPassed = false
    private var caps = false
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
    private val seenDirections = mutableSetOf<String>()
    private val practiceSupportRows = mutableListOf<View>()
    private val ink = LearnLessonUi.ink
    private val muted = LearnLessonUi.muted
    private val blue = LearnLessonUi.blue
    private val errorRed = Color.rgb(180, 35, 24)
    private val canvas = LearnLessonUi.canvas
    private val pale = LearnLessonUi.pale

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        SafeInsets.configureWindow(this)
        // getBoolean without a default returns false when the key is absent. The interface
        // language is only consulted when there is no saved state.
        referenceFrench = state?.getBoolean("reference_french") ?: (InterfaceText.language(this) == "fr")
        restoreReference = state?.getBoolean("reference_open", false) == true
        // This placeholder stays until the first load finishes or fails.
        setContentView(TextView(this).apply { text = frLabel(this, "Loading Learn Speed…"); textSize = 18f })
        loadSettings(true)
    }

    override fun onResume() {
        super.onResume()
        backgrounded = false
        if (loaded) loadSettings(false)
    }

    private fun loadSettings(initial: Boolean) {
        settingsRefreshing = true
        // Each load takes a new ticket, so only the most recent request may update the screen.
        // Results from older loads are dropped on the UI thread.
        val loadTicket = ++settingsLoadTicket
        worker.execute {
            // The progress generation is read before and after the background work, and once more
            // on the UI thread. A write that lands between these reads forces a reload.
            val loadGeneration = LearnProgressStore.generation()
            val result = runCatching {
                val fresh = SettingsStore(this).load()
                val next = GuidedCourse(fresh)
                // In private mode saved progress is never read, and the course starts from empty
                // progress.
                val progress = if (fresh.options.privateMode) {
                    LearnProgressStore.Progress()
                } else {
                    LearnProgressStore(this).read(next.fingerprint)
                }
                Triple(fresh, next, progress)
            }
            val currentGeneration = LearnProgressStore.generation()
            runOnUiThread {
                if (isDestroyed || isFinishing || loadTicket != settingsLoadTicket) return@runOnUiThread
                // Progress was written while loading; read everything again.
                if (loadGeneration != currentGeneration ||
                    currentGeneration != LearnProgressStore.generation()
                ) {
                    // The reload keeps the initial flag, so a first load that gets retried still
                    // builds the screen.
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
                        // The reference page survives a rebuild, whether it is open now or was
                        // open before the activity was recreated.
                        val keepReference = screen == "reference" || restoreReference
                        saved = progress
                        attempt = null
                        restoreReference = false
                        if (keepReference) referencePage() else home()
                    } else {
                        keyboard?.applySettings(settings)
                        if (!backgrounded) {
                            if (screen == "tool-tour") showToolTour(stage == 0)
                            attempt?.setPaused(false)
                            // A null attempt also enables the keyboard, because null is not equal
                            // to true.
                            keyboard?.isEnabled = attempt?.complete != true
                            if (screen == "shortcut") keyboard?.setPracticeCue(shortcutCue)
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

    override fun onPause() {
        // Replay and touches stop before the attempt is paused and input is disabled. A finished
        // attempt is left unpaused. Progress is checkpointed before super.onPause().
        backgrounded = true
        tourView?.stop()
        closeShortcutTool()
        gestureDialog?.dismiss()
        demo?.stop()
        keyboard?.stopPracticeReplay()
        keyboard?.cancelAll()
        keyboard?.setPracticeCue(null)
        attempt?.let { if (!it.complete) it.setPaused(true) }
        keyboard?.isEnabled = false
        checkpoint()
        super.onPause()
    }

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
        // An open shortcut tool takes the back press first. Back leaves the activity only from
        // home; any other screen saves its place and returns home.
        when {
            shortcutTool != null -> closeShortcutTool()
            screen == "home" -> super.onBackPressed()
            else -> { checkpoint(); home() }
        }
    }

    override fun onSaveInstanceState(state: Bundle) {
        // The reference page and its language are restored in onCreate through these keys.
        state.putBoolean("reference_open", screen == "reference")
        state.putBoolean("reference_french", referenceFrench)
        super.onSaveInstanceState(state)
    }

    /**
     * The result is truncated to whole pixels. For example, at density 2.75 dp(8) is 22.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun card(color: Int = Color.WHITE) = LearnLessonUi.card(this, color)

    private fun body(textValue: String, size: Float = 16f, color: Int = ink) = LearnLessonUi.text(this, textValue, size, color).also { column.addView(it, LinearLayout.LayoutParams(-1, -2)) }

    private fun button(textValue: String, primary: Boolean = false, continueAction: Boolean = false, action: () -> Unit) = LearnLessonUi.styledButton(this, textValue, primary, continueAction, action).also { column.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8); bottomMargin = dp(3) }) }

    /**
     * Both views are removed from the column first because a view can have only one parent. The
     * row then takes their place.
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

    private fun lessonHeader(practice: Boolean) {
        column.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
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
                // Index 1 is the title, because the back button was added first.
                val title = getChildAt(1)
                removeView(title)
                this@LearnSpeedActivity.column.addView(title, LinearLayout.LayoutParams(-1, -2))
            }
        }, LinearLayout.LayoutParams(-1, -2))
        // Shortcut lessons label the final stage differently from all other lessons.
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
         * A single thread runs loads one at a time, in order. It lives in the companion, so
         * recreated activities share it.
         */
        private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
