/*
 * Snapshot of the history index: an enabled flag, summaries copied at construction, a generation
 * counter and an availability flag.
 */
package com.braberia.speedkeyboard.ai

class AiChatHistoryIndex(
    val enabled: Boolean = true,
    entries: List<AiChatHistorySummary> = emptyList(),
    val generation: Long = 0L,
    val available: Boolean = true,
) {
    val entries: List<AiChatHistorySummary> = entries.toList()

    override fun toString(): String = "AiChatHistoryIndex([redacted])"
}
