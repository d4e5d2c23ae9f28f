/*
 * Holds gesture tuning values, and every default lies inside the ranges that validate enforces, so
 * a default instance passes.
 */
package com.braberia.speedkeyboard.core.config

/**
 * User-configurable gesture behavior.
 */
data class GestureSettings(
    val minimumDragDp: Int = 8,
    val dragPercent: Int = 12,
    val holdMs: Int = 450,
    val repeatMs: Int = 90,
    val acceleratedRepeatMs: Int = 45,
    val maxPointers: Int = 2,
    val holdForDigits: Boolean = true,
    val calculatorOrder: Boolean = false,
    val inwardLetterBias: Boolean = false,
    val wordDeleteAcceleration: Boolean = false,
    val zoomLongPercent: Int = 150,
) {
    /**
     * Validates zoom and gesture tuning bounds.
     */
    fun validate() {
        // Checks run in order, and the first failing one throws IllegalArgumentException; this one
        // has no custom message.
        require(zoomLongPercent in 150..300)
        require(minimumDragDp in 4..40 && dragPercent in 5..35) { "Drag threshold out of range" }
        require(holdMs in 200..1500 && repeatMs in 40..500 && acceleratedRepeatMs in 20..200) {
            "Gesture timing out of range"
        }
        // Accelerated repeat may not be slower than normal repeat: the defaults 45 and 90 pass.
        require(acceleratedRepeatMs <= repeatMs && maxPointers in 1..10) {
            "Invalid repeat or pointer setting"
        }
    }
}
