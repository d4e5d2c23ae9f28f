package com.braberia.speedkeyboard.core.commerce

/** A store's offer for a catalog product, as the store formats its price. */
data class StoreOffer(val product: CatalogProduct, val offerToken: String, val formattedPrice: String) {
    override fun toString(): String = "StoreOffer(${product.id}, $formattedPrice)"
}
