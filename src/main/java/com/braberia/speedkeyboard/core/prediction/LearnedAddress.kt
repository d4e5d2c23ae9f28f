/*
 * Immutable record pairing a learned value with its count and day.
 */
package com.braberia.speedkeyboard.core.prediction

data class LearnedAddress(
    val value: String,
    val count: Int,
    val day: Long
)
