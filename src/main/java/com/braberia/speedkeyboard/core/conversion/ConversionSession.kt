/*
 * Holds one composition: the raw input, its candidates and the selected index. Each edit bumps a
 * generation and returns it. Query results are only accepted by setCandidates when they carry the
 * current generation, so results for older input are rejected. Accepting or cancelling resets the
 * session through clear.
 */
package com.braberia.speedkeyboard.core.conversion

internal class ConversionSession(
    val editorGeneration: Long,
    val variant: ConversionVariant,
) {
    var raw = ""
        private set
    var candidates: List<String> = emptyList()
        private set
    var selected = 0
        private set
    private var generation = 0L

    fun append(text: String): Long {
        raw += text
        candidates = emptyList()
        selected = 0
        // Candidates belong to the old input, so they are dropped until a new query answers.
        return ++generation
    }

    fun backspace(): Long {
        if (raw.isNotEmpty()) {
            // Removes one whole code point, so a surrogate pair is never split.
            raw = raw.substring(0, raw.offsetByCodePoints(raw.length, -1))
        }
        candidates = emptyList()
        return ++generation
    }

    fun setCandidates(queryGeneration: Long, values: List<String>): Boolean {
        if (queryGeneration != generation) return false
        candidates = values
        selected = 0
        return true
    }

    fun select(index: Int) {
        require(index in candidates.indices)
        selected = index
    }

    fun page(page: Int, size: Int = 8): List<String> {
        require(page >= 0 && size in 1..32)
        // For example, page 1 with size 8 returns candidates 8 through 15.
        return candidates.drop(page * size).take(size)
    }

    fun takeAccepted(): String? {
        if (raw.isEmpty()) return null
        // With no candidates, the raw input itself is accepted.
        val result = candidates.getOrNull(selected) ?: raw
        clear()
        return result
    }

    fun cancel(restoreLiteral: Boolean): String? {
        val result = if (restoreLiteral && raw.isNotEmpty()) raw else null
        clear()
        return result
    }

    fun clear() {
        raw = ""
        candidates = emptyList()
        selected = 0
        // Bumping the generation here also discards queries that are still running.
        generation++
    }
}
