/*
 * Maps an editor's input type and IME options, plus private mode and the learning opt-in, to three
 * flags; a sensitive result always denies both learning and suggestions.
 */
package com.braberia.speedkeyboard.core

import android.text.InputType
import android.view.inputmethod.EditorInfo

data class SessionPolicy(
    val sensitive: Boolean,
    val learningAllowed: Boolean,
    val suggestionsAllowed: Boolean
) {
    companion object {
        fun from(inputType: Int, imeOptions: Int, privateMode: Boolean, learningOptIn: Boolean): SessionPolicy {
            // Variation values overlap between classes, so each variation check below is paired
            // with its class.
            val inputClass = inputType and InputType.TYPE_MASK_CLASS
            val variation = inputType and InputType.TYPE_MASK_VARIATION
            val passwordVariation = setOf(
                InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            )
            val numericPassword = inputClass == InputType.TYPE_CLASS_NUMBER &&
                variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
            val sensitive = privateMode ||
                (inputClass == InputType.TYPE_CLASS_TEXT && variation in passwordVariation) ||
                numericPassword
            // Parsed as (inputType and flag) != 0, because infix and binds tighter than !=.
            val noSuggestions = inputType and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS != 0
            val hintedProse = inputClass == InputType.TYPE_CLASS_TEXT &&
                variation in setOf(
                    InputType.TYPE_TEXT_VARIATION_NORMAL,
                    InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT,
                    InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE,
                    InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE,
                    InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT
                )
            // Any text-class variation except URI and email-address fields qualifies; number,
            // phone and other classes never do.
            val curatedTextEntry = inputClass == InputType.TYPE_CLASS_TEXT &&
                variation !in setOf(
                    InputType.TYPE_TEXT_VARIATION_URI,
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                    InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                )
            // Learning also needs the no-personalized-learning and no-suggestions flags clear,
            // while suggestions survive no-suggestions in prose fields: a normal text field with
            // that flag gets suggestions but no learning.
            return SessionPolicy(
                sensitive = sensitive,
                learningAllowed = !sensitive && learningOptIn && imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING == 0 && !noSuggestions,
                suggestionsAllowed = !sensitive && curatedTextEntry && (!noSuggestions || hintedProse)
            )
        }
    }
}
