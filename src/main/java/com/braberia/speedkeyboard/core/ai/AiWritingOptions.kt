/*
 * Tone, format and naming preferences for a request; validate throws IllegalArgumentException when
 * bilingual is set for any action other than TRANSLATE.
 */
package com.braberia.speedkeyboard.core.ai

/** Writing preferences, validated against the requested action. */
data class AiWritingOptions(
    val tone: AiTone = AiTone.ORIGINAL,
    val format: AiWritingFormat = AiWritingFormat.ORIGINAL,
    val preserveNames: Boolean = true,
    val bilingual: Boolean = false,
) {
    fun validate(action: AiAction) {
        require(!bilingual || action == AiAction.TRANSLATE)
        // A format other than ORIGINAL is accepted only for STRUCTURE, DRAFT, POLISH or SUMMARIZE.
        require(
            format == AiWritingFormat.ORIGINAL ||
                action in setOf(AiAction.STRUCTURE, AiAction.DRAFT, AiAction.POLISH, AiAction.SUMMARIZE),
        )
    }
}
