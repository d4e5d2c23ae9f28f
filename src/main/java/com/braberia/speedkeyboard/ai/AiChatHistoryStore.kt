package com.braberia.speedkeyboard.ai

/**
 * Boolean results report whether the change was applied, and the session treats false as
 * unconfirmed.
 */
interface AiChatHistoryStore {
    fun setEnabled(enabled: Boolean): Boolean
    fun load(): AiChatHistoryIndex
    fun read(id: String): AiChatHistoryEntry?
    fun save(entry: AiChatHistoryEntry, expectedGeneration: Long): Boolean
    // Saves only while [permitted] holds at the time of the call.
    fun saveWhile(entry: AiChatHistoryEntry, expectedGeneration: Long, permitted: () -> Boolean): Boolean =
        permitted() && save(entry, expectedGeneration)

    fun delete(id: String): Boolean
    fun clear(): Boolean
}
