/*
 * Wraps an AiChatHistoryStore so each store call runs on io and each result reaches callers on ui.
 * Before queuing work, each operation takes the epoch as a ticket. Writes then reload the index
 * and compare its generation with the one predicted from lastIndex. Mutations raise the epoch
 * before queuing and count themselves in pendingMutations, so only the mutation that drains the
 * queue calls changed, reporting whether the whole batch succeeded.
 */
package com.braberia.speedkeyboard.ai

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Runs history store work on [io] and reports index snapshots on [ui].
 * An epoch ticket invalidates callbacks of work that was superseded by a
 * mutation or by a generation change made outside this session.
 */
class AiChatHistorySession(
    private val store: AiChatHistoryStore,
    private val io: Executor,
    private val ui: Executor,
    private val changed: (AiChatHistoryIndex, Boolean) -> Unit,
) {
    /**
     * Last index seen on the io side; its generation and available flag are the baseline for
     * spotting changes made elsewhere.
     */
    private var lastIndex: AiChatHistoryIndex? = null
    private val closed = AtomicBoolean(false)
    private val epoch = AtomicLong(0)
    // Reads and observations stay invalid until all queued mutations drain.
    private val pendingMutations = AtomicInteger(0)
    /**
     * Goes false once any mutation in the current queued run fails or sees an outside change;
     * reset when the queue drains.
     */
    private var mutationBatchSucceeded = true

    fun load(onLoaded: (AiChatHistoryIndex) -> Unit = {}) {
        if (closed.get()) return
        val ticket = epoch.get()
        io.execute {
            val previous = lastIndex
            val snapshot = store.load()
            // The first load has no previous index, so it never counts as an outside change.
            val externalChange = previous != null &&
                unexpected(snapshot, previous.generation.takeIf { previous.available })
            lastIndex = snapshot
            // An outside change raises the epoch, dropping older queued callbacks while this
            // callback keeps the new ticket.
            val callbackTicket = if (externalChange) epoch.incrementAndGet() else ticket
            ui.execute {
                if (current(callbackTicket)) {
                    changed(snapshot, true)
                    // changed may close the session or start a mutation, so the ticket is checked
                    // again before onLoaded.
                    if (current(callbackTicket)) onLoaded(snapshot)
                }
            }
        }
    }

    fun save(entry: AiChatHistoryEntry, origin: AiChatHistoryOrigin? = null) {
        if (closed.get()) return
        val ticket = epoch.get()
        io.execute {
            // A save queued before a mutation or an outside change is skipped entirely.
            if (ticket != epoch.get()) return@execute
            val previous = lastIndex
            val expected = previous?.generation?.takeIf { previous.available }
            val boundEntry = if (expected != null && origin != null && origin.id == entry.id) {
                entry.withGeneration(origin.bind(expected))
            } else {
                entry
            }
            // With no available previous index, expected is null, the store is not called and
            // saved is false.
            val saved = expected != null && store.save(boundEntry, expected)
            val snapshot = store.load()
            // Saving a new entry into a full index evicts the oldest one, which
            // advances the generation once more.
            val evicts = saved && previous!!.entries.size == 100 &&
                previous.entries.none { it.id == entry.id }
            // Example: expected 7 plus an eviction predicts 8; at Long.MAX_VALUE the value is kept
            // instead of overflowing.
            val expectedAfter = expected?.let {
                if (evicts && it < Long.MAX_VALUE) it + 1 else it
            }
            val externalChange = unexpected(snapshot, expectedAfter)
            lastIndex = snapshot
            val callbackTicket = if (externalChange) epoch.incrementAndGet() else ticket
            ui.execute {
                if (current(callbackTicket)) {
                    // True only when the store accepted the save and the reloaded generation
                    // matched the prediction.
                    changed(snapshot, saved && !externalChange)
                }
            }
        }
    }

    fun read(id: String, onRead: (AiChatHistoryEntry?) -> Unit) {
        if (closed.get()) return
        val ticket = epoch.get()
        io.execute {
            val entry = store.read(id)
            ui.execute {
                if (current(ticket)) onRead(entry)
            }
        }
    }

    fun delete(id: String) = mutate({ 1 }) { store.delete(id) }

    fun clear() = mutate({ 1 }) { store.clear() }

    /**
     * Setting the flag it already has predicts no generation step; delete and clear predict one.
     */
    fun setEnabled(value: Boolean) = mutate({ if (it.enabled == value) 0 else 1 }) { store.setEnabled(value) }

    private fun mutate(generationDelta: (AiChatHistoryIndex) -> Int, action: () -> Boolean) {
        if (closed.get()) return
        // Raising the epoch before queuing voids callbacks of every operation already queued.
        epoch.incrementAndGet()
        pendingMutations.incrementAndGet()
        io.execute {
            val previous = lastIndex
            val saved = action()
            val snapshot = store.load()
            // Apply this mutation's delta to the generation its owner observed.
            val expectedAfter = previous?.generation?.takeIf { previous.available }?.let {
                val delta = if (saved) generationDelta(previous) else 0
                // Example: observed 5 and a successful delete expects 6; a failed action still
                // expects 5.
                if (delta == 1 && it < Long.MAX_VALUE) it + 1 else it
            }
            // Unlike save, a mutation with no previous index is not treated as an outside change.
            val externalChange = previous != null && unexpected(snapshot, expectedAfter)
            if (externalChange) epoch.incrementAndGet()
            mutationBatchSucceeded = mutationBatchSucceeded && saved && !externalChange
            lastIndex = snapshot
            // Only the mutation that empties the queue reports, with the newest epoch, so a run of
            // mutations yields one changed call.
            val lastMutation = pendingMutations.decrementAndGet() == 0
            val callbackTicket = epoch.get()
            if (lastMutation) {
                val confirmed = mutationBatchSucceeded
                // Start a fresh batch once the queue has drained.
                mutationBatchSucceeded = true
                ui.execute {
                    if (current(callbackTicket)) changed(snapshot, confirmed)
                }
            }
        }
    }

    private fun unexpected(snapshot: AiChatHistoryIndex, expected: Long?): Boolean =
        !snapshot.available || expected == null || snapshot.generation != expected

    /**
     * Any queued mutation suppresses callbacks, since their snapshots predate it.
     */
    private fun current(ticket: Long) = !closed.get() && ticket == epoch.get() && pendingMutations.get() == 0

    /**
     * Only blocks new calls and pending callbacks; tasks already on io still reach the store.
     */
    fun close() = closed.set(true)
}
