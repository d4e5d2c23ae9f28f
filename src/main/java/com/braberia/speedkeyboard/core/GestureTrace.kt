/*
 * Accumulates one pointer's samples starting from a start point and tracks three things: the
 * largest distance from that start, the index where it first occurred, and a sticky compass sector
 * once the stroke reaches the threshold. The trace becomes cancelled if the threshold or start is
 * invalid, if a sample goes back in time or is not finite, or once it holds more than 8192 points.
 * After that, sample ignores input and resolve returns Cancel. Otherwise resolve tests, in order:
 * tap or hold, circle, copy shortcut, clipboard return, out-and-back return, and finally drag.
 * Companion helpers map a displacement to one of eight directions, with hysteresis and an optional
 * inward bias.
 */
package com.braberia.speedkeyboard.core

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Records the points of one pointer's stroke on a key and resolves them into a [Gesture].
 */
class GestureTrace(
    val pointer: Int,
    val key: Int,
    val threshold: Float,
    start: Point,
    private val holdMs: Long = 450L,
    private val inwardLetter: Direction? = null,
    private val allowOpenCircle: Boolean = false,
) {
    private val points = mutableListOf<Point>()
    /**
     * Index into points of the farthest sample from the start; it stays 0 while nothing has moved
     * away.
     */
    private var peak = 0
    /**
     * Largest start-to-sample distance seen so far; resolve compares it with threshold to separate
     * tap or hold from movement.
     */
    private var maximum = 0f
    /**
     * Starts true for a non-finite or non-positive threshold or a non-finite start coordinate, so
     * such a trace can only resolve to Cancel.
     */
    private var cancelled = !threshold.isFinite() || threshold <= 0f || !start.x.isFinite() || !start.y.isFinite()
    /**
     * Last sector assigned at or beyond the threshold; it is fed back as previous so that small
     * wobbles keep the same direction.
     */
    private var sector: Direction? = null

    /**
     * Because the start point is added here, points is never empty, which firstPoint, lastPoint
     * and every points.first() call rely on.
     */
    init {
        points += start
    }
    fun snapshot(): List<Point> = points.toList()
    /**
     * A negative limit is coerced to 0 and yields an empty list instead of the exception takeLast
     * would throw.
     */
    fun recentPoints(limit: Int): List<Point> = points.takeLast(limit.coerceAtLeast(0))

    val firstPoint: Point get() = points.first()
    val lastPoint: Point get() = points.last()

    /**
     * This lets a caller report a hold before release, for example with holdMs 450, a start at
     * time 1000 and now 1450 while still within threshold.
     */
    fun isStationaryHold(now: Long): Boolean =
        !cancelled && maximum < threshold && now - points.first().time >= holdMs

    fun sample(p: Point) {
        if (cancelled) return
        val last = points.last()
        // An equal timestamp is accepted; only a strictly earlier one, or a non-finite coordinate,
        // cancels the trace.
        if (p.time < last.time || !p.x.isFinite() || !p.y.isFinite()) {
            cancelled = true
            return
        }
        points += p
        // Distance is always measured from the start point, not from the previous sample.
        val distance = distance(points.first(), p)
        // The strict comparison keeps the earliest index when a later sample only ties the
        // maximum.
        if (distance > maximum) {
            maximum = distance
            peak = points.lastIndex
        }
        if (distance >= threshold) {
            sector = biasedDirection(
                p.x - points.first().x,
                p.y - points.first().y,
                sector,
                inwardLetter,
            )
        }
        // The sample that pushes the size past 8192 is still stored before the trace is cancelled.
        if (points.size > 8192) cancelled = true
    }

    fun cancel() {
        cancelled = true
    }

    fun resolve(
        allowClipboardReturn: Boolean = false,
        letterReturns: Set<Direction> = emptySet(),
        allowCopyShortcuts: Boolean = false,
    ): Gesture {
        if (cancelled) return Gesture.Cancel
        val first = points.first()
        val last = points.last()
        // The stroke never reached the threshold, so only the time from the first to the last
        // sample decides between Hold and Tap.
        if (maximum < threshold) {
            return if (last.time - first.time >= holdMs) Gesture.Hold else Gesture.Tap
        }
        // Circles are tested before any return or drag logic, so a looping stroke is never read as
        // a straight one.
        circle()?.let { return it }
        if (allowCopyShortcuts) {
            CopyShortcutIntent.resolve(points, threshold)?.let { return it }
        }
        if (allowClipboardReturn && ClipboardReturnIntent.matches(points, threshold)) {
            return Gesture.Return(Direction.S)
        }
        // Computed only when letterReturns is non-empty, and kept only if the direction from the
        // start to that returned peak is one of the allowed return directions.
        val returnedPeak =
            letterReturns
                .takeIf(Set<Direction>::isNotEmpty)
                ?.let { ReturnStrokeIntent.firstReturnedPeak(points, threshold) }
                ?.takeIf {
                val outward = points[it]
                biasedDirection(
                    outward.x - first.x,
                    outward.y - first.y,
                    null,
                    inwardLetter,
                ) in letterReturns
            }
        // Without a qualifying returned peak, the farthest sample serves as the turning point.
        val outwardPeak = returnedPeak ?: peak
        val outward = points[outwardPeak]
        val outwardDirection = biasedDirection(
            outward.x - first.x,
            outward.y - first.y,
            null,
            inwardLetter,
        )
        // For example, with threshold 20 and an outward distance of 100, a letter-return direction
        // gets max(21, 28) = 28; any other direction gets 12.
        val releaseRadius =
            if (outwardDirection in letterReturns) {
                maxOf(threshold * 1.05f, distance(first, outward) * 0.28f)
            } else threshold * 0.6f
        return when {
            // A returned peak widens the allowed release radius to threshold plus releaseRadius; a
            // failed match cancels rather than falling through to a drag.
            returnedPeak != null ->
                if (
                    ReturnStrokeIntent.matches(
                        points,
                        outwardPeak,
                        threshold,
                        threshold + releaseRadius,
                    )
                ) Gesture.Return(outwardDirection)
                else Gesture.Cancel
            // The stroke ended close to its start, so it is either a valid return or nothing.
            distance(first, last) <= releaseRadius ->
                if (ReturnStrokeIntent.matches(points, outwardPeak, threshold, releaseRadius)) {
                    Gesture.Return(outwardDirection)
                } else {
                    Gesture.Cancel
                }
            // Strokes that end between releaseRadius and threshold from the start fall to the
            // final Cancel.
            distance(first, last) >= threshold -> Gesture.Drag(sector ?: outwardDirection)
            else -> Gesture.Cancel
        }
    }

    private fun circle(): Gesture.Circle? {
        // Fewer than 10 samples are never treated as a circle.
        if (points.size < 10) return null
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        val radiusX = (maxX - minX) / 2f
        val radiusY = (maxY - minY) / 2f
        // Both bounding-box half-widths must reach 0.65 of the threshold (13 for threshold 20),
        // with an aspect ratio of at most 2. The first test also keeps the division away from
        // zero.
        if (minOf(radiusX, radiusY) < threshold * 0.65 ||
            maxOf(radiusX, radiusY) / minOf(radiusX, radiusY) > 2.0
        ) return null

        var centerX = (maxX + minX) / 2.0
        var centerY = (maxY + minY) / 2.0
        // Open circles replace the box centre with an algebraic least-squares circle fit on
        // mean-centred points, solving the 2x2 normal equations by Cramer's rule.
        if (allowOpenCircle) {
            val meanX = points.map { it.x.toDouble() }.average()
            val meanY = points.map { it.y.toDouble() }.average()
            var xx = 0.0
            var xy = 0.0
            var yy = 0.0
            var bx = 0.0
            var by = 0.0
            for (point in points) {
                val px = point.x - meanX
                val py = point.y - meanY
                val z = (px * px + py * py) / 2.0
                xx += px * px
                xy += px * py
                yy += py * py
                bx += px * z
                by += py * z
            }
            val determinant = xx * yy - xy * xy
            // A near-zero determinant means the points are close to collinear, so no centre can be
            // fitted.
            if (!determinant.isFinite() || determinant <= 1e-8) return null
            centerX = meanX + (bx * yy - by * xy) / determinant
            centerY = meanY + (xx * by - xy * bx) / determinant
        }
        // Open strokes use the mean distance to the fitted centre; closed ones use the average
        // bounding-box half-width.
        val radius =
            if (allowOpenCircle) points.map {
                Math.hypot(it.x - centerX, it.y - centerY)
            }.average()
            else ((radiusX + radiusY) / 2.0)
        if (!allowOpenCircle && distance(points.first(), points.last()) > radius * 0.65) return null
        val radii = points.map { Math.hypot(it.x - centerX, it.y - centerY) }
        val mean = radii.average()
        val variance = radii.fold(0.0) { total, value -> total + (value - mean).pow(2.0) }
        // Rejects when the radii's standard deviation exceeds 32% of their mean; for example, a
        // mean of 40 allows at most 12.8.
        if (sqrt(variance / radii.size) / mean > 0.32) return null
        val angles = points.map { Math.atan2(it.y - centerY, it.x - centerX) }
        // Each step is wrapped into the range minus pi to pi, so crossing the atan2 seam is not
        // counted as a near-full turn.
        val deltas = angles.zipWithNext { a, b -> atan2(sin(b - a), cos(b - a)) }
        val signedRotation = deltas.sum()
        // Comparing net rotation with total absolute rotation checks how consistently the stroke
        // turns one way.
        val absoluteRotation = deltas.sumOf { abs(it) }
        val traversed = points.zipWithNext().sumOf { (a, b) -> distance(a, b).toDouble() }
        // Closed circles need 300 degrees of net turning, a 0.85 consistency ratio and a path of
        // five radii; open circles need 200 degrees, 0.9 and 3.1 radii. With y growing downward,
        // positive rotation is clockwise on screen.
        val requiredRotation = if (allowOpenCircle) 200.0 else 300.0
        val requiredTraversal = if (allowOpenCircle) radius * 3.1 else radius * 5.0
        return if (!signedRotation.isFinite() || !absoluteRotation.isFinite() || absoluteRotation <= 0.0 ||
            abs(signedRotation) < Math.toRadians(requiredRotation) ||
            abs(signedRotation) / absoluteRotation < (if (allowOpenCircle) 0.9 else 0.85) ||
            traversed < requiredTraversal
        ) null else Gesture.Circle(clockwise = signedRotation > 0)
    }

    companion object {
        fun distance(a: Point, b: Point): Float =
            hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()).toFloat()

        /**
         * Absolute angular difference wrapped into the range 0 to pi.
         */
        private fun angleDistance(first: Double, second: Double): Double =
            abs(atan2(sin(first - second), cos(first - second)))

        fun biasedDirection(
            dx: Float,
            dy: Float,
            previous: Direction?,
            inward: Direction?,
        ): Direction {
            // A displacement within 30 degrees of the inward direction's centre returns that
            // direction, widening its sector beyond the plain 22.5 degrees each way; centres use
            // y-down angles, so N is at -90.
            inward?.let { inward ->
                val center = mapOf(
                    Direction.NW to -135.0, Direction.N to -90.0, Direction.NE to -45.0,
                    Direction.W to 180.0, Direction.E to 0.0, Direction.SW to 135.0,
                    Direction.S to 90.0, Direction.SE to 45.0,
                ).getValue(inward)
                if (angleDistance(atan2(dy.toDouble(), dx.toDouble()), Math.toRadians(center)) <=
                    Math.toRadians(30.0)
                ) return inward
            }
            return direction(dx, dy, previous)
        }

        fun direction(dx: Float, dy: Float, previous: Direction?): Direction {
            val sectors = listOf(
                Direction.E,
                Direction.SE,
                Direction.S,
                Direction.SW,
                Direction.W,
                Direction.NW,
                Direction.N,
                Direction.NE,
            )
            // The angle is normalised to 0 up to 360 degrees, running clockwise from E on a y-down
            // screen.
            val angle = (Math.toDegrees(kotlin.math.atan2(dy.toDouble(), dx.toDouble())) + 360.0) % 360.0
            if (previous != null) {
                val center = sectors.indexOf(previous) * 45.0
                val signedDistance = (angle - center + 540.0) % 360.0 - 180.0
                // Stay in the previous sector while the angle is within 29.5 degrees of its centre.
                if (kotlin.math.abs(signedDistance) < 29.5) return previous
            }
            // Adding 22.5 centres each 45-degree sector on its direction. For example, 350 degrees
            // gives floor(372.5 / 45) = 8, and mod 8 that is E. The 1e-6 pushes an exact boundary
            // such as 22.5 into SE.
            val rawIndex = kotlin.math.floor((angle + 22.5 + 1e-6) / 45.0).toInt().mod(sectors.size)
            return sectors[rawIndex]
        }
    }
}
