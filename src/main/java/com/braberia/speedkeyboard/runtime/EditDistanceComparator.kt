/*
 * Orders prediction candidates by ascending edit distance, so the closest match sorts first and
 * equal distances tie.
 */
package com.braberia.speedkeyboard.runtime

import com.braberia.speedkeyboard.core.prediction.DictionaryIndex

class EditDistanceComparator : java.util.Comparator<DictionaryIndex.Candidate> {
    override fun compare(a: DictionaryIndex.Candidate, b: DictionaryIndex.Candidate) = compareValues(a.editDistance, b.editDistance)
}
