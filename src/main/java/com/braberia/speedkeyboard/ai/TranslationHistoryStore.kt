/*
 * The session calls this storage from its io executor, and each write reports success as a
 * Boolean.
 */
package com.braberia.speedkeyboard.ai

internal interface TranslationHistoryStore {
    fun load(): TranslationHistorySnapshot
    fun save(entry: TranslationHistoryEntry, expectedGeneration: Long): Boolean
    fun delete(id: String): Boolean
    fun setEnabled(enabled: Boolean): Boolean
    fun clear(): Boolean
}
