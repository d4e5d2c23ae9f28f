/*
 * Declares read and write of a translation history snapshot plus a lock object.
 */
package com.braberia.speedkeyboard.ai

interface TranslationHistoryBackend {
    val lock: Any
    fun read(): TranslationHistorySnapshot?
    fun write(snapshot: TranslationHistorySnapshot): Boolean
}
