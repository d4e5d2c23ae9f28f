/*
 * Schedules debounced, rate-limited live translation requests and caps how many are sent. Each
 * change bumps the revision and sets a due time; the caller waits delay(), then calls due(), which
 * returns the revision as a token when a request may go out. A reply is applied only while
 * current(token) holds, so later edits or pause() make older replies stale.
 */
package com.braberia.speedkeyboard.core.ai

internal class LiveTranslationState {
    var enabled = false
        private set
    var requests = 0
        private set
    var revision = 0L
        private set
    private var dueAt: Long? = null
    private var lastSent: Long? = null

    fun enable(now: Long, validText: Boolean): Boolean {
        if (requests >= MAX_REQUESTS) return false
        enabled = true
        changed(now, validText)
        return true
    }

    fun changed(now: Long, validText: Boolean) {
        revision++
        dueAt = if (!enabled || !validText) {
            null
        } else {
            // Example: an edit at 10_000 ms after a send at 9_000 ms gives max(10_900, 12_000) =
            // 12_000.
            maxOf(now + DEBOUNCE_MS, lastSent?.plus(MIN_INTERVAL_MS) ?: now)
        }
    }

    fun delay(now: Long): Long? = dueAt?.takeIf { enabled }?.minus(now)?.coerceAtLeast(0L)

    fun due(now: Long): Long? {
        if (!enabled || dueAt == null || now < dueAt!!) return null
        if (requests >= MAX_REQUESTS) {
            pause()
            return null
        }
        dueAt = null
        lastSent = now
        requests++
        return revision
    }

    fun current(token: Long): Boolean = enabled && token == revision

    fun pause() {
        enabled = false
        dueAt = null
        revision++
    }

    companion object {
        const val MAX_REQUESTS = 20
        const val DEBOUNCE_MS = 900L
        const val MIN_INTERVAL_MS = 3_000L
    }
}
