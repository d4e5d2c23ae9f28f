/*
 * Tracks one pointer's drag after a hold and turns it into a preview of text to delete, then into
 * a delete plan on release. arm or armCircle check the field, the geometry and the caret before
 * building a preview. update feeds each point to a GestureTrace: horizontal distance, counted in
 * steps of stepPx, selects whole words from the caret, and a completed circle selects all text.
 * Any invalid point calls cancel, which drops the captured context, so later update calls return
 * the cancelled summary and release returns null. release reads the range before clearing state
 * and returns a plan only when it still matches the current editor context.
 */
package com.braberia.speedkeyboard.core

import com.ibm.icu.text.BreakIterator
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class SafeDeletePreview private constructor(
    context: SafeDeleteContext,
    private val pointer: Int,
    private val origin: Point,
    private val stepPx: Float,
    private val cancelTopPx: Float,
    private val bounds: SafeDeleteBounds,
    private val locale: Locale,
) {
    private var captured: SafeDeleteContext? = context
    /**
     * The trace's distance threshold is half a step but never below 4px, so stepPx 20 gives 10.
     */
    private var trace: GestureTrace? = GestureTrace(pointer, 11, max(4f, stepPx / 2f), origin)
    /**
     * The range starts empty at the caret; arm has already required selectionStart ==
     * selectionEnd.
     */
    private var rangeStart = context.snapshot.selectionStart
    private var rangeEnd = rangeStart
    private var lastWordCount = -1
    private var lastWordDirection = 0
    private var circleCandidate = false
    private var lastTime = origin.time

    var summary: SafeDeleteSummary = SafeDeleteSummary(SafeDeleteMode.ARMED)
        private set

    fun cancel(): SafeDeleteSummary { captured = null; trace?.cancel(); trace = null; rangeEnd = 0; rangeStart = rangeEnd; return SafeDeleteSummary(SafeDeleteMode.CANCELLED).also { summary = it } }

    fun update(pointerId: Int, p: Point, pointerCount: Int = 1): SafeDeleteSummary {
        val ctx = captured ?: return summary
        // Any second finger, a different pointer, a timestamp running backwards, a point out of
        // bounds or a point above cancelTopPx ends the preview.
        if (pointerId != pointer || pointerCount != 1 || p.time < lastTime || !bounds.contains(p) || p.y < cancelTopPx) return cancel()
        lastTime = p.time
        // Once all text is selected the range is frozen; later points are only checked for the
        // cancel conditions above.
        if (summary.mode == SafeDeleteMode.ALL) return summary
        val tr = trace ?: return cancel()
        tr.sample(p)
        val g = tr.resolve()
        // The trace's sample count is capped at MAX_CONTEXT as well.
        if (tr.snapshot().size > MAX_CONTEXT) return cancel()
        if (g is Gesture.Circle && completeCircle(tr.snapshot(), stepPx)) { rangeStart = 0; rangeEnd = ctx.snapshot.text.length; summary = SafeDeleteSummary(SafeDeleteMode.ALL, utf16Length = rangeEnd); return summary }
        // Vertical drift beyond 0.6 of a step latches circle mode for the rest of the gesture:
        // with stepPx 40, drifting more than 24px drops the word selection and keeps only circle
        // detection.
        if (abs(p.y - origin.y) > stepPx * .6f) circleCandidate = true
        if (circleCandidate) { rangeStart = ctx.snapshot.selectionStart; rangeEnd = rangeStart; summary = SafeDeleteSummary(SafeDeleteMode.ARMED); return summary }
        // Whole steps crossed: stepPx 40 and dx 130 give floor(3.25) = 3 words, clamped to 0..128.
        val words = kotlin.math.floor(abs(p.x - origin.x) / stepPx).toInt().coerceIn(0, 128)
        val direction = if (p.x < origin.x) -1 else 1
        // Word walking is skipped while the step count and side stay the same.
        if (words == lastWordCount && direction == lastWordDirection) return summary
        lastWordCount = words
        lastWordDirection = direction
        val cursor = ctx.snapshot.selectionStart
        var edge = cursor
        var traversed = 0
        // Each step starts from the previous edge; traversed counts only steps that moved, so at
        // the start or end of text it stops growing.
        repeat(words) { val next = if (p.x < origin.x) previousWord(ctx.snapshot.text, edge, locale) else nextWord(ctx.snapshot.text, edge, locale); if (next != edge) { edge = next; traversed++ } }
        rangeStart = minOf(cursor, edge); rangeEnd = maxOf(cursor, edge)
        summary = if (rangeStart == rangeEnd) SafeDeleteSummary(SafeDeleteMode.ARMED) else SafeDeleteSummary(SafeDeleteMode.WORDS, traversed, rangeEnd - rangeStart)
        return summary
    }

    /**
     * Captures mode and range first, because cancel resets them and clears the context, so a
     * second release returns null.
     */
    fun release(pointerId: Int, current: SafeDeleteContext): SafeDeletePlan? {
        val ctx = captured
        val mode = summary.mode
        val start = rangeStart; val end = rangeEnd
        cancel()
        if (ctx == null || pointerId != pointer || mode !in setOf(SafeDeleteMode.WORDS, SafeDeleteMode.ALL) || start >= end) return null
        // For example, "hello world" with range 6..11 becomes "hello " with the caret at 6.
        val replacement = ctx.snapshot.text.removeRange(start, end)
        val after = EditorSnapshot(replacement, start, start)
        val plan = SafeDeletePlan(ctx.session, ctx.profile, ctx.connectionEpoch, ctx.snapshot, start, end, after)
        // The plan is built from the snapshot taken at arm time, so it is dropped unless its
        // matches check accepts the current context.
        return plan.takeIf { it.matches(current) }
    }

    companion object {
        const val MAX_CONTEXT = 8_192
        fun arm(context: SafeDeleteContext, pointer: Int, origin: Point, holdElapsedMs: Long, holdMs: Long, stepPx: Float, cancelTopPx: Float, bounds: SafeDeleteBounds, locale: Locale): SafeDeleteArmResult {
            if (!context.safety.allowed()) return armReject("Safe preview is unavailable in this field")
            // The hold counts as armed only when holdMs is positive and the elapsed time has
            // reached it.
            if (holdMs <= 0 || holdElapsedMs < holdMs) return armReject("Hold has not armed")
            if (!stepPx.isFinite() || stepPx < 4f || !cancelTopPx.isFinite() || !bounds.contains(origin) || origin.y < cancelTopPx) return armReject("Invalid gesture geometry")
            val s = context.snapshot
            if (!context.complete || s.text.length > MAX_CONTEXT) return armReject("Complete bounded editor context is required")
            if (s.selectionStart != s.selectionEnd) return armReject("Start with a caret, not an existing selection")
            val graphemes = BreakIterator.getCharacterInstance(locale).apply { setText(s.text) }
            // The caret must sit on a grapheme boundary so that deletion never splits a character
            // cluster.
            if (!graphemes.isBoundary(s.selectionStart)) return armReject("Caret is inside a grapheme")
            return SafeDeleteArmResult.Ready(SafeDeletePreview(context, pointer, origin, stepPx, cancelTopPx, bounds, locale))
        }

        fun armCircle(context: SafeDeleteContext, pointer: Int, points: List<Point>, stepPx: Float, cancelTopPx: Float, bounds: SafeDeleteBounds, locale: Locale): SafeDeleteArmResult {
            if (!isClosedCircle(points, stepPx) || points.any { !bounds.contains(it) || it.y < cancelTopPx } || points.zipWithNext().any { (a, b) -> b.time < a.time }) return SafeDeleteArmResult.Rejected("Complete circle required")
            // Passing 1 for both hold values satisfies the hold check, since the closed circle
            // replaces the hold.
            val result = arm(context, pointer, points.first(), 1, 1, stepPx, cancelTopPx, bounds, locale)
            if (result is SafeDeleteArmResult.Ready) {
                result.preview.rangeStart = 0
                result.preview.rangeEnd = context.snapshot.text.length
                // Private setters are reachable here because the companion object is inside the
                // class.
                result.preview.summary = SafeDeleteSummary(SafeDeleteMode.ALL, utf16Length = context.snapshot.text.length)
            }
            return result
        }

        fun isClosedCircle(points: List<Point>, step: Float): Boolean {
            if (points.isEmpty() || points.size > MAX_CONTEXT || !step.isFinite() || step < 4f || points.any { !it.x.isFinite() || !it.y.isFinite() }) return false
            // Replay the points through a fresh trace to classify the gesture.
            val tr = GestureTrace(0, 11, max(4f, step / 2f), points.first())
            points.drop(1).forEach { tr.sample(it) }
            return tr.resolve() is Gesture.Circle && completeCircle(points, step)
        }
        private fun completeCircle(points: List<Point>, step: Float): Boolean {
            // At least 10 points are needed, and the ends must close within a quarter step, for
            // example 10px when step is 40.
            if (points.size < 10 || GestureTrace.distance(points.first(), points.last()) > .25f * step) return false
            // The centre is the midpoint of the bounding box, not the mean of the points.
            val cx = (points.minOf { it.x } + points.maxOf { it.x }) / 2f
            val cy = (points.minOf { it.y } + points.maxOf { it.y }) / 2f
            // Each angle change is wrapped into (-π, π] by atan2(sin, cos), so crossing the ±π
            // seam adds no false jump. The sign follows the direction, so abs accepts either
            // direction.
            val turns = points.map { atan2((it.y - cy).toDouble(), (it.x - cx).toDouble()) }.zipWithNext { a, b -> atan2(sin(b - a), cos(b - a)) }.sum()
            // Roughly 350 degrees of total winding.
            return abs(turns) >= 6.108652381980153
        }

        /**
         * Walks back one word segment at a time, skipping segments without a letter or digit. For
         * "foo bar" with cursor 7 this returns 4; from 4 it skips " " and returns 0.
         */
        private fun previousWord(text: String, cursor: Int, locale: Locale): Int {
            if (cursor <= 0) return 0
            val b = BreakIterator.getWordInstance(locale).apply { setText(text) }
            var end = cursor
            while (end > 0) { val start = b.preceding(end).coerceAtLeast(0); if (text.substring(start, end).codePoints().anyMatch(Character::isLetterOrDigit)) return graphemeFloor(text, start, locale); end = start }
            return 0
        }
        /**
         * Mirrors previousWord going forward; a DONE (negative) result from following is treated
         * as the end of the text.
         */
        private fun nextWord(text: String, cursor: Int, locale: Locale): Int {
            if (cursor >= text.length) return text.length
            val b = BreakIterator.getWordInstance(locale).apply { setText(text) }
            var start = cursor
            while (start < text.length) { var end = b.following(start); if (end < 0) end = text.length; if (text.substring(start, end).codePoints().anyMatch(Character::isLetterOrDigit)) return graphemeCeil(text, end, locale); start = end }
            return text.length
        }
        /**
         * Snaps an index down to a grapheme start, and up to one in graphemeCeil below.
         */
        private fun graphemeFloor(text: String, index: Int, locale: Locale): Int { val b = BreakIterator.getCharacterInstance(locale).apply { setText(text) }; return if (b.isBoundary(index)) index else b.preceding(index).coerceAtLeast(0) }
        private fun graphemeCeil(text: String, index: Int, locale: Locale): Int { val b = BreakIterator.getCharacterInstance(locale).apply { setText(text) }; return if (b.isBoundary(index)) index else b.following(index).let { if (it < 0) text.length else it } }
        private fun armReject(reason: String) = SafeDeleteArmResult.Rejected(reason)
    }
}
