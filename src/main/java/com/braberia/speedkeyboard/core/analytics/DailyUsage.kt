/*
 * One day's usage: recorded and acknowledged event sets, app version and channel.
 */
package com.braberia.speedkeyboard.core.analytics

data class DailyUsage(
    val events: Set<UsageEvent> = emptySet(),
    val acknowledged: Set<UsageEvent> = emptySet(),
    val appVersion: String = "0.0.0",
    val channel: AnalyticsChannel = AnalyticsChannel.PREVIEW,
)
