package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.config.Appearance

/**
 * Whether a key legend is shown, according to the configured appearance.
 */
object LegendVisibility {
    /**
     * Callers may override [symbols]; by default it follows the appearance setting.
     */
    fun visible(action: Action, appearance: Appearance, symbols: Boolean = appearance.showSymbols): Boolean =
        when (action) {
            is Action.Text ->
                if (KeyTypography.isLetter(action)) appearance.showLetters else symbols
            is Action.Control -> appearance.showModifiers
            // Keys with no action never show a legend.
            Action.None -> false
        }
}
