/*
 * Pairs a prediction identity and its literal text with dictionary candidates.
 */
package com.braberia.speedkeyboard.core.prediction

data class PredictionResult(
  val identity: PredictionIdentity,
  val literal: String,
  val candidates: List<DictionaryIndex.Candidate>,
)
