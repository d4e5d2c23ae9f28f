/*
 * Holds one prediction result as an immutable value that pairs the dictionary candidates for a
 * token with its session, profile, language and optional repair details.
 */
package com.braberia.speedkeyboard.runtime

import com.braberia.speedkeyboard.core.prediction.CorrectionContext
import com.braberia.speedkeyboard.core.prediction.DictionaryIndex
import com.braberia.speedkeyboard.core.prediction.PredictionRepair

/**
 * Unless passed explicitly, correctionCandidates reuses the same candidates list, mixedRepair and
 * wordBoundary stay null, and omissionWords stays empty.
 */
internal data class RuntimePrediction(
    val session: Long,
    val profileId: String,
    val token: String,
    val previousWord: String?,
    val candidates: List<DictionaryIndex.Candidate>,
    val knownWord: Boolean,
    val language: String,
    val nextWord: Boolean,
    val editorContext: CorrectionContext?,
    val correctionCandidates: List<DictionaryIndex.Candidate> = candidates,
    val mixedRepair: PredictionRepair.Choice? = null,
    val omissionWords: Set<String> = emptySet(),
    val wordBoundary: PredictionRepair.WordBoundary? = null
)
