/*
 * Turns English tokens typed without apostrophes, or a lowercase "i", into their apostrophe or
 * capitalized spellings while keeping the token's casing, and merges them into suggestion lists.
 * corrected() covers forms that may be applied outright, while optional() covers contractions
 * whose bare spelling is also a word, so they are offered only beside the typed token.
 * personalizedCandidates() builds on candidates() and layers personal, learned and rejected-word
 * preferences on top.
 */
package com.braberia.speedkeyboard.core.prediction

import java.text.Normalizer
import java.util.Locale

object EnglishOrthography {

    /**
     * Returns null for non-English tags, unknown tokens, mixed casing such as "dOnt", or when
     * nothing would change; "Dont" becomes "Don't" and "DONT" becomes "DON'T".
     */
    fun corrected(token: String, language: String): String? {
        if (language.substringBefore('-') != "en") return null

        val lower = token.lowercase(Locale.ROOT)
        val target = forms[lower] ?: return null
        if (target == lower) return null

        val replacement = when {
            token == lower -> target
            // The length check keeps a lone "I" out of this branch; it falls to the capitalized
            // branch, yields "I" again and is dropped below as unchanged.
            token == token.uppercase(Locale.ROOT) && token.length > 1 -> target.uppercase(Locale.ROOT)
            token.firstOrNull()?.isUpperCase() == true && token.drop(1) == lower.drop(1) ->
                target.replaceFirstChar { it.uppercaseChar() }
            else -> null
        }

        return replacement?.takeIf { it != token }
    }

    // Contractions offered as suggestions only; corrected() never applies them.
    private fun optional(token: String, language: String): String? {
        if (language.substringBefore('-') != "en" || token.isEmpty()) return null

        val lower = token.lowercase(Locale.ROOT)
        val target = optionalForms[lower] ?: return null
        return when {
            token == lower -> target
            token == token.uppercase(Locale.ROOT) -> target.uppercase(Locale.ROOT)
            token.first().isUpperCase() && token.drop(1) == lower.drop(1) ->
                target.replaceFirstChar { it.uppercaseChar() }
            else -> null
        }
    }

    /**
     * True when the candidate is the apostrophe spelling the token expands to and the token is not
     * already that spelling, with curly and straight apostrophes treated alike; "dont" against
     * "don’t" is true. The optional form is tried before corrected().
     */
    fun isFullTokenApostropheChoice(
        token: String,
        candidate: DictionaryIndex.Candidate,
    ): Boolean {
        val expected = optional(token, candidate.languageTag)
            ?: corrected(token, candidate.languageTag)
        return expected != null &&
            expected.contains('\'') &&
            apostropheKey(candidate.text) == apostropheKey(expected) &&
            apostropheKey(token) != apostropheKey(expected)
    }

    private fun apostropheKey(value: String): String =
        Normalizer.normalize(value.replace('\u2019', '\''), Normalizer.Form.NFC)

    fun candidates(
        token: String,
        values: List<DictionaryIndex.Candidate>,
        language: String,
    ): List<DictionaryIndex.Candidate> {
        val correction = corrected(token, language)?.let {
            DictionaryIndex.Candidate(it, language, 1.0, editDistance = 0)
        }
        val contraction = optional(token, language)?.let {
            DictionaryIndex.Candidate(it, language, 0.0, editDistance = 0)
        }
        // When a contraction is offered, the typed token itself stays a choice, so "its" remains
        // available beside "it's".
        val identity = contraction?.let {
            DictionaryIndex.Candidate(token, language, 0.0, editDistance = 0)
        }
        // Dictionary results with their own entry are rewritten too, so a base "dont" shows as
        // "don't".
        val corrected = values.map { candidate ->
            EnglishOrthography.corrected(candidate.text, candidate.languageTag)?.let {
                candidate.copy(text = it)
            } ?: candidate
        }
        // distinctBy keeps the first entry per exact text, so the synthetic entries win over equal
        // dictionary texts.
        return listOfNotNull(correction, contraction, identity).plus(corrected).distinctBy { it.text }
    }

    fun personalizedCandidates(
        token: String,
        learned: List<String>,
        base: List<DictionaryIndex.Candidate>,
        language: String,
        rejected: List<RejectedWordPair>,
        day: Long,
        personal: List<String> = emptyList(),
        learnedTypos: List<DictionaryIndex.Candidate> = emptyList(),
    ): List<DictionaryIndex.Candidate> {
        fun blocked(candidate: DictionaryIndex.Candidate): Boolean =
            CorrectionPreferences.blocks(rejected, token, candidate.text, language, day)

        // Rejections are checked against the base language here but against each learned typo's
        // own tag below; personal and learned words are not filtered at all.
        val protectedBase = candidates(token, base, language).filterNot(::blocked)
        val protectedLearnedTypos = learnedTypos.filterNot {
            CorrectionPreferences.blocks(rejected, token, it.text, it.languageTag, day)
        }
        // The final dedupe key is lowercase NFC text, so "Dont" and "dont" collapse and the
        // earlier group in the order below wins.
        val personalAndLearned = (personal + learned).map {
            DictionaryIndex.Candidate(it, language, 1.0)
        }
        // Personal and learned words first, then exact hits, learned typos, and remaining suggestions.
        return (
            personalAndLearned
                + protectedBase.filter { it.editDistance == 0 }
                + protectedLearnedTypos
                + protectedBase.filter { it.editDistance != 0 }
            ).distinctBy { Normalizer.normalize(it.text.lowercase(Locale.ROOT), Normalizer.Form.NFC) }
    }

    private val forms = mapOf(
        "i" to "I",
        "im" to "I'm",
        "ive" to "I've",
        "ill" to "ill",
        "doesnt" to "doesn't",
        "dont" to "don't",
        "didnt" to "didn't",
        "isnt" to "isn't",
        "arent" to "aren't",
        "wasnt" to "wasn't",
        "werent" to "weren't",
        "hasnt" to "hasn't",
        "havent" to "haven't",
        "hadnt" to "hadn't",
        "couldnt" to "couldn't",
        "wouldnt" to "wouldn't",
        "shouldnt" to "shouldn't",
        "mustnt" to "mustn't",
        "mightnt" to "mightn't",
        "neednt" to "needn't",
        "couldve" to "could've",
        "wouldve" to "would've",
        "shouldve" to "should've",
        "youre" to "you're",
        "theyre" to "they're",
        "youve" to "you've",
        "weve" to "we've",
        "theyve" to "they've",
    )

    /**
     * Several keys, such as "were", "well" and "its", are also ordinary words; these entries reach
     * the user only through optional().
     */
    private val optionalForms = mapOf(
        "maam" to "ma'am",
        "cant" to "can't",
        "wont" to "won't",
        "ill" to "I'll",
        "id" to "I'd",
        "lets" to "let's",
        "its" to "it's",
        "were" to "we're",
        "well" to "we'll",
        "wed" to "we'd",
        "hell" to "he'll",
        "shell" to "she'll",
        "thats" to "that's",
        "whats" to "what's",
        "whos" to "who's",
        "heres" to "here's",
        "theres" to "there's",
        "hows" to "how's",
        "wheres" to "where's",
        "whens" to "when's",
        "whys" to "why's",
        "thatll" to "that'll",
        "therell" to "there'll",
        "youll" to "you'll",
        "theyll" to "they'll",
        "youd" to "you'd",
        "theyd" to "they'd",
    )
}
