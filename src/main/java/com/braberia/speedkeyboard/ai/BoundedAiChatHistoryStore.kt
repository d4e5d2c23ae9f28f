/*
 * Wraps a chat-history backend with validation and optimistic concurrency, doing every operation
 * under the backend's lock. Each call re-reads the index through current(), which treats an
 * unreadable or invalid index as absent. In that case load reports the history as unavailable and
 * every mutating call returns false. Toggling, deleting, clearing and evicting bump a generation
 * counter, and saves must quote the generation they saw, so a save prepared before one of those
 * changes is rejected. Backend exceptions become false or null instead of propagating.
 */
package com.braberia.speedkeyboard.ai

import com.braberia.speedkeyboard.core.ai.AiChatRole
import com.braberia.speedkeyboard.core.ai.AiProvider
import com.braberia.speedkeyboard.core.config.requireValidUnicode

internal class BoundedAiChatHistoryStore(private val backend: AiChatHistoryBackend) : AiChatHistoryStore {
    override fun load(): AiChatHistoryIndex = synchronized(backend.lock) {
        current() ?: AiChatHistoryIndex(enabled = false, available = false)
    }

    override fun read(id: String): AiChatHistoryEntry? = synchronized(backend.lock) {
        // The entry is returned only if the index lists it and its stored summary equals the
        // indexed one, so an entry file that disagrees with the index stays hidden.
        val summary = current()?.entries?.firstOrNull { it.id == id } ?: return@synchronized null
        runCatching { backend.readEntry(id) }.getOrNull()
            ?.takeIf { validEntry(it) && it.summary() == summary }
    }

    override fun save(entry: AiChatHistoryEntry, expectedGeneration: Long): Boolean =
        saveWhile(entry, expectedGeneration) { true }

    override fun saveWhile(
        entry: AiChatHistoryEntry,
        expectedGeneration: Long,
        permitted: () -> Boolean,
    ): Boolean = synchronized(backend.lock) {
        // The permitted check runs before any work and is also handed to the backend's writeWhile.
        if (!permitted() || !validEntry(entry)) return@synchronized false
        val old = current() ?: return@synchronized false
        if (!old.enabled || old.generation != expectedGeneration) return@synchronized false
        val replaces = old.entries.any { it.id == entry.id }
        // A new id must be created in the current generation. A replacement must keep its original
        // createdGeneration and raise its revision, so resaving revision 3 over a stored revision
        // 3 fails.
        if (!replaces && entry.createdGeneration != old.generation) return@synchronized false
        if (replaces && entry.createdGeneration != old.entries.first { it.id == entry.id }.createdGeneration) {
            return@synchronized false
        }
        if (replaces && entry.revision <= old.entries.first { it.id == entry.id }.revision) return@synchronized false
        // The new summary replaces any old one with the same id. The list is then sorted newest
        // first by updatedAtMillis and cut to MAX_ENTRIES.
        val kept = (listOf(entry.summary()) + old.entries.filterNot { it.id == entry.id })
            .sortedByDescending { it.updatedAtMillis }.take(MAX_ENTRIES)
        // If the entry is older than all MAX_ENTRIES survivors, it would be cut, and the save
        // fails rather than write an entry the index does not list.
        if (kept.none { it.id == entry.id }) return@synchronized false
        // Dropping the oldest entries starts a new generation.
        val generation = if (old.entries.size + (if (replaces) 0 else 1) > MAX_ENTRIES) next(old) ?: return@synchronized false
        else old.generation
        // For example, a new id added to 100 stored entries gives 101 > 100, so the generation
        // advances. Replacing an entry among those 100 keeps it.
        runCatching { backend.writeWhile(AiChatHistoryIndex(old.enabled, kept, generation), entry, permitted) }
            .getOrDefault(false)
    }

    override fun setEnabled(enabled: Boolean): Boolean = synchronized(backend.lock) {
        val old = current() ?: return@synchronized false
        // A no-op toggle reports success without bumping the generation.
        if (old.enabled == enabled) return@synchronized true
        write(AiChatHistoryIndex(enabled, old.entries, next(old) ?: return@synchronized false))
    }

    override fun delete(id: String): Boolean = synchronized(backend.lock) {
        // A well-formed id that is not listed still rewrites the index and bumps the generation.
        if (!validId(id)) return@synchronized false
        val old = current() ?: return@synchronized false
        write(AiChatHistoryIndex(
            old.enabled,
            old.entries.filterNot { it.id == id },
            next(old) ?: return@synchronized false,
        ))
    }

    /**
     * Clearing keeps the enabled flag and bumps the generation even when the list is already
     * empty.
     */
    override fun clear(): Boolean = synchronized(backend.lock) {
        val old = current() ?: return@synchronized false
        write(AiChatHistoryIndex(
            old.enabled,
            emptyList(),
            next(old) ?: return@synchronized false,
        ))
    }

    /**
     * A backend exception and an index failing validIndex are both reported as null.
     */
    private fun current(): AiChatHistoryIndex? =
        runCatching { backend.readIndex()?.takeIf { validIndex(it) } }.getOrNull()

    // Null once the generation counter can no longer be incremented.
    private fun next(index: AiChatHistoryIndex): Long? =
        index.generation.takeIf { it < Long.MAX_VALUE }?.plus(1)

    private fun write(index: AiChatHistoryIndex, entry: AiChatHistoryEntry? = null): Boolean =
        runCatching { backend.write(index, entry) }.getOrDefault(false)

    companion object {
        const val MAX_ENTRIES = 100

        private val ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        fun validId(id: String): Boolean = ID.matches(id)

        // A label must be non-blank, no longer than max, free of ISO control characters and
        // accepted by requireValidUnicode.
        private fun label(value: String, max: Int) = value.isNotBlank() && value.length <= max &&
            value.none(Char::isISOControl) && runCatching { requireValidUnicode(value) }.isSuccess

        // messageCount must be even and within 2..60, matching the user/assistant pairing that
        // validEntry enforces.
        fun validSummary(s: AiChatHistorySummary): Boolean = validId(s.id) && s.revision > 0L &&
            s.updatedAtMillis >= 0L && s.createdGeneration >= 0L &&
            s.provider in AiProvider.entries.map(AiProvider::name) &&
            label(s.model, 256) && label(s.title, 100) &&
            s.messageCount in 2..60 &&
            s.messageCount % 2 == 0

        // Messages alternate starting with USER, so an even count ends on an assistant reply. Only
        // assistant messages may be edited, and ids must be distinct and lie within 1 until
        // Long.MAX_VALUE.
        fun validEntry(entry: AiChatHistoryEntry): Boolean = runCatching {
            require(entry.messages.size in 2..60)
            require(entry.messages.size % 2 == 0)
            require(entry.messages.sumOf { it.text.length } <= 120000)
            require(entry.messages.map { it.id }.distinct().size == entry.messages.size)
            entry.messages.forEachIndexed { index, message ->
                require(message.id in 1L until Long.MAX_VALUE)
                require(message.role == if (index % 2 == 0) AiChatRole.USER else AiChatRole.ASSISTANT)
                require(!message.edited || message.role == AiChatRole.ASSISTANT)
                require(message.text.isNotBlank() && message.text.length <= 8000)
                requireValidUnicode(message.text)
            }
            require(entry.summary().let(::validSummary))
            true
        }.getOrDefault(false)

        // The index must be available and hold at most MAX_ENTRIES unique ids, sorted newest
        // first. No entry's createdGeneration may exceed the index generation.
        fun validIndex(index: AiChatHistoryIndex): Boolean = index.available && index.generation >= 0L &&
            index.entries.size <= MAX_ENTRIES && index.entries.all {
                validSummary(it) && it.createdGeneration <= index.generation
            } && index.entries.map { it.id }.distinct().size == index.entries.size &&
            index.entries.zipWithNext().all { (first, second) ->
                first.updatedAtMillis >= second.updatedAtMillis
            }
    }
}
