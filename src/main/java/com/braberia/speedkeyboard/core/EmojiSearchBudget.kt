/*
 * Splits available height between an emoji search panel and the keyboard, keeping at least 180dp
 * for the keyboard, or returns null when the minimum panel does not fit.
 */
package com.braberia.speedkeyboard.core

object EmojiSearchBudget {
    data class Budget(val panelDp: Int, val keyboardDp: Int)

    fun allocate(availableDp: Int, previousTotalDp: Int, minimumPanelDp: Int): Budget? {
        val margin = 180
        val minimumPanel = minimumPanelDp.coerceAtLeast(96)
        if (availableDp < minimumPanel + margin) return null
        val total = previousTotalDp.coerceAtLeast(minimumPanel + margin).coerceAtMost(availableDp)
        /**
         * E.g. available 500, previous 300, minimum 96: total 300, panel 120, keyboard 180.
         */
        val panel = minimumPanel.coerceAtLeast(128).coerceAtMost(total - margin)
        return Budget(panel, total - panel)
    }
}
