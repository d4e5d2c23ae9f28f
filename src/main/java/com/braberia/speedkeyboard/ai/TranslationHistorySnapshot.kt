/*
 * Holds one read of the translation history, with the entries copied into an unmodifiable list.
 */
package com.braberia.speedkeyboard.ai

import java.util.ArrayList
import java.util.Collections

class TranslationHistorySnapshot(
    val enabled: Boolean = true,
    entries: List<TranslationHistoryEntry> = emptyList(),
    val generation: Long = 0L,
    val available: Boolean = true
) {
    val entries: List<TranslationHistoryEntry> = Collections.unmodifiableList(ArrayList(entries))

    /**
     * Logging a snapshot shows none of its fields.
     */
    override fun toString(): String = "TranslationHistorySnapshot([redacted])"
}
