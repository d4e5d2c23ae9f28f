/*
 * Loads and saves the whole map of draft snapshots, keyed by slot.
 */
package com.braberia.speedkeyboard.ai

interface AiUnsentDraftBackend {
    fun read(): Map<AiUnsentDraftSlot, AiUnsentDraftSnapshot>?

    fun write(values: Map<AiUnsentDraftSlot, AiUnsentDraftSnapshot>): Boolean
}
