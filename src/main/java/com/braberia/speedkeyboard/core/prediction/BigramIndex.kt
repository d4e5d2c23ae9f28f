/*
 * Loads a gzipped table of previous word, next word and count into lists per previous word, sorted
 * by count and capped at 50. Lookups lowercase and NFC-normalize the previous word and the prefix,
 * keep continuations starting with the prefix, and return them case-matched to the prefix with a
 * relative frequency.
 */
package com.braberia.speedkeyboard.core.prediction

import java.io.InputStream
import java.text.Normalizer
import java.util.Locale
import java.util.zip.GZIPInputStream

/** Sparse next-word model: previous token -> up to 50 observed continuations. */
class BigramIndex private constructor(val languageTag: String, private val rows: Map<String, List<Pair<String, Long>>>) {
    /** Continuations ordered by observed frequency, then by stable lexical order. */
    fun next(previous: String, limit: Int = 5): List<String> = candidates(previous, limit = limit).map { it.text }

    /** Conditional candidates carry normalized relative frequency. */
    fun candidates(
        previous: String,
        prefix: String = "",
        limit: Int = 5,
    ): List<DictionaryIndex.Candidate> {
        require(limit in 1..50)
        // Words longer than 48 code points give an empty result instead of a lookup.
        if (previous.codePointCount(0, previous.length) > 48 ||
            prefix.codePointCount(0, prefix.length) > 48
        ) return emptyList()
        val locale = Locale.forLanguageTag(languageTag)
        val key = Normalizer.normalize(previous.lowercase(locale), Normalizer.Form.NFC)
        val normalizedPrefix = Normalizer.normalize(prefix.lowercase(locale), Normalizer.Form.NFC)
        val full = rows[key].orEmpty()
        // The total covers the whole row, not just prefix matches, so counts 30 and 10 with only
        // the second matching give a score of 0.25. The floor of 1.0 keeps a missing row from
        // dividing by zero.
        val total = full.sumOf { it.second.toDouble() }.coerceAtLeast(1.0)
        return full
            .asSequence()
            .filter { it.first.startsWith(normalizedPrefix) }
            .take(limit)
            .map { (word, count) ->
                DictionaryIndex.Candidate(
                    DictionaryIndex.matchCase(word, prefix, locale),
                    languageTag,
                    count / total,
                )
            }.toList()
    }

    companion object {
        private const val MaxLineCount = 200_000
        private const val MaxTextBytes = 32 * 1024 * 1024

        fun readGzip(input: InputStream, languageTag: String): BigramIndex {
            val canonical = languageTag
            require(canonical in setOf("en", "fr"))
            val rows = HashMap<String, MutableList<Pair<String, Long>>>()
            var decodedBytes = 0L
            var lines = 0
            GZIPInputStream(input).bufferedReader().useLines { sequence ->
                sequence.forEach { line ->
                    decodedBytes += line.length * 2L
                    // Because of short-circuiting, the line counter only advances while the byte
                    // bound holds. Going over either bound throws IllegalArgumentException.
                    require(decodedBytes <= MaxTextBytes && ++lines <= MaxLineCount)
                    val parts = line.split('\t')
                    require(
                        parts.size == 3 && parts[0].isNotEmpty() && parts[1].isNotEmpty() &&
                            parts[0].length <= 96 && parts[1].length <= 96,
                    )
                    // A count that is not a number throws NumberFormatException.
                    val count = parts[2].toLong()
                    require(count > 0)
                    rows.getOrPut(parts[0]) { mutableListOf() }.add(parts[1] to count)
                }
            }
            // Sorting runs once, after all lines are read: highest count first, ties by word. A
            // repeated pair stays as separate entries.
            return BigramIndex(canonical, rows.mapValues { (_, values) ->
                values.sortedWith(compareByDescending<Pair<String, Long>> { it.second }.thenBy { it.first }).take(50)
            })
        }
    }
}
