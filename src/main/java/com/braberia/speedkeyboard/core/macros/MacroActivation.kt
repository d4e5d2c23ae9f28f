package com.braberia.speedkeyboard.core.macros

/** Decides whether a typed value triggers a macro for the given activation mode. */
object MacroActivation {
    /**
     * Unknown modes never trigger; value must be exactly one listed character.
     */
    fun onDelimiter(mode: String, value: String): Boolean {
        return when (mode) {
            "space" -> value == " "
            "delimiter" -> value in setOf(" ", ".", ",", "!", "?", ";", ":")
            else -> false
        }
    }
}
