/*
 * Transcribes one second of generated audio through VoiceAudioClient with a Groq model and checks
 * the reply text. The post lambda runs callbacks on the calling thread, and the blocking queue
 * hands the result to the test thread, which waits up to 30 seconds.
 */
package com.braberia.speedkeyboard.speech

import com.braberia.speedkeyboard.core.ai.AiProvider
import com.braberia.speedkeyboard.core.ai.AiResult
import com.braberia.speedkeyboard.core.speech.VoiceAudioConsent
import com.braberia.speedkeyboard.core.speech.VoiceWavBuffer
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertEquals
import org.junit.Test

/** Cloud voice behind the access gate: the client is built with its access flag set and uploads to the stand-in. */
class VoiceAudioClientTest {
    @Test
    fun recordedAudioIsTranscribedByTheCloudProvider() {
        val replies = LinkedBlockingQueue<AiResult>()
        VoiceAudioClient({ true }, { "groq-key-123".toCharArray() }, { URL(it).openConnection() as HttpsURLConnection }, { it() }, true).use { client ->
            val audio = VoiceWavBuffer().apply { append(ShortArray(16_000) { if (it % 2 == 0) 3000 else -3000 }, 16_000) }
            val consent = VoiceAudioConsent(AiProvider.GROQ, "whisper-large-v3-turbo", true, true)
            client.transcribe(audio, AiProvider.GROQ, "whisper-large-v3-turbo", consent, 1L) { replies.add(it) }
            // poll returns null after the timeout, and the cast to AiResult.Success then throws
            // instead of the test waiting forever.
            val reply = replies.poll(30, TimeUnit.SECONDS)
            assertEquals("spoken audio of 1.0 seconds", (reply as AiResult.Success).text)
        }
    }
}
