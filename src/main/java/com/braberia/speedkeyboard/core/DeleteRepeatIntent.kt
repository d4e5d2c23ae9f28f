/*
 * Decides whether a delete drag may auto-repeat. Only E, N and S qualify, and the stroke must rest
 * for the dwell time along a straight segment.
 */
package com.braberia.speedkeyboard.core

import kotlin.math.abs
import kotlin.math.hypot

object DeleteRepeatIntent {
    fun directionCanRepeat(direction: Direction): Boolean =
        direction in setOf(Direction.E, Direction.N, Direction.S)

    fun stableStraight(points: List<Point>, now: Long, dwellMs: Long, tolerance: Float): Boolean {
        if (points.size < 2 || dwellMs < 1L || !tolerance.isFinite() || tolerance <= 0f) return false
        val start = points.first()
        val latest = points.last()
        // The latest sample must be at least dwellMs older than now.
        if (now - latest.time < dwellMs) return false

        val dx = latest.x - start.x
        val dy = latest.y - start.y
        val length = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // The segment must be at least four tolerances long.
        if (!length.isFinite() || length < tolerance * 4f) return false

        return points.all { point ->
            val x = point.x - start.x
            val y = point.y - start.y
            // along is the projection onto the start-to-latest segment, and cross is the
            // perpendicular offset. Every point must stay within tolerance of the segment, ends
            // included.
            val along = (x * dx + y * dy) / length
            val cross = abs(x * dy - y * dx) / length
            along.isFinite() && cross.isFinite() &&
                along >= -tolerance && along <= length + tolerance &&
                cross <= tolerance
        }
    }
}
