package com.braberia.speedkeyboard.core.speech

import com.braberia.speedkeyboard.core.ai.AiAction
import com.braberia.speedkeyboard.core.ai.AiProvider

/**
 * Snapshot-based source of truth for voice preferences. Every change is written before it
 * becomes visible; if the backend write fails, a revoked snapshot remains in effect.
 */
class VoiceConsentState(private val backend: VoicePreferenceBackend) {
    private val writeLock = Any()
    /**
     * An unreadable or invalid stored snapshot falls back to a freshly constructed one.
     */
    @Volatile private var value = try {
        backend.read().apply { validate() }
    } catch (e: Throwable) {
        VoicePreferenceSnapshot()
    }
    private val listeners = LinkedHashSet<() -> Unit>()

    @Synchronized
    fun snapshot(): VoicePreferenceSnapshot = value

    @Synchronized
    fun matches(snapshot: VoicePreferenceSnapshot): Boolean = value == snapshot

    @Synchronized
    fun addListener(listener: () -> Unit): AutoCloseable {
        listeners.add(listener)
        return AutoCloseable {
            synchronized(this) { listeners.remove(listener) }
        }
    }

    fun enableCloud(provider: AiProvider, model: String): Boolean = change {
        // The revision passed here is replaced by change() with the next one.
        it.copy(VoiceEngine.CLOUD, provider, model, it.refinement, it.revision, VoiceCaptureLimits.MAX_SECONDS)
    }

    fun useOffline(): Boolean = change {
        it.copy(engine = VoiceEngine.OFFLINE, audioProvider = null, audioModel = null)
    }

    fun enableRefinement(provider: AiProvider, model: String, action: AiAction): Boolean =
        change { it.copy(refinement = VoiceRefinement(provider, model, action)) }

    fun disableRefinement(): Boolean = change { it.copy(refinement = null) }

    fun revokeAll(): Boolean = change {
        // Every field returns to its default except revision, which change() then increments.
        VoicePreferenceSnapshot(revision = it.revision)
    }

    private fun change(transform: (VoicePreferenceSnapshot) -> VoicePreferenceSnapshot): Boolean {
        // writeLock serializes whole changes including storage, while the instance lock covers
        // only the in-memory swap so readers never wait on the backend.
        synchronized(writeLock) {
            val next: VoicePreferenceSnapshot
            val notifications: List<() -> Unit>
            synchronized(this) {
                // addExact throws on revision overflow instead of wrapping; that throw, or one
                // from validate, leaves value untouched.
                val candidate = transform(value).copy(
                    revision = Math.addExact(value.revision, 1L)
                )
                candidate.validate()
                next = candidate
                // While the backend write is in flight readers must fail closed.
                value = VoicePreferenceSnapshot(revision = candidate.revision)
                // Listeners are copied under the lock and called outside it, so one may add or
                // remove listeners.
                notifications = listeners.toList()
            }
            // A thrown write counts as a failed one.
            val durable = try { backend.write(next) } catch (e: Throwable) { false }
            if (!durable) {
                // A failed durable write must not leave the previous consent enabled in memory.
                try { backend.write(value) } catch (e: Throwable) { /* best-effort rollback only */ }
            } else {
                value = next
            }
            // Listeners run after the write, so they observe the stored outcome.
            notifications.forEach { listener ->
                try { listener() } catch (e: Throwable) { /* observing UI must not alter consent */ }
            }
            return durable
        }
    }
}
