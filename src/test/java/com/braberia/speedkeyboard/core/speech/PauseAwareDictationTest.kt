/*
 * format gives one utterance six words, each 0.4 s long and starting 0.5 s after the one before.
 * It checks that exactly one final period ends the sentence, whether or not the text already has
 * one.
 */
package com.braberia.speedkeyboard.core.speech

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class PauseAwareDictationTest {
    private fun format(text: String): String {
        val words = listOf("I", "think", "we", "should", "leave", "now").mapIndexed { index, word ->
            PauseAwareDictation.WordTime(word, index * 0.5, index * 0.5 + 0.4)
        }
        return PauseAwareDictation.format(listOf(StoppedVoiceTranscription.Utterance(text, words)), Locale.ENGLISH, false, 4.0)
    }

    @Test
    fun closesAFinishedSentenceOnceWhenItsPeriodIsThere() {
        assertEquals("I think we should leave now.", format("I think we should leave now"))
        // A period that is already there is not doubled.
        assertEquals("I think we should leave now.", format("I think we should leave now."))
    }
}
