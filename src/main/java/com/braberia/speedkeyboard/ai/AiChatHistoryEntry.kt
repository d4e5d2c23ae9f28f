/*
 * Holds one stored conversation with its identity, revision, model details and messages, and
 * derives its index summary.
 */
package com.braberia.speedkeyboard.ai

import com.braberia.speedkeyboard.core.ai.AiChatMessage
import java.util.UUID

class AiChatHistoryEntry(
    val id: String = UUID.randomUUID().toString(),
    val revision: Long,
    val provider: String,
    val model: String,
    val updatedAtMillis: Long,
    messages: List<AiChatMessage>,
    val createdGeneration: Long = 0L,
) {
    /**
     * Copies the incoming list so that later changes to the caller's list don't alter the entry.
     */
    val messages: List<AiChatMessage> = messages.toList()

    fun withGeneration(generation: Long): AiChatHistoryEntry =
        AiChatHistoryEntry(id, revision, provider, model, updatedAtMillis, messages, generation)

    fun summary(): AiChatHistorySummary {
        // The title comes from the first message with whitespace runs collapsed and trimmed, cut
        // to 100 chars; first() throws on an empty list.
        val title = messages.first().text.replace(Regex("\\s+"), " ").trim()
            .take(100)
            .let { candidate -> if (candidate.lastOrNull()?.isHighSurrogate() == true) candidate.dropLast(1) else candidate }
        return AiChatHistorySummary(
            id = id,
            revision = revision,
            provider = provider,
            model = model,
            updatedAtMillis = updatedAtMillis,
            title = title,
            messageCount = messages.size,
            createdGeneration = createdGeneration,
        )
    }

    override fun toString(): String = "AiChatHistoryEntry([redacted])"
}
