/*
 * Bundles what a purchase check needs; toString hides all fields, purchase token included, from
 * logs.
 */
package com.braberia.speedkeyboard.core.commerce

class PurchaseVerification(
    val provider: BillingProvider,
    val applicationId: String,
    val product: CatalogProduct,
    val accountBinding: StoreAccountBinding,
    val purchaseToken: String
) {
    override fun toString(): String = "PurchaseVerification(redacted)"
}
