/*
 * Every @Synchronized method uses the same instance lock, so threads can share the queue; offer
 * returns the evicted oldest value, or null.
 */
package com.braberia.speedkeyboard.core

/** Bounded in-memory queue that drops its oldest entry when full. */
class ClipboardCaptureQueue<T>(private val capacity: Int = 20) {
    /**
     * Capacity must be between 1 and 100.
     */
    init { require(capacity in 1..100) }
    private val queue = ArrayDeque<T>()

    @Synchronized fun offer(value: T): T? {
        val evicted = if (queue.size == capacity) queue.removeFirst() else null
        queue.addLast(value)
        return evicted
    }

    @Synchronized fun poll(): T? = queue.removeFirstOrNull()
    @Synchronized fun clear() = queue.clear()
    @Synchronized fun isNotEmpty() = queue.isNotEmpty()
    @Synchronized fun size() = queue.size
    /**
     * Keeps queued contents out of logs.
     */
    override fun toString() = "ClipboardCaptureQueue([redacted])"
}
