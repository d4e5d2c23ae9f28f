/*
 * Contract for pointer-driven selection scrubbing: arm from an origin with a pixel step, update,
 * then release, abort or cancel.
 */
package com.braberia.speedkeyboard.core

interface SelectionScrubHost {
    val isArmed: Boolean
    fun arm(pointer: Int, origin: Point, stepPx: Float): SelectionScrubSummary
    fun update(pointer: Int, point: Point, pointerCount: Int): SelectionScrubSummary
    fun release(pointer: Int)
    fun abort()
    fun cancel()

    /**
     * The default implementation cancels and always returns false.
     */
    fun cancelForAction(): Boolean {
        cancel()
        return false
    }
}
