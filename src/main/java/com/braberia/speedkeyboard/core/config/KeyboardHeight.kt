/*
 * Clamps heights to 220–420 and rounds them to the nearest multiple of 20.
 */
package com.braberia.speedkeyboard.core.config

/** Keyboard-height normalization and adjustment. */
object KeyboardHeight {
    const val MIN = 220
    const val MAX = 420
    const val STEP = 20

    fun normalize(value: Int): Int {
        val bounded = value.coerceIn(MIN, MAX)
        // Ties round up: 230 gives 220 + ((10 + 10) / 20) * 20 = 240.
        return MIN + (((bounded - MIN) + STEP / 2) / STEP) * STEP
    }

    /**
     * Long arithmetic keeps huge step counts from overflowing before the clamp.
     */
    fun adjust(value: Int, steps: Int): Int =
        normalize((normalize(value) + steps.toLong() * STEP).coerceIn(MIN.toLong(), MAX.toLong()).toInt())
}
