/*
 * Tells whether a sampled stroke curves like a circle. It needs at least three finite points
 * spanning a full step on both axes, then a closed or bowed path.
 */
package com.braberia.speedkeyboard.core

import kotlin.math.abs
import kotlin.math.hypot

object DeleteCircleIntent {
    fun shouldReserve(points: List<Point>, step: Float): Boolean {
        if (points.size < 3 || !step.isFinite() || step <= 0f || points.any { !it.x.isFinite() || !it.y.isFinite() }) return false
        if (points.maxOf { it.x } - points.minOf { it.x } < step || points.maxOf { it.y } - points.minOf { it.y } < step) return false
        val first = points.first()
        val last = points.last()
        val dx = last.x - first.x
        val dy = last.y - first.y
        val closure = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // The stroke ends within half a step of its start, so it counts as a closed loop.
        if (closure < step * 0.5f) return true
        return points.any {
            // This is the distance from the start–end chord. With step 10, chord (0,0)-(20,0) and
            // point (10,4), it is 4 > 3.
            val areaDistance = abs((it.x - first.x) * dy - (it.y - first.y) * dx) / closure
            areaDistance > step * 0.3f
        }
    }
}
