/*
 * BillingGateway for Google Play that answers every call synchronously with
 * Unavailable(NOT_CONFIGURED), so callers reach their unavailable path without any store
 * connection; close does nothing.
 */
package com.braberia.speedkeyboard.core.commerce

class DisconnectedGooglePlayGateway : BillingGateway {
    override val provider: BillingProvider = BillingProvider.GOOGLE_PLAY
    /**
     * The callback runs before connect returns, so callers must not rely on it being deferred.
     */
    override fun connect(callback: (BillingResult<Unit>) -> Unit) = callback(BillingResult.Unavailable(BillingUnavailable.NOT_CONFIGURED))
    override fun queryOffers(products: List<CatalogProduct>, callback: (BillingResult<List<StoreOffer>>) -> Unit) = callback(BillingResult.Unavailable(BillingUnavailable.NOT_CONFIGURED))
    override fun launch(offer: StoreOffer, binding: StoreAccountBinding, callback: (BillingResult<List<StorePurchase>>) -> Unit) = callback(BillingResult.Unavailable(BillingUnavailable.NOT_CONFIGURED))
    override fun restore(callback: (BillingResult<List<StorePurchase>>) -> Unit) = callback(BillingResult.Unavailable(BillingUnavailable.NOT_CONFIGURED))
    override fun close() = Unit
}
