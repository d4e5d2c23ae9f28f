/*
 * Feeds audio to a Vosk Recognizer. When acceptWaveForm reports a finished segment, or at finish,
 * it hands the raw JSON result to controller.timedUtterance, which builds the Utterance. accept
 * yields null between segments.
 */
package com.braberia.speedkeyboard.speech

import com.braberia.speedkeyboard.core.speech.StoppedVoiceTranscription

import org.vosk.Recognizer

internal class RecognizerTimedDecoder(
    private val recognizer: Recognizer,
    private val controller: OfflineSpeechController,
) : StoppedVoiceTranscription.TimedDecoder {
    override fun accept(samples: ShortArray, count: Int): StoppedVoiceTranscription.Utterance? =
        if (recognizer.acceptWaveForm(samples, count)) controller.timedUtterance(recognizer.result) else null

    override fun finish(): StoppedVoiceTranscription.Utterance =
        controller.timedUtterance(recognizer.finalResult)
}
