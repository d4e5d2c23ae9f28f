/*
 * Plans a case change for a selection, or for the lettered word at or just before the caret,
 * without applying it. plan finds each word's first letter with firstLetters and picks lower,
 * title or upper case. It converts the range with convert and returns the new text with remapped
 * selection ends, or null when any check fails.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.ibm.icu.lang.UCharacter
import com.ibm.icu.text.BreakIterator
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

class ContextCase {
    fun plan(
        source: EditorSnapshot,
        upper: Boolean,
        locale: Locale,
        capsLocked: Boolean = false,
    ): ContextCasePlan? {
        // Text over 8192 chars, or text that fails requireValidUnicode, gives null before any
        // break iterator runs.
        if (source.text.length > 8192 || runCatching { source.text.requireValidUnicode() }.isFailure) return null
        val iterator = BreakIterator.getCharacterInstance(locale)
        iterator.setText(source.text)
        // Selection ends that split a grapheme cluster give null, so a conversion never cuts a
        // combined character apart.
        if (!iterator.isBoundary(source.selectionStart) || !iterator.isBoundary(source.selectionEnd)) return null
        val targeted = source.selectionStart != source.selectionEnd
        val range = if (targeted) {
            min(source.selectionStart, source.selectionEnd) to max(source.selectionStart, source.selectionEnd)
        } else {
            val cursor = source.selectionStart
            val words = BreakIterator.getWordInstance(locale).also { it.setText(source.text) }
            // Word spans that contain at least one letter
            val found = buildList {
                var from = words.first()
                var to = words.next()
                while (to != BreakIterator.DONE) {
                    if (source.text.substring(from, to).codePoints().anyMatch(Character::isLetter)) add(from to to)
                    from = to
                    to = words.next()
                }
            }
            // Prefer the word just before the caret when only trailing punctuation or spaces separate them
            val beforeTrailingBoundary = found.lastOrNull { it.second <= cursor }?.takeIf { candidate ->
                (candidate.second until cursor).all { source.text[it].trailingDisplayBoundary() }
            }
            (beforeTrailingBoundary ?: found.firstOrNull { cursor >= it.first && cursor < it.second }) ?: return null
        }
        val original = source.text.substring(range.first, range.second)
        val starts = original.firstLetters(locale)
        if (starts.isEmpty()) return null
        // Only starts whose letter has case count here, so a word starting with an uncased letter
        // cannot block all-upper.
        val cased = starts.filter { original.codePointAt(it).let(Character::isLowerCase) || original.codePointAt(it).let(Character::isUpperCase) || original.codePointAt(it).let(Character::isTitleCase) }
        // Repeated upper requests escalate: 'hello world' becomes 'Hello World'. Both starts are
        // then upper, so the next request gives 'HELLO WORLD', while 'HELLO world' gets title case
        // instead. Caps lock forces all-upper.
        val allUpper = if (!upper) false else capsLocked || cased.isNotEmpty() && cased.all { original.codePointAt(it).let(Character::isUpperCase) || original.codePointAt(it).let(Character::isTitleCase) }
        val converted = original.convert(upper, locale, allUpper)
        val replaced = source.text.substring(0, range.first) + converted + source.text.substring(range.second)
        // Case mapping can lengthen text, as 'ß' uppercases to 'SS', so the result is checked
        // again against the same limit.
        if (replaced.length > 8192) return null
        // Offsets before the range stay put and later ones shift by the length change. Offsets
        // inside the range take the converted length of the prefix before them.
        fun map(position: Int): Int = when {
            position <= range.first -> position
            position >= range.second -> converted.length + position - (range.second - range.first)
            else -> range.first + source.text.substring(range.first, position).convert(upper, locale, allUpper).length
        }
        // A real selection is stretched over the replacement and keeps its direction, so the
        // anchor stays on the side where it was.
        val after = if (targeted) {
            if (source.selectionStart < source.selectionEnd) {
                EditorSnapshot(replaced, range.first, converted.length + range.first)
            } else {
                EditorSnapshot(replaced, converted.length + range.first, range.first)
            }
        } else {
            EditorSnapshot(replaced, map(source.selectionStart), map(source.selectionEnd))
        }
        return ContextCasePlan(
            before = source,
            after = after,
            start = range.first,
            end = range.second,
            replacement = converted,
        )
    }

    /**
     * Tab, space separators, ASCII and CJK punctuation, closing brackets and quotes may sit
     * between a word and the caret without stopping that word from being picked.
     */
    private fun Char.trailingDisplayBoundary(): Boolean = this == '\t' ||
        Character.getType(this) == Character.SPACE_SEPARATOR.toInt() ||
        this in ".,!?;:…。，、！？；：)]}）］｝\"'’”»›"

    /**
     * Returns the offset of the first letter in each word-break segment, scanning by code point.
     * Segments without a letter add nothing.
     */
    private fun String.firstLetters(locale: Locale): List<Int> {
        val result = mutableListOf<Int>()
        val words = BreakIterator.getWordInstance(locale).also { it.setText(this) }
        var from = words.first()
        var to = words.next()
        while (to != BreakIterator.DONE) {
            var offset = from
            while (offset < to) {
                val point = codePointAt(offset)
                if (Character.isLetter(point)) {
                    result += offset
                    break
                }
                offset += Character.charCount(point)
            }
            from = to
            to = words.next()
        }
        return result
    }

    /**
     * Title case changes only the first grapheme of each word, up to TextTools.nextGrapheme, and
     * copies every other character unchanged.
     */
    private fun String.convert(upper: Boolean, locale: Locale, allUpper: Boolean): String {
        if (!upper) return lowercase(locale)
        if (allUpper) return uppercase(locale)
        val output = StringBuilder()
        var cursor = 0
        firstLetters(locale).forEach { start ->
            val end = TextTools.nextGrapheme(this, start)
            output.append(this, cursor, start)
            output.append(UCharacter.toTitleCase(locale, substring(start, end), null))
            cursor = end
        }
        return output.append(this, cursor, length).toString()
    }
}
