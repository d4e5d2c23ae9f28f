package com.braberia.speedkeyboard.security

import android.content.Context

import com.braberia.speedkeyboard.backup.BackupJournal
import com.braberia.speedkeyboard.notepad.NotepadRepository
import com.braberia.speedkeyboard.settings.ClipboardHistory

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Rewrites legacy plaintext notes, clipboard history and restore journal encrypted, once per
 * process, on a background thread. Nothing here throws into the caller.
 */
object PrivateContentMigration {
    private val started = AtomicBoolean(false)

    fun schedule(context: Context) {
        if (!started.compareAndSet(false, true)) return
        val app = context.applicationContext
        runCatching {
            Thread({
                runCatching { NotepadRepository.migrateExisting(app) }
                // The first read rewrites a plaintext history and its images encrypted.
                runCatching { ClipboardHistory(app).items() }
                runCatching { BackupJournal(app).takeIf { it.exists() }?.categories() }
            }, "speed-private-migration").apply { isDaemon = true }.start()
        }
    }
}
