package com.braberia.speedkeyboard.ai

/** Saves an AI result to Notes once per result id; done reports whether it was kept. */
internal interface AiResultNotesStore {
    fun save(id: String, text: String, canRetain: () -> Boolean, done: (Boolean) -> Unit)
}
