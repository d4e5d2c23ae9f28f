package com.braberia.speedkeyboard.core.ai

sealed class AiResult {
    /** The text is user content, so toString() redacts it. */
    data class Success(val requestId: String, val editorSession: Long, val text: String) : AiResult() {
        override fun toString(): String = "AiResult.Success([redacted])"
    }
    /**
     * Failure carries no user text, so it keeps the generated toString().
     */
    data class Failure(val requestId: String, val editorSession: Long, val code: AiError) : AiResult()
}
