/*
 * Keeps a bounded, validated translation history on top of a backend, with every operation run
 * under the backend's lock so that read, check and write happen as one step. Each mutator reads
 * the stored snapshot, treats a failed read or a snapshot that fails validSnapshot as failure,
 * builds a new snapshot, and returns whether the backend write succeeded. The generation is bumped
 * whenever setEnabled changes the state, on delete and clear, and when save evicts an entry. A
 * save carrying an older expectedGeneration is therefore refused. Entries stay newest-first by
 * updatedAtMillis, capped at MAX_ENTRIES.
 */
package com.braberia.speedkeyboard.ai

import com.braberia.speedkeyboard.core.ai.AiProvider
import com.braberia.speedkeyboard.core.config.requireValidUnicode

internal class BoundedTranslationHistoryStore(
    private val backend: TranslationHistoryBackend
) : TranslationHistoryStore {
    override fun load(): TranslationHistorySnapshot = synchronized(backend.lock) {
        // A backend error or a stored snapshot that fails validation is reported as disabled and
        // unavailable, rather than partly used.
        readValid() ?: TranslationHistorySnapshot(enabled = false, available = false)
    }

    override fun save(entry: TranslationHistoryEntry, expectedGeneration: Long): Boolean =
        synchronized(backend.lock) {
            if (!validEntry(entry)) return@synchronized false
            val current = readValid() ?: return@synchronized false
            // For example, a caller that loaded at generation 3 while a clear moved the store to 4
            // gets false here.
            if (!current.enabled || current.generation != expectedGeneration) {
                return@synchronized false
            }
            val previous = current.entries.find { it.id == entry.id }
            // An equal or lower revision for the same id is refused, so an older edit cannot
            // overwrite a newer one.
            if (previous != null && entry.revision <= previous.revision) {
                return@synchronized false
            }
            // The new entry replaces any stored copy with the same id and is placed first. The
            // sort is stable, so on equal timestamps it stays ahead of older entries.
            val current_ = listOf(entry) + current.entries.filterNot { it.id == entry.id }
            val ordered = current_.sortedByDescending { it.updatedAtMillis }
            val bounded = ordered.take(MAX_ENTRIES)
            // If the entry is older than all MAX_ENTRIES kept ones, it would be dropped at once,
            // so the save reports failure without writing.
            if (bounded.none { it.id == entry.id }) {
                return@synchronized false
            }
            // Only an eviction advances the generation. Twenty stored entries plus a new id gives
            // 21, and the oldest is dropped. Replacing an existing id keeps 20 and the same
            // generation.
            val generation = if (ordered.size > MAX_ENTRIES) {
                nextGeneration(current) ?: return@synchronized false
            } else {
                current.generation
            }
            write(
                TranslationHistorySnapshot(
                    enabled = current.enabled,
                    entries = bounded,
                    generation = generation
                )
            )
        }

    override fun setEnabled(enabled: Boolean): Boolean = synchronized(backend.lock) {
        val current = readValid() ?: return@synchronized false
        // Already in the requested state: the method reports success without writing or changing
        // the generation.
        if (current.enabled == enabled) return@synchronized true
        val generation = nextGeneration(current) ?: return@synchronized false
        write(
            TranslationHistorySnapshot(
                enabled = enabled,
                entries = current.entries,
                generation = generation
            )
        )
    }

    override fun delete(id: String): Boolean = synchronized(backend.lock) {
        if (!validId(id)) return@synchronized false
        val current = readValid() ?: return@synchronized false
        // A valid id that is not stored still causes a write and a generation bump.
        val generation = nextGeneration(current) ?: return@synchronized false
        write(
            TranslationHistorySnapshot(
                enabled = current.enabled,
                entries = current.entries.filterNot { it.id == id },
                generation = generation
            )
        )
    }

    override fun clear(): Boolean = synchronized(backend.lock) {
        val current = readValid() ?: return@synchronized false
        val generation = nextGeneration(current) ?: return@synchronized false
        write(
            TranslationHistorySnapshot(
                enabled = current.enabled,
                entries = emptyList(),
                generation = generation
            )
        )
    }

    private fun readValid(): TranslationHistorySnapshot? =
        try {
            // Both backend exceptions and invalid snapshots become null, which every caller treats
            // as failure.
            backend.read()?.takeIf(::validSnapshot)
        } catch (e: Exception) {
            null
        }

    private fun write(snapshot: TranslationHistorySnapshot): Boolean =
        try {
            backend.write(snapshot)
        } catch (e: Exception) {
            false
        }

    /**
     * Returns null at Long.MAX_VALUE instead of wrapping to a negative value that validSnapshot
     * would reject. Callers then fail.
     */
    private fun nextGeneration(current: TranslationHistorySnapshot): Long? =
        current.generation.takeIf { it < Long.MAX_VALUE }?.inc()

    companion object {
        const val MAX_ENTRIES = 20

        private val ID = Regex(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"
        )
        private val PROVIDERS = AiProvider.entries.map { it.name }.toSet()

        internal fun validId(id: String): Boolean = ID.matches(id)

        // Each failed require throws, and the catch turns that, or a Unicode check failure, into
        // false. The source must be non-blank, but the result may be empty.
        internal fun validEntry(entry: TranslationHistoryEntry): Boolean = try {
            require(validId(entry.id) && entry.revision > 0L && entry.updatedAtMillis >= 0L)
            require(
                entry.source.isNotBlank() &&
                    entry.source.length <= 8000
            )
            require(entry.result.length <= 8000)
            entry.source.requireValidUnicode()
            entry.result.requireValidUnicode()
            require(
                label(entry.sourceLanguage, 80, allowEmpty = true) &&
                    label(entry.targetLanguage, 80, allowEmpty = false)
            )
            require(entry.provider in PROVIDERS && label(entry.model, 256, allowEmpty = false))
            true
        } catch (e: Exception) {
            false
        }

        // Throws on invalid unicode; callers treat that as an invalid entry.
        private fun label(value: String, max: Int, allowEmpty: Boolean): Boolean {
            // Lengths count UTF-16 chars. The source language may be empty, but the target
            // language and model may not be blank.
            if (value.length > max || (!allowEmpty && value.isBlank())) return false
            if (value.any { it.isISOControl() }) return false
            value.requireValidUnicode()
            return true
        }

        // Accepts only available snapshots with a non-negative generation, at most MAX_ENTRIES
        // valid entries, unique ids, and non-increasing updatedAtMillis.
        internal fun validSnapshot(snapshot: TranslationHistorySnapshot): Boolean =
            snapshot.available &&
                snapshot.generation >= 0L &&
                snapshot.entries.size <= MAX_ENTRIES &&
                snapshot.entries.all(::validEntry) &&
                snapshot.entries.map { it.id }.toSet().size == snapshot.entries.size &&
                snapshot.entries.zipWithNext().all { (a, b) ->
                    a.updatedAtMillis >= b.updatedAtMillis
                }
    }
}
