/*
 * Tracks whether input returns to an original target after a temporary screen. Start events record
 * or clear the rebound target, closing stamps the first close time, and consume answers yes at
 * most once, cancelling after any decision.
 */
package com.braberia.speedkeyboard.core

class TemporaryScreenImeReturn<T : Any>(
    private val original: T,
    private val openedAt: Long
) {
    private var rebound: T? = null
    private var closedAt: Long? = null
    private var cancelled = false

    /**
     * While the temporary screen is open and not yet closed, another target only clears the
     * rebound instead of cancelling.
     */
    fun inputStarted(target: T, temporaryScreen: Boolean, now: Long) {
        if (expired(now)) cancel()
        else if (temporaryScreen && target != original && closedAt == null) rebound = null
        else if (target != original) cancel()
        else rebound = target
    }

    fun inputFinished() {
        rebound = null
    }

    fun closing(now: Long) {
        if (expired(now)) cancel()
        else if (closedAt == null) closedAt = now
    }

    fun consume(target: T, now: Long): Boolean {
        if (expired(now)) {
            cancel()
            return false
        }
        if (closedAt != null && rebound == original) {
            val valid = target == original
            cancel()
            return valid
        }
        return false
    }

    fun cancel() {
        cancelled = true
        rebound = null
    }

    /**
     * Also true if the clock ran backwards or a window passed, so consume 10,001 ms after closing
     * fails.
     */
    private fun expired(now: Long): Boolean =
        cancelled || now < openedAt || now - openedAt > 15L * 60_000L ||
            closedAt?.let { now < it || now - it > 10_000L } == true
}
