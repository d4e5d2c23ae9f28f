/*
 * Runs translation history reads and writes on the io executor and reports each resulting snapshot
 * to changed on the ui executor, with a flag telling whether the outcome matched what the session
 * expected. The generation of the last seen snapshot predicts the store's next generation, and a
 * mismatch counts as an outside change that bumps the epoch so older callbacks are dropped.
 * Mutations bump the epoch up front and hold back every callback until the whole batch has
 * finished. Calls after close do nothing, and callbacks still queued are dropped.
 */
package com.braberia.speedkeyboard.ai

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal class TranslationHistorySession(
    private val store: TranslationHistoryStore,
    private val io: Executor,
    private val ui: Executor,
    private val changed: (TranslationHistorySnapshot, Boolean) -> Unit
) {
    private val closed = AtomicBoolean(false)
    /**
     * Ticket counter: each callback captures a value and runs only if it still equals this one.
     */
    private val epoch = AtomicLong(0L)
    /**
     * Mutations queued but not yet finished on io; while this is nonzero, current rejects every
     * callback.
     */
    private val pendingMutations = AtomicInteger(0)
    /**
     * Read and written only inside io tasks. It is null until the first one finishes, so load and
     * mutate accept their first result, while save refuses to write.
     */
    private var lastSnapshot: TranslationHistorySnapshot? = null
    /**
     * Combines the outcomes of a batch of mutations and is reset to true once the last one
     * reports.
     */
    private var mutationBatchSucceeded = true

    fun load(onLoaded: (TranslationHistorySnapshot) -> Unit = {}) {
        if (closed.get()) return
        val ticket = epoch.get()
        io.execute {
            val previous = lastSnapshot
            val raw = store.load()
            val unexpected = previous?.let { old ->
                unexpected(raw, expected = if (old.available) old.generation else null)
            } ?: false
            lastSnapshot = raw
            // An outside change invalidates every callback issued under the old epoch.
            val callbackTicket = if (unexpected) epoch.incrementAndGet() else ticket
            ui.execute {
                // changed can run code that closes the session or starts a mutation, so the ticket
                // is checked again before onLoaded.
                if (!current(callbackTicket)) return@execute
                changed(raw, true)
                if (current(callbackTicket)) onLoaded(raw)
            }
        }
    }

    fun save(entry: TranslationHistoryEntry) {
        if (closed.get()) return
        val ticket = epoch.get()
        io.execute {
            // A mutation or outside change since the call makes this save stale, so it is dropped
            // without touching the store.
            if (ticket != epoch.get()) return@execute
            val previous = lastSnapshot
            val previousGeneration = previous?.takeIf { it.available }?.generation
            // With no available previous generation there is nothing to pass as
            // expectedGeneration, so the write is skipped and reported as failed.
            val saved = previousGeneration != null && store.save(entry, previousGeneration)
            val raw = store.load()
            // A new entry in a full history evicts the oldest one, which advances the generation once more.
            val evicted = saved && previous?.let { old ->
                old.entries.size == 20 &&
                    old.entries.none { it.id == entry.id }
            } ?: false
            // Example: with previous generation 5 and 20 entries, none sharing the new id, the
            // expected value is 6; otherwise it stays 5. Long.MAX_VALUE is never incremented.
            val expectedAfterSave = previousGeneration?.let {
                if (evicted && it < Long.MAX_VALUE) it + 1L else it
            }
            val unexpected = unexpected(raw, expectedAfterSave)
            lastSnapshot = raw
            val callbackTicket = if (unexpected) epoch.incrementAndGet() else ticket
            ui.execute {
                // The flag is true only when the store accepted the entry and the reloaded
                // generation matched.
                if (current(callbackTicket)) changed(raw, saved && !unexpected)
            }
        }
    }

    fun delete(id: String) = mutate(generationDelta = { 1 }) {
        store.delete(id)
    }

    fun clear() = mutate(generationDelta = { 1 }) {
        store.clear()
    }

    fun setEnabled(value: Boolean) = mutate(
        generationDelta = { if (it.enabled == value) 0 else 1 }
    ) {
        store.setEnabled(value)
    }

    private fun mutate(generationDelta: (TranslationHistorySnapshot) -> Int, action: () -> Boolean) {
        if (closed.get()) return
        // Bumping first invalidates every load or save callback already queued and makes queued
        // saves skip their write.
        epoch.incrementAndGet()
        pendingMutations.incrementAndGet()
        io.execute {
            val previous = lastSnapshot
            val saved = action()
            val raw = store.load()
            val expectedAfterMutation = previous?.let { old ->
                old.generation.takeIf { old.available }?.let { previousGeneration ->
                    if (!saved) previousGeneration
                    else {
                        val delta = generationDelta(old)
                        // Example: generation 9 with a successful delete expects 10, while
                        // setEnabled with an unchanged value gives delta 0 and expects 9.
                        if (delta == 1 && previousGeneration < Long.MAX_VALUE) previousGeneration + 1L
                        else previousGeneration
                    }
                }
            }
            val unexpected = previous != null && unexpected(raw, expectedAfterMutation)
            if (unexpected) epoch.incrementAndGet()
            mutationBatchSucceeded = mutationBatchSucceeded && saved && !unexpected
            lastSnapshot = raw
            // Only the last mutation of a batch reports, with the combined outcome.
            val lastMutation = pendingMutations.decrementAndGet() == 0
            // Read after any bump above, so the batch's own report survives the mismatch it
            // detected.
            val callbackTicket = epoch.get()
            if (lastMutation) {
                val confirmed = mutationBatchSucceeded
                mutationBatchSucceeded = true
                ui.execute { if (current(callbackTicket)) changed(raw, confirmed) }
            }
        }
    }

    /**
     * An unavailable snapshot or a missing expectation always counts as unexpected.
     */
    private fun unexpected(raw: TranslationHistorySnapshot, expected: Long?): Boolean =
        !raw.available || expected == null || raw.generation != expected

    private fun current(ticket: Long): Boolean =
        !closed.get() && ticket == epoch.get() && pendingMutations.get() == 0

    /**
     * This only raises the flag: io tasks already queued still run against the store, but their
     * callbacks are dropped.
     */
    fun close() {
        closed.set(true)
    }
}
