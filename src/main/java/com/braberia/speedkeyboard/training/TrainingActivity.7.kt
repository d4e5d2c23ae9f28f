package com.braberia.speedkeyboard.training

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.PracticeRecord
import com.braberia.speedkeyboard.core.training.DropInput
import com.braberia.speedkeyboard.core.training.TrainingMode
import com.braberia.speedkeyboard.core.training.TrainingSafeDeleteHost
import com.braberia.speedkeyboard.core.training.TrainingSession
import java.util.Locale

class TrainingActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var column: LinearLayout
    private var session: TrainingSession? = null
    private var settings = AppSettings()
    private var display: DropCanvas? = null
    private var input: TextView? = null
    private var feedback: TextView? = null
    private var status: TextView? = null
    private var surface: KeyboardSurface? = null
    private var undoDeleteButton: Button? = null
    private var pauseButton: Button? = null
    private var progress: ProgressBar? = null
    private var safeDelete: TrainingSafeDeleteHost? = null
    private var dropMessage = ""
    private var dropMessageUntil = 0L
    private var dropError = false
    private var screen = "lobby"
    private var mode = TrainingMode.LETTER_DROP
    private var level = 1
    private val weakCharacters = mutableMapOf<String, Int>()
    private var unlockedAtRunStart = 1
    private var selectedGame = 0
    private var gameScore: TextView? = null
    private var dropStart = 0L
    private var started = 0L
    private var runKey: PracticeRunStore.Key? = null
    private var runGeneration = 0L
    private var paused = false
    private var done = false
    private var completed = 0
    private var missed = 0
    private var sumCharacters = 0
    private var sumCorrected = 0
    private var sumErrors = 0
    private var cursor = 0
    private var shift = false
    private var caps = false
    private var assistedRun = false
    private var targetedTarget: String? = null
    private var pendingNewRunAccess: Int = 1
    private var lastStatusAt = 0L
    private var untimed = false
    private var lastRecord: PracticeRecord? = null
    private var pauseTotal = 0L

    /**
     * Begins a practice run, or continues [restored] when given, then builds the play screen
     * and wires the keyboard and its controls.
     */
    private fun startRun(restored: PracticeRunStore.SavedRun.Typed? = null) {
        // Private Mode blocks any run, and the pending level request is reset so it is not carried
        // into a later start.
        if (settings.options.privateMode) {
            pendingNewRunAccess = 1
            AlertDialog.Builder(this)
                .setTitle(frLabel(this, "Private Mode"))
                .setMessage(frLabel(this, "Practice previews and scoring are disabled in Private Mode. Turn it off in Privacy settings before starting a practice session."))
                .setPositiveButton(frLabel(this, "OK"), null)
                .show()
            return
        }
        // A restored level counts only for untargeted runs. For example, a pending access of 1
        // with a saved level of 4 requests level 4, and a targeted restore requests 1.
        val requestedLevel = maxOf(pendingNewRunAccess, if (restored != null && restored.targetedTarget == null) restored.session.level else 1)
        // The run's unlock ceiling is never below the available level or the requested one.
        unlockedAtRunStart = maxOf(availableLevel(), requestedLevel)
        pendingNewRunAccess = 1
        // Only a fresh, untargeted run is clamped to the unlocked level. For example, with level 7
        // and 5 unlocked, play starts at 5.
        if (restored == null && targetedTarget == null) level = level.coerceAtMost(unlockedAtRunStart)
        dropMessage = ""
        dropMessageUntil = 0L
        dropError = false
        // Both loops are cleared before being posted again at the end, so a restarted run never
        // has two tick or checkpoint chains running at once.
        handler.removeCallbacks(tick)
        handler.removeCallbacks(checkpoints)
        done = false
        paused = false
        pauseTotal = 0L
        lastRecord = null
        lastStatusAt = 0L
        selectedGame = mode.ordinal
        val now = SystemClock.elapsedRealtime()
        if (restored == null) {
            assistedRun = false
            completed = 0
            missed = 0
            sumCharacters = 0
            sumCorrected = 0
            sumErrors = 0
            cursor = 0
            shift = false
            caps = false
            weakCharacters.clear()
            started = now
            dropStart = now
            runKey = currentKey()
            runGeneration = PracticeRunStore.generation()
            session = TrainingSession(target(), mode, level, false).apply { input("", now) }
        } else {
            assistedRun = restored.assistedRun
            completed = restored.completed
            missed = restored.missed
            sumCharacters = restored.sumCharacters
            sumCorrected = restored.sumCorrected
            sumErrors = restored.sumErrors
            cursor = restored.cursor
            shift = restored.shift
            caps = restored.caps
            targetedTarget = restored.targetedTarget
            weakCharacters.clear()
            weakCharacters.putAll(restored.weakCharacters)
            // Restored times are rebased on the monotonic clock. For example, if now is 50000 and
            // 12000 ms had elapsed, started becomes 38000.
            started = now - restored.elapsedMillis
            dropStart = now - restored.dropElapsedMillis
            session = TrainingSession.restore(restored.session, now).apply { resume(now) }
            if (isDrop()) {
                val active = session!!
                // In drop modes, the restored text is cut back to the prefix DropInput accepts for
                // the target, and the cursor moves to its end.
                val validPrefix = DropInput.apply(active.target, active.text, "").text
                if (validPrefix != active.text) active.replace(validPrefix, now)
                cursor = validPrefix.length
            }
        }
        val target = session!!.target
        // A compact layout is used when the screen is under 700dp tall or the font scale is above
        // 1.30.
        val compact = resources.configuration.screenHeightDp < 700 || resources.configuration.fontScale > 1.30f
        screen = "playing"
        base(modeTitle(), compact)
        column.setPadding(dp(16), dp(6), dp(16), dp(8))
        status = label("", 15f).apply { setTextColor(muted); tag = "minimal-game-metrics" }
        gameScore = label("Level $level · Score 0 / 100", 16f).apply { setTextColor(accent); typeface = Typeface.DEFAULT_BOLD; tag = "practice-game-score" }
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        bar.max = 100
        bar.progressDrawable = progressTrack()
        column.addView(bar, LinearLayout.LayoutParams(-1, dp(5)))
        progress = bar
        feedback = label(frLabel(this, "Type this below"), 13f).apply { setPadding(0, dp(9), 0, dp(5)); typeface = Typeface.DEFAULT_BOLD }
        display = DropCanvas(this).apply {
            setTarget(target)
            setDynamic(mode == TrainingMode.SPEED_SPRINT || mode == TrainingMode.TIME_TRIAL)
            setUntimed(untimed)
        }
        column.addView(display, LinearLayout.LayoutParams(-1, -2, 1f).apply { topMargin = dp(8); bottomMargin = dp(6) })
        input = null
        feedback?.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        val bottomBar = LinearLayout(this).apply {
            isBaselineAligned = false
            setPadding(dp(16), dp(4), dp(16), dp(4))
            setBackgroundColor(canvasColor)
            tag = "pinned-practice-controls"
        }
        pauseButton = chip(frLabel(this, "Pause"), ::togglePause)
        bottomBar.addView(pauseButton, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(4) })
        // Undo starts hidden and disabled.
        undoDeleteButton = chip("Undo", { safeDelete?.undo(); updateStatus(SystemClock.elapsedRealtime()) }, "Undo last safe practice deletion").apply { isEnabled = false; visibility = View.GONE }
        bottomBar.addView(undoDeleteButton, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(4); rightMargin = dp(4) })
        // The host reads and writes live state through these lambdas. Safe delete works only when
        // its hold option is on, Private Mode is off, and the run is neither paused nor done.
        safeDelete = TrainingSafeDeleteHost(
            { session },
            { cursor },
            { cursor = it },
            { settings.configuration.active.id },
            { settings.options.safeDeleteHold && !settings.options.privateMode && !paused && !done },
            { SystemClock.elapsedRealtime() },
            { if (french()) Locale.FRENCH else Locale.ENGLISH },
            {
                // Any safe-delete edit marks the run assisted. If it leaves the text equal to the
                // target, drop modes advance and a time trial finishes.
                assistedRun = true
                val active = session
                if (active != null && mode in setOf(TrainingMode.LETTER_DROP, TrainingMode.WORD_DROP) && active.text == active.target) {
                    advanceDrop(true)
                } else if (active != null && mode == TrainingMode.TIME_TRIAL && active.text == active.target) {
                    finishRun()
                } else {
                    updateStatus(SystemClock.elapsedRealtime())
                }
            }
        )
        val keyboard = KeyboardSurface(this) { action(it) }.apply {
            setOnExactCaseText { action(Action.Text(it), true) }
            setOnHideKeyboard { practiceMenu() }
            setSafeDeleteHost(safeDelete)
            applySettings(settings)
            // A macro expands only when exactly one macro has this trigger. A failed expansion
            // yields nothing, and a successful one marks the run assisted.
            setResolveMacro { trigger ->
                settings.macros.singleOrNull { it.trigger == trigger }?.let { macro ->
                    runCatching { settings.expandMacro(macro.id) }.getOrNull()?.also { assistedRun = true }
                }
            }
            // Phrase slots are ignored while paused or done, and inserting one marks the run
            // assisted.
            setOnPhraseSlot { slot ->
                if (!paused && !done) runCatching { settings.expandPhrase(slot) }.getOrNull()?.let {
                    assistedRun = true
                    action(Action.Text(it))
                }
            }
        }
        setContentView(TrainingKeyboardHost(this, column, keyboard, bottomBar).apply { setBackgroundColor(canvasColor) })
        surface = keyboard
        surface?.setUppercaseLegends(shift || caps)
        // Caps takes precedence over Shift for the case label.
        val label = if (caps) "CAPS" else if (shift) "Shift" else ""
        surface?.setCaseLabel(label)
        updateStatus(now)
        handler.post(tick)
        // The first scheduled checkpoint comes after 2 seconds, and one is also written
        // immediately.
        handler.postDelayed(checkpoints, 2_000)
        checkpoint()
    }

    companion object
}
