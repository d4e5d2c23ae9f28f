/*
 * Remembers the last prediction key and bumps a volatile generation counter whenever a different
 * query begins or the current one is cancelled.
 */
package com.braberia.speedkeyboard.core.prediction

internal class PredictionQueryState {
    private var key: PredictionQueryKey? = null

    @Volatile
    var generation: Long = 0
        private set

    fun begin(next: PredictionQueryKey): Long? {
        if (next == key) return null
        key = next
        generation += 1
        return generation
    }

    fun cancel() {
        // Clearing the key lets the next begin succeed even with an identical key.
        key = null
        generation += 1
    }
}
