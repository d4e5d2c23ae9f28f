/*
 * Throws if a chat prompt and its history break the size, Unicode or ordering rules.
 */
package com.braberia.speedkeyboard.core.ai

import com.braberia.speedkeyboard.core.config.requireValidUnicode

object AiChatContext {
    const val MAX_CHARS = 8_000
    const val MAX_HISTORY_MESSAGES = 10

    fun validate(history: List<AiChatMessage>, prompt: String) {
        require(prompt.isNotBlank() && prompt.length <= MAX_CHARS)
        prompt.requireValidUnicode()
        // History must hold whole exchanges, at most five user/assistant pairs.
        require(history.size <= MAX_HISTORY_MESSAGES && history.size % 2 == 0)
        // The prompt counts toward the shared budget, so a 7,000-char prompt leaves 1,000 chars
        // for all history.
        var characters = prompt.length
        history.forEachIndexed { index, message ->
            require(message.role == if (index % 2 == 0) AiChatRole.USER else AiChatRole.ASSISTANT)
            require(message.text.isNotBlank() && message.text.length <= MAX_CHARS)
            message.text.requireValidUnicode()
            characters += message.text.length
            require(characters <= MAX_CHARS)
        }
    }
}
