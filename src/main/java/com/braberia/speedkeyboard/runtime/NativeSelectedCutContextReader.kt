/*
 * Captures the selection and up to 128 characters on each side of it from an editor connection,
 * and returns null whenever that data cannot be confirmed. readWindow fetches a block of text with
 * the selection positions, either from extracted text or, on Android 12+, from surrounding text.
 * readContext checks those positions, then cross-checks the selected text and the text before and
 * after it against separate connection calls. read runs the whole capture twice and keeps it only
 * when both runs agree, and the allowed callback is polled between connection calls so that any
 * false answer ends the read with null.
 */
package com.braberia.speedkeyboard.runtime

import android.os.Build
import android.text.Spanned
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import com.braberia.speedkeyboard.core.NativeSelectedCut
import com.braberia.speedkeyboard.core.config.requireValidUnicode
import kotlin.text.take
import kotlin.text.takeLast

/** Reads and validates the selection context around the cursor through an InputConnection. */
internal object NativeSelectedCutContextReader {
    private const val MAX_CONTEXT_CHARS = 128
    private const val MAX_SELECTION_CHARS = 8_192
    /**
     * Room for the largest accepted selection plus a full context on either side: 8,192 + 2 × 128
     * = 8,448 characters.
     */
    private const val MAX_WINDOW_CHARS = MAX_SELECTION_CHARS + (2 * MAX_CONTEXT_CHARS)

    fun read(
        connection: InputConnection,
        allowed: () -> Boolean,
        requirePartial: Boolean = false,
    ): NativeSelectedCut.Context? { return try {
        val first = readContext(connection, allowed, requirePartial) ?: return null
        // If a second capture differs from the first under equals, the text changed during the
        // read and the result is dropped.
        if (!allowed() || readContext(connection, allowed, requirePartial) != first) return null
        allowed().takeIf { it }?.let { first }
    } catch (e: RuntimeException) {
        null
    } }

    private fun CharSequence?.plain(limit: Int): String? {
        if (this == null || length > limit) return null
        // Text is rejected while any of its spans is flagged as composing.
        if (this is Spanned &&
            getSpans(0, length, Any::class.java).any { (getSpanFlags(it) and Spanned.SPAN_COMPOSING) != 0 }
        ) return null
        return toString().also { requireValidUnicode(it) }
    }

    private fun readWindow(
        connection: InputConnection,
        allowed: () -> Boolean,
        requirePartial: Boolean,
    ): Window? {
        if (!allowed()) return null
        val extracted = try {
            connection.getExtractedText(
                ExtractedTextRequest().apply {
                    hintMaxChars = MAX_WINDOW_CHARS
                    flags = InputConnection.GET_TEXT_WITH_STYLES
                },
                0,
            )
        } catch (e: RuntimeException) {
            null
        }
        if (!allowed()) return null
        if (extracted != null) {
            // A partialStartOffset other than -1 marks a partial update rather than a full text
            // block. With requirePartial set, a block that starts at document offset 0 is also
            // refused.
            if (extracted.partialStartOffset != -1 ||
                requirePartial && extracted.startOffset == 0
            ) return null
            return Window(
                text = extracted.text.plain(MAX_WINDOW_CHARS) ?: return null,
                offset = extracted.startOffset,
                start = extracted.selectionStart,
                end = extracted.selectionEnd,
            )
        }
        if (Build.VERSION.SDK_INT < 31) return null
        // Android 12+ falls back to the surrounding text; the caller's second
        // read must reproduce it.
        val surrounding = connection.getSurroundingText(
            MAX_CONTEXT_CHARS,
            MAX_CONTEXT_CHARS,
            InputConnection.GET_TEXT_WITH_STYLES,
        ) ?: return null
        if (!allowed()) return null
        return Window(
            text = surrounding.text.plain(MAX_WINDOW_CHARS) ?: return null,
            offset = surrounding.offset,
            start = surrounding.selectionStart,
            end = surrounding.selectionEnd,
        )
    }

    private fun readContext(
        connection: InputConnection,
        allowed: () -> Boolean,
        requirePartial: Boolean,
    ): NativeSelectedCut.Context? {
        val window = readWindow(connection, allowed, requirePartial) ?: return null
        // Positions must lie inside the window text, and offset plus the larger position must not
        // overflow Int, because both are added to form absolute positions.
        if (window.offset < 0 ||
            window.start < 0 ||
            window.start > window.text.length ||
            window.end < 0 ||
            window.end > window.text.length ||
            window.offset > Int.MAX_VALUE - maxOf(window.start, window.end)
        ) return null
        // A backward selection reports start after end. These sorted bounds are used for slicing,
        // while the returned Context keeps the positions as reported.
        val start = minOf(window.start, window.end)
        val end = maxOf(window.start, window.end)
        val selected = window.text.substring(start, end)
        if (selected.length > MAX_SELECTION_CHARS) return null
        if (!allowed()) return null
        // A cursor must report no selected text; a selection must match the
        // extracted text.
        val selectedTextMatches = when {
            // For a cursor, a null or empty selected text passes and any non-empty text fails.
            start == end -> connection.getSelectedText(InputConnection.GET_TEXT_WITH_STYLES)?.isNotEmpty() != true
            else -> connection.getSelectedText(InputConnection.GET_TEXT_WITH_STYLES)
                ?.plain(MAX_SELECTION_CHARS) == selected
        }
        if (!allowed() || !selectedTextMatches) return null
        val before = connection.getTextBeforeCursor(MAX_CONTEXT_CHARS, InputConnection.GET_TEXT_WITH_STYLES)
            ?.plain(MAX_CONTEXT_CHARS) ?: return null
        if (!allowed()) return null
        val after = connection.getTextAfterCursor(MAX_CONTEXT_CHARS, InputConnection.GET_TEXT_WITH_STYLES)
            ?.plain(MAX_CONTEXT_CHARS) ?: return null
        if (!allowed()) return null
        val beforeStart = (start - MAX_CONTEXT_CHARS).coerceAtLeast(0)
        val expectedBefore = window.text.substring(beforeStart, start).takeLast(MAX_CONTEXT_CHARS)
        val expectedAfter = window.text.substring(end).take(MAX_CONTEXT_CHARS)
        // The window may begin fewer than 128 characters before the selection, so expectedBefore
        // can be shorter. For example, a selection starting at window index 40 gives 40 expected
        // characters, and these must form the tail of the connection's before text.
        if (!before.endsWith(expectedBefore) || !after.startsWith(expectedAfter)) return null
        return NativeSelectedCut.Context(
            window.offset + window.start,
            window.offset + window.end,
            before,
            selected,
            after,
        )
    }

    private data class Window(
        val text: String,
        val offset: Int,
        val start: Int,
        val end: Int,
    )
}
