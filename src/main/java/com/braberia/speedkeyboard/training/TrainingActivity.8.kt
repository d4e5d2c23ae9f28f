package com.braberia.speedkeyboard.training

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.training.PracticeFeedback
import com.braberia.speedkeyboard.core.training.PracticeProgression
import com.braberia.speedkeyboard.core.training.TrainingMode
import com.braberia.speedkeyboard.core.training.TrainingSafeDeleteHost
import com.braberia.speedkeyboard.core.training.TrainingScore
import com.braberia.speedkeyboard.core.training.TrainingSession
import java.util.Locale

class TrainingActivity : Activity() {
    private var assistedRun = false
    private var completed = 0
    private var cursor = 0
    private var display: DropCanvas? = null
    private var done = false
    private var dropError = false
    private var dropMessageUntil = 0L
    private var dropStart = 0L
    private var feedback: TextView? = null
    private var gameScore: TextView? = null
    private var input: TextView? = null
    private var lastStatusAt = 0L
    private var leaving = false
    private var missed = 0
    private var pauseButton: Button? = null
    private var pauseTotal = 0L
    private var paused = false
    private var pausedAt = 0L
    private var progress: ProgressBar? = null
    private var safeDelete: TrainingSafeDeleteHost? = null
    private var session: TrainingSession? = null
    private var started = 0L
    private var status: TextView? = null
    private var sumCharacters = 0
    private var sumCorrected = 0
    private var sumErrors = 0
    private var surface: KeyboardSurface? = null
    private var undoDeleteButton: Button? = null
    private var untimed = false
    private val handler = Handler(Looper.getMainLooper())
    private var settings = AppSettings()
    private var mode = TrainingMode.LETTER_DROP
    private var level = 1
    private var metricValues: List<TextView> = emptyList()
    private var dropMessage = ""

    private fun practiceMenu() {
        if (done || leaving) return
        // The game is paused first, so the clock stops while the menu is open.
        if (!paused) togglePause()
        val rules = instructions() + "\n\n" + PracticeProgression.goal(mode, level, untimed) +
            " No minimum WPM.\nPause stops the clock. Your progress is saved on this device."
        val actions = mutableListOf<Pair<String, () -> Unit>>(
            "Resume game" to { if (paused) togglePause() },
            "Restart game" to { leaveAndSave { startNewRun() } },
            "Finish game" to { finishRun() },
            "Exit to games" to { leaveToLobby() }
        )
        // The undo action goes at index 1, just below Resume, and only while a deletion can be
        // undone.
        if (safeDelete?.canUndo() == true) {
            actions.add(1, "Undo last deletion" to {
                safeDelete?.undo()
                updateStatus(SystemClock.elapsedRealtime())
            })
        }
        GameChromeUi.showHelp(this, modeTitle(), rules, actions)
    }

    private fun togglePause() {
        // While leaving, a paused game stays paused, so no action during exit can restart the
        // clock or the timers.
        if (done || (leaving && paused)) return
        val now = SystemClock.elapsedRealtime()
        paused = !paused
        surface?.cancelAll()
        // On resume, the length of the pause is added to both offsets, so active time and the
        // current drop's fall exclude it.
        if (paused) { pausedAt = now; session?.pause(now) }
        else { pauseTotal += now - pausedAt; dropStart += now - pausedAt; session?.resume(now) }
        pauseButton?.text = if (paused) frLabel("Resume") else frLabel("Pause")
        pauseButton?.contentDescription = if (paused) frLabel("Resume") else frLabel("Pause")
        display?.setPaused(paused)
        surface?.isEnabled = !paused
        // Old callbacks are removed first, so repeated toggles never leave two tick or checkpoint
        // loops running.
        handler.removeCallbacks(tick)
        handler.removeCallbacks(checkpoints)
        // Pausing saves a checkpoint at once. Resuming restarts the tick now and the next
        // checkpoint 2 s later.
        if (paused) checkpoint() else {
            handler.post(tick)
            handler.postDelayed(checkpoints, 2000)
        }
    }

    /**
     * While paused, this is measured to pausedAt, so the value stays frozen. It is clamped so it
     * is never negative.
     */
    private fun elapsed(now: Long): Long =
        ((if (paused) pausedAt else now) - started - pauseTotal).coerceAtLeast(0L)

    private fun dropDuration(): Long {
        // Levels outside 1–9 fall back to 10 s. Word drops take twice as long, so level 3 gives
        // 26000 ms.
        val base = when (level) { 1, 6 -> 18000L; 2 -> 15000L; 3 -> 13000L; 4, 7 -> 16000L; 5 -> 20000L; 8 -> 14000L; 9 -> 12000L; else -> 10000L }
        // Levels outside 1–9 fall back to 10 s. Word drops take twice as long, so level 3 gives
        // 26000 ms.
        return base * if (mode == TrainingMode.WORD_DROP) 2 else 1
    }

    private fun isDrop(): Boolean = mode == TrainingMode.LETTER_DROP || mode == TrainingMode.WORD_DROP

    private fun dropFeedback(message: String, error: Boolean, now: Long) {
        dropMessage = message
        // The message stays visible for 1.6 s after `now`.
        dropMessageUntil = now + 1600
        dropError = error
        if (error && settings.options.haptics) {
            // REJECT exists only from API 30, so older devices get a keyboard tap instead.
            display?.performHapticFeedback(if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.KEYBOARD_TAP)
        }
    }

    private fun updateStatus(now: Long) {
        val s = session ?: return
        lastStatusAt = now
        val active = elapsed(now)
        val sec = active / 1000
        val current = s.score(now)
        // The run total adds the finished items' sums to the live session's score.
        val total = TrainingScore(
            sumCharacters + current.characters,
            sumCorrected + current.correctedErrors,
            sumErrors + current.uncorrectedErrors,
            active,
            assistedRun
        )
        gameScore?.text = "Level " + level + " · Score " +
            PracticeProgression.points(mode, level, total, completed) + " / 100"
        val clock = when {
            untimed -> "Untimed"
            // The sprint counts down from 60 s. For example, 45 s of active time shows "15s left",
            // and the value stops at 0.
            mode == TrainingMode.SPEED_SPRINT -> (60 - sec).coerceAtLeast(0).toString() + "s left"
            else -> sec.toString() + "s"
        }
        status?.text = String.format(Locale.getDefault(), "%s · %.1f WPM · %.0f%% accuracy", clock, total.wpm, total.accuracy)
        // Only rewrite a tile's text when it changed; the tile's container gets a spoken description.
        if (metricValues.size == 3) {
            val time = when {
                untimed -> "Untimed"
                mode == TrainingMode.SPEED_SPRINT -> (60 - sec).coerceAtLeast(0).toString() + "s"
                else -> sec.toString() + "s"
            }
            val values = listOf(time, String.format(Locale.getDefault(), "%.1f", total.wpm), String.format(Locale.getDefault(), "%.0f%%", total.accuracy))
            metricValues.forEachIndexed { i, view ->
                if (view.text.toString() != values[i]) view.text = values[i]
                (view.parent as View).contentDescription = when (i) {
                    0 -> if (untimed) frLabel("Untimed practice") else if (mode == TrainingMode.SPEED_SPRINT) values[i] + " remaining" else values[i] + " active time"
                    1 -> values[i] + " words per minute"
                    else -> values[i] + " accuracy"
                }
            }
        }
        progress?.progress = PracticeFeedback.progress(mode, s.text, s.target, completed + missed, active, untimed)
        val errors = current.uncorrectedErrors
        val notice = if (now < dropMessageUntil) dropMessage else ""
        feedback?.text = when {
            isDrop() -> (if (notice.isNotEmpty()) "$notice · " else "") + completed + " / 20 caught · " + missed + " missed"
            notice.isNotEmpty() -> notice
            errors > 0 -> "Correct " + errors + " red error(s) with Delete or cursor gestures"
            s.text.isEmpty() -> "Type the sentence. Tap Space between words."
            else -> frLabel("Keep going")
        }
        // && binds tighter than ||. Red means a drop game showing an error notice, or another mode
        // with uncorrected errors.
        feedback?.setTextColor(if (isDrop() && notice.isNotEmpty() && dropError || !isDrop() && errors > 0) Color.rgb(170, 50, 40) else Color.rgb(27, 111, 87))
        display?.setNotice(notice)
        display?.setError(notice.isNotEmpty() && dropError || !isDrop() && errors > 0)
        // Show up to 60 characters on each side of the cursor without splitting surrogate pairs.
        val start = (cursor - 60).coerceAtLeast(0)
        val safeStart = if (start > 0 && start < s.text.length && s.text[start].isLowSurrogate()) start - 1 else start
        // The cursor is clamped into the text, and never before safeStart, so substring cannot
        // throw.
        val safeCursor = cursor.coerceIn(safeStart, s.text.length)
        val left = s.text.substring(safeStart, safeCursor)
        var right = s.text.substring(cursor.coerceIn(0, s.text.length)).take(60)
        // take(60) may cut a surrogate pair, which would leave a lone high surrogate at the end.
        if (right.isNotEmpty() && right.last().isHighSurrogate()) right = right.dropLast(1)
        // An ellipsis marks only text cut off on the left.
        input?.text = if (s.text.isEmpty()) frLabel("│ Type here") else (if (safeStart > 0) "…" else "") + left + "│" + right
        display?.setEntered(s.text)
        display?.setCursor(cursor)
        undoDeleteButton?.isEnabled = safeDelete?.canUndo() == true
        undoDeleteButton?.visibility = if (safeDelete?.canUndo() == true) View.VISIBLE else View.GONE
    }
}
