/*
 * Token with its editor generation, profile and query generation, echoed in results.
 */
package com.braberia.speedkeyboard.core.prediction

data class PredictionIdentity(
    val editorGeneration: Long,
    val profileId: String,
    val queryGeneration: Long,
    val token: String,
)
