/*
 * Loads a gzip-compressed, tab-separated emoji table into an immutable catalog that answers exact
 * sequence lookups, filtered and ranked text search, and skin-tone variant listing. readGzip is
 * the only way to build one. The constructor derives categories, a sequence map and one
 * SearchEntry per entry, normalizing each distinct text once through a shared cache. search
 * filters SearchEntry objects by category and skin tone, then ranks each one against a SearchQuery
 * built with the same normalize function and sorts by rank, then catalog position.
 */
package com.braberia.speedkeyboard.core.emoji

import java.io.InputStream
import java.text.Normalizer
import java.util.Locale
import java.util.zip.GZIPInputStream

class EmojiCatalog private constructor(val entries: List<EmojiEntry>) {
    val categories: List<String> = entries.map { it.category }.distinct()
    private val bySequence = entries.associateBy { it.sequence }
    /**
     * The cache lives only for this block, so a name or keyword repeated across entries is
     * normalized once.
     */
    private val searchIndex = run {
        val normalized = HashMap<String, String>()
        fun cachedNormalize(text: String): String = normalized.getOrPut(text) { normalize(text) }
        entries.mapIndexed { i, entry -> SearchEntry(entry, i, ::cachedNormalize) }
    }

    fun find(sequence: String) = bySequence[sequence]

    fun search(query: String = "", category: String? = null, skinTone: Int? = null): List<EmojiEntry> {
        // Only the five modifier code points U+1F3FB..U+1F3FF are accepted. Anything else throws
        // IllegalArgumentException.
        require(skinTone == null || skinTone in 0x1F3FB..0x1F3FF)
        // The limit applies to the untrimmed query, so 300 spaces return nothing rather than every
        // entry.
        if (query.length > MAX_QUERY_LENGTH) return emptyList()
        val rawQuery = query.trim()
        if (rawQuery.isEmpty() && category == null && skinTone == null) return entries
        val candidates = searchIndex.asSequence().filter {
            (category == null || it.entry.category == category) &&
                (skinTone == null || skinTone in it.skinTones)
        }
        // With no text query, filtered entries keep catalog order.
        if (rawQuery.isEmpty()) return candidates.map { it.entry }.toList()
        val searchQuery = SearchQuery(rawQuery)
        return candidates.mapNotNull { candidate ->
            candidate.rank(searchQuery)?.let { RankedEntry(candidate, it) }
        }
            // Stable comparator: ranks first, original order second.
            .sortedWith(compareBy({ it.rank }, { it.item.catalogIndex }))
            .map { it.item.entry }
            .toList()
    }

    /**
     * The input's own base entry is included when present. A sequence with no matching base gives
     * an empty list.
     */
    fun variants(sequence: String): List<EmojiEntry> {
        val base = withoutSkinTones(sequence)
        return searchIndex.filter { it.baseSequence == base }.map { it.entry }
    }

    private class SearchEntry(val entry: EmojiEntry, val catalogIndex: Int, normalize: (String) -> String) {
        val skinTones = entry.skinTones.toSet()
        val baseSequence = withoutSkinTones(entry.sequence)
        private val names = listOf(
            normalize(entry.englishName),
            normalize(entry.frenchName))
        private val nameWords = names.map { words(it).toSet() }
        private val namePhrases = names.map { " $it " }
        private val aliases = (SEARCH_ALIASES[baseSequence].orEmpty()).map(normalize).toSet()
        private val keywordPhrases = (entry.englishKeywords.split('|') + entry.frenchKeywords.split('|'))
            .map(normalize).filter { it.isNotEmpty() }.toSet()
        private val allWords = (names + keywordPhrases + aliases).flatMap { words(it) }.toSet()

        /**
         * Lower is better, the first matching branch wins, and null excludes the entry. The
         * raw-sequence check comes first because a pasted emoji normalizes to an empty phrase and
         * would otherwise be rejected by the next branch. Example: the query "thu" against the
         * name "thumbs up" fails every exact test but reaches 8, because a name word starts with
         * it.
         */
        fun rank(query: SearchQuery): Int? = when {
            entry.sequence == query.raw -> 0
            query.phrase.isEmpty() || query.words.isEmpty() -> null
            query.phrase in names -> 1
            nameWords.any { it == query.words } -> 2
            query.phrase in aliases -> 3
            query.phrase in keywordPhrases -> 4
            // Spaces on both sides make this a whole-word substring match: " up " is found in "
            // thumbs up " but not in " upside ".
            namePhrases.any { it.contains(query.paddedPhrase) } -> 5
            nameWords.any { it.containsAll(query.words) } -> 6
            allWords.containsAll(query.words) -> 7
            nameWords.any { terms -> query.words.all { q -> terms.any { it.startsWith(q) } } } -> 8
            query.words.all { q -> allWords.any { it.startsWith(q) } } -> 9
            query.words.all { q -> allWords.any { it.contains(q) } } -> 10
            else -> null
        }
    }

    private class SearchQuery(val raw: String) {
        val phrase = normalize(raw)
        val words = words(phrase).toSet()
        val paddedPhrase = " $phrase "
    }

    private data class RankedEntry(val item: SearchEntry, val rank: Int)

    companion object {
        private const val MAX_QUERY_LENGTH = 256
        private val MARKS = "\\p{M}+".toRegex()
        private val SEPARATORS = "[^\\p{L}\\p{N}]+".toRegex()
        // Extra search terms for some emoji, looked up by base sequence.
        private val SEARCH_ALIASES = mapOf(
            "🙏" to listOf("thank you", "thankyou", "thank u", "merci beaucoup", "", ""),
            "👍" to listOf("thumbsup", "thumb up"),
            "👎" to listOf("thumbsdown", "thumb down"),
            "❤️" to listOf("", ""),
            "🤣" to listOf("rofl", ""),
            "👋" to listOf("hello", "goodbye", "bonjour", "au revoir")
        )

        private fun words(phrase: String): List<String> = if (phrase.isEmpty()) emptyList() else phrase.split(' ')
        /**
         * Example: "Cœur brisé!" becomes "cœur brisé!", then "coeur brise!" after ligature
         * replacement and mark removal, then "coeur brise" once punctuation turns into spaces and
         * is trimmed.
         */
        private fun normalize(text: String): String {
            val lower = text.lowercase(Locale.ROOT)
                .replace("œ", "oe")
                .replace("æ", "ae")
            val folded = Normalizer.normalize(lower, Normalizer.Form.NFD)
                .replace(MARKS, "")
                .trim()
            // Symbolic keywords such as "+1" or "<3" would not survive separator
            // folding, so they are kept as they are.
            return if (folded in SYMBOLIC_KEYWORDS) folded else folded.replace(SEPARATORS, " ").trim()
        }
        private val SYMBOLIC_KEYWORDS = setOf("+1", "-1", "<3", "</3", "#", "*")

        /**
         * Works on code points because each modifier lies outside the BMP and takes two chars.
         */
        private fun withoutSkinTones(sequence: String): String =
            sequence.codePoints().filter { it !in 0x1F3FB..0x1F3FF }.toArray()
                .let { String(it, 0, it.size) }

        fun readGzip(input: InputStream): EmojiCatalog {
            val rows = mutableListOf<EmojiEntry>()
            // total estimates decoded size at two bytes per char, without line terminators. Input
            // is rejected past 8 MiB or 10,000 rows.
            var total = 0L
            GZIPInputStream(input).bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    total += line.length * 2L
                    require(total <= 8 * 1024 * 1024 && rows.size < 10_000)
                    val f = line.split('\t')
                    // split keeps empty trailing fields, so a row needs exactly seven fields, and
                    // only the first three must be non-empty.
                    require(f.size == 7 && f[0].isNotEmpty() && f[1].isNotEmpty() && f[2].isNotEmpty())
                    rows.add(EmojiEntry(f[0], f[1], f[2], f[3], f[4], f[5], f[6]))
                }
            }
            // Empty input or any duplicate sequence rejects the whole file, since bySequence would
            // otherwise keep only the last duplicate.
            require(rows.isNotEmpty() && rows.map { it.sequence }.toSet().size == rows.size)
            return EmojiCatalog(rows.toList())
        }
    }
}
