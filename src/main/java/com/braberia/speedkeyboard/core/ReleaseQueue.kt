package com.braberia.speedkeyboard.core

/**
 * Pointer-scoped ordered lifecycle queue for multi-touch releases.
 *
 * Entries are drained by event time and then pointer id.
 */
class ReleaseQueue<T> {
    private data class Entry<T>(val time: Long, val pointer: Int, val value: T)

    private val entries = mutableListOf<Entry<T>>()

    fun add(time: Long, pointer: Int, value: T) {
        entries += Entry(time, pointer, value)
    }

    fun drain(): List<T> {
        // Ties on time fall back to pointer id, so simultaneous releases drain in a fixed order;
        // full ties keep insertion order.
        val snapshot = entries.sortedWith(compareBy({ it.time }, { it.pointer })).map { it.value }
        entries.clear()
        return snapshot
    }

    fun clear() = entries.clear()
}
