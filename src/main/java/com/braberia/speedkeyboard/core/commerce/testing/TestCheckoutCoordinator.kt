/*
 * Drives a test-environment checkout as a state machine that does no provider or browser work
 * itself. Each public step returns an Effect carrying a Ticket. The caller performs that effect,
 * optionally through runPermitted, and feeds the result back through created, checked or
 * recovered. An account's outstanding intent is written to the CheckoutJournal before any effect
 * that could reach a provider is handed out. The intent is reloaded at construction, so an
 * interrupted checkout resumes in RECONCILIATION_REQUIRED. Tickets carry the generation that
 * bindAccount bumps, so results from a previous account or a superseded step are dropped.
 */
package com.braberia.speedkeyboard.core.commerce.testing

import java.net.URI

class TestCheckoutCoordinator(
    allowedCheckoutOrigins: Set<String>,
    private val journal: CheckoutJournal,
) {
    private val origins = allowedCheckoutOrigins.map { origin(it, true) ?: throw IllegalArgumentException("Invalid allowed HTTPS origin") }
        .toSet()
    /**
     * Incremented only by bindAccount; consume and permits reject tickets from an earlier
     * generation.
     */
    private var generation = 0L
    /**
     * Gives each ticket a distinct serial; acceptance is decided by identity with active, not by
     * this number.
     */
    private var serial = 0L
    /**
     * The one ticket whose result can be accepted; issuing a new ticket replaces it and cancel
     * clears it.
     */
    private var active: Ticket? = null
    private var account: String? = null
    /**
     * Kept through RECONCILIATION_REQUIRED so recovery can resend the same request with its
     * idempotency key.
     */
    private var request: CreateRequest? = null
    private var session: Session? = null
    private var phase = Phase.SIGNED_OUT
    /**
     * Outstanding intents keyed by account binding, mirrored to the journal by persist and capped
     * at 32 entries.
     */
    private val unresolved = mutableMapOf<String, Unresolved>()
    /**
     * Only ever set to true in this class, so one journal failure disables checkout for the
     * coordinator's lifetime.
     */
    private var storageBlocked = false

    /**
     * order stays null until the provider has returned a session for the request.
     */
    private class Unresolved(val request: CreateRequest, val order: String?)

    init {
        /**
         * An empty allow-list throws out of the constructor, whereas journal problems below only
         * block checkout.
         */
        require(origins.isNotEmpty())
        try {
            journal.claimCoordinator()
            journal.load().forEach {
                // A malformed or repeated binding throws into the catch, so the whole journal
                // counts as inconsistent. Entries already loaded stay in memory.
                require(Regex("[A-Za-z0-9_-]{16,128}").matches(it.account) && !unresolved.containsKey(it.account))
                unresolved[it.account] = Unresolved(
                    CreateRequest(it.account, it.plan, Provider.valueOf(it.provider), it.key),
                    it.order,
                )
            }
            require(unresolved.size <= 32)
        } catch (_: Exception) {
            // An unreadable or inconsistent journal blocks all checkout effects.
            storageBlocked = true
        }
    }

    /**
     * Writes the full set of intents rather than a delta, so entries removed from the map
     * disappear by omission. On failure, the caller's in-memory change stays in place but
     * storageBlocked is set.
     */
    private fun persist(): Boolean = try {
        journal.save(
            unresolved.values.map {
                CheckoutIntent(
                    it.request.accountBinding,
                    it.request.planId,
                    it.request.provider.name,
                    it.request.idempotencyKey,
                    it.order,
                )
            },
        )
        true
    } catch (_: Exception) {
        storageBlocked = true
        false
    }

    @Synchronized
    fun storageUnavailable(): Boolean = storageBlocked

    /**
     * None and RefreshAuthenticatedAccount carry no ticket and are never permitted. A ticket
     * passes only while it is undispatched, still active, from the current generation, and the
     * current request belongs to the bound account.
     */
    fun permits(effect: Effect): Boolean = synchronized(this) {
        if (storageBlocked || account == null) return false
        val ticket = when (effect) {
            is Effect.Create -> effect.ticket
            is Effect.OpenBrowser -> effect.ticket
            is Effect.QueryStatus -> effect.ticket
            is Effect.RecoverOriginal -> effect.ticket
            else -> return false
        }
        !ticket.dispatched && active === ticket &&
            ticket.generation == generation && request?.accountBinding == account
    }

    /**
     * The check, the dispatched mark and the action all run under the lock, so a ticket's action
     * runs at most once even with concurrent callers. If action throws, the ticket stays
     * dispatched and the exception propagates.
     */
    fun runPermitted(effect: Effect, action: () -> Unit): Boolean = synchronized(this) {
        if (!permits(effect)) return false
        val ticket = when (effect) {
            is Effect.Create -> effect.ticket
            is Effect.OpenBrowser -> effect.ticket
            is Effect.QueryStatus -> effect.ticket
            is Effect.RecoverOriginal -> effect.ticket
            else -> return false
        }
        // Set before action runs, so a reentrant call from inside action fails permits.
        ticket.dispatched = true
        action()
        true
    }

    @Synchronized
    fun bindAccount(binding: String?) {
        // A binding that fails the format check is handled exactly like signing out.
        val safe = binding?.takeIf { Regex("[A-Za-z0-9_-]{16,128}").matches(it) }
        // The in-flight intent is parked in the map, in memory only, so binding this account again
        // later resumes it.
        request?.let {
            if (phase in unresolvedPhases) unresolved[it.accountBinding] =
                Unresolved(it, session?.orderId)
        }
        // Bumping the generation orphans every ticket handed out earlier, so late results meant
        // for the previous account are ignored.
        generation += 1
        active = null
        request = null
        session = null
        account = safe
        val retained = safe?.let { unresolved[it] }
        request = retained?.request
        // A session rebuilt from the journal has an empty checkoutUrl; this class reads only its
        // orderId, for status queries.
        session = retained?.order?.let {
            Session(
                it,
                "",
                retained.request.accountBinding,
                retained.request.planId,
                retained.request.provider,
                "test",
            )
        }
        // For example, rebinding the same account during AWAITING_RETURN parks the intent, finds
        // it again and lands in RECONCILIATION_REQUIRED with the order id kept.
        phase = when {
            safe == null -> Phase.SIGNED_OUT
            retained != null -> Phase.RECONCILIATION_REQUIRED
            else -> Phase.IDLE
        }
    }

    @Synchronized
    fun start(planId: String, provider: Provider, idempotencyKey: String): Effect {
        val binding = account ?: return Effect.None
        // Allows at most one unresolved intent per account and 32 in total.
        if (storageBlocked || unresolved.size >= 32 || unresolved.containsKey(binding)) return Effect.None
        if (phase !in setOf(Phase.IDLE, Phase.CANCELED, Phase.FAILED, Phase.CONFIRMED)) return Effect.None
        // planId may contain dots and has 1 to 100 characters; the idempotency key uses the same
        // 16 to 128 character set as bindings.
        if (!Regex("[A-Za-z0-9_.-]{1,100}").matches(planId) || !Regex("[A-Za-z0-9_-]{16,128}").matches(idempotencyKey)) return Effect.None
        session = null
        request = CreateRequest(binding, planId, provider, idempotencyKey)
        // The intent is journaled before the create effect is handed out.
        phase = Phase.RECONCILIATION_REQUIRED
        unresolved[binding] = Unresolved(request!!, null)
        if (!persist()) return Effect.None
        phase = Phase.CREATING
        return Effect.Create(ticket(), request!!)
    }

    @Synchronized
    fun created(ticket: Ticket, result: Session?): Effect {
        // A stale, repeated or foreign ticket is ignored without changing any state.
        if (!consume(ticket) || phase != Phase.CREATING) return Effect.None
        val expected = request ?: return Effect.None
        // A null result makes binds false, so the non-null assertions below only run on a present
        // session.
        val binds = result?.environment == "test" && result.accountBinding == account &&
            result.planId == expected.planId && result.provider == expected.provider
        val url = result?.checkoutUrl
        if (!binds || !Regex("[A-Za-z0-9_-]{16,128}").matches(result!!.orderId) || url.orEmpty().length > 2048 || origin(url!!, false) !in origins) {
            phase = Phase.RECONCILIATION_REQUIRED
            return Effect.None
        }
        session = result
        phase = Phase.RECONCILIATION_REQUIRED
        // The order id is journaled before the browser opens, so a restart after this point
        // queries the order instead of creating it again.
        unresolved[expected.accountBinding] = Unresolved(expected, result.orderId)
        if (!persist()) return Effect.None
        phase = Phase.AWAITING_RETURN
        return Effect.OpenBrowser(ticket(), result.checkoutUrl)
    }

    @Synchronized
    fun returnedFromBrowser() = checkStatus()

    @Synchronized
    fun checkStatus(): Effect {
        if (storageBlocked) return Effect.None
        if (phase !in setOf(Phase.AWAITING_RETURN, Phase.PENDING, Phase.RECONCILIATION_REQUIRED)) return Effect.None
        // Without a session there is no order id to query, so the call falls through to recovering
        // the original create. That recovery only proceeds in RECONCILIATION_REQUIRED.
        val active = session ?: return recoverOriginal()
        phase = Phase.CHECKING
        return Effect.QueryStatus(ticket(), active.orderId)
    }

    @Synchronized
    fun checked(ticket: Ticket, result: Status?): Effect {
        if (!consume(ticket) || phase != Phase.CHECKING) return Effect.None
        val active = session ?: return Effect.None
        // A missing answer leaves the checkout pending, so checkStatus can be called again.
        if (result == null) {
            phase = Phase.PENDING
            return Effect.None
        }
        // A status for another environment, account or order is not trusted and forces
        // reconciliation.
        if (result.environment != "test" || result.accountBinding != account || result.orderId != active.orderId) {
            phase = Phase.RECONCILIATION_REQUIRED
            return Effect.None
        }
        phase = when (result.state) {
            PaymentState.PENDING -> Phase.PENDING
            PaymentState.CONFIRMED -> Phase.CONFIRMED
            PaymentState.CANCELED -> Phase.CANCELED
            PaymentState.FAILED -> Phase.FAILED
        }
        // Terminal states drop the account's journal entry. If that write fails, the entry is put
        // back in memory and the checkout stays unresolved.
        if (phase !in unresolvedPhases) {
            val removed = account?.let(unresolved::remove)
            if (!persist()) {
                removed?.let { unresolved[it.request.accountBinding] = it }
                phase = Phase.RECONCILIATION_REQUIRED
                return Effect.None
            }
        }
        // Reaching here with CONFIRMED means the journal entry was removed successfully.
        return if (result.state == PaymentState.CONFIRMED) Effect.RefreshAuthenticatedAccount else Effect.None
    }

    @Synchronized
    fun cancel() {
        // Clearing active voids any outstanding ticket, but an intent that may already exist at
        // the provider is kept for reconciliation rather than dropped.
        active = null
        if (request != null && phase in unresolvedPhases) {
            phase = Phase.RECONCILIATION_REQUIRED
            return
        }
        request = null
        session = null
        phase = if (account == null) Phase.SIGNED_OUT else Phase.CANCELED
    }

    @Synchronized
    fun recoverOriginal(): Effect {
        if (storageBlocked || phase != Phase.RECONCILIATION_REQUIRED) return Effect.None
        val expected = request ?: return Effect.None
        if (expected.accountBinding != account) return Effect.None
        // A known session means the order can be queried directly. Otherwise the RecoverOriginal
        // effect carries the original request unchanged, idempotency key included.
        if (session != null) return checkStatus()
        phase = Phase.RECOVERING
        return Effect.RecoverOriginal(ticket(), expected)
    }

    @Synchronized
    fun recovered(ticket: Ticket, result: Session?): Effect {
        if (!consume(ticket) || phase != Phase.RECOVERING) return Effect.None
        val expected = request ?: return Effect.None
        val binds = result?.environment == "test" && result.accountBinding == account &&
            result.planId == expected.planId && result.provider == expected.provider
        // Applies the same binding, order id and origin checks as created.
        if (!binds || !Regex("[A-Za-z0-9_-]{16,128}").matches(result!!.orderId) || result.checkoutUrl.length > 2048 || origin(result.checkoutUrl, false) !in origins) {
            phase = Phase.RECONCILIATION_REQUIRED
            return Effect.None
        }
        session = result
        phase = Phase.RECONCILIATION_REQUIRED
        unresolved[expected.accountBinding] = Unresolved(expected, result.orderId)
        if (!persist()) return Effect.None
        // Phase is RECONCILIATION_REQUIRED with a session at this point, so checkStatus issues a
        // QueryStatus immediately.
        return checkStatus()
    }

    @Synchronized
    fun phase(): Phase = phase

    /**
     * Each new ticket replaces the active one, so only the latest issued effect's result can be
     * consumed.
     */
    private fun ticket(): Ticket {
        serial += 1
        return Ticket(generation, serial).also { active = it }
    }

    // A ticket is accepted once, and only while it is the active one of the current generation.
    private fun consume(token: Ticket) = synchronized(this) {
        if (active === token && token.generation == generation) {
            active = null
            true
        } else {
            false
        }
    }

    enum class Provider { STRIPE, PAYPAL, FLUTTERWAVE, FAPSHI }
    enum class Phase { SIGNED_OUT, IDLE, CREATING, AWAITING_RETURN, CHECKING, PENDING, RECONCILIATION_REQUIRED, RECOVERING, CONFIRMED, CANCELED, FAILED }
    enum class PaymentState { PENDING, CONFIRMED, CANCELED, FAILED }

    /**
     * The public constructor fixes environment to "test", and toString keeps the fields out of
     * logs.
     */
    class CreateRequest private constructor(
        val accountBinding: String,
        val planId: String,
        val provider: Provider,
        val environment: String,
        val idempotencyKey: String,
    ) {
        constructor(accountBinding: String, planId: String, provider: Provider, idempotencyKey: String) :
            this(accountBinding, planId, provider, "test", idempotencyKey)
        override fun toString() = "TestCheckoutCreateRequest(redacted)"
    }

    /**
     * Tickets are matched by identity; runPermitted sets dispatched.
     */
    class Ticket internal constructor(internal val generation: Long, internal val serial: Long) {
        internal var dispatched: Boolean = false
        override fun toString() = "CheckoutTicket(redacted)"
    }

    class Session(
        val orderId: String,
        val checkoutUrl: String,
        val accountBinding: String,
        val planId: String,
        val provider: Provider,
        val environment: String,
    ) {
        override fun toString() = "TestCheckoutSession(redacted)"
    }

    class Status(
        val orderId: String,
        val accountBinding: String,
        val environment: String,
        val state: PaymentState,
    ) { override fun toString() = "TestCheckoutStatus(redacted)" }

    sealed class Effect {
        /**
         * Create, QueryStatus and RecoverOriginal tickets come back through created, checked and
         * recovered. The OpenBrowser ticket is only checked by permits, and the flow resumes
         * through returnedFromBrowser.
         */
        object None : Effect(); class Create(val ticket: Ticket, val request: CreateRequest) : Effect(); class OpenBrowser(val ticket: Ticket, val url: String) : Effect() { override fun toString() = "OpenCheckoutBrowser(redacted)" }; class QueryStatus(val ticket: Ticket, val orderId: String) : Effect() { override fun toString() = "QueryCheckoutStatus(redacted)" }; class RecoverOriginal(val ticket: Ticket, val request: CreateRequest) : Effect() { override fun toString() = "RecoverOriginalCheckout(redacted)" }; object RefreshAuthenticatedAccount : Effect()
    }

    companion object {
        /**
         * Phases in which a provider order may exist or be in progress; in these, cancel and
         * bindAccount keep the intent instead of discarding it.
         */
        private val unresolvedPhases = setOf(
            Phase.CREATING,
            Phase.AWAITING_RETURN,
            Phase.CHECKING,
            Phase.PENDING,
            Phase.RECONCILIATION_REQUIRED,
            Phase.RECOVERING,
        )

        private fun origin(value: String, originOnly: Boolean): String? = try {
            val uri = URI(value)
            if (uri.scheme != "https" || uri.rawUserInfo != null || uri.host.isNullOrBlank() ||
                uri.rawFragment != null || uri.port !in setOf(-1, 443) || uri.host.endsWith(".")) null else {
                if (originOnly && (!uri.rawPath.isNullOrEmpty() && uri.rawPath != "/" || uri.rawQuery != null)) null else "https://${uri.host.lowercase()}"
            }
        } catch (_: Exception) { null }
    }

    override fun toString(): String = "TestCheckoutCoordinator(redacted, non_granting)"
}
