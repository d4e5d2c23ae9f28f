package com.braberia.speedkeyboard.training

import android.app.Activity
import android.graphics.Color
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.training.GuidedAttempt
import com.braberia.speedkeyboard.core.training.GuidedCourse
import com.braberia.speedkeyboard.i18n.InterfaceText

class LearnSpeedActivity : Activity() {
    private var generation = 0L
    private var backgrounded = false
    private var stage = 0
    private var lesson = 0
    private lateinit var course: GuidedCourse
    private var attempt: GuidedAttempt? = null
    private var shift = false
    private var caps = false
    private var settings = AppSettings()
    private var settingsRefreshing = true

    private val practiceSupportRows = mutableListOf<android.view.View>()
    private var practiceAgain: Button? = null
    private var advance: Button? = null

    private lateinit var column: LinearLayout
    private var currentDirection: GuidedCourse.Route? = null
    private var demo: LearnGestureView? = null
    private var directionHost: LinearLayout? = null
    private var feedback: TextView? = null
    private var hint: TextView? = null
    private var input: TextView? = null
    private var keyboard: KeyboardSurface? = null
    private var screen = "home"
    private val seenDirections = mutableSetOf<String>()
    private val ink = LearnLessonUi.ink
    private val blue = LearnLessonUi.blue
    private val errorRed = Color.rgb(180, 35, 24)

    /**
     * Replay, pending input and the cue are cleared first, so no demonstration keeps running over
     * the success state.
     */
    private fun showPracticeSuccess() {
        keyboard?.stopPracticeReplay()
        keyboard?.cancelAll()
        keyboard?.setPracticeCue(null)
        feedback?.setTextColor(ink)
        feedback?.text = if (InterfaceText.language(this) == "fr") "Bien joué !" else "Nice work!"
        hint?.text = ""
        directionHost?.visibility = android.view.View.GONE
        practiceSupportRows.forEach { it.visibility = android.view.View.GONE }
        practiceAgain?.visibility = android.view.View.VISIBLE
        advance?.isEnabled = true
        advance?.visibility = android.view.View.VISIBLE
        // Posted so the scroll runs after the visibility changes above have been laid out, leaving
        // the success message and buttons in view.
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
     * exactCase keeps text as given even when Shift or Caps is active.
     */
    private fun handle(action: Action, exactCase: Boolean = false) {
        val current = attempt ?: return
        // Input is dropped off the exercise screen, while backgrounded, during a settings refresh,
        // or when the stored progress generation no longer matches the one this screen was opened
        // with.
        if (
            screen != "exercise" ||
            backgrounded ||
            settingsRefreshing ||
            generation != LearnProgressStore.generation()
        ) return
        // Checked before the paused/complete test, so the menu stays reachable after the lesson
        // ends or while paused.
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
                    // Shift cycles: off to one-shot, one-shot to Caps, and Caps back to one-shot,
                    // not to off.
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
            // Uses the course locale, so letters with locale-specific capitals match the target
            // text.
            Action.Text(action.value.uppercase(course.locale))
        } else {
            action
        }
        if (!current.act(mapped)) {
            feedback?.text = frLabel(
                this,
                "That action is not used here. Your practice text stays in this screen.",
            )
            return
        }
        // Only a typed letter uses up a one-shot Shift; Caps stays on, and digits or punctuation
        // leave Shift armed.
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
            feedback?.text = frLabel(
                this,
                if (current.exercise.target.startsWith(current.text)) {
                    "On track. Keep going at your own pace."
                } else {
                    "Keep correcting the practice text. No restart needed."
                },
            )
            // Stage 1, or an attempt that has already needed help, keeps the next step showing
            // after each correct action.
            if (stage == 1 || current.usedHint) showHint(false) else hint?.text = ""
        }
    }

    private fun updateCase() {
        keyboard?.setUppercaseLegends(shift || caps)
        keyboard?.shiftIndicatorMode = when {
            caps -> com.braberia.speedkeyboard.core.ShiftIndicatorMode.LOCKED
            shift -> com.braberia.speedkeyboard.core.ShiftIndicatorMode.ONE_SHOT
            else -> com.braberia.speedkeyboard.core.ShiftIndicatorMode.OFF
        }
        keyboard?.caseLabel =
            if (caps) "CAPS" else if (shift) "Shift" else ""
    }

    private fun updateText() {
        val current = attempt ?: return
        // The cursor is a UTF-16 index into text, so substring splits at the same position the
        // attempt uses.
        input?.text =
            if (current.text.isEmpty()) frLabel(this, "│ Type here")
            else current.text.substring(0, current.cursor) + "│" +
                current.text.substring(current.cursor)
        // Reported in code points, so an emoji counts once: for "a😀b" with cursor 3, this reads 2.
        input?.contentDescription =
            "Your practice text: ${current.text}. Cursor at character " +
                "${current.text.codePointCount(0, current.cursor)}."
        showFirstDirection()
    }

    private fun showFirstDirection() {
        val host = directionHost ?: return
        val current = attempt ?: return
        val route = if (
            current.paused ||
            current.complete
        ) {
            null
        } else {
            // numeric is true for the "numbers" lesson and null otherwise.
            current.next(
                course,
                numeric = true.takeIf {
                    course.lessons[lesson].id == "numbers"
                },
            )
        }
        // Returning while the next route is unchanged keeps a running demonstration from
        // restarting on every keystroke.
        if (route == currentDirection) return
        demo?.stop()
        demo = null
        currentDirection = route
        host.removeAllViews()
        host.visibility = android.view.View.GONE
        if (route == null) return
        val seenKey = course.fingerprint + "/" + lesson + "/" + route
        // Each route plays automatically once per course fingerprint and lesson; later visits wait
        // for an explicit replay.
        if (!seenDirections.add(seenKey)) return
        current.usedHint = true
        replayOnKeyboard()
    }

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
            numeric = true.takeIf {
                course.lessons[lesson].id == "numbers"
            },
        ) ?: return
        current.usedHint = true
        showHint(false)
        // Progress is checkpointed before the demonstration starts.
        checkpoint()
        // Routes the keyboard can show are cued on it, switched to the route's grid first; other
        // routes fall back to the gesture view.
        if (route.visibleOnSurface) {
            keyboard?.numeric = route.numeric
            keyboard?.replayPracticeCue(
                KeyboardSurface.PracticeCue(
                    targetKey = route.key,
                    gesture = route.gesture,
                    numericSurface = route.numeric,
                ),
            )
        } else {
            showGesture(route)
        }
    }

    private fun showHint(explicit: Boolean) {
        val current = attempt ?: return
        if (
            current.complete
        ) {
            hint?.text = ""
            keyboard?.setPracticeCue(null)
            return
        }
        // Paused clears only the text; the keyboard cue is left as it was.
        if (current.paused) {
            hint?.text = ""
            return
        }
        val safeRoute = current.next(
            course,
            numeric = true.takeIf {
                course.lessons[lesson].id == "numbers"
            },
        )
        // Blue while the typed text is still a prefix of the target, red once it has diverged.
        hint?.setTextColor(if (current.exercise.target.startsWith(current.text)) blue else errorRed)
        keyboard?.setPracticeCue(
            safeRoute
                ?.takeIf(GuidedCourse.Route::visibleOnSurface)
                ?.let {
                    KeyboardSurface.PracticeCue(
                        targetKey = it.key,
                        gesture = it.gesture,
                        numericSurface = it.numeric,
                    )
                },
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

}
