/*
 * Replaces the token just before the caret in an Android editor as a guarded, multi-step edit.
 * capture checks that the editor state is consistent, start selects the token, and repeated
 * advance calls first commit the replacement once the selection shows up, then confirm the written
 * result. cancel puts the caret back. Each step re-reads the editor and compares it with the
 * captured source, so an outside change yields FAILED rather than a write into the wrong text. The
 * allowed callback is checked around the reads so the caller can stop the edit between steps.
 */
package com.braberia.speedkeyboard.runtime

import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import com.braberia.speedkeyboard.core.EditorSnapshot
import com.braberia.speedkeyboard.core.prediction.SuggestionSpacing
import com.ibm.icu.text.BreakIterator

class PendingTokenEdit private constructor(
    private val connection: InputConnection,
    private val cursor: Int,
    private val token: String,
    private val replacement: String,
    private val before: String,
    private val after: String,
    private val source: EditorSnapshot,
    private val replaceEnd: Int,
) {
    enum class Result { WAITING, CONFIRMED, FAILED }

    /**
     * capture rejects cursor < token.length, so start is never negative.
     */
    private val start = cursor - token.length
    private val prefix = before.dropLast(token.length)
    /**
     * Holds the up to 64 chars after the replaced range: what the editor should report after the
     * caret once the range is selected or committed.
     */
    private val retainedAfter = source.text.substring(replaceEnd).take(64)
    private val selectedText = source.text.substring(start, replaceEnd)
    private var requested = false
    private var committed = false
    private var finished = false

    /**
     * A zero length skips the editor query, for example when the token begins the text and prefix
     * is empty.
     */
    private fun readBefore(length: Int): String? = if (length == 0) "" else
        connection.getTextBeforeCursor(length, 0)?.toString()

    private fun selection() = PredictionEditorBridge.selection(connection)

    /**
     * True only if the editor still matches the captured state: same text, a collapsed caret at
     * cursor, and the same 256 chars before and 64 after.
     */
    private fun original() = readSnapshot(connection) == source &&
        selection() == PredictionEditorBridge.Selection(cursor, cursor) &&
        readBefore(before.length) == before &&
        connection.getTextAfterCursor(64, 0)?.toString() == after

    /**
     * True only if the text is unchanged and exactly start..replaceEnd is selected; the selected
     * text is compared only when non-empty.
     */
    private fun selected() = readSnapshot(connection) == EditorSnapshot(source.text, start, replaceEnd) &&
        selection() == PredictionEditorBridge.Selection(start, replaceEnd) &&
        readBefore(prefix.length) == prefix &&
        connection.getTextAfterCursor(64, 0)?.toString() == retainedAfter &&
        (selectedText.isEmpty() || connection.getSelectedText(0)?.toString() == selectedText)

    fun start(allowed: () -> Boolean): Boolean = try {
        // allowed() is checked on both sides of the reads, so a revocation during them stops the
        // selection request.
        if (allowed() && original() && allowed()) {
            requested = true
            connection.setSelection(start, replaceEnd)
        } else {
            false
        }
    } catch (_: RuntimeException) {
        false
    }

    fun advance(allowed: () -> Boolean): Result {
        return try {
            // Fails at once if the edit is finished, was never started, or is no longer allowed.
            if (finished || !requested || !allowed()) return Result.FAILED
            if (committed) {
                val expectedBefore = (prefix + replacement).takeLast(256)
                // Expects the source with start..replaceEnd swapped for the replacement and the
                // caret just after it. For source "teh cat", cursor 3, token "teh" and replacement
                // "the", that is "the cat" with the caret at 3.
                val exact = readSnapshot(connection) == EditorSnapshot(
                    source.text.substring(0, start) + replacement + source.text.substring(replaceEnd),
                    start + replacement.length,
                    start + replacement.length,
                ) && selection() == PredictionEditorBridge.Selection(
                    start + replacement.length,
                    start + replacement.length,
                ) && readBefore(expectedBefore.length) == expectedBefore &&
                    connection.getTextAfterCursor(64, 0)
                        ?.toString() == retainedAfter && allowed()
                if (exact) {
                    finished = true
                    Result.CONFIRMED
                } else {
                    Result.WAITING
                }
            } else if (selected()) {
                // Re-verifies right before writing, so commitText applies only to the confirmed
                // selection.
                if (!allowed() || !selected() || !allowed()) return Result.FAILED
                // Set before commitText, so a later advance never commits a second time, even if
                // the call throws.
                committed = true
                // newCursorPosition 1 puts the caret after the inserted text, as the committed
                // branch expects.
                if (connection.commitText(replacement, 1)) {
                    Result.WAITING
                } else {
                    finished = true
                    Result.FAILED
                }
            } else {
                // Keep waiting while the editor still shows the original text or the requested selection.
                val current = readSnapshot(connection)
                if (current == source || current ==
                    EditorSnapshot(source.text, start, replaceEnd)
                ) {
                    Result.WAITING
                } else {
                    Result.FAILED
                }
            }
        } catch (_: RuntimeException) {
            // Marks the edit finished, so every later advance returns FAILED immediately.
            finished = true
            Result.FAILED
        }
    }

    fun cancel(allowed: () -> Boolean) {
        // After a commit the caret is left where the commit put it; only an uncommitted selection
        // is undone.
        if (requested && !committed) try {
            if (allowed() && (selected() || !committed && original())) {
                if (allowed()) {
                    connection.setSelection(cursor, cursor)
                }
            }
        } catch (_: RuntimeException) {
        }
        // Set in every case, so any later advance fails.
        finished = true
    }

    companion object {
        /**
         * Rejects unpaired surrogates; for example, a high surrogate as the last char returns
         * false.
         */
        private fun validUnicode(text: String): Boolean {
            var index = 0
            while (index < text.length) {
                if (text[index].isHighSurrogate()) {
                    if (index + 1 < text.length && text[index + 1].isLowSurrogate()) {
                        index += 2
                        continue
                    }
                    return false
                }
                if (text[index].isLowSurrogate()) return false
                index += 1
            }
            return true
        }

        private fun boundaries(text: String, start: Int, end: Int): Boolean {
            // The range check comes first, so the iterator only gets offsets inside the text.
            if (start !in 0..end || end > text.length) return false
            val iterator = BreakIterator.getCharacterInstance()
            iterator.setText(text)
            // Both ends must be grapheme boundaries, so a replacement never splits a surrogate
            // pair or a combining sequence.
            return iterator.isBoundary(start) && iterator.isBoundary(end)
        }

        private fun readSnapshot(connection: InputConnection): EditorSnapshot? {
            // Asks for one char more than the 8192 limit checked below, so an over-long text can
            // arrive as 8193 chars and be rejected.
            val request = ExtractedTextRequest().apply { hintMaxChars = 8193 }
            val extracted = connection.getExtractedText(request, 0) ?: return null
            val text = extracted.text?.toString() ?: return null
            // Only a complete text is accepted: it starts at offset 0, is not a partial update,
            // and has a selection inside it.
            if (extracted.startOffset != 0 || extracted.partialStartOffset >= 0 ||
                text.length > 8192 || !validUnicode(text) ||
                extracted.selectionStart !in 0..text.length || extracted.selectionEnd !in 0..text.length
            ) return null
            val selectionStart = minOf(extracted.selectionStart, extracted.selectionEnd)
            val selectionEnd = maxOf(extracted.selectionStart, extracted.selectionEnd)
            // Requests one char more than expected; a match then shows nothing lies beyond the
            // extracted text. For selectionStart 5, six chars are asked for and exactly five must
            // come back.
            val beforeProof = connection.getTextBeforeCursor(selectionStart + 1, 0)?.toString()
            if (beforeProof != text.substring(0, selectionStart)) return null
            val afterProof = connection.getTextAfterCursor(text.length - selectionEnd + 1, 0)?.toString()
            if (afterProof != text.substring(selectionEnd)) return null
            if (selectionStart != selectionEnd &&
                connection.getSelectedText(0)?.toString() != text.substring(selectionStart, selectionEnd)
            ) return null
            // Keeps the selection ends in their reported order, so a reversed selection does not
            // equal a forward one.
            return EditorSnapshot(text, extracted.selectionStart, extracted.selectionEnd)
        }

        fun capture(
            c: InputConnection,
            cursor: Int,
            token: String,
            replacement: String,
            reuseFollowingSpace: Boolean = false,
        ): PendingTokenEdit? {
            return try {
                val source = readSnapshot(c)
                val before = c.getTextBeforeCursor(256, 0)?.toString()
                val after = c.getTextAfterCursor(64, 0)?.toString()
                // Reusing a following space requires the spacing plan to allow it and a
                // replacement that does not already end in whitespace.
                val spacingValid = !reuseFollowingSpace || after != null &&
                    SuggestionSpacing.plan(true, after).reuseFollowingSpace &&
                    replacement.isNotEmpty() && !replacement.last().isWhitespace()
                // Example: for "teh| cat" with replacement "the", the range grows to cover "teh "
                // and is replaced by "the ", leaving one space.
                val requestedReplaceEnd = cursor + if (reuseFollowingSpace) 1 else 0
                val requestedReplacement = replacement + if (reuseFollowingSpace) " " else ""
                when {
                    // Short-circuit order matters: the boundary checks confirm the range lies
                    // inside the text before the substring calls run. The edit needs a collapsed
                    // caret at cursor, the token ending there in both the snapshot and the
                    // 256-char read, bounded lengths, and before/after reads that match the
                    // snapshot.
                    source == null || !spacingValid ||
                        !boundaries(source.text, cursor - token.length, cursor) ||
                        !boundaries(source.text, cursor - token.length, requestedReplaceEnd) ||
                        !validUnicode(token) || !validUnicode(replacement) ||
                        cursor !in 0..source.text.length ||
                        !source.text.substring(0, cursor).endsWith(token) ||
                        source.selectionStart != cursor || source.selectionEnd != cursor ||
                        source.text.length - token.length + replacement.length >
                        8192 || cursor < token.length || token.length > 256 ||
                        replacement.length > 8192 || before == null || after == null ||
                        before != source.text.substring(0, cursor).takeLast(256) ||
                        after != source.text.substring(cursor).take(64) ||
                        !before.endsWith(token) ||
                        PredictionEditorBridge.cursor(c) != cursor -> null
                    else -> PendingTokenEdit(
                        c, cursor, token, requestedReplacement, before,
                        after, source, requestedReplaceEnd,
                    )
                }
            } catch (_: RuntimeException) {
                null
            }
        }
    }
}
