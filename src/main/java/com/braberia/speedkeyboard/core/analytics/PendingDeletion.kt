/*
 * A queued deletion: installation id, request day and an attempt count starting at zero.
 */
package com.braberia.speedkeyboard.core.analytics

import java.time.LocalDate

data class PendingDeletion(
    val installationId: String,
    val requestedDay: LocalDate,
    val attempts: Int = 0,
)
