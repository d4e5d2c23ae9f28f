package com.braberia.speedkeyboard.core

import java.util.Locale

/**
 * One policy for how a keyboard legend renders in uppercase.
 *
 * Macro bindings are exempt: their literal text must survive
 * capitalisation untouched.
 */
object LegendCase {
    fun display(action: Action, uppercase: Boolean, locale: Locale, bindingKind: String? = null): Action {
        // Non-text actions and macro bindings keep their exact text.
        if (!uppercase || action !is Action.Text || bindingKind == "macro") return action
        val text = action.value
        val codePoints = text.codePoints().toArray()
        // Digits and symbols have nothing to capitalise.
        if (codePoints.none(Character::isLetter)) return action
        // Only uppercase when every code point is a letter or a combining mark.
        val marks = setOf(
            Character.NON_SPACING_MARK.toInt(),
            Character.COMBINING_SPACING_MARK.toInt(),
            Character.ENCLOSING_MARK.toInt()
        )
        // Mixed text such as "a1" or "a-b" keeps its case, but a letter followed by a combining
        // accent still counts as all letters.
        val hasOther = codePoints.any { point ->
            !Character.isLetter(point) && Character.getType(point) !in marks
        }
        if (hasOther) return action
        // Case mapping depends on the locale; in Turkish, "i" becomes "İ".
        return Action.Text(text.uppercase(locale))
    }
}
