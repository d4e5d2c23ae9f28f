/*
 * Wraps another comparator and breaks only its ties, ordering candidates by where their language
 * tag appears in the given list.
 */
package com.braberia.speedkeyboard.runtime

import com.braberia.speedkeyboard.core.prediction.DictionaryIndex

class LanguageTagTieBreaker(
    private val previous: Comparator<DictionaryIndex.Candidate>,
    private val languages: List<String>,
) : Comparator<DictionaryIndex.Candidate> {
    override fun compare(a: DictionaryIndex.Candidate, b: DictionaryIndex.Candidate): Int {
        val priorResult = previous.compare(a, b)
        if (priorResult != 0) return priorResult
        // A tag absent from the list has index -1, so it sorts before every listed tag.
        return compareValues(languages.indexOf(a.languageTag), languages.indexOf(b.languageTag))
    }
}
