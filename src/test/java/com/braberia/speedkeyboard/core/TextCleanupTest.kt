/*
 * Tests TextCleanup.process with default options and with wrapped-line joining, find and replace,
 * and both list styles. The result carries the text, word and match counts, and whether anything
 * changed.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.tools.TextCleanup
import com.braberia.speedkeyboard.core.tools.TextCleanup.ListStyle
import com.braberia.speedkeyboard.core.tools.TextCleanup.Options
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

class TextCleanupTest {
    @Test
    fun cleansSpacesAndLineEndsKeepingLineBreaks() {
        // The double space becomes one, the space and tab before \r\n are dropped, the \r\n stays
        // as it is, and the final \n is kept. That leaves three words.
        val result = TextCleanup.process("one  two \t\r\nthree\n", Options(), Locale.US)
        assertEquals("one two\r\nthree\n", result.text)
        assertEquals(3, result.words)
        assertEquals(true, result.changed)
    }

    @Test
    fun joinsReplacesAndMakesLists() {
        // A single line break inside a paragraph becomes a space, while the blank line between
        // paragraphs is kept.
        val joined = TextCleanup.process("a wrapped\nline\n\nnext", Options(joinWrappedLines = true), Locale.US)
        assertEquals("a wrapped line\n\nnext", joined.text)
        val replaced = TextCleanup.process("cat cat", Options(find = "cat", replacement = "dog"), Locale.US)
        assertEquals("dog dog", replaced.text)
        // Both occurrences are counted.
        assertEquals(2, replaced.matches)
        // These calls leave out the locale. Bullet items keep the blank line between them, and
        // numbering starts at 1.
        assertEquals("• milk\n\n• eggs", TextCleanup.process("milk\n\neggs", Options(listStyle = ListStyle.BULLETS)).text)
        assertEquals("1. milk\n2. eggs", TextCleanup.process("milk\neggs", Options(listStyle = ListStyle.NUMBERED)).text)
    }
}
