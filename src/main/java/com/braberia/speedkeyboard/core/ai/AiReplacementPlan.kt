package com.braberia.speedkeyboard.core.ai

/** The replacement is never included in string output. */
data class AiReplacementPlan(
    val selectionStart: Int,
    val selectionEnd: Int,
    val replacement: String,
) {
    /**
     * Hides the selection range as well as the replacement text.
     */
    override fun toString(): String = "AiReplacementPlan(content=REDACTED)"
}
