/*
 * Holds the parameters of one AI request and checks them in validate(), which construction does
 * not call; each rule uses require, so the first broken rule throws IllegalArgumentException.
 * History lists are copied at construction, and toString hides all content.
 */
package com.braberia.speedkeyboard.core.ai

import com.braberia.speedkeyboard.core.config.requireValidUnicode
import java.util.UUID

/** A single AI request; validate() enforces origin, history, length and language limits. */
class AiRequest(
    val provider: AiProvider,
    val model: String,
    val action: AiAction,
    val text: String,
    val targetLanguage: String = "",
    val editorSession: Long,
    val requestId: String = UUID.randomUUID().toString(),
    val sourceLanguage: String = "",
    val options: AiWritingOptions = AiWritingOptions(),
    chatHistory: List<AiChatMessage> = emptyList(),
    val origin: AiRequestOrigin = AiRequestOrigin.TEXT,
    writeHistory: List<AiChatMessage> = emptyList(),
) {
    val chatHistory: List<AiChatMessage> = chatHistory.toList()
    val writeHistory: List<AiChatMessage> = writeHistory.toList()

    fun validate() {
        if (origin == AiRequestOrigin.VOICE_TRANSCRIPT) {
            require(action == AiAction.POLISH || action == AiAction.STRUCTURE)
            require(options == AiWritingOptions() && chatHistory.isEmpty() && writeHistory.isEmpty())
            require(sourceLanguage.isEmpty() && targetLanguage.isEmpty())
        }
        options.validate(action)
        if (action == AiAction.CHAT) AiChatContext.validate(chatHistory, text) else require(chatHistory.isEmpty())
        // Write history is allowed only for text-origin drafts with default options, and it is
        // checked against the text the same way chat history is.
        if (writeHistory.isNotEmpty()) {
            require(origin == AiRequestOrigin.TEXT && action == AiAction.DRAFT && options == AiWritingOptions())
            AiChatContext.validate(writeHistory, text)
        }
        require(AiModelId.isValid(provider, model))
        require(text.isNotBlank() && text.length <= 8_000)
        requireValidUnicode(text)
        // Languages may be empty, but are limited to 80 characters with no control characters
        // below code 32, so a tab (code 9) fails.
        require(targetLanguage.length <= 80 && targetLanguage.none { it.code < 32 })
        requireValidUnicode(targetLanguage)
        require(sourceLanguage.length <= 80 && sourceLanguage.none { it.code < 32 })
        requireValidUnicode(sourceLanguage)
        require(action != AiAction.TRANSLATE || targetLanguage.isNotBlank())
        // A default UUID passes, since it is 36 hex digits and hyphens; dots or spaces fail.
        require(Regex("[A-Za-z0-9_-]{1,80}").matches(requestId))
    }

    override fun toString(): String = "AiRequest([redacted])"
}
