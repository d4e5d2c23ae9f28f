package com.braberia.speedkeyboard.core.commerce

/** A purchase as the store reports it; nothing is granted until it is verified. */
class StorePurchase(
    val productId: String,
    val purchaseToken: String,
    val pending: Boolean,
    val acknowledged: Boolean,
    val accountBinding: StoreAccountBinding?
) {
    override fun toString(): String = "StorePurchase(redacted)"
}
