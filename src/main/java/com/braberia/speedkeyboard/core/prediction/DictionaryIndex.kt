/*
 * Holds a word-frequency dictionary, sorted by word, and answers lookup, completion and repair
 * queries against it. Instances come only from readGzip, which parses a gzipped tab-separated
 * stream, sorts it and rejects duplicate words. Most queries binary-search for the first entry not
 * below the normalized token, then walk forward while words keep that prefix. suggest adds fuzzy
 * matches scored by boundedDistance from per-first-letter buckets. Scores are a word's count
 * divided by the total count, and matchCase copies the typed token's capitalization onto each
 * result.
 */
package com.braberia.speedkeyboard.core.prediction

import java.io.InputStream
import java.text.Normalizer
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlin.math.abs

class DictionaryIndex private constructor(
    val languageTag: String,
    private val entries: List<Entry>,
) {
    data class Entry(val word: String, val count: Long)

    private val locale = Locale.forLanguageTag(languageTag)
    /**
     * The floor of 1.0 keeps every score division away from zero.
     */
    private val total = entries.sumOf { it.count.toDouble() }.coerceAtLeast(1.0)
    /**
     * Buckets are keyed by first code point and hold at most the 3000 most frequent words, ties
     * broken alphabetically, so fuzzy matching and single-letter suggestions never reach rarer
     * words.
     */
    private val fuzzyBuckets = entries.groupBy { it.word.codePointAt(0) }
        .mapValues { (_, values) ->
            values.sortedWith(compareByDescending<Entry> { it.count }.thenBy { it.word }).take(3_000)
        }

    // Accent-folded keys of words that carry accents, built lazily on first use.
    private val accentEntries: List<Pair<String, Entry>> by lazy {
        entries.mapNotNull { entry ->
            val key = SupplementalSuggestions.key(entry.word)
            // Only entries whose key differs from the word itself are kept.
            if (key != entry.word) key to entry else null
        }.sortedWith(compareBy<Pair<String, Entry>> { it.first }
            .thenByDescending { it.second.count })
    }

    val size: Int get() = entries.size

    data class Candidate(val text: String, val languageTag: String, val score: Double, val editDistance: Int = 0)

    /**
     * Finds the lower bound of the token's key, then walks entries whose key starts with it. Words
     * that already start with the typed token are skipped. Every candidate gets score 0.0.
     */
    fun accentSuggestions(token: String, limit: Int = 6): List<Candidate> {
        require(limit in 1..12)
        if (languageTag !in setOf("en", "fr") ||
            token.codePointCount(0, token.length) !in 3..48) return emptyList()
        var lower = 0
        var upper = accentEntries.size
        val key = SupplementalSuggestions.key(token)
        while (lower < upper) {
            val middle = (lower + upper) ushr 1
            if (accentEntries[middle].first < key) lower = middle + 1 else upper = middle
        }
        val suggestions = mutableListOf<Candidate>()
        var index = lower
        while (index < accentEntries.size &&
            accentEntries[index].first.startsWith(key) && suggestions.size < limit) {
            val entry = accentEntries[index++].second
            if (!entry.word.startsWith(token.normalize(locale))) {
                suggestions += Candidate(entry.word.matchCase(token, locale), languageTag, 0.0)
            }
        }
        /**
         * Deduplication happens after the limit is reached, so fewer than limit candidates can
         * come back.
         */
        return suggestions.distinctBy { SupplementalSuggestions.key(it.text) }
    }

    /**
     * The binary search is valid only because readGzip sorted the entries. The token is lowercased
     * and NFC-normalized first, so stored words holding uppercase letters are never found.
     */
    fun contains(token: String): Boolean {
        val normalized = token.normalize(locale)
        return entries.binarySearchBy(normalized) { it.word } >= 0
    }

    /**
     * Walks entries sharing span.anchor as a prefix and keeps the two with the smallest repair
     * distance, ties going to the higher score. Entries for which PredictionRepair.distance gives
     * null are dropped.
     */
    internal fun mixedSymbolRepair(span: PredictionRepair.Span): List<Candidate> {
        val anchor = span.anchor
        var lower = 0
        var upper = entries.size
        while (lower < upper) {
            val middle = (lower + upper) ushr 1
            if (entries[middle].word < anchor) lower = middle + 1 else upper = middle
        }
        val suggestions = mutableListOf<Candidate>()
        var index = lower
        while (index < entries.size && entries[index].word.startsWith(anchor)) {
            // Once more than 96 entries share the anchor, the whole repair is abandoned and
            // nothing is returned.
            if (index - lower >= 96) return emptyList()
            val entry = entries[index++]
            val distance = PredictionRepair.distance(span, entry.word) ?: continue
            suggestions += Candidate(
                entry.word.matchCase(span.raw, locale),
                languageTag,
                entry.count / total,
                distance,
            )
        }
        return suggestions
            .sortedWith(compareBy<Candidate> { it.editDistance }.thenByDescending { it.score })
            .take(2)
    }

    /**
     * Tries inserting each letter or an apostrophe at every position. For "speling", eight
     * positions times 27 characters give 216 lookups, and inserting 'l' at index 3 or index 4 both
     * yield "spelling". The linked map keeps such a word only once.
     */
    fun missingLetterChoices(token: String): List<Candidate> {
        if (languageTag !in setOf("en", "fr") || token.length !in 5..16) return emptyList()
        val normalized = token.lowercase()
        // Only plain ASCII letters are handled, and a token that is already a known word gets no
        // choices.
        if (normalized.any { it !in 'a'..'z' } || contains(normalized)) return emptyList()
        val candidates = linkedMapOf<String, Entry>()
        val letters = "abcdefghijklmnopqrstuvwxyz'"
        for (index in 0..normalized.length) for (letter in letters) {
            // An apostrophe is only inserted inside the word, never at either end.
            if (letter == '\'' && (index == 0 || index == normalized.length)) continue
            val variant = normalized.substring(0, index) + letter + normalized.substring(index)
            val entry = entries.binarySearchBy(variant) { it.word }
                .takeIf { it >= 0 }
                ?.let { entries[it] }
            if (entry != null) candidates[variant] = entry
        }
        // At most two words are returned, the most frequent first, each with edit distance 1.
        return candidates.values
            .sortedWith(compareByDescending<Entry> { it.count }.thenBy { it.word })
            .take(2)
            .map { Candidate(it.word.matchCase(token, locale), languageTag, it.count / total, 1) }
    }

    /**
     * A single code point returns the head of its bucket. Longer tokens collect every prefix
     * match. If fewer than limit matches are found and the token has three or more code points,
     * bucket words within distance 1 are added, or within distance 2 for seven or more code
     * points.
     */
    fun suggest(token: String, limit: Int = 5, fuzzy: Boolean = true): List<Candidate> {
        require(limit in 1..50)
        val normalized = token.normalize(locale)
        if (normalized.isEmpty() || normalized.codePointCount(0, normalized.length) > 48) return emptyList()
        if (normalized.codePointCount(0, normalized.length) == 1) return fuzzyBuckets[normalized.codePointAt(0)].orEmpty()
            .take(limit).map { Candidate(it.word.matchCase(token, locale), languageTag, it.count / total) }
        var lower = 0
        var upper = entries.size
        while (lower < upper) {
            val middle = (lower + upper) ushr 1
            if (entries[middle].word < normalized) lower = middle + 1 else upper = middle
        }
        val prefixMatches = mutableListOf<Pair<Entry, Int>>()
        var index = lower
        // Every entry with this prefix is collected before sorting, however many there are.
        while (index < entries.size && entries[index].word.startsWith(normalized)) {
            prefixMatches += entries[index] to 0
            index++
        }
        if (fuzzy && prefixMatches.size < limit && normalized.codePointCount(0, normalized.length) >= 3) {
            val seen = prefixMatches.mapTo(HashSet()) { it.first.word }
            val maxDistance = if (normalized.codePointCount(0, normalized.length) >= 7) 2 else 1
            val bucket = fuzzyBuckets[normalized.codePointAt(0)].orEmpty()
            for (entry in bucket) {
                // Words already found as prefix matches are skipped so they are not listed twice.
                if (entry.word in seen) continue
                val distance = boundedDistance(normalized, entry.word, maxDistance)
                if (distance <= maxDistance) prefixMatches += entry to distance
            }
        }
        return prefixMatches
            .sortedWith(compareBy<Pair<Entry, Int>> { it.second }
                .thenByDescending { it.first.count }
                .thenBy { it.first.word })
            .take(limit)
            .map { (entry, distance) ->
                Candidate(entry.word.matchCase(token, locale), languageTag, entry.count / total / (1 + distance * 4), distance)
            }
    }

    companion object {
        /**
         * The lines are read as a lazy sequence, so each limit fails while reading rather than
         * after the whole stream is loaded. The byte estimate counts two bytes per UTF-16 char and
         * stops at 32 MiB. Each line needs exactly two tab-separated columns. A count that is not
         * a number makes toLong throw, and at most 200000 lines are accepted.
         */
        fun readGzip(input: InputStream, languageTag: String): DictionaryIndex {
            var bytes = 0L
            val parsed = GZIPInputStream(input).bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.mapIndexed { index, line ->
                    bytes += line.length * 2L
                    require(bytes <= 32L * 1024L * 1024L) { "Dictionary exceeds size limit" }
                    val columns = line.split('\t')
                    require(columns.size == 2)
                    val word = columns[0]
                    val count = columns[1].toLong()
                    require(word.isNotEmpty() &&
                        word.codePointCount(0, word.length) <= 48 &&
                        count > 0)
                    require(index < 200_000)
                    Entry(word, count)
                }.toList()
            }
            require(parsed.isNotEmpty())
            val sorted = parsed.sortedBy { it.word }
            // Every binary search in the class relies on the words being sorted and unique.
            require(sorted.zipWithNext().none { (left, right) -> left.word == right.word })
            return DictionaryIndex(languageTag, sorted)
        }

        /**
         * Lowercases the string using the dictionary's locale, then applies NFC composition.
         */
        private fun String.normalize(locale: Locale): String =
            Normalizer.normalize(lowercase(locale), Normalizer.Form.NFC)

        /**
         * An all-caps source with more than one letter uppercases the whole word, so "HEL" gives
         * "HELLO". A source with a leading capital capitalizes only the first code point, so "Hel"
         * and "I" give "Hello" and "In". Any other source leaves the word unchanged.
         */
        internal fun String.matchCase(source: String, locale: Locale): String {
            val letters = source.codePoints().filter(Character::isLetter).count()
            if (letters > 1 && source == source.uppercase(locale) && source != source.lowercase(locale)) {
                return uppercase(locale)
            }
            if (source.isEmpty() || !Character.isUpperCase(source.codePointAt(0))) return this
            val first = codePointAt(0)
            val end = Character.charCount(first)
            return substring(0, end).uppercase(locale) + substring(end)
        }

        /**
         * The extension above compiles to the same JVM signature, so this overload needs a
         * distinct JVM name.
         */
        @JvmName("matchCaseOf")
        internal fun matchCase(word: String, source: String, locale: Locale): String = word.matchCase(source, locale)

        // Edit distance over code points counting adjacent swaps as one edit;
        // returns bound + 1 as soon as the distance is known to exceed bound.
        internal fun boundedDistance(a: String, b: String, bound: Int): Int {
            val left = a.codePoints().toArray()
            val right = b.codePoints().toArray()
            // The difference in length is already a lower bound on the distance.
            if (abs(left.size - right.size) > bound) return bound + 1
            var previous2: IntArray? = null
            // The first row is the cost of building each prefix of right from nothing.
            var previous = IntArray(right.size + 1) { it }
            left.indices.forEach { i ->
                val current = IntArray(right.size + 1)
                current[0] = i + 1
                for (j in right.indices) {
                    current[j + 1] = minOf(current[j] + 1, previous[j + 1] + 1, previous[j] + if (left[i] == right[j]) 0 else 1)
                    // When two adjacent code points appear swapped, the diagonal two rows back
                    // plus one is allowed. For boundedDistance("teh", "the", 1) this gives 1
                    // instead of 2.
                    if (i > 0 && j > 0 && left[i] == right[j - 1] && left[i - 1] == right[j]) {
                        current[j + 1] = minOf(current[j + 1], previous2!![j - 1] + 1)
                    }
                }
                // The minimum of a row never drops in later rows, so once it exceeds bound the
                // final answer must too.
                if (current.min() > bound) return bound + 1
                previous2 = previous
                previous = current
            }
            return previous[right.size]
        }
    }
}
