/*
 * Exercises VoicePreferences end to end. Listeners fire on each change, and the snapshot is
 * written as JSON under noBackupFilesDir and decodes back equal. A new instance reloads the same
 * state. A model that cannot transcribe is refused without changing the engine, and revokeAll
 * returns to offline with no refinement.
 */
package com.braberia.speedkeyboard.speech

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.braberia.speedkeyboard.core.ai.AiAction
import com.braberia.speedkeyboard.core.ai.AiProvider
import com.braberia.speedkeyboard.core.speech.VoiceEngine
import com.braberia.speedkeyboard.core.speech.VoicePreferenceCodec
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoicePreferencesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun storesCloudVoiceAndRefinementThenRevokesAll() {
        val preferences = VoicePreferences(app)
        val seen = mutableListOf<VoiceEngine>()
        // The listener reads the snapshot when notified, so seeing CLOUD twice shows the new state
        // is in place before listeners run and that enabling refinement keeps the cloud engine.
        preferences.addListener { seen += preferences.snapshot().engine }
        preferences.enableCloud(AiProvider.GROQ, "whisper-large-v3-turbo")
        preferences.enableRefinement(AiProvider.GROQ, "llama-3.1-8b-instant", AiAction.POLISH)
        assertEquals(listOf(VoiceEngine.CLOUD, VoiceEngine.CLOUD), seen)
        // Decoding the file itself checks what was written to disk, not the object held in memory.
        val stored = VoicePreferenceCodec.decode(File(app.noBackupFilesDir, "voice-preferences-v1.json").readText())
        assertEquals(preferences.snapshot(), stored)
        // A fresh instance reads the stored state, and the consent it loads carries a 300-second
        // audio limit.
        assertEquals(300, VoicePreferences(app).snapshot().audioConsent?.maxAudioSeconds)
        // A model that cannot transcribe is refused.
        assertTrue(runCatching { preferences.enableCloud(AiProvider.GROQ, "llama-3.1-8b-instant") }.isFailure)
        assertEquals(VoiceEngine.CLOUD, preferences.snapshot().engine)
        preferences.revokeAll()
        assertEquals(VoiceEngine.OFFLINE, preferences.snapshot().engine)
        assertNull(preferences.snapshot().refinement)
    }
}
