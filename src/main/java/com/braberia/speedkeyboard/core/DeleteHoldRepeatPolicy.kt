/*
 * Chooses the delay between repeats while a key is held. A stationary backspace hold gets a
 * tighter cap the longer it lasts past holdMs.
 */
package com.braberia.speedkeyboard.core

object DeleteHoldRepeatPolicy {
    fun intervalMs(
        action: Action,
        elapsedMs: Long,
        holdMs: Int,
        repeatMs: Int,
        acceleratedRepeatMs: Int,
        stationaryDelete: Boolean,
    ): Long {
        val configuredRate = if (elapsedMs > 1500L) acceleratedRepeatMs else repeatMs
        if (!stationaryDelete || action != Action.Control(Command.BACKSPACE)) return configuredRate.toLong()

        // Example: holdMs 400, elapsed 1000. That is 600 past the hold, giving 35, so with
        // repeatMs 50 the result is 35.
        val heldAfterStart = (elapsedMs - holdMs).coerceAtLeast(0L)
        val holdBoundedInterval = when {
            heldAfterStart >= 1500L -> 25
            heldAfterStart >= 500L -> 35
            else -> 60
        }
        return minOf(configuredRate, holdBoundedInterval).toLong()
    }
}
