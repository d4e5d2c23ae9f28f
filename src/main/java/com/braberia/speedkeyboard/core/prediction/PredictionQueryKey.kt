/*
 * Bundles every input of one prediction query into a value whose generated equality, across all
 * fields, lets PredictionQueryState skip repeated queries; adaptive and repair fields default to
 * off or zero.
 */
package com.braberia.speedkeyboard.core.prediction

internal data class PredictionQueryKey(
    val session: Long,
    val profile: String,
    val token: String,
    val languages: List<String>,
    val personal: List<String>,
    val previous: String?,
    val nextWord: Boolean,
    val onset: Int,
    val context: CorrectionContext?,
    val adaptiveEnabled: Boolean = false,
    val adaptiveEpoch: Long = 0,
    val adaptiveRevision: Long = 0,
    val displayRepairEnabled: Boolean = false,
    val mixedSpan: PredictionRepair.Span? = null,
)
