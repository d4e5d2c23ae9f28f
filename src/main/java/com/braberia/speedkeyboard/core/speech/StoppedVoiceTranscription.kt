/*
 * Replays buffered audio through a streaming decoder once the user has stopped recording, and
 * collects the decoded segments into a size-limited transcript. transcribe wraps a plain-text
 * Decoder and joins the segment texts with single spaces. transcribeTimed returns a TimedDecoder's
 * utterances, with their word timings, as a list. Both go through replay, which feeds each PCM
 * chunk to accept, then calls finish exactly once. replay runs checkActive around finish and also
 * hands it to the audio replay.
 */
package com.braberia.speedkeyboard.core.speech

internal object StoppedVoiceTranscription {

    data class Utterance(
        val text: String,
        val words: List<PauseAwareDictation.WordTime> = emptyList(),
    ) {
        /**
         * Keeps the spoken text and word timings out of any string form of an Utterance, such as
         * log output.
         */
        override fun toString(): String = "StoppedVoiceTranscription.Utterance([redacted])"
    }

    interface Decoder {
        fun accept(samples: ShortArray, count: Int): String?
        fun finish(): String
    }

    interface TimedDecoder {
        fun accept(samples: ShortArray, count: Int): Utterance?
        fun finish(): Utterance
    }

    fun transcribe(
        audio: VoiceWavBuffer,
        stoppedByUser: Boolean,
        decoder: Decoder,
        checkActive: () -> Unit,
    ): String {
        val utterances = replay(
            audio = audio,
            stoppedByUser = stoppedByUser,
            accept = { samples, count ->
                decoder.accept(samples, count)?.let(::Utterance)
            },
            finish = { Utterance(decoder.finish()) },
            checkActive = checkActive,
        )
        return utterances.joinToString(" ") { it.text }
    }

    fun transcribeTimed(
        audio: VoiceWavBuffer,
        stoppedByUser: Boolean,
        decoder: TimedDecoder,
        checkActive: () -> Unit,
    ): List<Utterance> = replay(
        audio = audio,
        stoppedByUser = stoppedByUser,
        accept = decoder::accept,
        finish = decoder::finish,
        checkActive = checkActive,
    )

    private fun replay(
        audio: VoiceWavBuffer,
        stoppedByUser: Boolean,
        accept: (ShortArray, Int) -> Utterance?,
        finish: () -> Utterance,
        checkActive: () -> Unit,
    ): List<Utterance> {
        // Throws IllegalArgumentException unless the recording was ended by an explicit stop.
        require(stoppedByUser) { "Explicit Stop is required" }

        val complete = mutableListOf<Utterance>()
        // Total transcript characters so far, counting the joining spaces.
        var length = 0
        // Trims each segment and silently drops blank ones; every segment after the first also
        // counts one joining space. For example, "hi" brings length to 2, then " there " adds 5 +
        // 1 for 8. The limit is checked before the segment is stored, so the list never holds more
        // than 16,000 characters.
        fun appendSegment(segment: Utterance) {
            val segmentText = segment.text.trim()
                .also { if (it.isEmpty()) return }
            length += segmentText.length + if (complete.isEmpty()) 0 else 1
            if (length > 16_000) {
                throw TextLimitExceeded()
            }
            // Word timings are kept only when there are no more of them than characters in the
            // trimmed text; otherwise the segment keeps its text with no words.
            val segmentWords = segment.words.takeIf { words ->
                words.size <= segmentText.length
            }.orEmpty()
            complete += Utterance(segmentText, segmentWords)
        }

        audio.replayPcm(checkActive) { samples, count ->
            accept(samples, count)?.let { segment -> appendSegment(segment) }
        }
        checkActive()
        // The decoder's final output passes the same trim, blank and length checks as the streamed
        // segments.
        appendSegment(finish())
        checkActive()
        return complete
    }

    class TextLimitExceeded : IllegalArgumentException("Transcript exceeds safe limit")
}
