/*
 * Runs a typing sandbox: key actions from a KeyboardSurface reach accept, which folds them into a
 * private text buffer and a one-shot shift flag. It then mirrors the buffer into the result
 * TextView and the shift state into the surface's legends and case label. In Private Mode the
 * surface is configured but never added, so only a notice shows.
 */
package com.braberia.speedkeyboard.settings

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView

import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.TextTools
import com.braberia.speedkeyboard.core.config.AppSettings

internal class LayoutPractice(
    context: Context,
    settings: AppSettings,
    numeric: Boolean = false,
) : LinearLayout(context) {
    private val result = TextView(context).apply {
        text = "Try the draft keys here"
        minLines = 2
        textSize = 20f
        contentDescription = "Draft practice result"
    }
    private var value = ""
    /**
     * One-shot shift: set by SHIFT, cleared by the next typed text or by LOWERCASE.
     */
    private var shifted = false
    private val surface: KeyboardSurface

    init {
        orientation = VERTICAL
        addView(result)
        surface = KeyboardSurface(context, ::accept)
        // Exact-case text still clears shift but is never uppercased.
        surface.onExactCaseText = { accept(Action.Text(it), exactCase = true) }
        surface.applySettings(settings)
        surface.numeric = numeric
        // singleOrNull yields null when no macro or more than one macro has this trigger, and any
        // exception from expandMacro also becomes null.
        surface.resolveMacro = { trigger ->
            settings.macros.singleOrNull { it.trigger == trigger }?.let {
                runCatching { settings.expandMacro(it.id) }.getOrNull()
            }
        }
        if (settings.options.privateMode) {
            result.text = "Draft typing previews are disabled in Private Mode"
        } else {
            addView(surface)
        }
    }

    private fun accept(action: Action, exactCase: Boolean = false) {
        when (action) {
            is Action.Text -> {
                value += if (shifted && !exactCase) action.value.uppercase() else action.value
                shifted = false
            }
            is Action.Control -> when (action.command) {
                Command.SPACE -> value += " "
                Command.ENTER, Command.NEWLINE -> value += "\n"
                Command.TAB -> value += "\t"
                Command.DELETE_ALL -> value = ""
                Command.BACKSPACE -> value = value.substring(0, TextTools.previousGrapheme(value))
                Command.SHIFT -> shifted = true
                Command.LOWERCASE -> shifted = false
                Command.NUMERIC -> surface.numeric = !surface.numeric
                // Passes the last two characters to TextTools.compose; a non-null result replaces
                // those two, otherwise the buffer is unchanged.
                Command.COMPOSE -> TextTools.compose(value.takeLast(2))?.let {
                    value = value.dropLast(2) + it
                }
                else -> {
                    // Other commands only show their name, lowercased with underscores as spaces,
                    // and return early, leaving the buffer and shift legends untouched.
                    result.text = "Preview command: ${
                        action.command.name.lowercase().replace('_', ' ')
                    }"
                    return
                }
            }
            Action.None -> Unit
        }
        // Keeps the tail: a 1,001-character buffer loses its first character.
        if (value.length > 1_000) value = value.takeLast(1_000)
        result.text = value
        surface.uppercaseLegends = shifted
        surface.caseLabel = if (shifted) "Shift" else ""
    }
}
