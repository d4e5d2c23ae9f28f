/*
 * Sends analytics one request per call. Each step first tries one pending installation deletion
 * and otherwise one daily upload, and records the outcome in both the engine and a per-request
 * retry map. The map is keyed "delete:<id>" for deletions and "<id>:<day>:<channel>" for uploads.
 * It is saved through persist before each network call, so a reserved attempt is recorded before
 * the request goes out. step returns true only after a request was sent; every other path returns
 * false.
 */
package com.braberia.speedkeyboard.core.analytics

/** Single-flight queue for queued upload and deletion requests. */
class AnalyticsBatchDispatcher(
    private val engine: AnalyticsEngine,
    private val transport: AnalyticsTransport,
    private val nowMillis: () -> Long,
    private val allowed: () -> Boolean,
    private val persist: (AnalyticsDeliveryState) -> Boolean,
    initialState: AnalyticsDeliveryState = AnalyticsDeliveryState(),
    private val enabled: Boolean = false
) {
    companion object {
        const val DAILY_PATH = "/wp-json/speed-keyboard-mobile/v1/analytics/daily"
        const val DELETE_PATH = "/wp-json/speed-keyboard-mobile/v1/analytics/installation"
        const val MAX_ATTEMPTS = 3
    }

    /**
     * Copies the caller's map so later changes to it do not reach this dispatcher.
     */
    private var state = initialState.copy(retries = initialState.retries.toMap())
    fun snapshot() = state.copy(retries = state.retries.toMap())

    @Synchronized
    fun retryDeletions(): Boolean {
        val old = state
        // Kept so the attempt reset below can be undone if saving fails.
        val oldDeletions = engine.snapshot().pendingDeletions
        engine.retryPendingDeletions()
        state = state.copy(
            retries = state.retries.filterKeys { !it.startsWith("delete:") }
        )
        // If persist returns false or throws, both the engine's attempt counts and the retry map
        // are rolled back and false is returned.
        if (runCatching { persist(snapshot()) }.getOrDefault(false)) return true
        engine.restoreDeletionAttempts(oldDeletions)
        state = old
        return false
    }

    @Synchronized
    fun step(): Boolean {
        if (!enabled) return false
        engine.discardExhaustedDeletions()
        val live = engine.pendingUploads()
        val deletionKeys = engine.snapshot().pendingDeletions
            .mapTo(mutableSetOf()) { "delete:${it.installationId}" }
        val keys = live.mapTo(mutableSetOf(), ::key) + deletionKeys
        // Drops retry records whose request is no longer pending, such as acknowledged days or
        // finished deletions.
        state = state.copy(retries = state.retries.filterKeys { it in keys })

        // Deletions take priority over uploads, and at most one request is made per step.
        engine.snapshot().pendingDeletions
            .firstOrNull { it.attempts < MAX_ATTEMPTS && ready("delete:${it.installationId}") }?.let { item ->
                val active = engine.beginDeletionAttempt(item.installationId) ?: return false
                val deletionKey = "delete:${active.installationId}"
                reserve(deletionKey)
                // The engine has already raised its attempt count, so a failed save here still
                // uses up one deletion attempt.
                if (!persist(snapshot())) return false
                val reply = runCatching { transport.deleteInstallation(active.toJson()) }.getOrNull()
                val deleted = reply?.status == 200 && reply.erased
                // A 400 or 410 reply ends retries for this deletion; any other failure keeps the
                // reserved backoff.
                val terminal = reply?.status == 400 || reply?.status == 410
                engine.finishDeletionAttempt(active, deleted, terminal)
                if (deleted) state = state.copy(retries = state.retries - deletionKey)
                else if (terminal) {
                    state = state.copy(
                        retries = state.retries + (
                            deletionKey to state.retries.getValue(deletionKey).copy(terminal = true)
                        )
                    )
                }
                // The result of this save is not checked; the request has already been made.
                persist(snapshot())
                return true
            }

        val upload = live.firstOrNull { ready(key(it)) } ?: return false
        if (!allowed() || !engine.isCurrent(upload.token)) return false
        val uploadKey = key(upload)
        reserve(uploadKey)
        if (!persist(snapshot())) return false
        // Checked again after the save because consent or the token may have changed while
        // persisting.
        if (!allowed() || !engine.isCurrent(upload.token)) return false
        val reply = runCatching { transport.postDaily(upload.payload.toJson()) }.getOrNull()
        // Only a 202 that is accepted and echoes the same day counts as delivered.
        if (
            reply?.status == 202 &&
            reply.accepted &&
            reply.reportDay == upload.payload.day.toString()
        ) {
            if (engine.acknowledge(upload)) state = state.copy(retries = state.retries - uploadKey)
        } else if (reply?.status == 410 && reply.errorCode == "analytics_erased") {
            engine.retireErasedInstallation(upload.token)
            state = state.copy(
                retries = state.retries.filterKeys {
                    !it.startsWith("${upload.token.installationId}:")
                }
            )
        } else if (reply?.status == 400 || reply?.status == 410) {
            state = state.copy(
                retries = state.retries + (uploadKey to state.retries.getValue(uploadKey).copy(terminal = true))
            )
        }
        persist(snapshot())
        return true
    }

    private fun key(u: PendingUpload) =
        "${u.token.installationId}:${u.payload.day}:${u.payload.channel.wireName}"

    /**
     * A key with no record is ready. For example, after a first attempt at t=0 the next one is
     * allowed from t=60000.
     */
    private fun ready(key: String): Boolean = state.retries[key]
        ?.let { !it.terminal && it.attempts < MAX_ATTEMPTS && nowMillis() >= it.nextAtMillis }
        ?: true

    private fun reserve(key: String) {
        val attempts = (state.retries[key]?.attempts ?: 0) + 1
        // Attempt 1 waits 1 minute, attempt 2 waits 5 minutes, and attempt 3 waits 30 minutes and
        // is marked terminal, so a key gets at most three requests.
        val delay = when (attempts) {
            1 -> 60_000L
            2 -> 300_000L
            else -> 1_800_000L
        }
        state = state.copy(
            retries = state.retries + (
                key to AnalyticsRetry(
                    attempts,
                    nowMillis() + delay,
                    attempts >= MAX_ATTEMPTS
                )
            )
        )
    }
}
