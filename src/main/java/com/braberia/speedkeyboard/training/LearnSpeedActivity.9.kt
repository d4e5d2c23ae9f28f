package com.braberia.speedkeyboard.training

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.training.GuidedAttempt
import com.braberia.speedkeyboard.core.training.GuidedCourse
import com.braberia.speedkeyboard.core.training.LearningOverview
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.settings.SafeInsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LearnSpeedActivity : Activity() {

    private lateinit var course: GuidedCourse
    private var settings: AppSettings = AppSettings()
    private var screen = "home"
    private var lesson = 0
    private var stage = 0
    private var attempt: GuidedAttempt? = null
    private var gestureDialog: AlertDialog? = null
    private var saved = LearnProgressStore.Progress()
    private var generation = 0L
    private var loaded = false
    private var savingFailed = false
    private val ink = LearnLessonUi.ink
    private val muted = LearnLessonUi.muted
    private val blue = LearnLessonUi.blue

    private fun showDirections() {
        val a = attempt ?: return; if (a.paused) return
        // Iterate code points so characters outside the BMP stay whole; distinctBy lists a
        // repeated output once.
        val routes = a.exercise.target.codePoints().toArray().asSequence()
            .mapNotNull { point ->
                val text = String(Character.toChars(point))
                (if (course.lessons[lesson].id == "numbers") course.routeFor(text, true) else null)
                    ?: course.routeFor(text)
            }.distinctBy { it.output }.toList()
        if (routes.isEmpty()) return
        // Opening directions on an unfinished exercise counts as using a hint, and that is saved.
        if (!a.complete) { a.usedHint = true; showHint(true); checkpoint() }
        AlertDialog.Builder(this).setTitle(frLabel(this, "Directions for this exercise"))
            .setItems(routes.map { "${GuidedCourse.display(it.output ?: "")}  ·  ${frLabel(this, it.directionCue)}" }.toTypedArray()) { _, i -> showGesture(routes[i]) }
            .setNegativeButton(frLabel(this, "Close"), null).show()
    }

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
        // Buttons exist only once shown; replacing the neutral listener keeps Replay from closing
        // the dialog.
        dialog.setOnShowListener { view.replay(); dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { view.replay() } }
        // Dismissing an older dialog fires after the new one is stored, so only clear the field
        // when it still holds this dialog.
        dialog.setOnDismissListener { view.stop(); if (gestureDialog === dialog) gestureDialog = null }
        dialog.show()
    }

    private fun practiceMenu() {
        val a = attempt ?: return
        val items = if (a.complete) arrayOf(frLabel(this, if (stage == 3) "Finish lesson" else "Continue"), "Learning path")
        else arrayOf("Keep practising", frLabel(this, "Show a hint"), "Learning path")
        AlertDialog.Builder(this).setTitle(frLabel(this, "Practice menu")).setItems(items) { _, choice ->
            if (a.complete) if (choice == 0) finishStep() else { checkpoint(); home() }
            else when (choice) { 1 -> { a.usedHint = true; showHint(true) }; 2 -> { checkpoint(); home() } }
        }.setNegativeButton(frLabel(this, "Close"), null).show()
    }

    private fun finishStep() {
        val a = attempt ?: return; if (!a.complete || a.paused || screen != "exercise") return
        // Each lesson owns one bit in the completed, independent and practise masks.
        val bit = 1 shl lesson
        // Mistakes at any stage, or a hint after stage 1, mark the lesson for practice.
        val practise = if (a.mistakes > 0 || (stage > 1 && a.usedHint)) saved.practise or bit else saved.practise
        // A hint-free pass at stage 2 sets the independent bit; a hint at stage 2 or later clears
        // it.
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
        // Infix and binds tighter than !=, so this reads (practise and bit) != 0.
        val looksMoreOnly = saved.practise and (1 shl lesson) != 0
        body(frLabel(this, if (looksMoreOnly) {
            "A useful next step: review this skill once more to make the movement feel familiar."
        } else {
            "You matched the targets. Move on when you feel ready."
        }), 16f, muted)
        button(frLabel(this, "Review this lesson")) { openLesson(lesson, 0) }
        if (lesson < course.lessons.lastIndex) button(InterfaceText.format(this, "Next: %s", frLabel(this, course.lessons[lesson + 1].title)), true) { openLesson(lesson + 1, 0) }
        button(frLabel(this, "Return to learning path"), lesson == course.lessons.lastIndex) { home() }
        button(frLabel(this, "Learning progress")) { progressPage() }
        body(frLabel(this, "Progress stays on this device. No scoreboards or streaks to protect."), 13f, muted)
    }

    private fun progressPage() {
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
                        // Adopt the new generation even when clearing failed, so later checkpoints
                        // are not blocked by the generation check forever.
                        generation = freshGeneration
                        if (ok) { saved = LearnProgressStore.Progress(); home() } else saveError()
                    }
                }
            }
            .setNegativeButton(frLabel(this, "Cancel"), null)
            .show()
    }

    private fun checkpoint() {
        if (!loaded || screen in setOf("reference", "shortcuts")) return
        if (screen == "shortcut" && course.lessons[lesson].id != "shortcuts") return
        // Skip saving while a clear has moved the store's generation past the one this screen
        // adopted, so stale progress can't be written back over the cleared store.
        if (settings.options.privateMode || generation != LearnProgressStore.generation()) return
        // Capture progress, fingerprint and generation on the UI thread; the worker only sees
        // these values, not later changes to saved.
        val snapshot = saved; val key = course.fingerprint; val session = generation
        worker.execute {
            val ok = runCatching { LearnProgressStore(this).save(key, snapshot, session) }
                .getOrDefault(false)
            runOnUiThread {
                // Drop the result if the screen is gone or a clear ran after this save was queued.
                if (isDestroyed || isFinishing || session != generation ||
                    session != LearnProgressStore.generation()) return@runOnUiThread
                // Show the error once per failure run; a later successful save re-arms it.
                if (!ok && !savingFailed) saveError() else if (ok) savingFailed = false
            }
        }
    }

    private fun saveError() {
        savingFailed = true
        Toast.makeText(
            this,
            "Learning progress could not be saved. Check device storage or clear old learning progress. This exercise is still available while the screen stays open.",
            Toast.LENGTH_LONG
        ).show()
    }

    companion object {
        /**
         * One static thread shared by every instance, so saves and clears run in the order they
         * were queued.
         */
        private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    }

}
