/*
 * Outcome of handling a store purchase: ignore it, wait while pending, or verify.
 */
package com.braberia.speedkeyboard.core.commerce

sealed class PurchaseDisposition {
    object Ignored : PurchaseDisposition()
    object Pending : PurchaseDisposition()
    data class Verify(val request: PurchaseVerification) : PurchaseDisposition()
}
