package com.braberia.speedkeyboard.core.conversion

/** A converted text and its cost; lower costs rank first. */
data class ConversionCandidate(val text: String, val cost: Int)
