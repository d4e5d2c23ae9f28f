/*
 * Identifies which store backend a gateway or purchase verification belongs to.
 */
package com.braberia.speedkeyboard.core.commerce

enum class BillingProvider {
    GOOGLE_PLAY
}
