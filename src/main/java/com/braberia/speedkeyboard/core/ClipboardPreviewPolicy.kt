/*
 * Each check depends only on its arguments; preview shows a fixed notice in place of text that is
 * null, empty or from a sensitive source, and otherwise the first 240 chars.
 */
package com.braberia.speedkeyboard.core

/** Decides when the clipboard preview may open, what it shows, and what may be saved. */
object ClipboardPreviewPolicy {
    fun canOpen(sensitive: Boolean, settingsReady: Boolean, visible: Boolean, destroyed: Boolean) =
        !sensitive && settingsReady && visible && !destroyed
    fun preview(text: String?, sourceSensitive: Boolean) = when {
        text.isNullOrEmpty() -> "No readable text on the current clipboard."
        sourceSensitive -> "Sensitive clipboard text is hidden. Paste only into the intended field."
        else -> text.take(240)
    }
    /**
     * Saving also needs personalized learning to be allowed and text of at most 100,000 chars.
     */
    fun canSave(
        historyEnabled: Boolean,
        sourceSensitive: Boolean,
        text: String?,
        noPersonalizedLearning: Boolean = false,
    ) = historyEnabled && !noPersonalizedLearning && !sourceSensitive && !text.isNullOrEmpty() && text.length <= 100_000
}
