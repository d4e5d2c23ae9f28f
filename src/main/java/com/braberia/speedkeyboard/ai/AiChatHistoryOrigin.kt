/*
 * Fixes a generation on the first bind: starting unset at -1, bind(5) stores 5, and a later
 * bind(9) still returns 5.
 */
package com.braberia.speedkeyboard.ai

import java.util.concurrent.atomic.AtomicLong

class AiChatHistoryOrigin(val id: String, generation: Long = -1L) {
    private val value = AtomicLong(generation)

    fun bind(current: Long): Long {
        require(current >= 0L)
        value.compareAndSet(-1L, current)
        return value.get()
    }

    override fun toString(): String = "AiChatHistoryOrigin([redacted])"
}
