/*
 * Serves translation history through BoundedTranslationHistoryStore over an in-memory backend, so
 * nothing is persisted.
 */
package com.braberia.speedkeyboard.ai

class InMemoryTranslationHistoryStore : TranslationHistoryStore by BoundedTranslationHistoryStore(
    MemoryTranslationHistoryBackend(),
)
