/*
 * Adapts a Vosk Recognizer to the Decoder interface. accept parses the "text" field only when
 * acceptWaveForm reports a completed segment and gives null otherwise. finish parses finalResult
 * the same way.
 */
package com.braberia.speedkeyboard.speech

import com.braberia.speedkeyboard.core.speech.StoppedVoiceTranscription

import org.json.JSONObject
import org.vosk.Recognizer

internal class RecognizerDecoder(
    private val recognizer: Recognizer,
) : StoppedVoiceTranscription.Decoder {
    override fun accept(samples: ShortArray, count: Int): String? =
        if (recognizer.acceptWaveForm(samples, count)) {
            JSONObject(recognizer.result).optString("text")
        } else null

    override fun finish(): String = JSONObject(recognizer.finalResult).optString("text")
}
