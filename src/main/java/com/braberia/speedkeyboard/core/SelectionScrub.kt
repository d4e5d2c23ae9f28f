/*
 * Tracks one held press that drags the selection's end across grapheme-cluster boundaries while
 * selectionStart stays fixed as the anchor. capture validates the context and precomputes every
 * boundary offset. move turns horizontal distance from the origin into a boundary index, checks
 * that the editor still shows the expected state, asks the Port to select, and verifies the
 * result. expected holds the last verified snapshot; any mismatch, failed read or non-finite point
 * clears valid for good. release and cancel end the scrub, and cancel tries to restore the initial
 * selection.
 */
package com.braberia.speedkeyboard.core

import com.ibm.icu.text.BreakIterator
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** Owns one held press that moves a selection's edge while its original anchor stays fixed. */
class SelectionScrub private constructor(
    private val initial: SelectionScrubContext,
    private val origin: Point,
    private val stepPx: Float,
    private val boundaries: List<Int>,
) {
    interface Port {
        fun context(): SelectionScrubContext
        fun select(anchor: Int, edge: Int): Boolean
    }

    /**
     * capture ensures both selection ends are in boundaries, so these indexOf lookups are not -1.
     */
    private val anchor = initial.snapshot.selectionStart
    private val initialEdge = boundaries.indexOf(initial.snapshot.selectionEnd)
    private var expected = initial.snapshot
    private var edgeIndex = initialEdge
    private var valid = true

    val active get() = valid
    /**
     * The count is the number of clusters between anchor and edge; for example, anchor index 2 and
     * edge index 5 give 3.
     */
    val summary get() = SelectionScrubSummary(
        abs(edgeIndex - boundaries.indexOf(anchor)),
        valid,
    )

    /**
     * Compares ordered ends, so a reversed selection with the same ends still matches.
     */
    private fun sameRange(a: EditorSnapshot, b: EditorSnapshot) =
        minOf(a.selectionStart, a.selectionEnd) == minOf(b.selectionStart, b.selectionEnd) &&
            maxOf(a.selectionStart, a.selectionEnd) == maxOf(b.selectionStart, b.selectionEnd)

    private fun matches(c: SelectionScrubContext?, snapshot: EditorSnapshot): Boolean =
        c != null &&
            c.allowed &&
            c.complete &&
            c.session == initial.session &&
            c.profile == initial.profile &&
            c.connectionEpoch == initial.connectionEpoch &&
            c.snapshot.text == initial.snapshot.text &&
            sameRange(c.snapshot, snapshot)

    fun currentMatches(c: SelectionScrubContext?) =
        valid && matches(c, expected)

    /**
     * A throwing read becomes null, which matches treats as a mismatch.
     */
    private fun read(port: Port) = try {
        port.context()
    } catch (e: RuntimeException) {
        null
    }

    fun move(point: Point, port: Port): SelectionScrubSummary? {
        if (!valid || !point.x.isFinite() || !point.y.isFinite()) {
            valid = false
            return null
        }
        // Summed as Long so a far-off drag cannot overflow before clamping.
        val next = (initialEdge.toLong() + ((point.x - origin.x) / stepPx).roundToInt())
            .coerceIn(0L, boundaries.lastIndex.toLong()).toInt()
        // Example: initialEdge 3, stepPx 20 and x 45 px left of origin give round(-2.25) = -2, so
        // index 1. An unchanged index returns without touching the editor.
        if (next == edgeIndex) return summary
        if (!matches(read(port), expected)) {
            valid = false
            return null
        }
        val proposed = EditorSnapshot(initial.snapshot.text, anchor, boundaries[next])
        try {
            // The Boolean result and any exception are ignored; only the re-read below decides.
            port.select(anchor, boundaries[next])
        } catch (e: RuntimeException) {
        }
        if (!matches(read(port), proposed)) {
            valid = false
            return null
        }
        expected = proposed
        edgeIndex = next
        return summary
    }

    fun release(port: Port): Boolean {
        // Always deactivates, whether or not the final state matches.
        val ok = valid && matches(read(port), expected)
        valid = false
        return ok
    }

    fun cancel(port: Port): Boolean {
        // Deactivates before reading, so a failed restore still ends the scrub.
        if (!valid) return false
        valid = false
        val current = read(port)
        if (!matches(current, expected)) return false
        // No select call is needed when the range is already the initial one.
        if (sameRange(expected, initial.snapshot)) return true
        try {
            port.select(initial.snapshot.selectionStart, initial.snapshot.selectionEnd)
        } catch (e: RuntimeException) {
        }
        return matches(read(port), initial.snapshot)
    }

    /** Ends this scrub; it stays inactive afterwards. */
    fun abort() { valid = false }

    companion object {
        /** Requires an allowed, complete, bounded context, finite coordinates and a positive step. */
        fun capture(
            context: SelectionScrubContext,
            origin: Point,
            stepPx: Float,
        ) : SelectionScrub? {
            val s = context.snapshot
            if (!context.allowed || !context.complete || s.text.length > 8_192) return null
            if (s.selectionStart !in 0..s.text.length ||
                s.selectionEnd !in 0..s.text.length ||
                !origin.x.isFinite() ||
                !origin.y.isFinite() ||
                !stepPx.isFinite() ||
                stepPx <= 0f
            ) return null
            // The list runs from 0 to the text length, so empty text gives just [0].
            val boundaries = buildList {
                add(0)
                val it = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(s.text) }
                var at = 0
                while (at < s.text.length) {
                    val next = it.following(at)
                    // A step that does not advance, or one past the end, rejects the capture and
                    // so avoids an endless loop.
                    if (next <= at || next > s.text.length) return null
                    add(next)
                    at = next
                }
            }
            // Both selection ends must lie on cluster boundaries, or no scrub is created.
            if (s.selectionStart !in boundaries || s.selectionEnd !in boundaries) return null
            return SelectionScrub(context, origin, stepPx, boundaries)
        }
    }
}
