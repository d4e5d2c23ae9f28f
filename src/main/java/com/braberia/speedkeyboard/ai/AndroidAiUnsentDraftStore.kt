/*
 * Gives out one queued unsent-draft store per absolute draft-file path, so every caller in the
 * process shares one backend, one IO thread and one main-thread callback executor.
 */
package com.braberia.speedkeyboard.ai

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object AndroidAiUnsentDraftStore {
    private val stores = mutableMapOf<String, AiUnsentDraftStore>()

    fun get(context: Context): AiUnsentDraftStore {
        val directory = context.applicationContext.noBackupFilesDir
        val file = File(directory, "unsent-ai-drafts-v1.enc")
        // The lock stops two concurrent first calls from building two stores with separate writers
        // for the same file.
        return synchronized(stores) {
            stores.getOrPut(file.absolutePath) {
                val backend = AndroidAiUnsentDraftBackend(file)
                // One daemon thread runs file work in submission order and does not keep the
                // process alive.
                val ioExecutor = Executors.newSingleThreadExecutor { task ->
                    Thread(task, "AiUnsentDrafts").apply { isDaemon = true }
                }
                val mainExecutor = Executor { task -> Handler(Looper.getMainLooper()).post(task) }
                QueuedAiUnsentDraftStore(backend, ioExecutor, mainExecutor)
            }
        }
    }
}
