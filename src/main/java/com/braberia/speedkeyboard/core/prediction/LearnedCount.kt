/*
 * Immutable record of a count keyed by language, previous and word; equality compares all six
 * fields.
 */
package com.braberia.speedkeyboard.core.prediction

data class LearnedCount(
    val language: String,
    val previous: String,
    val word: String,
    val count: Int,
    val day: Long,
    val explicitlyAccepted: Boolean = false
)
