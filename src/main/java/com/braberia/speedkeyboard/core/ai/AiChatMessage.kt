package com.braberia.speedkeyboard.core.ai

/**
 * One chat turn; toString hides the text so logs do not expose it.
 */
class AiChatMessage(val id: Long, val role: AiChatRole, val text: String, val edited: Boolean = false) {
    override fun toString() = "AiChatMessage([redacted])"
}
