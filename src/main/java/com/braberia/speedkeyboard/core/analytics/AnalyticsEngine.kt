/*
 * Keeps consent-gated daily usage records and an outbox of installation deletion requests in one
 * AnalyticsState value that is replaced on each change. Opting in creates a random installation id
 * and bumps a generation number; a ConsentToken pairs the two. Recording, uploading and
 * acknowledging reject a token that no longer matches, so work begun before an opt-out or a new
 * opt-in is dropped. Days outside today and the seven UTC days before it are pruned on most calls.
 * Opting out queues the old id as a PendingDeletion, whose attempts are counted through
 * begin/finishDeletionAttempt.
 */
package com.braberia.speedkeyboard.core.analytics

import java.time.Clock
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID

/** Accepts dotted numeric versions of 1 to 40 characters, optionally with a "-preview" suffix. */
fun validAnalyticsVersion(version: String): Boolean =
    version.length in 1..40 &&
        Regex("[0-9]+(?:\\.[0-9]+)+(?:-preview(?:\\.[0-9]+)?)?").matches(version)

/** True only for a canonical, lower-case, random (version 4, IETF variant) UUID. */
internal fun validId(id: String): Boolean = runCatching {
    val parsed = UUID.fromString(id)
    // fromString also accepts upper-case input, so the round trip requires the exact lower-case
    // canonical text; variant 2 is the IETF layout.
    parsed.toString() == id && parsed.version() == 4 && parsed.variant() == 2
}.getOrDefault(false)

/** Quotes a value as a JSON string literal. */
internal fun quote(value: String): String = buildString {
    append('"')
    value.forEach { ch ->
        when (ch) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            else -> if (ch < ' ') append("\\u%04x".format(ch.code)) else append(ch)
        }
    }
    append('"')
}

class AnalyticsEngine(
    private val clock: Clock = Clock.systemUTC(),
    private val idFactory: () -> String = { UUID.randomUUID().toString() },
    initialState: AnalyticsState = AnalyticsState(),
    private val appVersion: String = "0.0.0",
    private val channel: AnalyticsChannel = AnalyticsChannel.PREVIEW
) {
    companion object {
        const val PRIOR_DAYS = 7
        /**
         * Opting in is blocked once this many deletions are queued.
         */
        const val MAX_PENDING_DELETIONS = 8
        const val MAX_DELETION_ATTEMPTS = 3
    }

    // Rejects a stored state that breaks the engine's rules. Up to nine queued deletions are
    // allowed without consent, because an opt-out can add one to the eight that opting in permits.
    // With consent the limit is eight, and the current id must not also be queued for deletion.
    // Ids must be unique and valid, and attempts must be 0 to 3.
    init {
        val consentEnabled = initialState.consent
        val installationId = initialState.installationId
        require(initialState.generation >= 0)
        require(installationId == null || validId(installationId))
        require(!consentEnabled || installationId != null)
        require(validAnalyticsVersion(appVersion))
        require(initialState.days.values.all { validAnalyticsVersion(it.appVersion) })
        require(initialState.pendingDeletions.size <= MAX_PENDING_DELETIONS + 1)
        require(
            !consentEnabled ||
                initialState.pendingDeletions.size <= MAX_PENDING_DELETIONS
        )
        require(
            initialState.pendingDeletions
                .map(PendingDeletion::installationId)
                .distinct()
                .size == initialState.pendingDeletions.size
        )
        require(
            !consentEnabled ||
                initialState.pendingDeletions.all { it.installationId != installationId }
        )
        require(
            initialState.pendingDeletions.all {
                validId(it.installationId) && it.attempts in 0..MAX_DELETION_ATTEMPTS
            }
        )
    }

    // Only the consent flag, generation and deletion outbox carry over from a state without
    // consent.
    private var state = if (initialState.consent) {
        initialState.copyState()
    } else {
        // Without consent, no identifier or usage data is kept.
        initialState.copy(
            installationId = null,
            firstOpenPending = false,
            days = emptyMap()
        )
    }

    // Must follow the state initializer, since prune reads state.
    init {
        prune()
    }

    private fun today() =
        LocalDate.now(clock.withZone(ZoneOffset.UTC))

    // Copies collections so callers never share them, and trims acknowledged events to those still
    // recorded.
    private fun AnalyticsState.copyState(): AnalyticsState =
        copy(
            days = days.mapValues { (_, usage) ->
                usage.copy(
                    events = usage.events.toSet(),
                    acknowledged = usage.acknowledged intersect usage.events
                )
            }.toMap(),
            pendingDeletions = pendingDeletions.toList()
        )

    private fun AnalyticsState.nextGeneration(): Long {
        // Throws rather than wrapping to a negative generation.
        check(generation < Long.MAX_VALUE)
        return generation + 1
    }

    private fun prune() {
        val today = today()
        // The window is eight days inclusive: with today as day D, days D-7 through D are kept,
        // and future days are dropped as well.
        val earliest = today.minusDays(PRIOR_DAYS.toLong())
        state = state.copy(
            days = state.days.filterKeys { !it.isBefore(earliest) && !it.isAfter(today) }
        )
    }

    @Synchronized
    fun snapshot(): AnalyticsState {
        prune()
        return state.copyState()
    }

    @Synchronized
    fun token(): ConsentToken? =
        if (state.consent) state.installationId?.let {
            ConsentToken(state.generation, it)
        } else {
            null
        }

    @Synchronized
    fun isCurrent(token: ConsentToken): Boolean =
        state.consent &&
            token.generation == state.generation &&
            token.installationId == state.installationId

    @Synchronized
    fun canOptIn(): Boolean =
        state.consent || state.pendingDeletions.size < MAX_PENDING_DELETIONS

    @Synchronized
    fun deletionStatus(): DeletionOutboxStatus {
        // Deletions that have used all three attempts, or were marked terminal, count as failed.
        val retryable = state.pendingDeletions.count { it.attempts < MAX_DELETION_ATTEMPTS }
        return DeletionOutboxStatus(
            pending = retryable,
            failed = state.pendingDeletions.size - retryable
        )
    }

    @Synchronized
    fun retryPendingDeletions() {
        state = state.copy(
            pendingDeletions = state.pendingDeletions.map { it.copy(attempts = 0) }
        )
    }

    @Synchronized
    internal fun restoreDeletionAttempts(previous: List<PendingDeletion>) {
        // Takes the larger count per id, which undoes a reset from retryPendingDeletions. Entries
        // absent from previous keep their current count.
        val attemptsById = previous.associate { it.installationId to it.attempts }
        state = state.copy(
            pendingDeletions = state.pendingDeletions.map { deletion ->
                deletion.copy(
                    attempts = maxOf(
                        deletion.attempts,
                        attemptsById[deletion.installationId] ?: deletion.attempts
                    )
                )
            }
        )
    }

    @Synchronized
    fun optIn(): ConsentToken {
        // Calling optIn again while consenting returns the same token and does not create a new
        // id.
        token()?.let { return it }
        check(canOptIn()) {
            "Deletion requests must be resolved before enabling statistics again"
        }
        val installationId = idFactory()
        require(validId(installationId))
        require(state.pendingDeletions.none { it.installationId == installationId })
        // The new generation invalidates every earlier token, and any leftover usage days are
        // discarded.
        state = state.copy(
            consent = true,
            installationId = installationId,
            firstOpenPending = true,
            generation = state.nextGeneration(),
            days = emptyMap()
        )
        return token()!!
    }

    @Synchronized
    fun optOut() {
        // Does nothing without consent, so repeated calls queue nothing.
        if (!state.consent) return
        prune()
        val installationId = state.installationId
        val deleted = installationId?.let {
            PendingDeletion(it, today())
        }
        // Every field except generation and the outbox is rebuilt from AnalyticsState defaults.
        // distinctBy keeps the first entry, so an already queued entry for the same id keeps its
        // attempt count.
        state = AnalyticsState(
            generation = state.nextGeneration(),
            pendingDeletions = (
                state.pendingDeletions + listOfNotNull(deleted)
                ).distinctBy(PendingDeletion::installationId)
        )
    }

    @Synchronized
    fun retireErasedInstallation(token: ConsentToken): Boolean {
        if (!isCurrent(token)) return false
        prune()
        val generation = state.nextGeneration()
        // The server already erased this id, so any queued deletion for it is dropped instead of
        // being sent again.
        val remaining = state.pendingDeletions.filterNot {
            it.installationId == token.installationId
        }
        state = AnalyticsState(generation = generation, pendingDeletions = remaining)
        return true
    }

    @Synchronized
    fun onAppLaunch(
        token: ConsentToken? = token(),
        capturedDay: LocalDate = today()
    ): Boolean {
        if (token == null || !isCurrent(token) || !validDay(capturedDay)) return false
        // FIRST_OPEN is sent once per opt-in. The flag is cleared before add, so it stays cleared
        // even if add rejects the event.
        if (!state.firstOpenPending) return false
        state = state.copy(firstOpenPending = false)
        return add(UsageEvent.FIRST_OPEN, token, capturedDay)
    }

    @Synchronized
    fun record(
        event: UsageEvent,
        token: ConsentToken? = token(),
        capturedDay: LocalDate = today()
    ): Boolean =
        if (event == UsageEvent.FIRST_OPEN || token == null) {
            false
        } else {
            add(event, token, capturedDay)
        }

    private fun validDay(day: LocalDate): Boolean {
        val today = today()
        return !day.isAfter(today) && !day.isBefore(today.minusDays(PRIOR_DAYS.toLong()))
    }

    private fun add(
        event: UsageEvent,
        token: ConsentToken,
        day: LocalDate
    ): Boolean {
        if (!isCurrent(token) || !validDay(day)) return false
        prune()
        // A new day takes the current version and channel, so a day keeps the values of its first
        // event.
        val existing = state.days[day] ?: DailyUsage(appVersion = appVersion, channel = channel)
        // Each event is stored at most once per day; a repeat returns false.
        if (event in existing.events) return false
        state = state.copy(
            days = state.days + (day to existing.copy(events = existing.events + event))
        )
        return true
    }

    @Synchronized
    fun pendingUploads(): List<PendingUpload> {
        val token = token() ?: return emptyList()
        prune()
        // Ordered oldest day first. Each upload carries all of that day's events, not just the
        // unacknowledged ones.
        return state.days.toSortedMap()
            .filterValues { it.events != it.acknowledged }
            .map { (day, usage) ->
                PendingUpload(
                    token = token,
                    payload = UsagePayload(
                        installationId = token.installationId,
                        day = day,
                        channel = usage.channel,
                        appVersion = usage.appVersion,
                        events = usage.events.toSet()
                    )
                )
            }
    }

    @Synchronized
    fun acknowledge(upload: PendingUpload): Boolean {
        if (!isCurrent(upload.token) ||
            upload.payload.installationId != upload.token.installationId
        ) {
            return false
        }
        prune()
        // Returns false if the day has been pruned since the upload was built.
        val existing = state.days[upload.payload.day] ?: return false
        state = state.copy(
            days = state.days + (
                upload.payload.day to existing.copy(
                    acknowledged = existing.acknowledged +
                        (upload.payload.events intersect existing.events)
                    )
                )
        )
        return true
    }

    // Only days outside the retention window are dropped; deletion requests are kept.
    @Synchronized
    fun discardExhaustedDeletions() {
        prune()
    }

    // With an id, only that installation's deletion is attempted; otherwise the
    // first one with attempts left is taken.
    @Synchronized
    fun beginDeletionAttempt(installationId: String? = null): DeletionAttempt? {
        prune()
        val deletion = state.pendingDeletions.firstOrNull {
            it.attempts < MAX_DELETION_ATTEMPTS &&
                (installationId == null || it.installationId == installationId)
        } ?: return null
        // The count is raised before the request. The new count becomes the attempt number that
        // finishDeletionAttempt must match.
        val next = deletion.copy(attempts = deletion.attempts + 1)
        state = state.copy(
            pendingDeletions = state.pendingDeletions.map {
                if (it.installationId == deletion.installationId) next else it
            }
        )
        return DeletionAttempt(
            installationId = next.installationId,
            attempt = next.attempts
        )
    }

    @Synchronized
    fun finishDeletionAttempt(
        attempt: DeletionAttempt,
        successful: Boolean,
        terminal: Boolean = false
    ): Boolean {
        val deletion = state.pendingDeletions.firstOrNull {
            it.installationId == attempt.installationId
        } ?: return false
        // A mismatch means the entry changed after this attempt began, for example through
        // retryPendingDeletions, so the result is ignored.
        if (deletion.attempts != attempt.attempt) return false
        state = state.copy(
            pendingDeletions = when {
                successful -> state.pendingDeletions.filterNot {
                    it.installationId == deletion.installationId
                }
                // A terminal reply sets attempts to the maximum, so the entry is never begun again
                // and counts as failed in deletionStatus.
                terminal -> state.pendingDeletions.map {
                    if (it.installationId == deletion.installationId) {
                        it.copy(attempts = MAX_DELETION_ATTEMPTS)
                    } else {
                        it
                    }
                }
                else -> state.pendingDeletions
            }
        )
        return true
    }
}
