/*
 * Immutable value holding one unsent draft's text, its revision and status flags; toString leaves
 * the text out so printing a snapshot does not show the draft.
 */
package com.braberia.speedkeyboard.ai

data class AiUnsentDraftSnapshot(
    val text: String = "",
    val revision: Long = 0,
    val ready: Boolean = true,
    val persisted: Boolean = true,
    val available: Boolean = true,
    val saveFailed: Boolean = false
) {
    override fun toString(): String =
        "AiUnsentDraftSnapshot([redacted], revision=$revision, ready=$ready, persisted=$persisted, available=$available, saveFailed=$saveFailed)"
}
