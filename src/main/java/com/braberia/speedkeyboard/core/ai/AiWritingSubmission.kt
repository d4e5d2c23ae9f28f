package com.braberia.speedkeyboard.core.ai

/** Writing request payload whose contents are redacted from its string form. */
class AiWritingSubmission(
    val action: AiAction,
    val sourceLanguage: String,
    val targetLanguage: String,
    val text: String,
    val options: AiWritingOptions,
) {
    override fun toString(): String = "AiWritingSubmission([redacted])"
}
