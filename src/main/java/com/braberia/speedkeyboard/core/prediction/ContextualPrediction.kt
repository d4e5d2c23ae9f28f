/*
 * Puts completions taken from context ahead of dictionary suggestions, and keeps the unmerged
 * dictionary list as correction evidence.
 */
package com.braberia.speedkeyboard.core.prediction

import java.text.Normalizer
import java.util.Locale

data class ContextualPrediction(val suggestions:List<DictionaryIndex.Candidate>,val correctionEvidence:List<DictionaryIndex.Candidate>) {
    companion object {
        private fun key(value:String):String = Normalizer.normalize(value.lowercase(Locale.ROOT),Normalizer.Form.NFC)

        fun rank(token:String,dictionary:List<DictionaryIndex.Candidate>,context:List<DictionaryIndex.Candidate>,limit:Int=12):ContextualPrediction{
            require(limit in 1..50)
            val prefix=key(token)
            // Up to three exact-match context words that start with the typed prefix lead the
            // list; an empty token promotes none.
            val promoted=if(prefix.isEmpty()) emptyList() else context.asSequence().filter{it.editDistance==0&&key(it.text).startsWith(prefix)}.sortedByDescending{it.score}.distinctBy{key(it.text)}.take(3).toList()
            // Duplicates are compared by lowercase NFC key, so a dictionary "The" after a promoted
            // "the" is dropped.
            return ContextualPrediction((promoted+dictionary).distinctBy{key(it.text)}.take(limit),dictionary.toList())
        }
    }
}
