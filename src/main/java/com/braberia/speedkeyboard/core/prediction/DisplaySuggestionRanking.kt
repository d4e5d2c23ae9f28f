/*
 * Orders suggestion candidates for display. The first step picks the active languages. Raw
 * dictionary matches are then sorted and deduplicated. Finally, the candidates are rearranged
 * around the typed token. Text comparisons use a lowercase NFC form, so case and composed versus
 * decomposed accents count as the same word.
 */
package com.braberia.speedkeyboard.core.prediction

import java.text.Normalizer

object DisplaySuggestionRanking {
    fun languages(configured: List<String>, bilingual: Boolean): List<String> {
        val selected = configured.distinct()
        // Outside bilingual mode, the first two distinct configured tags are kept. In bilingual
        // mode, the configuration only decides whether French or English comes first.
        if (!bilingual) return selected.take(2)
        return if (selected.firstOrNull() == "fr") listOf("fr", "en") else listOf("en", "fr")
    }

    fun dictionary(
        values: List<DictionaryIndex.Candidate>,
        languages: List<String>,
    ): List<DictionaryIndex.Candidate> = values
        .sortedWith(
            compareBy<DictionaryIndex.Candidate> { it.editDistance }
                // Candidates in the primary language get a score boost.
                .thenByDescending { it.score * (if (it.languageTag == languages.firstOrNull()) 1.15 else 1.0) }
                .thenBy { languages.indexOf(it.languageTag) },
        )
        .distinctBy { it.text.canonical() }
        .take(12)

    fun finish(
        token: String,
        base: List<DictionaryIndex.Candidate>,
        accents: List<DictionaryIndex.Candidate>,
        preferred: List<String> = emptyList(),
    ): List<DictionaryIndex.Candidate> {
        val prefix = token.canonical()
        // An empty token returns base unchanged, and accent candidates are ignored.
        if (prefix.isEmpty()) return base
        val exact = base.filter { it.editDistance == 0 && it.text.canonical().startsWith(prefix) }
        val promoted = preferred.mapNotNull { word ->
            exact.firstOrNull { it.text.canonical() == word.canonical() }
        }.distinctBy { it.text.canonical() }
        val orderedExact = promoted + exact.filterNot { it in promoted }
        val remainder = base.filterNot { it in exact }
        val fullAccent = accents.filter { SupplementalSuggestions.key(it.text) == SupplementalSuggestions.key(token) }
        // Accent variants whose key matches the whole token lead. Promoted exact matches follow,
        // then other accents, then the rest; deduplication keeps the earliest.
        val ordered = (fullAccent + orderedExact + accents.filterNot { it in fullAccent } + remainder)
            .distinctBy { SupplementalSuggestions.key(it.text) }
        return keepApostropheChoiceVisible(token, ordered).take(12)
    }

    fun keepApostropheChoiceVisible(
        token: String,
        values: List<DictionaryIndex.Candidate>,
    ): List<DictionaryIndex.Candidate> {
        val choice = values.firstOrNull { EnglishOrthography.isFullTokenApostropheChoice(token, it) }
            ?: return values
        val literal = values.firstOrNull { it.text.canonical() == token.canonical() }
        // The top item stays first. The apostrophe choice and the literal token match are pulled
        // up right behind it.
        return (values.take(1) + listOfNotNull(choice, literal) + values)
            .distinctBy { SupplementalSuggestions.key(it.text) }
    }

    private fun String.canonical(): String =
        Normalizer.normalize(lowercase(), Normalizer.Form.NFC)
}
