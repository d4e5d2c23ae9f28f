package com.braberia.speedkeyboard.training

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.training.GuidedAttempt
import com.braberia.speedkeyboard.core.training.OptionalPractice
import com.braberia.speedkeyboard.core.training.ShortcutCourse
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.settings.SafeInsets

class LearnSpeedActivity : Activity() {
    companion object

    private var settings = AppSettings()
    private var saved = LearnProgressStore.Progress()
    private var shortcutHost: TrainingKeyboardHost? = null
    private lateinit var column: LinearLayout
    private var keyboard: KeyboardSurface? = null
    private var shortcutTool: View? = null
    private var attempt: GuidedAttempt? = null
    private var freePractice: OptionalPractice? = null
    private var screen = "home"
    private var lesson = 0
    private var stage = 0
    private var backgrounded = false
    private var settingsRefreshing = true
    private var generation = 0L
    private var shortcutCue: KeyboardSurface.PracticeCue? = null
    private var feedback: TextView? = null
    private var shortcutContinue: View? = null
    private val muted = LearnLessonUi.muted
    private val blue = LearnLessonUi.blue
    private val canvas = LearnLessonUi.canvas

    private fun shortcutPractice(index: Int, guided: Boolean = false) {
        // Private mode leaves the current screen as it is; no practice view is built.
        if (settings.options.privateMode) return
        val item = ShortcutCourse.skills[index]
        val route = ShortcutCourse.route(item, settings)
        val fr = InterfaceText.language(this) == "fr"
        screen = "shortcut"
        // Only one practice mode is active at a time, so clear the guided attempt and free
        // practice.
        attempt = null
        freePractice = null
        base("", true)
        val header = button("‹ Actions · ${if (fr) item.fr else item.en}") {
            if (guided) home() else shortcutList()
        }.apply { tag = "shortcut-compact-header" }
        if (guided) {
            val available = ShortcutCourse.skills.indices.filter { ShortcutCourse.route(ShortcutCourse.skills[it], settings) != null }
            // The position counts only skills that have a route in the current settings. If this
            // skill has none, indexOf gives -1 and the place shows as 0.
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
        // With no route there is nothing to perform, so only the text is shown and no keyboard is
        // attached.
        if (route == null) {
            body(if (fr) "Aucun geste disponible dans votre profil actuel. Retrouvez cet outil dans Actions du clavier, ou vérifiez vos affectations dans Paramètres. Aucun réglage n’a été changé." else "No gesture is available in your current profile. Find this tool in Keyboard actions, or review your assignments in Settings. No setting has been changed.", 16f)
            val scroll = ScrollView(this).apply {
                addView(column)
            }
            SafeInsets.apply(scroll)
            setContentView(scroll)
            return
        }
        val directions = if (fr) mapOf(Direction.N to "en haut", Direction.NE to "en diagonale haut-droite", Direction.E to "à droite", Direction.SE to "en diagonale bas-droite", Direction.S to "en bas", Direction.SW to "en diagonale bas-gauche", Direction.W to "à gauche", Direction.NW to "en diagonale haut-gauche") else emptyMap()
        // Key labels other than these four are shown untranslated.
        val key = if (fr) when (route.keyLabel) { "Hand" -> "la main"; "Enter" -> "Entrée"; "Space" -> "Espace"; "Delete" -> "Supprimer"; else -> route.keyLabel } else route.keyLabel
        val instruction = if (fr) when (val gesture = route.gesture) {
            Gesture.Tap -> "Touchez $key."
            Gesture.Hold -> "Maintenez $key, puis levez le doigt."
            is Gesture.Drag -> "Partez de $key, glissez ${directions[gesture.direction]}, puis levez."
            is Gesture.Return -> "Partez de $key, glissez ${directions[gesture.direction]}, revenez sur la touche puis levez."
            else -> route.instruction
        } else if (route.gesture == Gesture.Hold) "Hold $key, then lift." else route.instruction
        // In guided mode the written instruction and the cue appear only at stage 1; later stages
        // test recall.
        if (!guided || stage == 1) {
            body(instruction, 16f, blue).tag = "shortcut-instruction"
        }
        feedback = body(if (fr) "Essayez le geste ci-dessous." else "Try the gesture below.", 14f).apply { tag = "shortcut-feedback" }
        var recognised = false
        var next: TextView? = null
        fun accept(action: Action) {
            // Actions are dropped if the screen changed, the activity is backgrounded, settings
            // are reloading, private mode is on, or the stored progress generation moved since
            // this view was built.
            if (screen == "shortcut" && !backgrounded && !settingsRefreshing && !settings.options.privateMode && generation == LearnProgressStore.generation()) {
                // While a tool is open, gestures drive the tool and are not graded.
                if (shortcutTool != null) {
                    dispatchShortcutTool(action)
                } else {
                    if (ShortcutCourse.matches(item, action)) {
                        recognised = true
                        next?.isEnabled = true
                    } else if (guided) {
                        // A wrong guided attempt sets this lesson's bit in practise; for lesson 2
                        // that ORs in 4.
                        saved = saved.copy(practise = saved.practise or (1 shl lesson))
                    }
                    feedback?.text = if (ShortcutCourse.matches(item, action)) { if (fr) "Bien joué !" else "Correct!" } else { if (fr) "Pas encore. Réessayez le geste indiqué." else "Not yet. Try the shown gesture again." }
                    // A correct gesture opens the tool for the skill's command.
                    if (ShortcutCourse.matches(item, action)) openShortcutTool(item.command)
                }
            }
        }
        keyboard = KeyboardSurface(this) { action -> accept(action) }.apply {
            applySettings(settings)
            setOnHideKeyboard { accept(Action.Control(Command.HIDE_KEYBOARD)) }
            setOnExactCaseText { value -> accept(Action.Text(value)) }
            setOnSettingsChanged { changed ->
                // A numeric bank switch counts as the Numeric gesture.
                if (item.command == Command.NUMERIC && changed.options.wideSwapped != settings.options.wideSwapped) accept(Action.Control(Command.NUMERIC))
                keyboard?.applySettings(settings); keyboard?.setPracticeCue(KeyboardSurface.PracticeCue(route.key, route.gesture, dragPhase = false))
            }
        }
        shortcutCue = if (!guided || stage == 1) KeyboardSurface.PracticeCue(route.key, route.gesture, dragPhase = false) else null
        keyboard?.setPracticeCue(shortcutCue)
        button(if (fr) "Revoir" else "Show gesture") {
            // In guided mode after stage 1, replaying the demo also marks the lesson in practise.
            if (guided && stage > 1) saved = saved.copy(practise = saved.practise or (1 shl lesson)); keyboard?.replayPracticeCue(KeyboardSurface.PracticeCue(route.key, route.gesture, dragPhase = false))
        }.apply { tag = "shortcut-demo" }
        // Continue stays disabled until a gesture is recognised.
        next = if (guided) button(frLabel(this, "Continue"), true, continueAction = true) {
            if (recognised && !backgrounded && !settings.options.privateMode && generation == LearnProgressStore.generation()) {
                // The next skill is the first later one that has a route; when there is none, the
                // lesson moves to its next stage.
                val routedNext = ShortcutCourse.skills.indices.firstOrNull {
                    it > index && ShortcutCourse.route(ShortcutCourse.skills[it], settings) != null
                }
                if (routedNext != null) shortcutPractice(routedNext, true) else {
                    stage++
                    val bit = 1 shl lesson
                    // The lesson's completed bit is set only when stage reaches 4.
                    saved = saved.copy(lesson = lesson, stage = stage, completed = if (stage == 4) saved.completed or bit else saved.completed)
                    screen = "shortcut-progress"
                    checkpoint()
                    if (stage == 4) completed() else shortcutLesson()
                }
            }
        }.apply { isEnabled = false; tag = "shortcut-continue" }
        else if (index < ShortcutCourse.skills.lastIndex) button(if (fr) "Action suivante" else "Next action") { shortcutPractice(index + 1) }
        else button(if (fr) "Terminer" else "Finish") { shortcutList() }
        shortcutContinue = next
        // Text and margins in the column are tightened to 2 dp.
        for (childIndex in 0 until column.childCount) {
            val child = column.getChildAt(childIndex)
            if (child is TextView && child !is Button) child.setPadding(0, dp(2), 0, dp(2))
            (child.layoutParams as? LinearLayout.LayoutParams)?.apply { topMargin = dp(2); bottomMargin = dp(2) }
        }
        shortcutHost = TrainingKeyboardHost(this, column, keyboard!!).apply { setBackgroundColor(canvas) }
        setContentView(shortcutHost)
    }

}
