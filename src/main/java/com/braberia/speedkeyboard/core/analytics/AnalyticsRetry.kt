/*
 * Retry record whose count, next time and terminal flag start at zero or false.
 */
package com.braberia.speedkeyboard.core.analytics

data class AnalyticsRetry(
    val attempts: Int = 0,
    val nextAtMillis: Long = 0L,
    val terminal: Boolean = false,
)
