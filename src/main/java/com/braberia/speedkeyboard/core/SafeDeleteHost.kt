/*
 * Declares the pointer callbacks for safe deletion; update, arm and circle return a
 * SafeDeleteSummary or null. clearFieldAction, beginGesture, chooseHoldMode and circle have
 * defaults that do nothing, return false or return null.
 */
package com.braberia.speedkeyboard.core

interface SafeDeleteHost {
    fun clearFieldAction(pointer: Int): (() -> Unit)? = null

    fun beginGesture(pointer: Int) {}

    fun chooseHoldMode(): Boolean = false

    fun circle(
        pointer: Int,
        points: List<Point>,
        stepPx: Float,
        cancelTop: Float,
        bounds: SafeDeleteBounds
    ): SafeDeleteSummary? = null

    fun update(pointer: Int, point: Point, pointerCount: Int): SafeDeleteSummary?

    fun arm(
        pointer: Int,
        origin: Point,
        elapsed: Long,
        holdMs: Long,
        stepPx: Float,
        cancelTop: Float,
        bounds: SafeDeleteBounds
    ): SafeDeleteSummary?

    fun release(pointer: Int)

    fun cancel()
}
