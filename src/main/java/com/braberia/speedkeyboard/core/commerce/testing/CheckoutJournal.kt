package com.braberia.speedkeyboard.core.commerce.testing

/** Durable store of unresolved checkouts; any exception blocks checkout. */
interface CheckoutJournal {
    fun claimCoordinator()
    fun load(): List<CheckoutIntent>
    fun save(intents: List<CheckoutIntent>)
}
