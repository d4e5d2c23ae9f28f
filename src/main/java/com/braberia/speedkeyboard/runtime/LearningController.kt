/*
 * Commits word learning and address learning on background threads for one keyboard session and
 * hands the results back on the main thread. updateSession sets the shared state that every entry
 * point and task checks. observe, reject and observeAddress queue work on one single-thread
 * worker. prepareAddresses loads address history on a second worker, and that history feeds the
 * cached rows behind addressSuggestions. A result is published only if the session is still
 * current, learning is still allowed, and the store epoch (plus revision, for addresses) has not
 * changed. close resets the state and stops both workers.
 */
package com.braberia.speedkeyboard.runtime

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.braberia.speedkeyboard.core.SessionPolicy
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.PersonalWord
import com.braberia.speedkeyboard.core.prediction.LearnedAddress
import com.braberia.speedkeyboard.core.prediction.LearnedAddresses
import com.braberia.speedkeyboard.core.prediction.PersonalLearning
import com.braberia.speedkeyboard.core.prediction.PredictionFieldHints
import com.braberia.speedkeyboard.settings.SettingsStore
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Owns the background workers that commit word and address learning. Results
 * are only published on the main thread while the session is still current.
 */
class LearningController(
    context: Context,
    private val onAddressesChanged: (Long) -> Unit,
    private val onWordsChanged: (Long, List<PersonalWord>) -> Unit
) {
    /**
     * Every check compares against State(session, true), so a stale session id and a false allowed
     * flag both block work the same way.
     */
    private data class State(val session: Long, val allowed: Boolean)
    /**
     * The generation field makes a new request unequal to an older one after updateSession or a
     * refused prepare, even when session, epoch and revision are unchanged.
     */
    private data class AddressRequest(
        val session: Long, val epoch: Long, val revision: Long,
        val generation: Long
    )

    /**
     * Starts as (-1, false), so nothing is learned until updateSession allows a session.
     */
    private val state = AtomicReference(State(-1L, false))
    private val store = SettingsStore(context.applicationContext)
    /**
     * Runs one thread with room for 32 queued tasks; when the queue is full, the oldest waiting
     * task is dropped so the newest observations are kept.
     */
    private val worker = ThreadPoolExecutor(
        1, 1, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(32),
        ThreadPoolExecutor.DiscardOldestPolicy()
    )
    private val main = Handler(Looper.getMainLooper())
    private val adaptive = AdaptiveLearningStore(context)
    private val addresses = AddressLearningStore(context)
    /**
     * The cached rows are valid only while addressEpoch and addressRevision match the store; -1 is
     * written as the cleared marker.
     */
    @Volatile private var addressRows: List<LearnedAddress> = emptyList()
    @Volatile private var addressEpoch = -1L
    @Volatile private var addressRevision = -1L
    /**
     * Holds the one load whose result may still be published; a post whose request differs from
     * this value does nothing.
     */
    private var addressRequest: AddressRequest? = null
    private var addressGeneration = 0L
    /**
     * Its queue holds a single task and discards the oldest, so a newer load replaces one still
     * waiting; the thread ends after 5 idle seconds.
     */
    private val addressWorker = ThreadPoolExecutor(
        1, 1, 5L, TimeUnit.SECONDS, ArrayBlockingQueue(1),
        ThreadPoolExecutor.DiscardOldestPolicy()
    ).apply { allowCoreThreadTimeOut(true) }

    fun addressSuggestions(prefix: String, kind: LearnedAddresses.Kind? = null): List<String> {
        // Cached rows are only used while they match the store's current epoch and revision.
        if (addressEpoch != AddressLearningStore.epoch ||
            addressRevision != AddressLearningStore.revision) return emptyList()
        return LearnedAddresses.suggest(addressRows, prefix, AdaptiveLearningStore.today(), kind)
    }

    /** Loads address history at most once per store epoch, revision and generation. */
    fun prepareAddresses(session: Long, allowed: Boolean) {
        // On refusal the cache is cleared and the generation bumped, so a load already running
        // finds a different addressRequest when it posts and discards its rows.
        if (!allowed || state.get() != State(session, true) ||
            addressWorker.isShutdown
        ) {
            addressRows = emptyList(); addressEpoch = -1L
            addressRequest = null; addressGeneration++
            addressWorker.queue.clear()
            return
        }
        val epoch = AddressLearningStore.epoch
        val revision = AddressLearningStore.revision
        val request = AddressRequest(
            session, epoch, revision, addressGeneration
        )
        // Returns early if an identical load is already pending or the cache already matches this
        // epoch and revision.
        if (addressRequest == request) return
        if (addressEpoch == epoch && addressRevision == revision) return
        addressRequest = request
        addressWorker.execute {
            // A failed snapshot becomes an empty list, while a failed settings read gives null and
            // blocks publishing at the check below.
            val rows = runCatching { addresses.snapshot() }
                .getOrDefault(emptyList())
            val settings = runCatching { store.load() }.getOrNull()
            main.post {
                // A newer request may have superseded this read. Only
                // the current request may populate or notify the engine.
                if (addressRequest != request) return@post
                // Cleared before the checks, so a load that is not published can be retried by the
                // next prepareAddresses call.
                addressRequest = null
                if (state.get() != State(session, true) ||
                    epoch != AddressLearningStore.epoch ||
                    revision != AddressLearningStore.revision) return@post
                if (settings != null && allowsAddressLearning(settings)) {
                    addressRows = rows
                    addressEpoch = epoch; addressRevision = revision
                    onAddressesChanged(session)
                }
            }
        }
    }

    /**
     * Values that LearnedAddresses.parse rejects are never queued.
     */
    fun observeAddress(session: Long, value: String, allowed: Boolean) {
        if (!allowed || state.get() != State(session, true) ||
            worker.isShutdown ||
            LearnedAddresses.parse(value) == null) return
        // The epoch is read on the calling thread and checked again before publishing, so a store
        // epoch change in between hides this result.
        val epoch = AddressLearningStore.epoch
        worker.execute {
            val rows = runCatching {
                // This lambda is true only while this session is current and freshly loaded
                // settings still allow address learning.
                addresses.observe(value, epoch) {
                    val current = state.get()
                    current == State(session, true) && allowsAddressLearning(store.load())
                }
            }.getOrNull() ?: return@execute
            // The revision is read after the observe call returns, and the post publishes only if
            // it is still the store's revision.
            val revision = AddressLearningStore.revision
            // Publishing stops if the settings cannot be read or no longer allow address learning.
            val settings = runCatching { store.load() }.getOrNull() ?: return@execute
            if (!allowsAddressLearning(settings)) return@execute
            main.post {
                if (state.get() == State(session, true) && epoch == AddressLearningStore.epoch &&
                    revision == AddressLearningStore.revision) {
                    addressRows = rows; addressEpoch = epoch
                    addressRevision = revision
                    onAddressesChanged(session)
                }
            }
        }
    }

    private fun allowsAddressLearning(settings: AppSettings) =
        settings.options.learning && settings.options.learnAddresses && !settings.options.privateMode

    /**
     * Only a real state change bumps the generation and drops a waiting address load; repeating
     * the same call leaves pending work alone. Disallowing also drops queued word tasks and the
     * cache, while a running task finishes and its post fails the state check.
     */
    fun updateSession(session: Long, allowed: Boolean) {
        val next = State(session, allowed)
        if (state.getAndSet(next) != next) {
            addressGeneration++
            addressRequest = null
            addressWorker.queue.clear()
        }
        if (!allowed) {
            worker.queue.clear()
            addressRows = emptyList(); addressEpoch = -1L
        }
    }

    fun observe(
        session: Long, token: String, language: String, optedIn: Boolean,
        policy: SessionPolicy, hints: PredictionFieldHints, rejected: Boolean = false,
        previousWord: String? = null, explicitLiteral: Boolean = false
    ) {
        // The session and eligibility checks run on the caller's thread, so ineligible tokens
        // never reach the queue.
        if (state.get() != State(session, true) || worker.isShutdown) return
        val eligible = PersonalLearning.eligible(
            token, language, optedIn, policy, hints, rejected
        ) ?: return
        val epoch = AdaptiveLearningStore.epoch
        worker.execute {
            // Checked again because a queued task may start after the session has changed.
            if (state.get() != State(session, true)) return@execute
            val current = runCatching {
                adaptive.observe(
                    eligible.word, previousWord, eligible.language, epoch,
                    explicitLiteral
                ) {
                    state.get() == State(session, true) &&
                        with(store.load()) {
                            options.learning && !options.privateMode
                        }
                }
                // The loaded settings supply personalWords for the callback; if either call
                // throws, the result is null and nothing is posted.
                store.load()
            }.getOrNull() ?: return@execute
            main.post {
                if (state.get() == State(session, true) &&
                    epoch == AdaptiveLearningStore.epoch) {
                    onWordsChanged(session, current.personalWords)
                }
            }
        }
    }

    /** Records that an original word was replaced by another. */
    fun reject(
        session: Long, original: String, replacement: String, language: String,
        optedIn: Boolean, policy: SessionPolicy, hints: PredictionFieldHints
    ) {
        // Both words must be eligible; if either is rejected, nothing is recorded.
        if (state.get() != State(session, true) || worker.isShutdown) return
        val from = PersonalLearning.eligible(
            original, language, optedIn, policy, hints
        ) ?: return
        val to = PersonalLearning.eligible(
            replacement, language, optedIn, policy, hints
        ) ?: return
        val epoch = AdaptiveLearningStore.epoch
        worker.execute {
            if (state.get() != State(session, true)) return@execute
            runCatching {
                adaptive.reject(
                    from.word, to.word, from.language, epoch
                ) {
                    state.get() == State(session, true) &&
                        with(store.load()) {
                            options.learning && !options.privateMode
                        }
                }
                store.load()
            }.getOrNull()?.let { current ->
                main.post {
                    if (state.get() == State(session, true) &&
                        epoch == AdaptiveLearningStore.epoch) {
                        onWordsChanged(session, current.personalWords)
                    }
                }
            }
        }
    }

    /**
     * The state is reset first, so a running task and any posts already queued on the main looper
     * fail their session checks; shutdownNow also interrupts the running threads.
     */
    fun close() {
        state.set(State(-1L, false)); worker.queue.clear(); worker.shutdownNow()
        addressRequest = null; addressWorker.shutdownNow()
        addressRows = emptyList()
    }
}
