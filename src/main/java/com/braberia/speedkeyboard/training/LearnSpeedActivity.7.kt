package com.braberia.speedkeyboard.training

import android.app.Activity
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.training.GuidedAttempt
import com.braberia.speedkeyboard.core.training.GuidedCourse
import com.braberia.speedkeyboard.core.training.NumbersSwitchPractice
import com.braberia.speedkeyboard.i18n.InterfaceText

class LearnSpeedActivity : Activity() {
    private val ink = LearnLessonUi.ink
    private val muted = LearnLessonUi.muted
    private val blue = LearnLessonUi.blue
    private val errorRed = Color.rgb(180, 35, 24)
    private val canvas = LearnLessonUi.canvas
    private val pale = LearnLessonUi.pale

    private var settings = AppSettings()
    private lateinit var course: GuidedCourse
    private var saved = LearnProgressStore.Progress()

    private var lesson = 0
    private var stage = 0
    /**
     * Retake and other guarded actions stay blocked while this is true.
     */
    private var settingsRefreshing = true
    private var screen = "home"
    private var attempt: GuidedAttempt? = null
    private var input: TextView? = null
    private var feedback: TextView? = null
    private var hint: TextView? = null
    private var advance: Button? = null
    private var practiceAgain: Button? = null
    private lateinit var column: LinearLayout
    private var keyboard: KeyboardSurface? = null
    private var directionHost: LinearLayout? = null
    private val seenDirections = mutableSetOf<String>()
    private val practiceSupportRows = mutableListOf<View>()
    private var shift = false
    private var caps = false
    private var numbersSwitchPassed = false
    private var backgrounded = false
    /**
     * Compared with LearnProgressStore.generation() so that handlers from an outdated screen do
     * nothing.
     */
    private var generation = 0L

    private fun exercise() {
        // The numbers lesson shows its switch intro until that step has been passed.
        if (course.lessons[lesson].id == "numbers" && !numbersSwitchPassed) {
            numbersIntro()
            return
        }
        screen = "exercise"
        shift = false
        caps = false
        val content = course.lessons[lesson]
        // An existing attempt is kept, so rebuilding the screen keeps typed progress. Stage is
        // 1-based: stage 1 uses exercises[0].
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
        // Correction and turn messages replace the instruction text in this view.
        feedback = instruction

        // Stage 3 is the last step, so its button finishes the lesson.
        advance = button(frLabel(if (stage == 3) "Finish lesson" else "Continue"), true, true) {
            finishStep()
        }.apply {
            visibility = View.GONE
            isEnabled = false
            tag = "practice-continue"
        }
        // The retake handler compares against this instance, so an attempt replaced later cannot
        // trigger it.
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
            // Stage 1 opens with its hint already shown, so using the hint there does not mark the
            // lesson for practice. The flag sets one bit per lesson index: lesson 2 sets bit 4 (1
            // shl 2).
            if (activePractice.mistakes > 0 || stage > 1 && activePractice.usedHint) {
                saved = saved.copy(practise = saved.practise or (1 shl lesson))
            }
            // Stage 0, a cleared attempt and a reset numbers switch make the lesson start again
            // from its intro.
            stage = 0
            attempt = null
            numbersSwitchPassed = false
            seenDirections.clear()
            saved = saved.copy(lesson, 0)
            // Progress is checkpointed before the next screen is built.
            checkpoint()
            // The shortcuts lesson has its own flow instead of the demo.
            if (course.lessons[lesson].id == "shortcuts") shortcutLesson() else watch()
        }.apply {
            visibility = View.GONE
            tag = "practice-again"
        }
        val target = LearnLessonUi.text(this, attempt!!.exercise.target, 24f, blue).apply {
            tag = "practice-example"
            contentDescription = "${frLabel("Target")}: $text"
        }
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
        directionHost = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        column.addView(directionHost, LinearLayout.LayoutParams(-1, -2))
        val replay = button(frLabel("Watch demo")) { replayOnKeyboard() }.apply {
            tag = "practice-replay"
        }
        val independent = button(frLabel("Try it myself")) {
            keyboard?.stopPracticeReplay()
            input?.requestFocus()
            val current = attempt
            // A completed attempt leaves the feedback unchanged.
            if (current != null && !current.complete) {
                // A pending correction is shown in red with its hint, not the turn prompt.
                if (current.correctionMessage() != null) {
                    feedback?.setTextColor(errorRed)
                    feedback?.text = current.correctionMessage()
                    showHint(false)
                } else {
                    keyboard?.setPracticeCue(null)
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
        // The row that holds these buttons is kept in practiceSupportRows.
        practiceSupportRows += replay.parent as View
        val help = button(frLabel("Hint")) {
            // The hint use is stored on the attempt and checkpointed, so it survives a rebuild.
            attempt?.usedHint = true
            showHint(true)
            checkpoint()
        }.apply { contentDescription = frLabel("Show a hint / find the key") }
        val directions = button(frLabel("Directions")) { showDirections() }
            .apply { contentDescription = frLabel("Show directions") }
        actionRow(help, directions)
        practiceSupportRows += help.parent as View
        actionRow(practiceAgain!!, advance!!)

        lateinit var activeKeyboard: KeyboardSurface
        activeKeyboard = KeyboardSurface(this) { handle(it) }.apply {
            setOnExactCaseText { handle(Action.Text(it), exactCase = true) }
            setOnHideKeyboard { practiceMenu() }
            setOnSettingsChanged { revised ->
                val revisedCourse = GuidedCourse(revised)
                if (revisedCourse.fingerprint == course.fingerprint) {
                    settings = revisedCourse.settings
                    course = revisedCourse
                    // The hint is redrawn only where it is already visible: stage 1, or after the
                    // hint was requested.
                    if (stage == 1 || attempt?.usedHint == true) showHint(false)
                } else {
                    applySettings(settings)
                    feedback?.text = this@LearnSpeedActivity.frLabel(
                        "Keep these key assignments for this lesson. Change your profile from Settings outside practice.",
                    )
                }
            }
            applySettings(settings)
            setNumeric(false)
            // Input is disabled while the attempt is paused or the activity is in the background.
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
        // Reopening a completed attempt goes straight to the success state.
        if (attempt?.complete == true) {
            showPracticeSuccess()
        } else if (stage == 1) {
            // The first stage opens with its hint shown.
            showHint(false)
        }
    }

    companion object {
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

            // Only the numeric switch counts, and only before the practice is complete. All other
            // actions are ignored.
            if (action == Action.Control(Command.NUMERIC) && !practice.complete) {
                practice.toggle()
                activity.keyboard?.setNumeric(practice.numeric)
                numbersIntroRefresh(instruction, practice, activity, route, proceed, fr)
            }
        }

        private fun numbersIntroFresh(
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
                // This goes through the same liveness guards, so a swap on a stale screen is
                // ignored.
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
            // The course and settings are adopted only when the fingerprint is unchanged.
            val revised = GuidedCourse(fresh)
            if (revised.fingerprint == activity.course.fingerprint) {
                activity.settings = revised.settings
                activity.course = revised
            }
            // If the fingerprint differed, this reapplies the previous settings, so the keyboard
            // reverts to the key assignments the lesson started with.
            surface.applySettings(activity.settings)
            numbersIntroRefresh(instruction, practice, activity, route, proceed, fr)
        }
    }

}
