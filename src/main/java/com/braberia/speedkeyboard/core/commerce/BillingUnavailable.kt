/*
 * Reasons a billing call reports Unavailable instead of a ready value.
 */
package com.braberia.speedkeyboard.core.commerce

enum class BillingUnavailable { NOT_CONFIGURED, DISCONNECTED, SERVICE_ERROR }
