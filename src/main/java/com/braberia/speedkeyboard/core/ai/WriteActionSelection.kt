/*
 * Holds the chosen writing action, one of every AiAction except CHAT, and starts on DRAFT. index
 * and restore store and recover the choice as a position in available, and an out-of-range index
 * falls back to DRAFT.
 */
package com.braberia.speedkeyboard.core.ai

internal class WriteActionSelection {
    var current = AiAction.DRAFT
        private set
    val index: Int
        get() = available.indexOf(current)

    /**
     * Returns false for CHAT or an unchanged choice.
     */
    fun select(action: AiAction): Boolean =
        (action in available && current != action).also { if (it) current = action }

    fun restore(index: Int) {
        current = available.getOrElse(index) { AiAction.DRAFT }
    }

    companion object {
        val quick = listOf(
            AiAction.DRAFT, AiAction.POLISH, AiAction.REPLY_DRAFTS, AiAction.SUMMARIZE
        )
        val available = AiAction.entries.filter { it != AiAction.CHAT }
        fun supportsFormat(action: AiAction) = action in setOf(
            AiAction.STRUCTURE, AiAction.DRAFT, AiAction.POLISH, AiAction.SUMMARIZE
        )
    }
}
