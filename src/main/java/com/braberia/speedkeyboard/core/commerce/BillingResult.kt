/*
 * Three-way outcome for billing calls: a value, an unavailability reason, or user cancellation.
 */
package com.braberia.speedkeyboard.core.commerce

sealed class BillingResult<out T> {
    data class Ready<T>(val value: T) : BillingResult<T>()
    data class Unavailable(val reason: BillingUnavailable) : BillingResult<Nothing>()
    object Canceled : BillingResult<Nothing>()
}
