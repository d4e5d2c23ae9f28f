/*
 * Provides an AiUnsentDraftStore held only in memory by delegating to QueuedAiUnsentDraftStore.
 * Its backend starts with an empty snapshot for every slot and accepts every write.
 */
package com.braberia.speedkeyboard.ai

class InMemoryAiUnsentDraftStore : AiUnsentDraftStore by QueuedAiUnsentDraftStore(
    object : AiUnsentDraftBackend {
        private var data: Map<AiUnsentDraftSlot, AiUnsentDraftSnapshot> =
            AiUnsentDraftSlot.entries.associateWith { AiUnsentDraftSnapshot() }

        override fun read(): Map<AiUnsentDraftSlot, AiUnsentDraftSnapshot> = data
        override fun write(values: Map<AiUnsentDraftSlot, AiUnsentDraftSnapshot>): Boolean {
            data = values
            return true
        }
    },
    Runnable::run,
    Runnable::run,
)
