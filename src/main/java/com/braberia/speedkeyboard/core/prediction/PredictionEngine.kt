/*
 * Queries one dictionary, or an English and French pair, and merges their suggestions into one
 * ranked list for a token.
 */
package com.braberia.speedkeyboard.core.prediction

class PredictionEngine(private val dictionaries: List<DictionaryIndex>) {
    init {
        require(dictionaries.size in 1..2) { "Only active dictionary or EN/FR bilingual pair may be loaded" }
        // Compares primary subtags, so "en-CA" with "fr" is a valid pair.
        require(dictionaries.size == 1 || dictionaries.map { it.languageTag.substringBefore('-') }.toSet() == setOf("en", "fr"))
    }

    fun query(identity: PredictionIdentity, onset: Int = 1, limit: Int = 5, fuzzy: Boolean = true): PredictionResult {
        require(onset in 1..5 && limit in 1..50)
        if (identity.token.codePointCount(0, identity.token.length) < onset) {
            return PredictionResult(identity, identity.token, emptyList())
        }
        // Sorts by edit distance, breaking ties by higher score. distinctBy keeps the best-ranked
        // entry for each text, and the list is then cut to limit.
        return PredictionResult(
            identity = identity,
            literal = identity.token,
            candidates = dictionaries.flatMap { it.suggest(identity.token, limit, fuzzy) }
                .sortedWith(compareBy<DictionaryIndex.Candidate> { it.editDistance }
                    .thenByDescending { it.score }).distinctBy { it.text }.take(limit),
        )
    }
}
