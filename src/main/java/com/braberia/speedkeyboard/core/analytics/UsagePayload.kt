/*
 * Holds one installation's usage for one day, checked on construction, and writes it as JSON with
 * a fixed schema.
 */
package com.braberia.speedkeyboard.core.analytics

import java.time.LocalDate

data class UsagePayload(
    val installationId: String,
    val day: LocalDate,
    val channel: AnalyticsChannel,
    val appVersion: String,
    val events: Set<UsageEvent>
) {
    init {
        require(validId(installationId))
        // LocalDate prints yyyy-MM-dd only for years 0000 to 9999, so other years fail here.
        require(day.toString().matches(Regex("""\d{4}-\d{2}-\d{2}"""))) // local calendar date
        require(validAnalyticsVersion(appVersion)); require(events.isNotEmpty())
    }

    fun toJson(): String {
        // Events follow UsageEvent declaration order, not set order, so equal sets give identical
        // JSON.
        return """{"schema_version":1,"consent_version":"usage-v1","installation_id":${quote(
            installationId
        )},"day":${quote(
            day.toString()
        )},"channel":${quote(channel.wireName)},"app_version":${quote(appVersion)},"events":[${UsageEvent.values()
            .filter { events.contains(it) }.joinToString(",") { quote(it.wireName) }}]}"""
    }
}
