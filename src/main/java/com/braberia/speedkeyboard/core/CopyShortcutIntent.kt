/*
 * Classifies a point trace as an upward return, an upward drag, or null. resolve validates the
 * trace and finds the apex of greatest rise toward smaller y. It then requires a near-vertical
 * stroke and tries a return, via ReturnStrokeIntent, before a drag.
 */
package com.braberia.speedkeyboard.core

import kotlin.math.abs

object CopyShortcutIntent {
    fun resolve(points: List<Point>, threshold: Float): Gesture? {
        if (points.size !in 3..8192 || !threshold.isFinite() ||
            threshold <= 0f || points.any { !it.x.isFinite() || !it.y.isFinite() } ||
            points.zipWithNext().any { (a, b) -> b.time < a.time }
        ) return null
        val start = points.first()
        val end = points.last()
        val apex = points.indices.maxByOrNull { start.y - points[it].y } ?: return null
        val highest = start.y - points[apex].y
        if (highest < threshold * 2f || apex == 0) return null
        // With threshold 20 and rise 100, points may drift 20 sideways or 20 below the start. The
        // return radius is 25, and a drag needs the end to keep 80 of the rise within 7 of the
        // apex.
        val vertical = minOf(threshold, highest * 0.25f)
        if (points.any { abs(it.x - start.x) > vertical || it.y - start.y > threshold }) return null
        val peak = points[apex]
        val radius = maxOf(threshold * 0.95f, highest * 0.25f)
        if (
            apex < points.lastIndex &&
            (start.y - end.y) <= highest * 0.25f &&
            ReturnStrokeIntent.matches(points, apex, threshold, radius)
        ) {
            return Gesture.Return(Direction.N)
        }
        if (
            apex != points.lastIndex &&
            (start.y - end.y) >= highest * 0.8f &&
            GestureTrace.distance(peak, end) <= threshold * 0.35f &&
            points.take(apex + 1).all { abs(it.x - start.x) <= threshold * 0.15f }
        ) return Gesture.Drag(Direction.N)
        return null
    }
}
