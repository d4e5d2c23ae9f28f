package com.braberia.speedkeyboard.core.prediction

import java.io.IOException
import java.io.InputStream
import java.text.Normalizer

/** A compact immutable English wordlist used only to supplement suggestions. */
class SupplementalSuggestions private constructor(private val words: List<String>) {
    /**
     * Sorting by key, then by spelling, keeps equal keys adjacent and their order deterministic.
     */
    private val entries = words
        .map { key(it) to it }
        .sortedWith(compareBy({ it.first }, { it.second }))

    /** Returns deterministic lexical suggestions for an English prefix. */
    fun suggest(token: String, languages: List<String>, nextWord: Boolean = false, limit: Int = 12): List<String> {
        // A limit outside 1..50 throws IllegalArgumentException.
        require(limit in 1..50)
        // Language tags match on their primary subtag, so "en-GB" qualifies; tokens under three
        // code points yield nothing.
        if (nextWord || languages.none { it.substringBefore('-') == "en" } || token.codePointCount(0, token.length) < 3) {
            return emptyList()
        }
        val prefix = key(token)
        if (prefix.isEmpty() || prefix.length > 48) return emptyList()
        // Keys that start with prefix sit together in the sorted list, so counting smaller keys
        // gives the first match's index; with keys [aa, ab, abc] and prefix "ab", scanning starts
        // at 1.
        var index = entries.count { it.first < prefix }
        val found = linkedMapOf<String, String>()
        while (index < entries.size && entries[index].first.startsWith(prefix) && found.size < limit) {
            val word = entries[index].second
            // Keep one result per key; a spelling equal to the typed token
            // replaces an earlier entry with the same key.
            val canonicalMatch = Normalizer.normalize(word.lowercase(), Normalizer.Form.NFC) ==
                Normalizer.normalize(token.lowercase(), Normalizer.Form.NFC)
            if (canonicalMatch || entries[index].first !in found) found[entries[index].first] = word
            index += 1
        }
        return found.values.toList()
    }

    /** Merges supplemental words into the dictionary candidates. */
    fun merge(token: String, languages: List<String>, nextWord: Boolean, base: List<DictionaryIndex.Candidate>): List<DictionaryIndex.Candidate> {
        val additions = suggest(token, languages, nextWord)
        // With no additions, base is returned unchanged, without the 12-item cap.
        if (additions.isEmpty()) return base
        val prefixKey = key(token)
        val supplemental = additions.map {
            DictionaryIndex.Candidate(it, "en", 0.0, 0)
        }
        // Supplemental words whose key equals the token come first, then up to
        // three exact dictionary matches, the other supplemental words, the
        // remaining exact matches and finally the edit-distance corrections.
        val merged = supplemental.filter { key(it.text) == prefixKey } +
            base.filter { it.editDistance == 0 }.take(3) +
            supplemental.filter { key(it.text) != prefixKey } +
            base.filter { it.editDistance == 0 }.drop(3) +
            base.filter { it.editDistance != 0 }
        // The same key can occur more than once; the first occurrence is kept.
        return DisplaySuggestionRanking.keepApostropheChoiceVisible(
            token, merged.distinctBy { key(it.text) }
        ).take(12)
    }

    companion object {
        private val combiningMarks = Regex("\\p{M}+")

        /**
         * Lowercases, turns ’ into ', decomposes and drops combining marks, so "Café" and "cafe"
         * share the key "cafe".
         */
        fun key(s: String): String =
            combiningMarks.replace(Normalizer.normalize(s.lowercase().replace('’', '\''), Normalizer.Form.NFD), "")

        /** Reads a line-delimited wordlist of at most 256 KiB with exactly 5,000 distinct trimmed entries. */
        @Throws(IOException::class)
        fun read(input: InputStream): SupplementalSuggestions {
            val bytes = input.readBytes()
            require(bytes.size <= 256 * 1024)
            val words = String(bytes).lineSequence().filter { it.isNotEmpty() }.toList()
            // Blank lines are dropped before this count, so 5,000 means non-blank lines.
            require(words.size == 5000 && words.distinct().size == words.size)
            require(words.all { it.isNotEmpty() && it.length <= 48 && it == it.trim() && it.none(Char::isWhitespace) })
            return SupplementalSuggestions(words)
        }
    }
}
