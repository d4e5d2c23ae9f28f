/*
 * Keeps one in-memory snapshot per draft slot under a single lock and persists the whole map
 * through the backend on the io executor. Construction starts an asynchronous load, and update,
 * clearIfMatches and clearAll change slots under the lock with revision checks, then notify
 * listeners on the callbacks executor and queue a save. Only one save loop runs at a time, and it
 * writes only when every slot is ready and available. Slots edited before the load finishes keep
 * their edits, and clearAll lets a store whose read failed count as available.
 */
package com.braberia.speedkeyboard.ai

import com.braberia.speedkeyboard.core.config.requireValidUnicode
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class QueuedAiUnsentDraftStore(
    private val backend: AiUnsentDraftBackend,
    private val io: Executor,
    private val callbacks: Executor,
) : AiUnsentDraftStore {
    private val lock = Any()
    private val listeners = LinkedHashSet<() -> Unit>()
    private val changed = mutableSetOf<AiUnsentDraftSlot>()
    private var resetRequested = false
    private var saveQueued = false
    /**
     * Every slot starts unready; only the load in init sets ready, and clearAll keeps whatever
     * ready value a slot had.
     */
    private var values = AiUnsentDraftSlot.entries.associateWith {
        AiUnsentDraftSnapshot(ready = false, persisted = false)
    }.toMutableMap()
    init {
        // Load stored drafts; slots edited before the load finished keep their edits.
        io.execute {
            // A thrown read counts the same as a null result, meaning the stored state is unknown.
            val persisted = runCatching {
                backend.read()
            }.getOrNull()
            synchronized(lock) {
                AiUnsentDraftSlot.entries.forEach { slot ->
                    val current = values.getValue(slot)
                    // Stored entries with invalid text or a negative revision are dropped, so that
                    // slot falls through to a fresh empty snapshot.
                    val stored = persisted?.get(slot)?.takeIf {
                        valid(it.text) && it.revision >= 0
                    }
                    values[slot] = when {
                        // Example: an update ran before the load and the read then failed without
                        // any clearAll, so the slot keeps its text but gets available false and
                        // saveFailed true, and enqueueSave then skips writing.
                        slot in changed -> current.copy(
                            ready = true,
                            available = persisted != null || resetRequested,
                            saveFailed = persisted == null && !resetRequested,
                        )
                        stored != null -> stored.copy(
                            ready = true,
                            persisted = true,
                            available = true,
                        )
                        else -> AiUnsentDraftSnapshot(
                            ready = true,
                            persisted = persisted != null,
                            available = persisted != null,
                            saveFailed = persisted == null,
                        )
                    }
                }
            }
            notifyListeners()
        }
    }

    override fun snapshot(slot: AiUnsentDraftSlot): AiUnsentDraftSnapshot =
        synchronized(lock) { values.getValue(slot) }

    /**
     * Optimistic check: the caller passes the revision it last saw, and a mismatch means another
     * change won, so nothing is modified and false is returned.
     */
    override fun update(slot: AiUnsentDraftSlot, expectedRevision: Long, text: String): Boolean {
        if (!valid(text)) return false
        synchronized(lock) {
            val current = values.getValue(slot)
            // Example: with revision 4, update(slot, 4, text) moves it to 5, and a second call
            // still passing 4 fails; the MAX_VALUE check keeps the increment from overflowing.
            if (current.revision != expectedRevision || current.revision == Long.MAX_VALUE) return false
            changed += slot
            values[slot] = current.copy(
                text = text,
                revision = current.revision + 1,
                persisted = false,
                saveFailed = !current.available,
            )
        }
        notifyListeners()
        enqueueSave()
        return true
    }

    override fun clearIfMatches(slot: AiUnsentDraftSlot, revision: Long, text: String): Boolean {
        synchronized(lock) {
            val current = values.getValue(slot)
            // Clears only when both revision and text still match what the caller saw.
            if (current.revision != revision || current.text != text || current.revision == Long.MAX_VALUE) {
                return false
            }
            changed += slot
            values[slot] = current.copy(
                text = "",
                revision = current.revision + 1,
                persisted = false,
                saveFailed = !current.available,
            )
        }
        notifyListeners()
        enqueueSave()
        return true
    }

    /**
     * Unlike the other mutators this is unconditional, but it still bumps each revision, except at
     * MAX_VALUE where it stays, so callers holding old revisions fail.
     */
    override fun clearAll() {
        synchronized(lock) {
            // Makes slots count as available even after a failed read.
            resetRequested = true
            AiUnsentDraftSlot.entries.forEach { slot ->
                val old = values.getValue(slot)
                changed += slot
                values[slot] = AiUnsentDraftSnapshot(
                    revision = if (old.revision == Long.MAX_VALUE) old.revision else old.revision + 1,
                    ready = old.ready,
                    persisted = false,
                )
            }
        }
        notifyListeners()
        enqueueSave()
    }

    override fun clearAllAndWait(): Boolean {
        clearAll()
        // The latch's countDown and await order the write of complete on the io thread before it
        // is read here.
        val done = CountDownLatch(1)
        var complete = false
        io.execute {
            complete = synchronized(lock) {
                values.values.all { it.ready && it.persisted && it.text.isEmpty() }
            }
            done.countDown()
        }
        return try {
            // True only if within 30 seconds the check task saw every slot ready, persisted and
            // empty.
            done.await(30, TimeUnit.SECONDS) && complete
        } catch (_: InterruptedException) {
            // Restores the interrupt flag that the caught exception cleared.
            Thread.currentThread().interrupt()
            false
        }
    }

    override fun addListener(listener: () -> Unit): AutoCloseable {
        synchronized(lock) { listeners += listener }
        return AutoCloseable { synchronized(lock) { listeners -= listener } }
    }

    private fun notifyListeners() {
        callbacks.execute {
            // Listeners are copied under the lock, so one can add or remove listeners while the
            // list is being called; errors from each listener are ignored.
            val copy = synchronized(lock) { listeners.toList() }
            copy.forEach { runCatching { it() } }
        }
    }

    // Writes only once every slot is loaded and available; repeats while newer revisions arrived during a write.
    private fun enqueueSave() {
        val queue = synchronized(lock) {
            // A call that finds a loop already queued returns at once, relying on that loop's
            // revision check to pick up newer edits.
            if (saveQueued) return@synchronized false
            saveQueued = true
            true
        }
        if (!queue) return
        io.execute {
            while (true) {
                val saving = synchronized(lock) {
                    if (values.values.any { !it.ready || !it.available }) {
                        saveQueued = false
                        return@execute
                    }
                    // A copy is taken under the lock, and the write happens outside it.
                    values.toMap()
                }
                val ok = runCatching {
                    backend.write(saving)
                }.getOrDefault(false)
                val more = synchronized(lock) {
                    var stale = false
                    AiUnsentDraftSlot.entries.forEach { slot ->
                        val current = values.getValue(slot)
                        // Only slots whose revision did not change during the write take its
                        // result; example: saving revision 5 while the slot is now 6 marks it
                        // stale, and the loop writes again.
                        if (current.revision == saving.getValue(slot).revision) {
                            values[slot] = current.copy(persisted = ok, saveFailed = !ok)
                        } else stale = true
                    }
                    // saveQueued stays true while stale, so concurrent calls cannot start a second
                    // loop.
                    if (!stale) saveQueued = false
                    stale
                }
                notifyListeners()
                if (more) {
                    continue
                }
                return@execute
            }
        }
    }

    companion object {
        /**
         * Accepts up to 8000 UTF-16 units and only text for which requireValidUnicode does not
         * throw.
         */
        fun valid(text: String): Boolean = text.length <= 8000 &&
            runCatching { requireValidUnicode(text) }.isSuccess
    }
}
