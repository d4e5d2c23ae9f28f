/*
 * Holds one stored translation with its languages, provider, model, revision and timestamp.
 * toString shows none of the field values.
 */
package com.braberia.speedkeyboard.ai

import java.util.UUID

data class TranslationHistoryEntry(
    val id: String = newId(),
    val revision: Long,
    val source: String,
    val result: String,
    val sourceLanguage: String,
    val targetLanguage: String,
    val provider: String,
    val model: String,
    val updatedAtMillis: Long,
) {
    override fun toString(): String = "TranslationHistoryEntry([redacted])"

    companion object {
        /**
         * The codec uses this as the char limit for the source and result fields.
         */
        const val MAX_TEXT_CHARS = 8_000

        fun newId(): String = UUID.randomUUID().toString()
    }
}
