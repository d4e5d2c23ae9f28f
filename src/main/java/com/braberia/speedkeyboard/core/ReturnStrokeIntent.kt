package com.braberia.speedkeyboard.core

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Classifier for a stroke that travels outward and comes directly back to its origin.
 */
object ReturnStrokeIntent {
    /**
     * Finds the first real outward excursion and its immediate crossing back to the origin.
     * Returns the index of the outward peak, or null when no such crossing exists.
     */
    fun firstReturnedPeak(points: List<Point>, threshold: Float): Int? {
        if (points.size < 3 || !threshold.isFinite() || threshold <= 0f) return null
        val start = points.first()
        var outward = 0f; var peak = 0
        for (i in 1..points.lastIndex) {
            val previous = points[i - 1]; val current = points[i]
            // The radius is capped at 30% of the farthest reach; e.g. threshold 100 and outward
            // 200 give min(max(105, 56), 60) = 60.
            val radius = min(max(threshold * 1.05f, outward * 0.28f), outward * 0.30f)
            // The crossing test runs before the peak update, so each segment is judged against the
            // peak reached before it.
            if (outward >= threshold && peak > 0) {
                val dx = current.x - previous.x; val dy = current.y - previous.y
                val length = dx * dx + dy * dy
                // Clamped projection of the start onto the segment, giving the segment point
                // closest to the start.
                val progress = if (length > 0f) (((start.x - previous.x) * dx + (start.y - previous.y) * dy) / length).coerceIn(0f, 1f) else 0f
                if (hypot(previous.x + progress * dx - start.x, previous.y + progress * dy - start.y) <= radius) return peak
            }
            val distance = GestureTrace.distance(start, current)
            if (distance > outward) { outward = distance; peak = i }
        }
        return null
    }

    fun matches(points: List<Point>, peak: Int, threshold: Float, releaseRadius: Float): Boolean {
        if (points.size < 3 || peak <= 0 || peak >= points.lastIndex) return false
        if (!threshold.isFinite() || threshold <= 0f || !releaseRadius.isFinite() || releaseRadius < 0f) return false
        if (points.any { !it.x.isFinite() || !it.y.isFinite() }) return false
        val start = points.first(); val outwardPoint = points[peak]; val end = points.last()
        val outward = GestureTrace.distance(start, outwardPoint)
        // The peak must reach the threshold and the stroke must end within the release radius
        // of its start.
        if (outward < threshold || GestureTrace.distance(start, end) > releaseRadius) return false

        // This is the unit vector of the outward axis; outward is at least the positive threshold
        // here, so the division is safe.
        val ux = (outwardPoint.x - start.x) / outward; val uy = (outwardPoint.y - start.y) / outward
        // E.g. threshold 100 and outward 200 give a corridor of max(55, 60) = 60.
        val corridor = max(threshold * 0.55f, outward * 0.30f)
        fun alongOutward(point: Point): Float = (point.x - start.x) * ux + (point.y - start.y) * uy
        // The release point must not remain far out along the outward axis, and no point may leave
        // the corridor around that axis or fall far behind the start.
        val maxEndOffset = outward * 0.30f
        if (alongOutward(end) > maxEndOffset) return false
        if (points.any {
            // The cross product with the unit axis gives the signed perpendicular distance from
            // that axis.
            val lateral = ((it.x - start.x) * uy - (it.y - start.y) * ux)
            abs(lateral) > corridor || alongOutward(it) < -releaseRadius
        }) return false

        fun direction(raw: List<Point>, expectedSign: Int): Boolean {
            val samples = mutableListOf(raw.first())
            // Points closer than 18% of the threshold to the last kept sample are skipped, so
            // jitter does not inflate the path length.
            for (p in raw.drop(1).dropLast(1)) {
                if (GestureTrace.distance(samples.last(), p) >= threshold * 0.18f) samples.add(p)
            }
            // Always retain the real release point even when it is close to the preceding sample.
            samples.add(raw.last())
            var forward = 0.0; var total = 0.0
            for ((a, b) in samples.zipWithNext()) {
                val dx = b.x - a.x; val dy = b.y - a.y
                val length = hypot(dx, dy).toDouble()
                total += length
                forward += max(0.0, ((dx * ux + dy * uy) * expectedSign).toDouble())
            }
            // Full path length and a heavily forward signed progression are simultaneously required.
            val leg = alongOutward(raw.last()) - alongOutward(raw.first())
            // The leg must cover 65% of the outward distance, with at least 72% of the path
            // forward and at most 1.6 times that distance travelled.
            return total > 0.0 && leg * expectedSign >= outward * 0.65f &&
                forward / total >= 0.72 && total <= outward * 1.6
        }
        // Both legs include the peak point.
        return direction(points.take(peak + 1), 1) && direction(points.drop(peak), -1)
    }
}
