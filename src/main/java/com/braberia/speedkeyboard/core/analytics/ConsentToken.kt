/*
 * Pairs a generation number with an installation id.
 */
package com.braberia.speedkeyboard.core.analytics

data class ConsentToken(
    val generation: Long,
    val installationId: String,
)
