/*
 * Listing data for one saved chat; toString prints a fixed placeholder so field values stay out of
 * logs.
 */
package com.braberia.speedkeyboard.ai

data class AiChatHistorySummary(
    val id: String,
    val revision: Long,
    val provider: String,
    val model: String,
    val updatedAtMillis: Long,
    val title: String,
    val messageCount: Int,
    val createdGeneration: Long = 0,
) {
    override fun toString(): String = "AiChatHistorySummary([redacted])"
}
