package com.braberia.speedkeyboard.training

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.training.GuidedCourse
import com.braberia.speedkeyboard.core.training.NumbersSwitchPractice
import com.braberia.speedkeyboard.core.training.ToolTours
import com.braberia.speedkeyboard.i18n.InterfaceText
import kotlin.jvm.internal.Ref

class LearnSpeedActivity : Activity() {
    private val ink = LearnLessonUi.ink
    private val muted = LearnLessonUi.muted
    private val blue = LearnLessonUi.blue
    private val canvas = LearnLessonUi.canvas
    private val pale = LearnLessonUi.pale
    private lateinit var course: GuidedCourse
    private lateinit var column: LinearLayout
    private var keyboard: KeyboardSurface? = null
    private var screen = "home"
    private var lesson = 0
    private var stage = 0
    private var saved = LearnProgressStore.Progress()
    private var demo: LearnGestureView? = null
    private var backgrounded = false
    private var settingsRefreshing = true
    private var settings = AppSettings()

    /**
     * Compared with LearnProgressStore.generation() so callbacks started under older stored
     * progress are dropped.
     */
    private var generation = 0L
    private var numbersSwitchPassed = false

    companion object

    private fun onToolTourAdvance(
        intro: Boolean,
        activity: LearnSpeedActivity,
        index: Int,
        group: ToolTours.Group,
        view: Ref.ObjectRef<ToolTourView?>,
    ) {
        // A tour view that is no longer the current one is ignored, so a late callback cannot move
        // progress.
        if (showToolTourValid(activity, view)) {
            // Leaving the intro saves stage 1 before redrawing, so a resumed tour skips the intro.
            if (intro) {
                activity.stage = 1
                activity.saved = activity.saved.copy(stage = 1)
                activity.checkpoint()
                activity.showToolTour(false)
                return
            }
            // The last command sets stage 4 and this lesson's bit in the completed mask (lesson 6
            // adds 64). Otherwise guides[lesson - 6] becomes index + 1 (lesson 7 at index 2 stores
            // 3 in guides[1]); lessons below 6 match no entry and leave guides unchanged.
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

    private fun tourCompleted() {
        screen = "tour-completed"
        base("")
        val french = InterfaceText.language(this) == "fr"
        body(if (french) "✓ Leçon terminée" else "✓ Completed", 26f, Color.rgb(20, 129, 77))
        body(if (french) "Bien joué ! Vous avez découvert ces raccourcis." else "Well done! You’ve explored these shortcuts.",
            20f)
        // The page and lesson are captured now so each button acts on the lesson shown, and the
        // check rejects clicks once another page has replaced this one.
        val page = column
        val finishedLesson = lesson
        button(if (french) "Reprendre cette leçon" else "Retake this lesson", action = {
            if (tourCompletedValid(this, page)) openLesson(finishedLesson, 0)
        })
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

    /**
     * A click counts only while this exact page is shown, in the foreground, not mid settings
     * refresh, and with an unchanged store generation.
     */
    private fun tourCompletedValid(activity: LearnSpeedActivity, page: LinearLayout): Boolean =
        activity.column === page && activity.screen == "tour-completed" && !activity.backgrounded &&
            !activity.settingsRefreshing && activity.generation == LearnProgressStore.generation()

    private fun watch(afterNumbersIntro: Boolean = false) {
        // The numbers lesson is held behind the switch practice until it has been passed once in
        // this activity.
        if (course.lessons[lesson].id == "numbers" && !numbersSwitchPassed) {
            numbersIntro()
            return
        }
        screen = "watch"
        base("")
        lessonHeader(false)
        body(frLabel(this, course.lessons[lesson].summary), 18f)
        // Without a demonstration the screen ends after the summary, with no practice or back
        // buttons.
        val route = course.lessons[lesson].demonstration ?: return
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
        // The demo is stopped before leaving, and stage 1 is saved with the lesson so a resume
        // opens the exercise.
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

    private fun numbersIntro() {
        screen = "numbers-switch"
        base("", true)
        lessonHeader(false)
        val french = InterfaceText.language(this) == "fr"
        fun t(en: String, fr: String) = if (french) fr else en
        val practice = NumbersSwitchPractice()
        body(t("First, switch between numbers and letters", "D’abord, passez des chiffres aux lettres"), 24f)
            .typeface = Typeface.DEFAULT_BOLD
        // A polite live region lets TalkBack announce each instruction change without
        // interrupting.
        val instruction = body("", 16f).apply {
            tag = "numbers-switch-instruction"
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        val route = body("", 14f, muted).apply { tag = "numbers-switch-route" }
        // Completion, foreground and generation are checked again at click time. Stage 0 returns
        // to the demonstration; later stages go straight to the exercise.
        val proceed = button(frLabel(this, "Continue"), true, true, action = {
            if (practice.complete && !backgrounded &&
                generation == LearnProgressStore.generation()) {
                numbersSwitchPassed = true
                if (stage == 0) watch(true) else exercise()
            }
        }).apply { tag = "numbers-switch-continue"; isEnabled = false }
        // Replay does nothing once practice is complete or the screen is stale, so no cue is drawn
        // over a finished switch.
        button(t("Replay slowly", "Revoir lentement"), action = {
            if (screen != "numbers-switch" || backgrounded || settingsRefreshing ||
                practice.complete || generation != LearnProgressStore.generation()) return@button
            course.routeFor(Command.NUMERIC, practice.numeric)
                ?.takeIf { it.visibleOnSurface }?.let {
                    // Only routes visible on the surface can be replayed as a cue.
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
            applySettings(settings)
            // The surface starts on letters, the state the first instruction addresses.
            setNumeric(false)
            setOnExactCaseText {}
            setOnHideKeyboard { checkpoint(); home() }
            setOnSettingsChanged { updated ->
                numbersIntroSettingsChanged(
                    this@LearnSpeedActivity, this, practice, instruction, route, proceed, french, updated,
                )
            }
        }
        setContentView(
            TrainingKeyboardHost(this, column, surface).apply { setBackgroundColor(canvas) },
        )
        // Assigned before the first refresh, which places the cue through this field; without it
        // no cue would appear.
        keyboard = surface
        numbersIntroRefresh(instruction, practice, this, route, proceed, french)
    }

    private fun numbersIntroRefresh(
        instruction: TextView,
        practice: NumbersSwitchPractice,
        activity: LearnSpeedActivity,
        route: TextView,
        proceed: Button,
        french: Boolean,
    ) {
        // Three states: complete, on numbers (switch back), on letters (open numbers).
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
        // The route depends on the current layer: from letters it opens numbers, from numbers it
        // returns to letters.
        val routeValue = activity.course.routeFor(Command.NUMERIC, practice.numeric)
        route.text = routeValue?.instruction
            ?: if (french) "Ce changement n’est pas attribué. Vérifiez les affectations dans les paramètres."
            else "This switch is not mapped. Review the keyboard assignments in Settings."
        // Null clears the cue once practice is complete or the route is not visible on the
        // surface.
        activity.keyboard?.setPracticeCue(
            routeValue
                ?.takeUnless { practice.complete }
                ?.takeIf { it.visibleOnSurface }
                ?.let { KeyboardSurface.PracticeCue(it.key, it.gesture, it.numeric) }
        )
        // Continue stays disabled until both directions have been switched.
        proceed.isEnabled = practice.complete
    }

}
