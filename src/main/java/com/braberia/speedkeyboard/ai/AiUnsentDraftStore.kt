package com.braberia.speedkeyboard.ai

interface AiUnsentDraftStore {
    fun snapshot(slot: AiUnsentDraftSlot): AiUnsentDraftSnapshot

    /**
     * Takes the revision the caller last saw. The Boolean result tells whether the write was
     * accepted.
     */
    fun update(slot: AiUnsentDraftSlot, expectedRevision: Long, text: String): Boolean

    /** Clears only if [text] and [revision] still match the current draft. */
    fun clearIfMatches(slot: AiUnsentDraftSlot, revision: Long, text: String): Boolean

    fun clearAll()

    fun clearAllAndWait(): Boolean

    fun addListener(listener: () -> Unit): AutoCloseable
}
