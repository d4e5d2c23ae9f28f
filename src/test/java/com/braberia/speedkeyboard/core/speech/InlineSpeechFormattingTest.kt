/*
 * Tests that spokenCommandBoundaries returns word indexes around spoken punctuation commands in
 * the given language, and that format turns commands into punctuation and line breaks and
 * capitalises.
 */
package com.braberia.speedkeyboard.core.speech

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class InlineSpeechFormattingTest {
    @Test
    fun findsMultiWordCommandsInTheirLanguage() {
        val french = InlineSpeechFormatting.spokenCommandBoundaries(listOf("bonjour", "point", "virgule", "ça"), Locale.FRENCH)
        // A two-word command in each language gives the same boundary set.
        assertEquals(setOf(1, 2, 3), french)
        val english = InlineSpeechFormatting.spokenCommandBoundaries(listOf("hello", "new", "line"), Locale.ENGLISH)
        assertEquals(setOf(1, 2, 3), english)
        // The double space is absorbed.
        assertEquals("Hello, world.\nNext", InlineSpeechFormatting.format("hello  comma world full stop new line next", Locale.ENGLISH, true, ""))
    }
}
