/*
 * Builds the history store for an app context, placing the encrypted file in noBackupFilesDir,
 * which Android's automatic backup skips, and forwarding every call unchanged to a
 * BoundedTranslationHistoryStore over an AndroidTranslationHistoryBackend.
 */
package com.braberia.speedkeyboard.ai

import android.content.Context
import java.io.File

internal class AndroidTranslationHistoryStore(context: Context) : TranslationHistoryStore {
    private val delegate = BoundedTranslationHistoryStore(
        AndroidTranslationHistoryBackend(File(context.applicationContext.noBackupFilesDir, "translation-history-v1.enc")),
    )
    override fun load(): TranslationHistorySnapshot = delegate.load()
    override fun save(entry: TranslationHistoryEntry, expectedGeneration: Long): Boolean = delegate.save(entry, expectedGeneration)
    override fun delete(id: String): Boolean = delegate.delete(id)
    override fun clear(): Boolean = delegate.clear()
    override fun setEnabled(enabled: Boolean): Boolean = delegate.setEnabled(enabled)
}
