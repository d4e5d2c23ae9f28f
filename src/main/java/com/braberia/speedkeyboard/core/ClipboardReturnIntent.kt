/*
 * Checks a point sequence for a down-and-back stroke: the point of greatest y must lie at least
 * twice the threshold below the start and not be last, the end must land within max(threshold, a
 * quarter of that depth) of the start, and every point must stay within that width and not far
 * above the start before ReturnStrokeIntent checks further.
 */
package com.braberia.speedkeyboard.core

import kotlin.math.abs
import kotlin.math.hypot

/** Recognizes a stroke that travels down to a peak and comes back near its start. */
object ClipboardReturnIntent {
    fun matches(points: List<Point>, threshold: Float): Boolean {
        if (points.size < 3 || !threshold.isFinite() || threshold <= 0f) return false
        val start = points.first()
        val end = points.last()
        val peakIndex = points.indices.maxByOrNull { points[it].y - start.y } ?: return false

        val exposedDepth = points[peakIndex].y - start.y
        if (exposedDepth < threshold * 2f || peakIndex == points.lastIndex) return false
        val endTolerance = maxOf(threshold, exposedDepth * 0.25f)
        if (end.y - start.y > exposedDepth * 0.25f) return false
        if (hypot(end.x - start.x, end.y - start.y) > endTolerance) return false

        return points.all { point ->
            point.x in -Float.MAX_VALUE..Float.MAX_VALUE &&
                point.y in -Float.MAX_VALUE..Float.MAX_VALUE &&
                abs(point.x - start.x) <= endTolerance &&
                point.y >= start.y - endTolerance
        } && ReturnStrokeIntent.matches(points, peakIndex, threshold, endTolerance)
    }
}
