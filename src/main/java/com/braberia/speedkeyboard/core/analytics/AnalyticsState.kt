/*
 * Analytics snapshot: consent, an optional installation id, a generation counter, one usage entry
 * per day and queued deletions.
 */
package com.braberia.speedkeyboard.core.analytics

import java.time.LocalDate

data class AnalyticsState(
    val consent: Boolean = false,
    val installationId: String? = null,
    val firstOpenPending: Boolean = false,
    val generation: Long = 0L,
    val days: Map<LocalDate, DailyUsage> = emptyMap(),
    val pendingDeletions: List<PendingDeletion> = emptyList(),
)
