/*
 * Orders candidates by score from highest to lowest by swapping the arguments to compareValues.
 */
package com.braberia.speedkeyboard.runtime

import com.braberia.speedkeyboard.core.prediction.DictionaryIndex

class ScoreDescendingComparator : java.util.Comparator<DictionaryIndex.Candidate> {
    override fun compare(a: DictionaryIndex.Candidate, b: DictionaryIndex.Candidate) = compareValues(b.score, a.score)
}
