/*
 * Holds a session-bound, non-granting account preview behind synchronized methods. `bindSession`
 * stores a reference that matches the pattern. `beginRefresh` drops the current snapshot and
 * issues a ticket. `complete` accepts only the latest ticket and builds a `Snapshot` only when
 * every response field equals its fixed expected value; otherwise the status stays UNAVAILABLE.
 * Snapshots that have been handed out and are later invalidated report UNKNOWN evidence.
 */
package com.braberia.speedkeyboard.core

/** Redacted cloud account evidence. It never grants local capabilities. */
class PlatformAccountPreview {
    enum class Status { SIGNED_OUT, IDLE, REFRESHING, UNAVAILABLE, READY }

    class Snapshot internal constructor(
        private val receivedEvidence: ProFeaturePolicy.ProEvidence,
    ) {
        /**
         * It is volatile so that holders reading outside the lock see invalidation.
         */
        @Volatile
        var isCurrent = true
            private set
        val proEvidence: ProFeaturePolicy.ProEvidence
            get() = if (isCurrent) receivedEvidence else ProFeaturePolicy.ProEvidence.UNKNOWN
        val validity = "current_response_only"
        /**
         * This and `aiDispatchAuthorized` are never set inside `Snapshot`, so they always read
         * false.
         */
        var productionEnforcement = false
            private set
        var aiDispatchAuthorized = false
            private set

        fun classification(featureId: String): ProFeaturePolicy.Classification =
            ProFeaturePolicy.classify(featureId, proEvidence)

        internal fun invalidate() {
            isCurrent = false
        }

        override fun toString(): String = "AccountPreviewSnapshot(non_granting)"
    }

    class RefreshTicket {
        override fun toString(): String = "AccountRefreshTicket(redacted)"
    }

    private var accountReference: String? = null
    private var current: Snapshot? = null
    private var pending: RefreshTicket? = null
    private var status = Status.SIGNED_OUT

    @Synchronized
    fun bindSession(reference: String?): Boolean {
        // State is cleared first, so a rejected reference leaves the preview signed out.
        accountReference = null; pending = null
        current?.invalidate(); current = null; status = Status.SIGNED_OUT
        // A reference must be 16 to 128 letters, digits, underscores or hyphens.
        if (reference == null || !ACCOUNT_REFERENCE.matches(reference)) return false
        accountReference = reference
        status = Status.IDLE
        return true
    }

    @Synchronized fun signOut() {
        bindSession(null)
    }

    @Synchronized
    fun beginRefresh(): RefreshTicket? {
        if (accountReference == null) return null
        current?.invalidate(); current = null; status = Status.REFRESHING
        return RefreshTicket().also { pending = it }
    }

    @Synchronized
    fun complete(ticket: RefreshTicket, response: AccountPreviewResponse?): Boolean {
        // Identity comparison rejects tickets superseded by a newer `beginRefresh` or cleared by a
        // rebind, and returns false without touching state.
        if (pending !== ticket || accountReference == null) return false
        pending = null
        current?.invalidate(); current = null; status = Status.UNAVAILABLE
        // A null response, which is what `fail` passes, consumes the ticket and leaves the status
        // UNAVAILABLE.
        if (response == null) return true
        // Any mismatch still returns true, meaning the ticket was consumed, but no snapshot is
        // produced.
        if (
            response.schemaVersion != 1 ||
            response.policyVersion != "2026-11-04.2" ||
            response.scope != PILOT_SCOPE ||
            response.accountReference != accountReference ||
            !response.mobileIdentityVerified ||
            response.productionEnforcement ||
            response.aiDispatchAuthorized ||
            response.validity != "current_response_only" ||
            response.creditStatus != "unavailable" ||
            response.walletScope != "none" ||
            response.proSource != "engine_entitlement_rows"
        ) return true
        val evidence = when (response.proState) {
            "active" -> ProFeaturePolicy.ProEvidence.ACTIVE
            "unknown" -> ProFeaturePolicy.ProEvidence.UNKNOWN
            "inactive" -> ProFeaturePolicy.ProEvidence.INACTIVE
            "revoked" -> ProFeaturePolicy.ProEvidence.REVOKED
            else -> return true
        }
        current = Snapshot(evidence)
        status = Status.READY
        return true
    }

    @Synchronized fun fail(ticket: RefreshTicket): Boolean = complete(ticket, null)
    @Synchronized fun status(): Status = status
    @Synchronized fun snapshot(): Snapshot? = current
    override fun toString(): String = "PlatformAccountPreview(non_granting, redacted)"

    companion object {
        private val ACCOUNT_REFERENCE = Regex("[A-Za-z0-9_-]{16,128}")
        const val PILOT_SCOPE = "mobile_account_private_pilot"
        const val SCHEMA_VERSION = 1
    }
}
