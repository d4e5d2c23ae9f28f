/*
 * Holds one translation history snapshot in memory and replaces it on each write, which always
 * succeeds. Reads return the stored snapshot itself.
 */
package com.braberia.speedkeyboard.ai

internal class MemoryTranslationHistoryBackend : TranslationHistoryBackend {
    override val lock = Any()
    private var snapshot = TranslationHistorySnapshot()
    override fun read(): TranslationHistorySnapshot = snapshot
    override fun write(snapshot: TranslationHistorySnapshot): Boolean {
        this.snapshot = snapshot
        return true
    }
}
