/*
 * Finds grapheme and word boundaries with ICU break iterators, and builds characters from short
 * key sequences. Sequences come either from a fixed recipe table or from a letter followed by a
 * spacing accent. For the accent case, the accent is turned into its combining mark and the result
 * is NFC-normalized.
 */
package com.braberia.speedkeyboard.core

import com.ibm.icu.text.BreakIterator
import java.text.Normalizer
import java.util.Locale

object TextTools {
    fun previousGrapheme(text: String, position: Int = text.length): Int {
        if (position <= 0) return 0
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(text) }
        // preceding returns BreakIterator.DONE (-1) when there is no earlier boundary, so the
        // result is clamped to 0. The position is first capped at the text length.
        return iterator.preceding(position.coerceAtMost(text.length)).coerceAtLeast(0)
    }

    fun nextGrapheme(text: String, position: Int = 0): Int {
        if (position >= text.length) return text.length
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(text) }
        var next = iterator.following(position.coerceAtLeast(0))
        // following returns DONE (-1) past the last boundary; that case is mapped to the text
        // length.
        if (next < 0) next = text.length
        return next
    }

    fun previousWord(text: String, locale: Locale): Int {
        val iterator = BreakIterator.getWordInstance(locale).apply { setText(text) }
        var end = text.length
        while (end > 0) {
            val start = iterator.preceding(end).coerceAtLeast(0)
            // Word segments with no letter or digit are skipped. For "foo bar, " the scan passes "
            // " and "," and returns 4, the start of "bar".
            if (text.substring(start, end).any(Char::isLetterOrDigit)) return start
            end = start
        }
        return 0
    }

    val recipes = mapOf(
        "co" to "©", "or" to "®", "TM" to "™", "oe" to "œ", "AE" to "Æ", "ss" to "ß",
        "L-" to "£", "L=" to "£", "Y=" to "¥", "12" to "½", "14" to "¼", "+-" to "±",
        "/=" to "≠", "<=" to "≤", ">=" to "≥", "oo" to "∞", "sq" to "√", "pi" to "π"
    )

    fun compose(sequence: String): String? {
        // Recipes win over accent composition, so "oe" gives "œ" without reaching the marks
        // lookup.
        recipes[sequence]?.let { return it }
        if (sequence.length < 2) return null
        val mark = marks[sequence.last()] ?: return null
        val base = sequence.dropLast(1)
        val codePoints = base.codePoints().toArray()
        // The base must be one letter plus only combining marks. For example "e´" becomes e +
        // U+0301, which NFC turns into "é".
        if (codePoints.isEmpty() || !Character.isLetter(codePoints[0]) || codePoints.drop(1).any {
                Character.getType(it) !in setOf(
                    Character.NON_SPACING_MARK.toInt(),
                    Character.COMBINING_SPACING_MARK.toInt(),
                    Character.ENCLOSING_MARK.toInt()
                )
            }) return null
        return Normalizer.normalize(base + mark, Normalizer.Form.NFC)
    }

    private val marks = mapOf(
        '´' to '\u0301', '`' to '\u0300', '^' to '\u0302', '~' to '\u0303',
        '¨' to '\u0308', '°' to '\u030A', 'ˇ' to '\u030C', '˘' to '\u0306',
        '¯' to '\u0304', '¸' to '\u0327', '˛' to '\u0328', '˙' to '\u0307',
        '˝' to '\u030B'
    )
}
