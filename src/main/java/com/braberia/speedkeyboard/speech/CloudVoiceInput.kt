package com.braberia.speedkeyboard.speech

import com.braberia.speedkeyboard.core.ai.AiError
import com.braberia.speedkeyboard.core.ai.AiModelChoice
import com.braberia.speedkeyboard.core.ai.AiResult
import com.braberia.speedkeyboard.core.ai.AiRoute
import com.braberia.speedkeyboard.core.speech.VoiceCaptureTelemetry
import com.braberia.speedkeyboard.core.speech.VoicePreferenceSnapshot
import com.braberia.speedkeyboard.core.speech.VoiceSegment
import com.braberia.speedkeyboard.core.speech.VoiceWavBuffer

/**
 * Cloud voice from the keyboard's microphone: CloudVoiceRecorder records until Stop, VoiceAudioClient uploads the
 * audio to the transcription provider the voice preferences name (with the backups of the voice route that starts with
 * it), and VoiceSegment lets the transcript in once.
 * The caller has passed the access gate. Runs on the main thread.
 */
class CloudVoiceInput(
    private val recorder: CloudVoiceRecorder,
    private val client: VoiceAudioClient,
    private val voice: VoicePreferenceSnapshot,
    private val session: Long,
    private val valid: () -> Boolean,
    private val insert: (String) -> Boolean,
    private val route: AiRoute? = null,
    private val render: (LocalVoicePhase, String) -> Unit,
) : AutoCloseable {
    private val segment = VoiceSegment()
    private val token = segment.start(session)

    fun start(offlineEngineReleased: Boolean, onTelemetry: (VoiceCaptureTelemetry.Sample) -> Unit = {}) {
        render(LocalVoicePhase.STARTING, "")
        recorder.start(
            offlineEngineReleased,
            onReady = { audio, _ -> transcribe(audio) },
            onError = { error ->
                segment.fail(token)
                when (error) {
                    CloudVoiceRecorder.Error.PERMISSION -> render(LocalVoicePhase.PERMISSION, "Enable microphone access in Voice settings, then return and tap the microphone again.")
                    CloudVoiceRecorder.Error.BUSY -> render(LocalVoicePhase.ERROR, "The previous microphone is finishing. Try again shortly.")
                    CloudVoiceRecorder.Error.MICROPHONE -> render(LocalVoicePhase.ERROR, "Android blocked microphone capture. Check microphone privacy access or recording restrictions, then try again.")
                    CloudVoiceRecorder.Error.EMPTY -> render(LocalVoicePhase.ERROR, "Nothing was recorded or uploaded.")
                }
            },
            onLimit = { if (segment.captureLimit(token)) render(LocalVoicePhase.WAITING_STOP, "") },
            onStarted = { render(LocalVoicePhase.LISTENING, "") },
            onTelemetry = onTelemetry,
        )
    }

    /** Stop sends the recording; a field that is no longer valid blocks the segment and nothing is sent. */
    fun stop() {
        if (segment.stop(token, valid)) {
            render(LocalVoicePhase.PROCESSING, "")
            recorder.stop()
        } else if (segment.phase == VoiceSegment.Phase.BLOCKED) {
            recorder.cancel()
            render(LocalVoicePhase.BLOCKED, "")
        }
    }

    private fun transcribe(audio: VoiceWavBuffer) {
        val provider = voice.audioProvider!!
        val model = voice.audioModel!!
        val routed = route?.takeIf { it.models.firstOrNull() == AiModelChoice(provider, model) }
        if (routed != null) client.transcribeRouted(audio, provider, model, voice.audioConsent, session, routed, valid, {}, ::transcribed)
        else client.transcribe(audio, provider, model, voice.audioConsent, session, ::transcribed)
    }

    private fun transcribed(result: AiResult) =
        when {
            result is AiResult.Failure -> {
                segment.fail(token)
                render(
                    LocalVoicePhase.ERROR,
                    if (result.code == AiError.CONSENT_REQUIRED) "Five-minute cloud recording needs renewed audio consent. Open Voice settings and choose your cloud provider again, or select offline voice."
                    else "Voice transcription: ${result.code}",
                )
            }
            !segment.transcribed(token, (result as AiResult.Success).text) -> render(LocalVoicePhase.ERROR, "No speech recognized. Try again.")
            else -> render(if (segment.commit(token, valid, insert)) LocalVoicePhase.INSERTED else LocalVoicePhase.BLOCKED, "")
        }

    override fun close() {
        segment.cancel()
        recorder.close()
        client.close()
    }
}
