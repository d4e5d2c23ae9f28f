/*
 * Reads the editor's caret or selection through an InputConnection and replaces the word just
 * before the caret, reporting whether the edit was skipped, left uncertain or accepted. selection
 * tries extracted text first and falls back to surrounding text on Android S and later, and cursor
 * narrows that to a collapsed caret. replaceTokenResult checks the text around the caret, selects
 * the token, re-checks what the host reports, then commits the replacement. If it selected the
 * token but never reached the commit, it tries to put the caret back. The macro path passes
 * connection calls to MacroSuffixEdit through a Port.
 */
package com.braberia.speedkeyboard.runtime

import android.os.Build
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import com.braberia.speedkeyboard.core.macros.MacroSuffixEdit
import com.braberia.speedkeyboard.core.prediction.CorrectionContext

internal object PredictionEditorBridge {
    /**
     * NOT_ATTEMPTED means a check failed before a commit was tried, UNCONFIRMED means the editor
     * may have changed without confirmed success, and ACCEPTED is only returned when commitText
     * reports true.
     */
    internal enum class Replacement {
        NOT_ATTEMPTED,
        UNCONFIRMED,
        ACCEPTED
    }

    data class Selection(val start: Int, val end: Int)

    // Use extracted text when present, and use surrounding text when
    // extracted text is unavailable or refused.
    fun selection(connection: InputConnection): Selection? {
        val extracted = try {
            val request = ExtractedTextRequest().apply { hintMaxChars = 4096 }
            connection.getExtractedText(request, 0)?.let { text ->
                val chars = text.text ?: return@let null
                // Offsets are relative to the extracted chunk, so they are shifted by startOffset
                // to get absolute positions; missing text gives null, which lets the fallback run.
                checked(text.startOffset, text.selectionStart, text.selectionEnd, chars.length)
            }
        } catch (error: RuntimeException) {
            null
        }
        if (extracted != null) return extracted
        /**
         * getSurroundingText is only available from API level S.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        return try {
            connection.getSurroundingText(256, 64, 0)?.let {
                checked(it.offset, it.selectionStart, it.selectionEnd, it.text.length)
            }
        } catch (error: RuntimeException) {
            null
        }
    }

    /**
     * Rejects a negative offset, ends outside the text, or sums that would overflow Int; for
     * example offset 100, start 3, end 7, length 10 gives Selection(103, 107), while start 11
     * gives null.
     */
    private fun checked(offset: Int, start: Int, end: Int, length: Int): Selection? {
        if (offset < 0 || start !in 0..length || end !in 0..length ||
            offset > Int.MAX_VALUE - maxOf(start, end)) return null
        return Selection(offset + start, offset + end)
    }

    /**
     * Returns null when a range is selected, not only when no position is available.
     */
    fun cursor(connection: InputConnection): Int? = selection(connection)
        ?.takeIf { it.start == it.end }
        ?.end

    /**
     * The result is mapped by enum name, so Replacement needs a constant for each name
     * MacroSuffixEdit can return.
     */
    fun replaceMacroSuffixResult(
        connection: InputConnection,
        expectedCursor: Int,
        token: String,
        replacement: String
    ): Replacement = MacroSuffixEdit.replace(
        object : MacroSuffixEdit.Port {
            override fun cursor(): Int? = this@PredictionEditorBridge.cursor(connection)
            override fun before(): String? = connection.getTextBeforeCursor(256, 0)?.toString()
            override fun after(): String? = connection.getTextAfterCursor(64, 0)?.toString()
            override fun selected(): String? = connection.getSelectedText(0)?.toString()
            override fun deleteBefore(count: Int): Boolean = connection.deleteSurroundingText(count, 0)
            override fun commit(value: String): Boolean = connection.commitText(value, 1)
        },
        expectedCursor,
        token,
        replacement
    ).let { Replacement.valueOf(it.name) }

    fun replaceToken(
        connection: InputConnection,
        expectedCursor: Int,
        token: String,
        replacement: String
    ): Boolean = replaceTokenResult(connection, expectedCursor, token, replacement) == Replacement.ACCEPTED

    fun replaceTokenResult(
        connection: InputConnection,
        expectedCursor: Int,
        token: String,
        replacement: String,
        proof: CorrectionContext? = null
    ): Replacement {
        // With a proof snapshot, failures after the selection request report UNCONFIRMED; without
        // one they report NOT_ATTEMPTED.
        val unsettledSelection = if (proof != null) Replacement.UNCONFIRMED else Replacement.NOT_ATTEMPTED
        var attempted = false
        var requested = false
        var before: String? = null
        var after: String? = null
        return try {
            before = connection.getTextBeforeCursor(256, 0)?.toString()
            after = connection.getTextAfterCursor(64, 0)?.toString()
            // The caret must be collapsed at expectedCursor, with the token directly before it and
            // at least token.length characters before it, so the selection start cannot be
            // negative.
            if (expectedCursor < token.length || before == null || after == null || !before.endsWith(token) ||
                cursor(connection) != expectedCursor) return Replacement.NOT_ATTEMPTED
            if (proof != null && (
                    proof.selection != expectedCursor || before.takeLast(128) != proof.before ||
                        after.take(32) != proof.after
                    )) return Replacement.NOT_ATTEMPTED
            // This is set before setSelection so the finally block restores the caret even if
            // setSelection throws.
            requested = true
            // For token "teh" and a caret at 10, this selects 7 to 10, and the re-read selection
            // must match exactly.
            if (!connection.setSelection(expectedCursor - token.length, expectedCursor) ||
                selection(connection) != Selection(expectedCursor - token.length, expectedCursor)) {
                return unsettledSelection
            }
            // The host must report exactly the token as the selected text.
            if (token.isNotEmpty() && connection.getSelectedText(0)?.toString() != token) {
                return unsettledSelection
            }
            // With the token selected, the text before the selection must equal the snapshot minus
            // the token.
            if (proof != null && (
                    connection.getTextBeforeCursor(128, 0)?.toString() != before.dropLast(token.length).takeLast(128) ||
                        connection.getTextAfterCursor(32, 0)?.toString() != proof.after
                    )) {
                return unsettledSelection
            }
            // Set before committing, so a commit that fails or throws does not trigger a restore.
            attempted = true
            if (connection.commitText(replacement, 1)) Replacement.ACCEPTED else Replacement.UNCONFIRMED
        } catch (error: RuntimeException) {
            if (!attempted && (!requested || proof == null)) Replacement.NOT_ATTEMPTED
            else Replacement.UNCONFIRMED
        } finally {
            // A restore runs only when a selection was requested but the commit was never reached.
            if (requested && !attempted && before != null && after != null) {
                restoreSelection(connection, expectedCursor, token, before, after)
            }
        }
    }

    private fun restoreSelection(
        connection: InputConnection,
        expectedCursor: Int,
        token: String,
        before: String?,
        after: String?
    ) {
        try {
            val original = before ?: return
            val selection = selection(connection)
            // "unchanged" means the caret is already back at expectedCursor with the same
            // preceding text.
            val unchanged = selection == Selection(expectedCursor, expectedCursor) &&
                connection.getTextBeforeCursor(original.length, 0)?.toString() == original
            val prefix = original.dropLast(token.length)
            // "owned" means the token selection made above is still in place over the same token
            // and prefix.
            val owned = selection == Selection(expectedCursor - token.length, expectedCursor) &&
                (token.isEmpty() || connection.getSelectedText(0)?.toString() == token) &&
                (prefix.isEmpty() || connection.getTextBeforeCursor(prefix.length, 0)?.toString() == prefix)
            // The caret moves only if the text after it also still matches the snapshot, so a
            // field that changed meanwhile is left alone.
            if ((unchanged || owned) && connection.getTextAfterCursor(64, 0)?.toString() == after) {
                connection.setSelection(expectedCursor, expectedCursor)
            }
        } catch (error: RuntimeException) {
        }
    }
}
