/*
 * Saves a one-turn AI writing exchange, the user's source and the model's result, into the chat
 * history store, and reads such entries back. record accepts only the listed actions and non-empty
 * texts of at most 8000 characters. It saves only while the store is available and enabled and the
 * permitted callback agrees. read returns only valid two-message entries. For entries below the
 * canonical revision, it rewrites the result through AiWriteProse.normalize against the source,
 * and does not save the change.
 */
package com.braberia.speedkeyboard.ai

import com.braberia.speedkeyboard.core.ai.AiAction
import com.braberia.speedkeyboard.core.ai.AiChatMessage
import com.braberia.speedkeyboard.core.ai.AiChatRole
import com.braberia.speedkeyboard.core.ai.AiWriteProse

object AiWriteHistory {
    private val supportedActions =
        setOf(AiAction.DRAFT, AiAction.POLISH, AiAction.SUMMARIZE, AiAction.REPLY_DRAFTS)
    private const val CANONICAL_REVISION = 2L
    fun supported(action: AiAction): Boolean = action in supportedActions
    fun record(store: AiChatHistoryStore, action: AiAction, source: String, result: String, provider: String, model: String, now: Long, permitted: () -> Boolean): Boolean {
        if (!supported(action) || source.length !in 1..8000 || result.length !in 1..8000 || !permitted()) return false
        // permitted is asked again after load, so a refusal that arises during the load still
        // stops the save.
        val current = store.load(); if (!current.available || !current.enabled || !permitted()) return false
        val entry = AiChatHistoryEntry(provider = provider, model = model, updatedAtMillis = now, revision = CANONICAL_REVISION, messages = listOf(AiChatMessage(1, AiChatRole.USER, source), AiChatMessage(2, AiChatRole.ASSISTANT, result)), createdGeneration = current.generation)
        return BoundedAiChatHistoryStore.validEntry(entry) && store.save(entry, current.generation)
    }
    fun read(store: AiChatHistoryStore, id: String): AiChatHistoryEntry? {
        val e = store.read(id)?.takeIf { BoundedAiChatHistoryStore.validEntry(it) && it.messages.size==2 } ?: return null
        if (e.revision >= CANONICAL_REVISION) return e
        val source = e.messages[0]; val result = e.messages[1]
        val normalized = AiWriteProse.normalize(result.text, source.text)
        // The rewritten message keeps its id, role and edited flag, and the original entry object
        // is returned when normalizing changes nothing.
        return if (normalized==result.text) e else AiChatHistoryEntry(e.id, e.revision, e.provider, e.model, e.updatedAtMillis, listOf(source, AiChatMessage(result.id, result.role, normalized, result.edited)), e.createdGeneration)
    }
}
