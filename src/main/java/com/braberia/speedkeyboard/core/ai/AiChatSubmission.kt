/*
 * Pairs a prompt with a read-only copy of the history, which AiChatContext validates on
 * construction.
 */
package com.braberia.speedkeyboard.core.ai

import java.util.Collections

class AiChatSubmission(val prompt: String, history: List<AiChatMessage>) {
    val history: List<AiChatMessage> = Collections.unmodifiableList(ArrayList(history))
    override fun toString(): String = "AiChatSubmission([redacted])"

    init {
        AiChatContext.validate(this.history, prompt)
    }
}
