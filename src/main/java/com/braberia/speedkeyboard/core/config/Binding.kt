/*
 * Binding describes what a key assignment does, by a kind string and its value; validate() checks
 * the value against rules for each kind, and action() turns the binding into an Action.
 */
package com.braberia.speedkeyboard.core.config

import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command

data class Binding(val kind: String, val value: String) {
    fun validate() {
        when (kind) {
            "text" -> {
                // The limit counts code points, so a surrogate pair counts as one character.
                require(value.isNotEmpty() && value.codePointCount(0, value.length) <= 64) { "Use 1 to 64 Unicode characters" }
                value.requireValidUnicode()
            }
            "macro" -> require(value.matches(Regex("[A-Za-z0-9_. -]{1,64}"))) { "Invalid macro reference" }
            "disabled" -> require(value.isEmpty()) { "Disabled assignment must be empty" }
            "command" -> require(Command.entries.any { it.name == value }) { "Unknown command" }
            else -> error("Unknown assignment kind")
        }
    }
    /**
     * A macro that resolves to null, a "disabled" binding and any unknown kind all give
     * Action.None. Command.valueOf throws on an unknown name unless validate() has already passed.
     */
    fun action(resolveMacro: (String) -> String? = { null }): Action = when (kind) {
        "text" -> Action.Text(value)
        "macro" -> resolveMacro(value)?.let(Action::Text) ?: Action.None
        "command" -> Action.Control(Command.valueOf(value))
        else -> Action.None
    }
}
