package com.braberia.speedkeyboard.core.ai

import java.util.Collections

/** Prompt with an unmodifiable snapshot of its chat history, validated on construction. */
class AiWriteThreadSubmission(
    val prompt: String,
    history: List<AiChatMessage>,
) {
    val history: List<AiChatMessage> = Collections.unmodifiableList(ArrayList(history))

    init {
        AiChatContext.validate(this.history, prompt)
    }

    override fun toString(): String = "AiWriteThreadSubmission([redacted])"
}
