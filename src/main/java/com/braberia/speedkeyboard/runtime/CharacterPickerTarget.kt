/*
 * Records a snapshot of the editor around the selection: up to 128 characters before it, 64 after
 * it, and a selection of at most 8192. Before a picker insertion is trusted, the editor must still
 * show exactly that snapshot. capture keeps a snapshot only when two consecutive reads agree, and
 * matches compares two fresh reads on the same connection with it. afterSuccessfulInsert builds
 * the expected state after an insertion and returns a new target only if the editor shows it.
 */
package com.braberia.speedkeyboard.runtime

import android.text.Spanned
import android.view.inputmethod.InputConnection
import kotlin.math.abs
import kotlin.math.min

/**
 * A point-in-time identity for insertion from the character picker. Any observed editor change,
 * caret movement, or selection change invalidates it.
 *
 * The context deliberately keeps only local text pieces; its string form is redacted.
 */
class CharacterPickerTarget private constructor(
    private val connection: InputConnection,
    private val expected: Context,
) {
    val selectionCollapsed: Boolean
        get() = expected.start == expected.end

    /**
     * Requires the identical connection object, then two fresh reads that both equal the snapshot,
     * so a change between the reads also fails.
     */
    fun matches(current: InputConnection?): Boolean {
        if (current !== connection) return false
        val first = read(connection) ?: return false
        if (!expected.same(first)) return false
        val second = read(connection) ?: return false
        return expected.same(second)
    }

    /**
     * Predicts the editor once the text has replaced the selection. The caret collapses at the
     * lower selection end plus the text length, before becomes the last 128 characters of old
     * before plus the text, and after stays the same. With before "ab", selection 2..4 and text
     * "Q", the caret becomes 3 and before becomes "abQ".
     */
    fun afterSuccessfulInsert(current: InputConnection?, text: String): CharacterPickerTarget? {
        if (current !== connection) return null
        val start = min(expected.start, expected.end)
        // Rejects a caret position that would overflow Int.
        if (text.length > Int.MAX_VALUE - start) return null
        val caret = start + text.length
        val before = when {
            text.length >= BEFORE -> text.takeLast(BEFORE)
            else -> (expected.before + text).takeLast(BEFORE)
        }
        val next = Context(
            start = caret,
            end = caret,
            before = before,
            selected = "",
            after = expected.after,
        )
        val first = read(connection) ?: return null
        if (!next.same(first)) return null
        val second = read(connection) ?: return null
        if (!next.same(second)) return null
        return CharacterPickerTarget(connection, next)
    }

    override fun toString(): String = "CharacterPickerTarget([redacted])"

    private class Context(
        val start: Int,
        val end: Int,
        val before: String,
        val selected: String,
        val after: String,
    ) {
        fun same(other: Context): Boolean =
            start == other.start && end == other.end &&
                before == other.before && selected == other.selected && after == other.after

        override fun toString(): String = "CharacterPickerContext([redacted])"
    }

    companion object {
        private const val BEFORE = 128
        private const val AFTER = 64
        private const val MAX_SELECTION = 8192

        /** Captures one stable, synchronous editor snapshot or fails closed. */
        fun capture(connection: InputConnection?): CharacterPickerTarget? {
            connection ?: return null
            val first = read(connection) ?: return null
            val second = read(connection) ?: return null
            if (!first.same(second)) return null
            return CharacterPickerTarget(connection, first)
        }

        // The selection is read again after the text so a change in between is rejected.
        private fun read(connection: InputConnection): Context? = try {
            run edit@{
                val selection = PredictionEditorBridge.selection(connection) ?: return@edit null
                // Long arithmetic and abs keep the length correct for reversed or far-apart
                // selection ends.
                val selectedLength = abs(selection.end.toLong() - selection.start.toLong())
                if (selectedLength > MAX_SELECTION.toLong()) return@edit null

                // Flag 1 requests styled text, so plain can see composing spans.
                val before = plain(connection.getTextBeforeCursor(BEFORE, 1), BEFORE)
                val after = plain(connection.getTextAfterCursor(AFTER, 1), AFTER)
                val selected = if (selectedLength == 0L) {
                    ""
                } else {
                    plain(connection.getSelectedText(1), MAX_SELECTION)
                }
                val endSelection = PredictionEditorBridge.selection(connection)

                // Rejects short or truncated replies. before must hold every available character
                // up to 128, selected must match the selection length, and the selection must not
                // have moved during the reads.
                if (
                    before != null &&
                    before.length == min(BEFORE, min(selection.start, selection.end)) &&
                    after != null &&
                    selected != null &&
                    selected.length.toLong() == selectedLength &&
                    endSelection == selection
                ) {
                    Context(selection.start, selection.end, before, selected, after)
                } else {
                    null
                }
            }
        } catch (e: RuntimeException) {
            // Any RuntimeException from the connection or the bridge makes the editor count as
            // unreadable.
            null
        }

        /**
         * Returns null for missing text, text over the limit, or text carrying any composing span.
         * Otherwise it returns a plain String without spans.
         */
        private fun plain(value: CharSequence?, limit: Int): String? {
            value ?: return null
            if (value.length > limit) return null
            if (
                value is Spanned &&
                value.getSpans(0, value.length, Any::class.java).any {
                    value.getSpanFlags(it) and Spanned.SPAN_COMPOSING != 0
                }
            ) return null
            return value.toString()
        }
    }
}
