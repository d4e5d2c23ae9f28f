/*
 * Pairs a store product id with its kind for offer queries.
 */
package com.braberia.speedkeyboard.core.commerce

data class CatalogProduct(
    val id: String,
    val kind: ProductKind
)
