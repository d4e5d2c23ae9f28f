/*
 * Edits an immutable Buffer of text and selection, and each operation returns a new Buffer. Every
 * operation except selection on a collapsed cursor first calls bounds, which orders the two ends
 * and widens them outward to ICU grapheme-cluster boundaries. Only then does it cut, insert,
 * delete or move. Word steps go backward through TextTools.previousWord and forward through
 * nextWord. Insert uses the MAX_CHARS limit from NotepadDrafts.
 */
package com.braberia.speedkeyboard.core.notepad

import com.braberia.speedkeyboard.core.TextTools
import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.ibm.icu.text.BreakIterator
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

object NotepadEditing {
    data class Buffer(val text: String, val start: Int, val end: Int) {
        /**
         * Every Buffer result, including afterCut, is checked here, so a bad range fails at
         * construction.
         */
        init { require(start in 0..text.length && end in 0..text.length); requireValidUnicode(text) }
    }
    /**
     * The toString override keeps the selected text out of logs.
     */
    data class Selection(val text: String, val afterCut: Buffer) { override fun toString(): String = "NotesSelection([redacted])" }
    private fun bounds(buffer: Buffer): Pair<Int, Int> {
        val boundaries = BreakIterator.getCharacterInstance(Locale.ROOT)
        boundaries.setText(buffer.text)
        var start = min(buffer.start, buffer.end)
        var end = max(buffer.start, buffer.end)
        // A start inside a cluster moves back to the cluster's start. preceding can return a
        // negative value, which is raised to 0.
        if (!boundaries.isBoundary(start)) start = boundaries.preceding(start).coerceAtLeast(0)
        // A negative result from following (nothing after end) becomes the text length. For
        // example, end 1 inside the two-char emoji "😀" moves out to 2.
        if (!boundaries.isBoundary(end)) end = boundaries.following(end).takeIf { it >= 0 } ?: buffer.text.length
        return start to end
    }
    fun selection(buffer: Buffer): Selection? {
        // A collapsed cursor has no selection, so the result is null.
        if (buffer.start == buffer.end) return null
        val (start, end) = bounds(buffer)
        // The cut buffer places the cursor where the removed range started.
        return Selection(buffer.text.substring(start, end), Buffer(buffer.text.removeRange(start, end).toString(), start, start))
    }
    fun insert(buffer: Buffer, value: String): Buffer? {
        requireValidUnicode(value)
        val (start, end) = bounds(buffer)
        // The limit counts the replaced range. With 20,000 chars, 5 selected and 5 inserted, the
        // result is 20,000, which is allowed. Going over the limit returns null.
        if (buffer.text.length - (end - start) + value.length > NotepadDrafts.MAX_CHARS) return null
        return Buffer(buffer.text.substring(0, start) + value + buffer.text.substring(end), start + value.length, start + value.length)
    }
    fun delete(buffer: Buffer, forward: Boolean = false, word: Boolean = false): Buffer {
        var (start, end) = bounds(buffer)
        // With no selection, the range grows by one grapheme or word in the chosen direction.
        // previousWord sees only the prefix, so its result lies inside it.
        if (start == end) if (forward) end = if (word) nextWord(buffer.text, end) else TextTools.nextGrapheme(buffer.text, end) else start = if (word) TextTools.previousWord(buffer.text.substring(0, start), Locale.ROOT) else TextTools.previousGrapheme(buffer.text, start)
        return Buffer(buffer.text.removeRange(start, end).toString(), start, start)
    }
    fun move(buffer: Buffer, horizontal: Int, word: Boolean = false): Buffer {
        if (horizontal == 0) return buffer
        val (start, end) = bounds(buffer)
        // Only the sign of horizontal matters. When there is a selection, it collapses to the edge
        // on that side.
        val target = if (start != end) if (horizontal < 0) start else end
        else if (horizontal < 0) if (word) TextTools.previousWord(buffer.text.substring(0, start), Locale.ROOT) else TextTools.previousGrapheme(buffer.text, start)
        else if (word) nextWord(buffer.text, end) else TextTools.nextGrapheme(buffer.text, end)
        return Buffer(buffer.text, target, target)
    }
    private fun nextWord(text: String, position: Int): Int {
        val breaks = BreakIterator.getWordInstance(Locale.ROOT); breaks.setText(text); var cursor = position
        // Segments with no letter or digit are skipped. For "a, bc" from 1, "," and " " are passed
        // over and 5 is returned.
        while (cursor < text.length) { val next = breaks.following(cursor).takeIf { it >= 0 } ?: text.length; if (text.substring(cursor, next).any(Character::isLetterOrDigit)) return next; cursor = next }
        return text.length
    }
}
