package com.braberia.speedkeyboard.training

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.training.GuidedAttempt
import com.braberia.speedkeyboard.core.training.GuidedCourse
import com.braberia.speedkeyboard.core.training.ShortcutCourse
import com.braberia.speedkeyboard.core.training.ToolTours
import com.braberia.speedkeyboard.emoji.SymbolPanel
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.notepad.NotepadPanel
import com.braberia.speedkeyboard.runtime.CalculatorPanel
import com.braberia.speedkeyboard.runtime.CalendarPanel
import com.braberia.speedkeyboard.runtime.MacroPickerPanel
import com.braberia.speedkeyboard.settings.SafeInsets
import com.braberia.speedkeyboard.settings.SettingsActivity

/**
 * Hosts the guided SpeedKeyboard lessons, tool tours and the gesture reference page.
 */
class LearnSpeedActivity : Activity() {

    private lateinit var course: GuidedCourse
    private var settings = AppSettings()
    private var saved = LearnProgressStore.Progress()
    private var settingsRefreshing: Boolean = true
    private var screen = "home"
    private var lesson = 0
    private var stage = 0
    private var attempt: GuidedAttempt? = null
    private var demo: LearnGestureView? = null
    private var tourView: ToolTourView? = null
    private var shortcutHost: TrainingKeyboardHost? = null
    private var generation = 0L
    private var backgrounded = false
    private var shortcutTool: View? = null
    private lateinit var column: LinearLayout
    private var feedback: TextView? = null
    private var keyboard: KeyboardSurface? = null
    private var referenceFrench = false
    private var numbersSwitchPassed = false
    private val canvas = LearnLessonUi.canvas

    private fun shortcutToolLaunch(type: Class<*>, section: String? = null) {
        startActivity(Intent(this, type).apply {
            if (section != null) putExtra("open_section", section)
        })
    }

    private fun shortcutToolClose(panel: View) {
        if (shortcutTool === panel) closeShortcutTool()
    }

    /**
     * Returns false, leaving the tool open, unless this panel is still the open tool and the same
     * guards as dispatch pass. Text is only previewed, flattened to one line and cut to 80
     * characters.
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

    private fun dispatchShortcutTool(action: Action) {
        val panel = shortcutTool ?: return
        if (backgrounded || settingsRefreshing || settings.options.privateMode ||
            generation != LearnProgressStore.generation()
        ) return
        // Back-like commands go to the panel first so it can step back inside itself. The tool
        // closes only when the panel does not handle them. Panels without handleBack always close.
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
        // Toggles the numeric layer for every panel before panel routing. Does nothing when there
        // is no keyboard.
        if (action == Action.Control(Command.NUMERIC)) {
            keyboard?.numeric = !(keyboard?.numeric ?: false)
            return
        }
        // Panels not listed here, such as CalculatorPanel, ignore key input.
        when (panel) {
            is MacroPickerPanel -> when (action) {
                is Action.Text -> panel.append(action.value)
                is Action.Control -> panel.handle(action.command)
            }
            is CalendarPanel -> when (action) {
                is Action.Text -> panel.appendSearch(action.value)
                is Action.Control -> panel.handleSearchCommand(action.command)
            }
            is SymbolPanel -> when (action) {
                is Action.Text -> panel.appendSearch(action.value)
                is Action.Control -> when (action.command) {
                    Command.BACKSPACE -> panel.backspaceSearch()
                    Command.SPACE -> panel.appendSearch(" ")
                    Command.ENTER -> panel.setSearchMode(false)
                    else -> Unit
                }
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
            }
        }
    }

    private fun closeShortcutTool() {
        val panel = shortcutTool ?: return
        // Cleared before disposing, so a close that re-enters through shortcutToolClose or
        // dispatch finds no tool and does nothing.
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

    private fun shortcutLesson() {
        // Uses the first skill that has a route under the current settings. With none, the screen
        // stays as it is.
        val first = ShortcutCourse.skills.indices.firstOrNull {
            ShortcutCourse.route(ShortcutCourse.skills[it], settings) != null
        } ?: return
        // Past stage 0 the demo is skipped and practice resumes directly.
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
        val view = LearnGestureView(this, ShortcutCourse.route(
            ShortcutCourse.skills[first], settings)!!, settings.options.reduceMotion)
        column.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(220)))
        view.replay(); demo = view
        button(frLabel("Watch demo")) { demo?.replay() }
        button(frLabel("Continue"), true, continueAction = true) {
            // Stage 1 is saved before practice starts, so resuming goes straight to practice.
            stage = 1; saved = saved.copy(lesson = lesson, stage = stage); checkpoint(); shortcutPractice(first, true)
        }
    }

    private fun referencePage() {
        screen = "reference"
        base("")
        val view = LearnReferenceView(
            this,
            french = referenceFrench,
            home = ::home,
            onLanguageChange = {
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

    private fun openLesson(index: Int, from: Int) {
        // In private mode no lesson opens and nothing is saved.
        if (settings.options.privateMode) return
        lesson = index.coerceIn(0, course.lessons.lastIndex)
        // Stage is clamped to 0..3 and the lesson index to the course bounds.
        stage = from.coerceIn(0, 3)
        attempt = null
        numbersSwitchPassed = false
        val selected = course.lessons[lesson]
        // Tool-tour guide positions are stored from lesson 6 onwards.
        if (ToolTours.group(selected.id) != null && stage == 0 && (saved.completed and (1 shl lesson)) == 0 &&
            saved.guides[lesson - 6] > 0
        ) stage = 1
        // Runs after lesson and stage are set but before progress is saved, so an unavailable
        // lesson changes nothing stored.
        if (selected.unavailable != null) {
            AlertDialog.Builder(this).setTitle(frLabel(selected.title))
                .setMessage(selected.unavailable?.let { frLabel(it) })
                .setPositiveButton(frLabel("OK"), null).show()
            return
        }
        // Restarting a non-tour lesson from the beginning clears its independent and practise
        // bits. For lesson 2, the mask `(1 shl 2).inv()` clears only bit 2.
        if (stage == 0 && ToolTours.group(selected.id) == null) {
            saved = saved.copy(
                independent = saved.independent and (1 shl lesson).inv(),
                practise = saved.practise and (1 shl lesson).inv(),
            )
        }
        // Starting a tour at its intro resets that lesson's guide position to 0.
        saved = saved.copy(
            lesson = lesson,
            stage = stage,
            guides = if (ToolTours.group(selected.id) != null && stage == 0)
                saved.guides.mapIndexed { i, v -> if (i == lesson - 6) 0 else v }
            else saved.guides,
        )
        checkpoint()
        // The tour check comes first, so a tour lesson never reaches the id or stage branches.
        when {
            ToolTours.group(selected.id) != null -> showToolTour(stage == 0)
            selected.id == "shortcuts" -> shortcutLesson()
            selected.id == "numbers" -> numbersIntro()
            stage == 0 -> watch()
            else -> exercise()
        }
    }

    private fun showToolTour(intro: Boolean) {
        val group = ToolTours.group(course.lessons[lesson].id) ?: return
        // The previous tour is stopped before its view is replaced.
        tourView?.stop(); base("")
        screen = "tool-tour"; attempt = null
        val guide = saved.guides[lesson - 6]
        // lateinit lets the callbacks pass this same view to valid().
        lateinit var view: ToolTourView
        view = ToolTourView(
            this, group, guide, settings, intro,
            onBack = {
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
            onNext = {
                if (!valid(view)) return@ToolTourView
                if (intro) {
                    stage = 1
                    saved = saved.copy(stage = 1)
                    checkpoint()
                    showToolTour(false)
                } else {
                    val updated = saved.guides.mapIndexed { index, value ->
                        if (index == lesson - 6) guide + 1 else value
                    }
                    saved = saved.copy(guides = updated)
                    checkpoint()
                    // Moving past the last surface ends the tour and starts the exercise.
                    if (guide + 1 >= group.surfaces.size) exercise() else showToolTour(false)
                }
            },
        )
        tourView = view
        setContentView(view)
    }

    /**
     * Callbacks from a replaced tour view, or ones that fire while backgrounded, refreshing
     * settings, in private mode or after the stored generation changed, are ignored.
     */
    private fun valid(view: ToolTourView) =
        tourView === view && screen == "tool-tour" && !backgrounded && !settingsRefreshing &&
            !settings.options.privateMode && generation == LearnProgressStore.generation()

    companion object
}
