package com.braberia.speedkeyboard.core.emoji

/** Recently inserted emoji, newest first. A private session neither shows nor records them. */
class EmojiRecentState(initial: List<String>) {
    private val items = initial.filter { it.isNotEmpty() }.distinct().take(MAX_ITEMS).toMutableList()

    fun items(private: Boolean): List<String> = if (private) emptyList() else items.toList()

    /** Returns whether the saved list changed. */
    fun record(sequence: String, private: Boolean): Boolean {
        if (private || sequence.isEmpty()) return false
        if (items.firstOrNull() == sequence) return false
        items.remove(sequence)
        items.add(0, sequence)
        while (items.size > MAX_ITEMS) items.removeAt(items.lastIndex)
        return true
    }

    fun clear() = items.clear()

    private companion object { const val MAX_ITEMS = 32 }
}
