package com.braberia.speedkeyboard.core

/** Splits the available height between the AI panel and the keyboard; null when both do not fit. */
object AiPanelBudget {
    data class Budget(val panelDp: Int, val keyboardDp: Int)
    fun allocate(availableDp: Int, preferredKeyboardDp: Int, minimumPanelDp: Int = 176, expandedChat: Boolean = false, expandedTranslation: Boolean = false): Budget? {
        /**
         * The panel never drops below 176 dp, even when a smaller minimum is passed.
         */
        val minimumPanel = minimumPanelDp.coerceAtLeast(176)
        if (availableDp < minimumPanel + 180) return null   // keep at least 180 dp for the keyboard
        val share = when { expandedTranslation -> .63f; else -> .42f }
        val cap = when { expandedTranslation -> 460; expandedChat -> 320; else -> 252 }
        /**
         * Raising cap to minimumPanel stops coerceIn throwing when the minimum exceeds the cap.
         */
        val panel = (availableDp * share).toInt().coerceIn(minimumPanel, cap.coerceAtLeast(minimumPanel)).coerceAtMost(availableDp - 180)
        /**
         * With 600 dp and defaults, the panel gets 252 and the keyboard gets min(preferred, 348).
         */
        return Budget(panel, minOf(preferredKeyboardDp.coerceAtLeast(180), availableDp - panel))
    }
}
