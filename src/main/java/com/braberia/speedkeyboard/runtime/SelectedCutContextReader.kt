/*
 * Builds an EditorSnapshot of the field's text and selection, or returns null and reports one
 * Failure reason. One extracted-text read supplies the expected text. The text before the cursor,
 * the text after it and the selected text are then each compared with the matching substring. A
 * second extracted read must equal the first. The allowed check is repeated between steps, so a
 * field that stops being eligible partway through ends the read at once.
 */
package com.braberia.speedkeyboard.runtime

import android.text.Spanned
import android.view.inputmethod.ExtractedText
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import com.braberia.speedkeyboard.core.EditorSnapshot
import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.ibm.icu.text.BreakIterator
import java.util.Locale

/**
 * Verifies the complete current selection from two independent editor APIs.
 * Extracted text is used only after its exact offsets prove that it contains the
 * whole field. No editor text is retained after the snapshot is returned.
 */
internal object SelectedCutContextReader {
    /**
     * Each reason carries two user-facing messages, one for voice and one for Cut. The reader only
     * picks the reason, and the caller picks the message.
     */
    enum class Failure(
        val voiceMessage: String,
        val cutMessage: String,
    ) {
        UNSUPPORTED_EDITOR(
            "This app does not expose enough text for safe voice input. " +
                "Try another text field.",
            "This app does not expose enough text for safe Cut. Use the app's Cut menu.",
        ),
        INCOMPLETE_CONTEXT(
            "This app exposes only part of the field. Voice did not start. " +
                "Try another text field.",
            "The full selection could not be checked. Nothing was cut. " +
                "Use the app's Cut menu.",
        ),
        TOO_LONG(
            "This field is longer than 8,192 characters. Use a shorter field for voice input.",
            "This field is longer than 8,192 characters. Nothing was cut. Use the app's Cut menu.",
        ),
        COMPOSING(
            "Finish composing the current word, then tap the microphone again.",
            "Finish composing the current word, then select the text and try Cut again.",
        ),
        INVALID_SELECTION(
            "The cursor or selection could not be checked. Tap the field and try voice again.",
            "The selection could not be checked. Nothing was cut. " +
                "Select the text again or use the app's Cut menu.",
        ),
        INVALID_TEXT(
            "This app returned text that could not be checked safely. " +
                "Try another text field.",
            "This app returned text that could not be checked safely. " +
                "Nothing was cut. Use the app's Cut menu.",
        ),
        CHANGED_CONTEXT(
            "The field was not stable enough to start voice. Tap the field and try again.",
            "The text or selection could not be confirmed. Nothing was cut. Select the text again.",
        ),
        FIELD_UNAVAILABLE(
            "The field is no longer available for voice. Tap an eligible text field and try again.",
            "The field is no longer available for Cut. Nothing was cut. " +
                "Tap the field and select the text again.",
        ),
        EDITOR_ERROR(
            "This app could not provide its text. Voice did not start. " +
                "Try another text field.",
            "This app could not provide its text. Nothing was cut. Use the app's Cut menu.",
        ),
    }

    /**
     * Runs the same checks as readWithFailure but drops the reason, so null only says that some
     * check failed.
     */
    fun read(
        connection: InputConnection,
        maxChars: Int = 8192,
        allowed: () -> Boolean = { true },
    ): EditorSnapshot? = readWithFailure(connection, maxChars, allowed) {}

    fun readWithFailure(
        connection: InputConnection,
        maxChars: Int = 8192,
        allowed: () -> Boolean = { true },
        onFailure: (Failure) -> Unit,
    ): EditorSnapshot? {
        return try {
            // IllegalArgumentException is a RuntimeException, so an out-of-range maxChars is
            // caught below and reported as EDITOR_ERROR instead of escaping.
            require(maxChars in 1..8192)
            if (!allowed()) return fail(onFailure, Failure.FIELD_UNAVAILABLE)
            // The later comparisons are made against substrings of this first read.
            val first = snapshotOf(
                maxChars,
                onFailure,
                connection.getExtractedText(hintRequest(maxChars), 0),
            ) ?: return null
            if (!allowed()) return fail(onFailure, Failure.FIELD_UNAVAILABLE)
            // Selection offsets may come reversed when the anchor follows the focus; for example,
            // selectionStart 5 and selectionEnd 2 give start 2 and end 5.
            val start = minOf(first.selectionStart, first.selectionEnd)
            val end = maxOf(first.selectionStart, first.selectionEnd)
            if (!agrees(
                    allowed,
                    maxChars,
                    onFailure,
                    connection.getTextBeforeCursor(maxChars + 1, 0),
                    first.text.substring(0, start),
                )
            ) {
                return null
            }
            if (!agrees(
                    allowed,
                    maxChars,
                    onFailure,
                    connection.getTextAfterCursor(maxChars + 1, 0),
                    first.text.substring(end),
                )
            ) {
                return null
            }
            // With a bare caret there is nothing selected to compare, so getSelectedText is
            // consulted only for a non-empty range.
            if (start != end && !agrees(
                    allowed,
                    maxChars,
                    onFailure,
                    connection.getSelectedText(0),
                    first.text.substring(start, end),
                )
            ) {
                return null
            }
            if (!allowed()) return fail(onFailure, Failure.FIELD_UNAVAILABLE)
            // A second full read catches edits made while the three side reads ran; it is compared
            // with the first using equals.
            val second = snapshotOf(
                maxChars,
                onFailure,
                connection.getExtractedText(hintRequest(maxChars), 0),
            ) ?: return null
            if (!allowed()) return fail(onFailure, Failure.FIELD_UNAVAILABLE)
            if (second != first) return fail(onFailure, Failure.CHANGED_CONTEXT)
            first
        } catch (_: RuntimeException) {
            fail(onFailure, Failure.EDITOR_ERROR)
        }
    }

    /**
     * The hints ask for one character over the limit so that a longer field surfaces as TOO_LONG
     * rather than as silently clipped text. Styles are requested so that composing spans stay
     * visible to snapshotOf.
     */
    private fun hintRequest(maxChars: Int) = ExtractedTextRequest().apply {
        hintMaxChars = maxChars + 1
        hintMaxLines = maxChars + 1
        flags = InputConnection.GET_TEXT_WITH_STYLES
    }

    /**
     * Returns null so that callers can write return fail(...) in a single step.
     */
    private fun fail(onFailure: (Failure) -> Unit, reason: Failure): EditorSnapshot? {
        onFailure(reason)
        return null
    }

    private fun snapshotOf(
        maxChars: Int,
        onFailure: (Failure) -> Unit,
        value: ExtractedText?,
    ): EditorSnapshot? {
        if (value == null) return fail(onFailure, Failure.UNSUPPORTED_EDITOR)
        // Offset 0 with partialStartOffset -1 means the text starts at the field's beginning and
        // is a full, not partial, update.
        if (value.startOffset != 0 || value.partialStartOffset != -1) {
            return fail(onFailure, Failure.INCOMPLETE_CONTEXT)
        }
        val source = value.text ?: return fail(onFailure, Failure.UNSUPPORTED_EDITOR)
        if (source.length > maxChars) return fail(onFailure, Failure.TOO_LONG)
        // Any span flagged SPAN_COMPOSING means a composition is in progress. This is detectable
        // only when the editor returned styled text.
        if (source is Spanned && source.getSpans(0, source.length, Any::class.java).any {
                source.getSpanFlags(it) and Spanned.SPAN_COMPOSING != 0
            }) {
            return fail(onFailure, Failure.COMPOSING)
        }
        val text = source.toString()
        // Offsets are range-checked before the break iterator sees them, and reversed pairs are
        // allowed.
        if (value.selectionStart !in 0..text.length || value.selectionEnd !in 0..text.length) {
            return fail(onFailure, Failure.INVALID_SELECTION)
        }
        try {
            requireValidUnicode(text)
        } catch (_: IllegalArgumentException) {
            return fail(onFailure, Failure.INVALID_TEXT)
        }
        // isBoundary is true at 0 and at text.length, and false inside a grapheme cluster, such as
        // between a base letter and its combining mark. This keeps a selection from splitting one.
        val boundaries = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(text) }
        val boundariesAreSafe =
            boundaries.isBoundary(value.selectionStart) && boundaries.isBoundary(value.selectionEnd)
        return if (boundariesAreSafe) {
            EditorSnapshot(text, value.selectionStart, value.selectionEnd)
        } else {
            fail(onFailure, Failure.INVALID_SELECTION)
        }
    }

    /**
     * Checks eligibility, presence, length and content in that order; the first check that fails
     * reports its reason and returns false.
     */
    private fun agrees(
        allowed: () -> Boolean,
        maxChars: Int,
        onFailure: (Failure) -> Unit,
        value: CharSequence?,
        expected: String,
    ): Boolean {
        if (!allowed()) {
            fail(onFailure, Failure.FIELD_UNAVAILABLE)
            return false
        }
        if (value == null) {
            fail(onFailure, Failure.UNSUPPORTED_EDITOR)
            return false
        }
        if (value.length > maxChars) {
            fail(onFailure, Failure.INCOMPLETE_CONTEXT)
            return false
        }
        if (value.toString() != expected) {
            fail(onFailure, Failure.CHANGED_CONTEXT)
            return false
        }
        return true
    }
}
