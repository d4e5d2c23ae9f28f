package com.braberia.speedkeyboard.core.speech

import java.text.Normalizer
import java.util.Locale

/**
 * Checks that a refinement changed only capitalization, punctuation or spacing: the dictated words
 * and value symbols must stay the same.
 */
object VoiceTranscriptFidelity {
    /**
     * A signed number with separators like "-3.5" or "12:30" is one token, "don't" is one word,
     * and any other single non-space, non-punctuation character, such as "+" or an emoji, is its
     * own token.
     */
    private val tokens = Regex(
        "[+\\-\u2212]?\\p{N}+(?:[.,:/]\\p{N}+)*|[\\p{L}\\p{M}\\p{N}]+(?:['\u2019][\\p{L}\\p{M}\\p{N}]+)*|[^\\p{Z}\\s\\p{P}]",
    )

    /**
     * NFC and root-locale lowercasing make case and composition differences compare equal.
     */
    private fun words(value: String): List<String> =
        Normalizer.normalize(value, Normalizer.Form.NFC).lowercase(Locale.ROOT)
            .let(tokens::findAll).map { it.value.replace('\u2019', '\'') }.toList()

    fun preservesWords(original: String, refined: String): Boolean {
        if (words(original) != words(refined)) return false

        // Sign, unit and reference symbols must appear in the same order in both texts.
        val symbols: (String) -> String = { it.filter { ch -> ch in "+-\u2212%\u2030\u2031/@#&=" } }
        return symbols(original) == symbols(refined)
    }
}
