/*
 * Pairs a usage payload with the ConsentToken it is sent under.
 */
package com.braberia.speedkeyboard.core.analytics

data class PendingUpload(
    val token: ConsentToken,
    val payload: UsagePayload
)
