/*
 * Holds the dispatcher's retry records, keyed by upload or deletion request.
 */
package com.braberia.speedkeyboard.core.analytics

data class AnalyticsDeliveryState(val retries: Map<String, AnalyticsRetry> = emptyMap())
