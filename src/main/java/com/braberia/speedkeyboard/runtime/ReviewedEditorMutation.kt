package com.braberia.speedkeyboard.runtime

import android.view.inputmethod.InputConnection
import com.braberia.speedkeyboard.core.EditorSnapshot
import com.ibm.icu.text.BreakIterator

/** One bounded replacement the user has already reviewed. */
internal object ReviewedEditorMutation {
    /**
     * Returns the expected text only for Unicode-safe edits of at most 8192
     * chars aligned to user-perceived character boundaries.
     */
    fun replacement(
        before: EditorSnapshot,
        start: Int,
        end: Int,
        value: String
    ): EditorSnapshot? {
        // Rejects a negative start, start past end, end past the text, oversized input, and values
        // with unpaired surrogates.
        if (before.text.length > 8192 || start !in 0..end || end > before.text.length ||
            value.length > 8192 || !value.validUnicode()
        ) {
            return null
        }
        val boundaries = BreakIterator.getCharacterInstance()
        boundaries.setText(before.text)
        // Both ends must fall on grapheme boundaries, so a surrogate pair or a base character and
        // its combining marks is never split.
        if (!boundaries.isBoundary(start) || !boundaries.isBoundary(end)) {
            return null
        }
        val text = before.text.substring(0, start) + value + before.text.substring(end)
        // The result is capped too: replacing 100 of 8000 chars with 500 gives 8400, which is
        // rejected.
        if (text.length > 8192) return null
        // The caret collapses after the inserted text: start 3 with value "hello" puts it at 8.
        val cursor = start + value.length
        return EditorSnapshot(text, cursor, cursor)
    }

    /**
     * Executes the atomic compensating review path. A failed mandatory commit is
     * never reported successful; a stable failure gets one bounded
     * selection-restore attempt before the batch closes.
     */
    fun apply(
        connection: InputConnection,
        before: EditorSnapshot,
        start: Int,
        end: Int,
        value: String,
        after: EditorSnapshot,
        read: () -> EditorSnapshot,
        allowed: () -> Boolean,
        restoreSelectionAfterCommitAttempt: Boolean = true
    ): Boolean {
        val expected = replacement(before, start, end, value) ?: return false
        // Only the text must match here; the final selection may differ and is set after the
        // commit.
        if (after.text != expected.text) return false
        var selected = false
        var committed = false
        var commitAttempted = false
        var began = false
        try {
            if (!allowed() || read() != before) return false
            began = connection.beginBatchEdit()
            if (!allowed() || read() != before) return began && false
            if (!connection.setSelection(start, end)) return began && false
            selected = true
            val selectedState = EditorSnapshot(before.text, start, end)
            if (!allowed() || read() != selectedState) return began && false
            // An empty range has no selected text to compare.
            if (start != end) {
                val selectedText = connection.getSelectedText(0)?.toString()
                if (selectedText != before.text.substring(start, end)) return began && false
            }
            if (!allowed() || read() != selectedState) return began && false

            // Set before the call, so a commit that throws still counts as attempted when deciding
            // on a restore.
            commitAttempted = true
            // Cursor position 1 puts the caret after the inserted text, as the expected snapshot
            // requires.
            committed = connection.commitText(value, 1)
            if (!committed || !allowed() || read() != expected) return began && false
            if (after != expected &&
                (!connection.setSelection(after.selectionStart, after.selectionEnd) ||
                    !allowed() || read() != after)
            ) {
                return began && false
            }
        } catch (_: RuntimeException) {
            return false
        } finally {
            val unchanged = EditorSnapshot(before.text, start, end)
            // A thrown commit boundary has an unknown provider outcome. Do not
            // perform a second provider mutation unconditionally; preserve the
            // host-owned cursor instead of risking the committed word being
            // replaced. A measured, stable "not committed" result can receive
            // one bounded restore before this batch closes.
            try {
                if (
                    selected && !committed &&
                    (!commitAttempted || restoreSelectionAfterCommitAttempt) &&
                    allowed() && read() == unchanged
                ) {
                    connection.setSelection(before.selectionStart, before.selectionEnd)
                }
            } catch (_: RuntimeException) {
            }
            // endBatchEdit is paired only with a beginBatchEdit that returned true.
            if (began) try {
                connection.endBatchEdit()
            } catch (_: RuntimeException) {
            }
        }
        // Confirm the final state once the batch has closed.
        return try {
            allowed() && read() == after
        } catch (_: RuntimeException) {
            false
        }
    }

    /**
     * An empty string passes. Any other string fails if a high surrogate is not directly followed
     * by a low one, or if a low surrogate stands alone.
     */
    private fun String.validUnicode(): Boolean {
        var index = 0
        while (index < length) {
            val current = this[index]
            when {
                current.isHighSurrogate() -> {
                    if (index + 1 >= length || !this[index + 1].isLowSurrogate()) return false
                    index += 2
                }
                current.isLowSurrogate() -> return false
                else -> index += 1
            }
        }
        return true
    }
}
