package com.braberia.speedkeyboard.training

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.SavedMacro
import com.braberia.speedkeyboard.core.training.ShortcutCourse
import com.braberia.speedkeyboard.emoji.SymbolPanel
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.notepad.NotepadPanel
import com.braberia.speedkeyboard.preview.PreviewAccountActivity
import com.braberia.speedkeyboard.reminders.RemindersActivity
import com.braberia.speedkeyboard.runtime.CalculatorPanel
import com.braberia.speedkeyboard.runtime.CalendarPanel
import com.braberia.speedkeyboard.runtime.KeyboardActionPanel
import com.braberia.speedkeyboard.runtime.MacroPickerPanel
import com.braberia.speedkeyboard.settings.SettingsActivity

class LearnSpeedActivity : Activity() {
    companion object

    private var settings = AppSettings()

    private var feedback: TextView? = null

    private var keyboard: KeyboardSurface? = null

    private var backgrounded = false

    private var generation = 0L

    private var shortcutContinue: View? = null

    private var shortcutHost: TrainingKeyboardHost? = null

    /** The shortcut tool panel currently shown inside the lesson, if any. */
    private var shortcutTool: View? = null

    /** Settings whose phrases and macros the shortcut tools offer. */
    private var toolSettings = AppSettings()

    /** Blocks the shortcut tools while the settings are being refreshed. */
    private var settingsRefreshing = true

    /** Opens the tool a recognised shortcut gesture stands for, inside the lesson. */
    private fun openShortcutTool(command: Command) {
        // Only one tool at a time, and none while backgrounded, refreshing settings, in private
        // mode, or once the stored progress generation differs from the one this lesson holds.
        if (shortcutTool != null || backgrounded || settingsRefreshing || settings.options.privateMode ||
            generation != LearnProgressStore.generation()
        ) return
        // Numeric mode is toggled in place, so repeating the gesture switches it back.
        if (command == Command.NUMERIC) {
            keyboard?.let { it.numeric = !it.numeric }
            return
        }
        // These commands open a separate screen instead of a panel in the lesson.
        when (command) {
            Command.SETTINGS -> { openShortcutToolLaunch(SettingsActivity::class.java); return }
            Command.GAMES -> { openShortcutToolLaunch(TrainingActivity::class.java); return }
            Command.REMINDERS -> { openShortcutToolLaunch(RemindersActivity::class.java); return }
            Command.AI_ACCOUNT -> { openShortcutToolLaunch(PreviewAccountActivity::class.java); return }
            Command.LEARN_SPEED -> { openShortcutToolLaunch(LearnSpeedActivity::class.java); return }
            else -> Unit
        }
        // Without a host no panel is built.
        val host = shortcutHost ?: return
        // lateinit lets each panel's callbacks refer to the panel being built; they run only after
        // the assignment below.
        lateinit var panel: View
        panel = when (command) {
            Command.NOTEPAD -> NotepadPanel(
                this,
                { openShortcutToolInsert(panel, it) },
                { openShortcutToolClose(panel) },
                notice = if (InterfaceText.language(this) == "fr") "Aperçu dans la leçon" else "Preview in lesson",
            )
            Command.CALCULATOR -> CalculatorPanel(
                this,
                { openShortcutToolInsert(panel, it) },
                { openShortcutToolClose(panel) },
            )
            Command.CALENDAR -> CalendarPanel(
                this,
                { openShortcutToolInsert(panel, it) },
                { openShortcutToolClose(panel) },
                { open ->
                    host.toolTyping(open)
                    true
                },
            )
            Command.SYMBOLS -> SymbolPanel(
                this,
                { openShortcutToolInsert(panel, it) },
                { openShortcutToolClose(panel) },
                { open -> host.toolTyping(open) },
                { false },
            )
            Command.PHRASES, Command.MACROS -> {
                val phrases = command == Command.PHRASES
                // Disabled or empty phrases are skipped, but the trigger keeps the 1-based
                // position in the full list: if only phrases 0 and 2 qualify, their triggers are
                // "1" and "3".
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
                    { openShortcutToolInsert(panel, it.expansion) },
                    { openShortcutToolClose(panel) },
                    { openShortcutToolManage(phrases, panel) },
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
                    openShortcutToolClose(panel)
                    // The menu closes itself first because this method returns early while any
                    // tool is shown.
                    openShortcutTool(ShortcutCourse.skills[index].command)
                },
                { openShortcutToolClose(panel) },
                pinned = emptyList(),
            )
            else -> {
                // Commands without an in-lesson panel only report that the gesture was recognised.
                feedback?.text = if (InterfaceText.language(this) == "fr")
                    "Geste reconnu. Utilisez cette action dans un champ de texte réel."
                else "Gesture recognised. Use this action in a real text field."
                return
            }
        }
        shortcutTool = panel
        (panel as? NotepadPanel)?.setOnEditorContextChanged {
            // Ignored once this panel is replaced or the activity is backgrounded.
            if (shortcutTool === panel && !backgrounded)
                host.toolTyping((panel as NotepadPanel).localInputActive)
        }
        val continueButton = LearnLessonUi.button(this, frLabel(this, "Continue"), primary = true) {
            // Rechecks the opening conditions, since any of them may change while the tool is
            // shown, then closes the tool before advancing the lesson.
            if (shortcutTool === panel && !backgrounded && !settingsRefreshing && !settings.options.privateMode && generation == LearnProgressStore.generation()) {
                openShortcutToolClose(panel)
                shortcutContinue?.performClick()
            }
        }.apply { tag = "shortcut-tool-continue" }
        // Only the notepad footer warns that its edits are kept.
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
}
