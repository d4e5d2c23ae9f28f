package com.braberia.speedkeyboard.core

object ClipboardCapacityPolicy {
    const val DEFAULT = 30
    const val MAX_BYTES = 4_194_304
    val OPTIONS = listOf(20, 30, 50)
    /**
     * Missing value gives DEFAULT (30). A stored value outside OPTIONS falls back to 20.
     */
    fun fromStored(value: Int?): Int = if (value == null) DEFAULT else value.takeIf { it in OPTIONS } ?: 20

    /**
     * Indices to keep, dropping the newest unpinned items until both the item count and the
     * byte budget fit. Returns null when only pinned items are left and the limits still fail.
     */
    fun retained(itemBytes: List<Int>, pinned: List<Boolean>, capacity: Int): List<Int>? {
        require(capacity in OPTIONS && itemBytes.size == pinned.size && itemBytes.all { it >= 0 })
        val kept = itemBytes.indices.toMutableList()
        // Estimated stored size: two enclosing bytes, the items, and one separator between each pair.
        fun bytes(): Long = 2L + kept.sumOf { itemBytes[it].toLong() } + (kept.size - 1).coerceAtLeast(0)
        // Example: items of 10, 20 and 30 bytes count as 2 + 60 + 2 = 64 bytes.
        while (kept.size > capacity || bytes() > MAX_BYTES) {
            // The last unpinned index goes first. Pinned items are never removed.
            val remove = kept.indexOfLast { !pinned[it] }
            if (remove < 0) return null
            kept.removeAt(remove)
        }
        return kept
    }
}
