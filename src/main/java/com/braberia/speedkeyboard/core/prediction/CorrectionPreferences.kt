package com.braberia.speedkeyboard.core.prediction

import java.text.Normalizer
import java.util.Locale

/** Autocorrections the user undid, so the same typed word is not corrected to the same replacement again. */
object CorrectionPreferences {
    const val MAX_PAIRS = 512
    private const val MAX_WORD_LENGTH = 48
    private val languagePattern = Regex("[a-z]{2,3}(-[A-Za-z0-9]{2,8})*")

    private fun key(value: String) = Normalizer.normalize(value.lowercase(Locale.ROOT), Normalizer.Form.NFC)

    private fun validWord(value: String) = value.isNotEmpty() && value.codePointCount(0, value.length) <= MAX_WORD_LENGTH

    private fun validLanguage(value: String) =
        value.length in 2..AdaptiveVocabulary.MAX_LANGUAGE_LENGTH && languagePattern.matches(value)

    fun valid(pair: RejectedWordPair, day: Long): Boolean =
        validLanguage(pair.language) && validWord(pair.original) && validWord(pair.replacement) &&
            pair.count in 1..10_000 && pair.day in (day - AdaptiveVocabulary.MAX_AGE_DAYS)..day

    /** Counts one more rejection of original -> replacement; the most recent MAX_PAIRS pairs are kept. */
    fun reject(pairs: List<RejectedWordPair>, original: String, replacement: String, language: String, day: Long): List<RejectedWordPair> {
        if (!validLanguage(language) || !validWord(original) || !validWord(replacement)) return pairs
        val kept = pairs.filter { valid(it, day) }
        val old = kept.firstOrNull { it.language == language && key(it.original) == key(original) && key(it.replacement) == key(replacement) }
        val next = RejectedWordPair(language, original, replacement, minOf((old?.count ?: 0) + 1, 10_000), day)
        return (kept.filterNot { it === old } + next).takeLast(MAX_PAIRS)
    }

    /** True when the user rejected correcting token to replacement in the same primary language. */
    fun blocks(pairs: List<RejectedWordPair>, token: String, replacement: String, language: String, day: Long): Boolean {
        val primary = language.substringBefore('-')
        return pairs.any {
            valid(it, day) && it.language.substringBefore('-') == primary &&
                key(it.original) == key(token) && key(it.replacement) == key(replacement)
        }
    }
}
