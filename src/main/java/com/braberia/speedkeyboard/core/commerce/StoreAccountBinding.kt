package com.braberia.speedkeyboard.core.commerce

/** Opaque account reference handed to the store with a purchase. */
class StoreAccountBinding(val value: String) {
    init { require(Regex("[A-Za-z0-9_-]{16,128}").matches(value)) }

    override fun toString(): String = "StoreAccountBinding(redacted)"
}
