package com.braberia.speedkeyboard.speech

import android.content.Context
import android.util.AtomicFile
import com.braberia.speedkeyboard.core.ai.AiAction
import com.braberia.speedkeyboard.core.ai.AiProvider
import com.braberia.speedkeyboard.core.speech.VoiceConsentState
import com.braberia.speedkeyboard.core.speech.VoicePreferenceBackend
import com.braberia.speedkeyboard.core.speech.VoicePreferenceCodec
import com.braberia.speedkeyboard.core.speech.VoicePreferenceSnapshot
import com.braberia.speedkeyboard.settings.readBytesBounded
import java.io.File

/**
 * The voice preferences of the app: one VoiceConsentState per file, so every instance shares the
 * value and listeners. Stored in no-backup storage.
 */
class VoicePreferences(context: Context) {
    private val state: VoiceConsentState =
        synchronized(states) {
            val file = File(context.applicationContext.noBackupFilesDir, "voice-preferences-v1.json")
            states.getOrPut(file.absolutePath) { VoiceConsentState(FileBackend(AtomicFile(file))) }
        }

    fun snapshot(): VoicePreferenceSnapshot = state.snapshot()

    fun matches(snapshot: VoicePreferenceSnapshot): Boolean = state.matches(snapshot)

    fun addListener(listener: () -> Unit): AutoCloseable = state.addListener(listener)

    fun enableCloud(provider: AiProvider, model: String): Boolean = state.enableCloud(provider, model)

    fun useOffline(): Boolean = state.useOffline()

    fun enableRefinement(provider: AiProvider, model: String, action: AiAction): Boolean =
        state.enableRefinement(provider, model, action)

    fun disableRefinement(): Boolean = state.disableRefinement()

    fun revokeAll(): Boolean = state.revokeAll()

    private class FileBackend(private val file: AtomicFile) : VoicePreferenceBackend {
        // No file yet reads as the defaults; an unreadable one throws.
        override fun read(): VoicePreferenceSnapshot =
            if (file.baseFile.exists() || File("${file.baseFile.path}.bak").exists()) {
                VoicePreferenceCodec.decode(String(file.openRead().use { it.readBytesBounded(8_192) }))
            } else {
                VoicePreferenceSnapshot()
            }

        override fun write(value: VoicePreferenceSnapshot): Boolean {
            val stream = file.startWrite()
            return try {
                stream.write(VoicePreferenceCodec.encode(value).toByteArray())
                file.finishWrite(stream)
                true
            } catch (error: Exception) {
                file.failWrite(stream)
                false
            }
        }
    }

    companion object {
        private val states = HashMap<String, VoiceConsentState>()
    }
}
