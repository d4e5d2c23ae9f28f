/*
 * Callback-based store billing contract: connect, query offers for catalog products, launch or
 * restore purchases, then close; each outcome arrives as a BillingResult.
 */
package com.braberia.speedkeyboard.core.commerce

interface BillingGateway {
    val provider: BillingProvider
    fun connect(callback: (BillingResult<Unit>) -> Unit)
    fun queryOffers(products: List<CatalogProduct>, callback: (BillingResult<List<StoreOffer>>) -> Unit)
    fun launch(offer: StoreOffer, binding: StoreAccountBinding, callback: (BillingResult<List<StorePurchase>>) -> Unit)
    fun restore(callback: (BillingResult<List<StorePurchase>>) -> Unit)
    fun close()
}
