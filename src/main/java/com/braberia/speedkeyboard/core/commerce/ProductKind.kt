/*
 * Classifies catalog products; only the AI subscription kind exists.
 */
package com.braberia.speedkeyboard.core.commerce

enum class ProductKind {
    AI_SUBSCRIPTION
}
