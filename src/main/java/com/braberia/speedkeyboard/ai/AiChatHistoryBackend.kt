/*
 * Defines storage for the history index and individual entries, plus a shared lock object and a
 * conditional write.
 */
package com.braberia.speedkeyboard.ai

internal interface AiChatHistoryBackend {
    val lock: Any
    fun readIndex(): AiChatHistoryIndex?

    fun readEntry(id: String): AiChatHistoryEntry?

    fun write(index: AiChatHistoryIndex, entry: AiChatHistoryEntry? = null): Boolean

    /**
     * Evaluates permitted once and calls write only if it returned true; otherwise returns false
     * without writing.
     */
    fun writeWhile(
        index: AiChatHistoryIndex,
        entry: AiChatHistoryEntry?,
        permitted: () -> Boolean,
    ): Boolean = permitted() && write(index, entry)
}
