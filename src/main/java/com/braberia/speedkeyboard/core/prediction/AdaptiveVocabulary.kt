/*
 * Keeps a capped, per-language list of learned words and word pairs (a previous word and a
 * following word) and ranks completions, next-word predictions and typo fixes from it. observe
 * merges one typed word into the rows and returns a new list, so callers must keep that result;
 * knows, typoCandidates and suggest only read rows. Every reader rechecks each row with valid
 * against the current day. Rankings score each row by the log of its count, halved by age, with
 * pair rows weighted by PAIR_BONUS over single-word rows.
 */
package com.braberia.speedkeyboard.core.prediction

import java.text.Normalizer
import java.util.Locale
import kotlin.math.expm1
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

object AdaptiveVocabulary {
    const val MAX_WORDS = 2_000
    const val MAX_PAIRS = 4_000
    const val MAX_AGE_DAYS = 90L
    const val MAX_LANGUAGE_LENGTH = 64
    const val MAX_STORE_BYTES = 4 * 1024 * 1024
    const val RECENCY_HALF_LIFE_DAYS = 21.0
    /**
     * Accepts two or three lowercase letters followed by optional subtags of 2 to 8 letters or
     * digits, such as "en" or "pt-BR".
     */
    private val languagePattern = Regex("[a-z]{2,3}(-[A-Za-z0-9]{2,8})*")

    private const val MAX_WORD_LENGTH = 48
    private const val PAIR_BONUS = 3.0

    fun validWord(value: String): Boolean {
        // Length is counted in code points, so a character outside the Basic Multilingual Plane
        // counts once.
        if (value.codePointCount(0, value.length) !in 2..MAX_WORD_LENGTH) return false
        var hasLetter = false
        var index = 0
        while (index < value.length) {
            val cp = value.codePointAt(index)
            when {
                Character.isLetter(cp) -> hasLetter = true
                // Combining marks, apostrophes and hyphens are allowed but do not count as
                // letters; digits, spaces and any other character reject the word.
                Character.getType(cp) == Character.NON_SPACING_MARK.toInt() ||
                    Character.getType(cp) == Character.COMBINING_SPACING_MARK.toInt() ||
                    cp == '\''.code || cp == '’'.code || cp == '-'.code -> Unit
                else -> return false
            }
            index += Character.charCount(cp)
        }
        // Every hyphen-separated part must hold a letter, so "a-", "-ab" and "a--b" fail.
        return hasLetter && value.split('-').all { part ->
            part.isNotEmpty() && part.codePoints().anyMatch(Character::isLetter)
        }
    }

    /**
     * A previous word may also be one letter, such as "I", which validWord rejects as too short.
     */
    fun validPrevious(value: String): Boolean =
        validWord(value) || (value.codePointCount(0, value.length) == 1 &&
            Character.isLetter(value.codePointAt(0)))

    /**
     * Lowercases with the row's locale and then applies NFC, so composed and decomposed spellings
     * compare equal.
     */
    private fun normalized(value: String, locale: Locale): String =
        Normalizer.normalize(value.lowercase(locale), Normalizer.Form.NFC)

    /**
     * Row day must be between MAX_AGE_DAYS before today and today; at day 100 this accepts days 10
     * through 100. An empty previous marks a single-word row.
     */
    fun valid(entry: LearnedCount, day: Long): Boolean =
        entry.language.length in 2..MAX_LANGUAGE_LENGTH &&
            languagePattern.matches(entry.language) &&
            validWord(entry.word) &&
            (entry.previous.isEmpty() || validPrevious(entry.previous)) &&
            entry.count in 1..10_000 &&
            entry.day in (day - MAX_AGE_DAYS)..day

    fun observe(
        old: List<LearnedCount>,
        word: String,
        previous: String?,
        language: String,
        day: Long,
        explicitLiteral: Boolean = false,
    ): List<LearnedCount> {
        // An invalid word returns the old list as is, without pruning stale rows.
        if (!validWord(word)) return old
        val locale = Locale.forLanguageTag(language)
        val exact = Normalizer.normalize(word, Normalizer.Form.NFC)
        val wordKey = normalized(word, locale)
        // An invalid previous becomes null, so only the single-word row is updated.
        val previousKey = previous?.takeIf(::validPrevious)?.let { normalized(it, locale) }
        val entries = linkedMapOf<Triple<String, String, String>, LearnedCount>()
        for (entry in old.filter { valid(it, day) }) {
            val entryLocale = Locale.forLanguageTag(entry.language)
            // Rows whose key differs only by case or normalization are merged. Counts are summed
            // and capped at 10,000; the spelling comes from the newer row, and the flags are ORed.
            // For example, "Hello" (3, day 50) plus "hello" (2, day 60) becomes "hello" (5, day
            // 60).
            val key = Triple(entry.language, normalized(entry.previous, entryLocale), normalized(entry.word, entryLocale))
            entries[key] = entries[key]?.let { existing ->
                val newer = if (entry.day > existing.day) entry else existing
                newer.copy(
                    count = (existing.count + entry.count).coerceAtMost(10_000),
                    day = maxOf(existing.day, entry.day),
                    explicitlyAccepted = existing.explicitlyAccepted || entry.explicitlyAccepted,
                )
            } ?: entry
        }

        // Updates the single-word row (empty previous) and, when a valid previous exists, the pair
        // row.
        for (itemPrevious in listOfNotNull("", previousKey)) {
            val key = Triple(language, itemPrevious, wordKey)
            val existing = entries[key]
            // When the typed word is already in its lowercase NFC form, an existing spelling such
            // as "Hello" is kept. A capitalized typing replaces it. Only the single-word row takes
            // explicitLiteral. A row that fails valid, such as one with a bad language tag, is not
            // stored.
            LearnedCount(
                language = language,
                previous = itemPrevious,
                word = if (exact == wordKey && existing != null) existing.word else exact,
                count = if (existing == null) 1 else refreshedCount(existing, day),
                day = day,
                explicitlyAccepted = existing?.explicitlyAccepted == true ||
                    (itemPrevious.isEmpty() && explicitLiteral),
            ).takeIf { valid(it, day) }?.let { entries[key] = it }
        }
        // Sorts newest first, then by higher count, then by word. The two caps then keep the most
        // recent 2,000 words and 4,000 pairs separately.
        val ranked = entries.values.sortedWith(
            compareByDescending<LearnedCount> { it.day }.thenByDescending { it.count }.thenBy { it.word },
        )
        return ranked.filter { it.previous.isEmpty() }.take(MAX_WORDS) +
            ranked.filter { it.previous.isNotEmpty() }.take(MAX_PAIRS)
    }

    fun knows(rows: List<LearnedCount>, token: String, languages: List<String>, day: Long): Boolean =
        rows.any {
            // Only single-word rows seen at least twice count as known.
            valid(it, day) && it.previous.isEmpty() && it.count >= 2 &&
                it.language in languages &&
                normalized(it.word, Locale.forLanguageTag(it.language)) == normalized(
                    token,
                    Locale.forLanguageTag(it.language),
                )
        }

    // Log-scaled count, halved every RECENCY_HALF_LIFE_DAYS since last use.
    private fun strength(entry: LearnedCount, day: Long): Double {
        // A count of 3 gives ln 4 ≈ 1.386; at 21 days old this halves to 0.693.
        val age = (day - entry.day).toDouble()
        return ln(entry.count + 1.0) * 0.5.pow(age / RECENCY_HALF_LIFE_DAYS)
    }

    private fun refreshedCount(entry: LearnedCount, day: Long): Int {
        // Within a week the count only increments. Older rows restart from their decayed strength:
        // count 3 at 21 days gives expm1(0.693) = 1, plus 1, so 2.
        if (day - entry.day < 7) return (entry.count + 1).coerceAtMost(10_000)
        return (expm1(strength(entry, day)).roundToInt() + 1).coerceIn(1, 10_000)
    }

    fun typoCandidates(
        rows: List<LearnedCount>,
        token: String,
        previous: String?,
        languages: List<String>,
        day: Long,
        rejected: List<RejectedWordPair> = emptyList(),
    ): List<DictionaryIndex.Candidate> {
        val length = token.codePointCount(0, token.length)
        // Typo fixes are only sought for tokens of at least four code points.
        if (length !in 4..MAX_WORD_LENGTH || !validWord(token)) return emptyList()
        val locales = languages.distinct().associateWith(Locale::forLanguageTag)
        val folded = locales.mapValues { (_, locale) -> normalized(token, locale) }
        val ranked = linkedMapOf<Pair<String, String>, Ranked>()

        for (entry in rows) {
            // Only single-word rows seen at least three times can become candidates.
            if (entry.previous.isNotEmpty() || entry.count < 3 || entry.language !in locales ||
                !valid(entry, day)
            ) continue
            val locale = locales.getValue(entry.language)
            val word = normalized(entry.word, locale)
            val typedWord = folded.getValue(entry.language)
            // A learned word that extends the typed text is a completion, not a typo.
            if (word.startsWith(typedWord)) continue
            if (word.codePointAt(0) != typedWord.codePointAt(0)) continue
            // A candidate passes only when DictionaryIndex.boundedDistance with bound 1 returns
            // exactly 1.
            if (DictionaryIndex.boundedDistance(typedWord, word, 1) != 1) continue
            if (CorrectionPreferences.blocks(rejected, token, entry.word, entry.language, day)) continue
            // The first row for each language and normalized word represents it; later rows only
            // raise the strength.
            ranked.getOrPut(entry.language to word) { Ranked(entry) }
                .let { it.wordStrength = maxOf(it.wordStrength, strength(entry, day)) }
        }
        // Pair rows only boost candidates already found; they never add new ones.
        if (previous != null) for (entry in rows) {
            if (entry.previous.isEmpty() || entry.count < 2 || entry.language !in locales ||
                !valid(entry, day)
            ) continue
            val locale = locales.getValue(entry.language)
            if (normalized(entry.previous, locale) != normalized(previous, locale)) continue
            val key = entry.language to normalized(entry.word, locale)
            ranked[key]?.let { it.pairStrength = maxOf(it.pairStrength, strength(entry, day)) }
        }
        // Only the top three after sorting remain. Deduplicating by a root-locale form shows a
        // word learned in two languages once, keeping the higher-ranked entry.
        return ranked.values
            .sortedWith(compareByDescending<Ranked> { it.score }.thenByDescending { it.pairStrength }.thenByDescending { it.entry.day }.thenBy { languages.indexOf(it.entry.language) }.thenBy { it.entry.word })
            .distinctBy { normalized(it.entry.word, Locale.ROOT) }
            .take(3)
            .map { candidate ->
                val exact = Normalizer.normalize(candidate.entry.word, Normalizer.Form.NFC)
                val locale = locales.getValue(candidate.entry.language)
                DictionaryIndex.Candidate(DictionaryIndex.matchCase(exact, token, locale), candidate.entry.language, 0.0, 1)
            }
    }

    fun suggest(
        rows: List<LearnedCount>,
        token: String,
        previous: String?,
        languages: List<String>,
        next: Boolean,
        day: Long,
    ): List<String> {
        // Next-word mode predicts the word after previous, so it needs one.
        if (next && previous.isNullOrEmpty()) return emptyList()
        if (token.codePointCount(0, token.length) > MAX_WORD_LENGTH) return emptyList()
        val ranked = linkedMapOf<Pair<String, String>, Ranked>()
        val locales = languages.distinct().associateWith(Locale::forLanguageTag)
        val prefixes = locales.mapValues { (_, locale) -> normalized(token, locale) }
        val previousFolded = locales.mapValues { (_, locale) -> previous?.let { normalized(it, locale) } }
        for (entry in rows) {
            // Rows seen once count only when they are explicitly accepted single words.
            if (entry.count < 2 && (entry.previous.isNotEmpty() || !entry.explicitlyAccepted)) continue
            if (entry.language !in locales || !valid(entry, day)) continue
            val locale = locales.getValue(entry.language)
            val word = normalized(entry.word, locale)
            // In completion mode the word must start with the folded token; an empty token matches
            // every word.
            if (!next && !word.startsWith(prefixes.getValue(entry.language))) continue
            val pair = entry.previous.isNotEmpty()
            // Pair rows are used only when their previous word matches the given one after
            // normalization.
            if (pair && (previous == null || normalized(entry.previous, locale) != previousFolded[entry.language])) continue
            // Next-word mode ranks from pair rows alone.
            if (next && !pair) continue
            // Word and pair rows for the same language and word share one Ranked entry, adding
            // into its two strengths.
            val item = ranked.getOrPut(entry.language to word) { Ranked(entry) }
            if (pair) item.pairStrength = maxOf(item.pairStrength, strength(entry, day))
            else item.wordStrength = maxOf(item.wordStrength, strength(entry, day))
        }
        // Same ordering and deduplication as typoCandidates, keeping twelve results.
        return ranked.values
            .sortedWith(compareByDescending<Ranked> { it.score }.thenByDescending { it.pairStrength }.thenByDescending { it.entry.day }.thenBy { languages.indexOf(it.entry.language) }.thenBy { it.entry.word })
            .distinctBy { normalized(it.entry.word, Locale.ROOT) }
            .take(12)
            .map {
                DictionaryIndex.matchCase(
                    Normalizer.normalize(it.entry.word, Normalizer.Form.NFC),
                    token,
                    Locale.forLanguageTag(it.entry.language),
                )
            }
    }

    private data class Ranked(
        val entry: LearnedCount,
        var wordStrength: Double = 0.0,
        var pairStrength: Double = 0.0,
    ) {
        /**
         * Pair strength weighs three times as much: word 0.7 and pair 0.5 give 0.7 + 1.5 = 2.2.
         */
        val score: Double get() = wordStrength + pairStrength * PAIR_BONUS
    }
}
