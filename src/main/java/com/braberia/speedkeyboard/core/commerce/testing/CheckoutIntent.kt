package com.braberia.speedkeyboard.core.commerce.testing

/** A journaled checkout that is not resolved yet; provider is a TestCheckoutCoordinator.Provider name. */
data class CheckoutIntent(val account: String, val plan: String, val provider: String, val key: String, val order: String?) {
    override fun toString(): String = "CheckoutIntent(redacted)"
}
