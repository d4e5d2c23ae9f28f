package com.braberia.speedkeyboard.core.prediction

/** Aggregated record that a typed term must not be auto-corrected to a replacement. */
data class RejectedWordPair(
  val language: String,
  val original: String,
  val replacement: String,
  val count: Int,
  val day: Long,
)
