/*
 * Chooses label text and font sizes for keys. Space and Symbols commands get fixed secondary
 * labels, and letter or digit text actions get scaled primary and secondary sizes.
 */
package com.braberia.speedkeyboard.core

object KeyTypography {
    fun secondaryLabel(action: Action, fallback: String): String = when (action) {
        Action.Control(Command.SPACE) -> "•"
        Action.Control(Command.SYMBOLS) -> "sym"
        else -> fallback
    }

    /**
     * A single letter code point is enough, so mixed text such as "a1" counts as a letter.
     */
    fun isLetter(action: Action): Boolean =
        action is Action.Text && action.value.codePoints().anyMatch(Character::isLetter)

    /**
     * The emptiness check is needed because allMatch is true for an empty stream.
     */
    fun isDigit(action: Action): Boolean =
        action is Action.Text && action.value.isNotEmpty() &&
            action.value.codePoints().allMatch(Character::isDigit)

    fun primarySp(configured: Float, letter: Boolean, digit: Boolean = false): Float =
        when {
            letter -> configured * 1.30f
            digit -> configured * 1.12f
            else -> configured
        }

    /**
     * For example, with configured 10 and primary 13, a letter's role size of 15 is capped to 7.8.
     */
    fun secondarySp(configured: Float, primary: Float, letter: Boolean, digit: Boolean = false): Float {
        val role = when {
            letter -> configured * 1.50f
            digit -> configured * 1.12f
            else -> return configured
        }
        // Scaled secondary labels never exceed 60% of the primary size.
        return minOf(role, primary * 0.60f)
    }
}
