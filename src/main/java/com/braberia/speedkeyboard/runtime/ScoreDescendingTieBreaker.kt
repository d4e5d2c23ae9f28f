/*
 * Wraps another comparator and breaks only its ties by score, highest first; a non-zero earlier
 * result is returned unchanged.
 */
package com.braberia.speedkeyboard.runtime

import com.braberia.speedkeyboard.core.prediction.DictionaryIndex

class ScoreDescendingTieBreaker(
    private val previous: Comparator<DictionaryIndex.Candidate>,
) : Comparator<DictionaryIndex.Candidate> {
    override fun compare(a: DictionaryIndex.Candidate, b: DictionaryIndex.Candidate): Int {
        val priorResult = previous.compare(a, b)
        if (priorResult != 0) return priorResult
        return compareValues(b.score, a.score)
    }
}
