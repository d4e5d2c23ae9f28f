/*
 * Repairs the word just before the cursor in two ways: a word typed with one '&' in place of a
 * letter is matched to an English dictionary word, and a known phrase typed without spaces is
 * split back into that phrase. span and wordBoundary read a CorrectionContext and accept only a
 * word that ends where the before text ends, is followed by nothing, whitespace or closing
 * punctuation, and is not address text. mixed turns a Span into a Choice, and target later
 * rebuilds the span and returns the text to replace only if it is unchanged.
 */
package com.braberia.speedkeyboard.core.prediction

import com.braberia.speedkeyboard.core.SessionPolicy
import java.util.Locale

internal object PredictionRepair {
    /**
     * Built only by span: raw is the whole word, and left and right are the letters on either side
     * of its single '&', so left has at least four letters and right at least three.
     */
    data class Span(val raw: String, val left: String, val right: String) {
        /**
         * For "Some&hing" this is "some".
         */
        val anchor: String get() = left.take(4).lowercase()
    }

    data class Choice(val span: Span, val text: String)
    /**
     * raw is the typed token and text is the spaced phrase with the token's case applied.
     */
    data class WordBoundary(val raw: String, val text: String)

    // Cost of reading the span as the word: the symbol stands for one of SYMBOL_LETTERS,
    // one t/y slip is tolerated, and one extra letter may be skipped past the first four.
    internal fun distance(span: Span, word: String): Int? {
        val rawt = span.raw.lowercase()
        val diff = word.length - rawt.length
        /**
         * Only the same length, or one letter short, passes, so diff is 0 or 1.
         */
        if (rawt.length > word.length || rawt.length < word.length - 1) return null
        if (!word.all { it in 'a'..'z' }) return null
        /**
         * A delete of -1 means no skipped letter. For example, raw "wo&ld" against "world" has
         * diff 0 and '&' reads as r with no slip, so the cost is 1.
         */
        return (-1 until word.length).mapNotNull { delete ->
            if ((delete < 0) != (diff == 0) || delete in 0..3) return@mapNotNull null
            var slip = 0
            var source = 0
            var ok = true
            word.indices.forEach { target ->
                if (target == delete) return@forEach
                // source advances only for letters that are not skipped, so raw is walked in step
                // with word minus the deleted index.
                val a = rawt[source++]
                val b = word[target]
                if (a == '&') {
                    if (b !in SYMBOL_LETTERS) ok = false
                } else if (a != b) {
                    if (!sameKey(a, b) || ++slip > 1) ok = false
                }
            }
            // Cost is 1, plus one per t/y slip, plus one when a letter was skipped; minOrNull
            // gives null when no reading fits.
            if (!ok) null else slip + 1 + if (delete >= 0) 1 else 0
        }.minOrNull()
    }

    fun mixed(
        span: Span,
        indexes: List<DictionaryIndex>,
        personal: List<String>,
    ): Choice? {
        // Only the primary subtag is compared, so "en-US" and "en_GB" both match; with no English
        // index there is no repair.
        val en = indexes.firstOrNull {
            it.languageTag.substringBefore('-').substringBefore('_').equals("en", ignoreCase = true)
        } ?: return null

        fun real(part: String): Boolean =
            indexes.any { it.contains(part) } || personal.any { it.equals(part, ignoreCase = true) }

        // Both halves already being known words means the symbol is intended.
        if (personal.any { it.equals(span.raw, ignoreCase = true) } || real(span.left) && real(span.right)) return null
        val candidates = en.mixedSymbolRepair(span)
        val first = candidates.firstOrNull() ?: return null
        // A tie between the first two candidates' edit distances counts as ambiguous and gives no
        // choice.
        if (candidates.getOrNull(1)?.editDistance == first.editDistance) return null
        return Choice(span, first.text)
    }

    private fun sameKey(one: Char, two: Char): Boolean =
        one == 'y' && two == 't' || one == 't' && two == 'y'

    fun wordBoundary(
        token: String,
        context: CorrectionContext?,
        english: Boolean,
        learnedLiteral: Boolean,
        personal: List<String>,
    ): WordBoundary? {
        if (!english || learnedLiteral || token.length !in 4..16 || token.any { it !in 'a'..'z' && it !in 'A'..'Z' }) return null
        val exact = token.lowercase()
        // "thankyou" maps to "thank you"; any token that is not a key stops here.
        val joined = MISSING_SPACE_PHRASES[exact] ?: return null
        context ?: return null
        // at is where the token starts; at the very start of the text the selection must sit at
        // its end, otherwise the token must follow whitespace.
        val at = context.before.length - token.length
        if (!context.before.endsWith(token) || !rightBoundary(context.after) || !if (at == 0) {
                context.selection == context.before.length
            } else {
                context.before[at - 1].isWhitespace()
            } || AddressLearningPolicy.isAddressText(context.before)
        ) return null
        // Only lower case, capitalized or all upper case tokens are split.
        if (token != exact && token != exact.replaceFirstChar(Char::uppercaseChar) && token != token.uppercase()) {
            return null
        }
        // A token in the personal word list is kept as typed.
        return if (personal.none { it.equals(token, ignoreCase = true) }) {
            WordBoundary(token, DictionaryIndex.matchCase(joined, token, Locale.ROOT))
        } else {
            null
        }
    }

    /**
     * True only for a session that allows suggestions and is not sensitive, private or without
     * personalized learning, in an ordinary text field that is not email, URL or code and does not
     * refuse suggestions.
     */
    fun allowed(
        policy: SessionPolicy,
        hints: PredictionFieldHints,
        noPersonalizedLearning: Boolean,
        privateMode: Boolean,
    ): Boolean =
        policy.suggestionsAllowed && !policy.sensitive && !privateMode && !noPersonalizedLearning &&
                hints.ordinaryText && !hints.email && !hints.url && !hints.code && !hints.noSuggestions

    /**
     * Everything after the cursor up to the first whitespace must be closing punctuation, and
     * empty text passes: "!) next" passes, "s more" fails.
     */
    private fun rightBoundary(after: String): Boolean =
        after.takeWhile { !it.isWhitespace() }.all { it in ".,!?;)]”" }

    fun sameHostSnapshot(
        expected: CorrectionContext,
        session: Long,
        profile: String,
        cursor: Int?,
        before: String?,
        after: String?,
    ): Boolean {
        // before is cut to its last 128 characters and after to its first 32 before comparing; a
        // null before or after equals only a null stored value.
        if (expected.editorGeneration != session || expected.profileId != profile ||
            expected.selection != cursor ||
            expected.before != before?.takeLast(128) ||
            expected.after != after?.take(32)
        ) {
            return false
        }
        return true
    }

    fun omissionAllowed(token: String, context: CorrectionContext?): Boolean {
        // Uses the same boundary rules as wordBoundary, with 5 to 16 letters and no phrase, case,
        // address or personal list check.
        if (context == null || token.length !in 5..16) return false
        if (token.any { it !in 'a'..'z' && it !in 'A'..'Z' } ||
            !context.before.endsWith(token) ||
            !rightBoundary(context.after)
        ) return false
        val at = context.before.length - token.length
        return if (at == 0) {
            context.selection == context.before.length
        } else {
            context.before[at - 1].isWhitespace()
        }
    }

    // The word before the cursor when it is two letter runs joined by a single symbol.
    fun span(context: CorrectionContext?): Span? {
        context ?: return null
        if (!rightBoundary(context.after)) return null
        var at = context.before.length
        // The walk can pass the cap by one character, so a run over 24 characters stops at length
        // 25 and is rejected below rather than cut.
        while (at > 0 && !context.before[at - 1].isWhitespace() &&
            context.before.length - at <= MAX_MIXED_LENGTH
        ) {
            at -= 1
        }
        val length = context.before.length - at
        if (length !in 8..24 || at == 0 && context.selection != context.before.length) {
            return null
        }
        val slice = context.before.substring(at)
        val mark = slice.indexOf(SYMBOL)
        // The symbol must have at least four characters before it and three after, and must occur
        // only once.
        if (mark < 4 || slice.length - mark - 1 < 3 || slice.lastIndexOf(SYMBOL) != mark ||
            AddressLearningPolicy.isAddressText(context.before)
        ) return null
        val left = slice.substring(0, mark)
        val right = slice.substring(mark + 1)
        // Mixed case is rejected unless only the first character is upper case: "Some&hing" and
        // "SOME&HING" pass, "soMe&hing" fails.
        if (left.any { it !in 'a'..'z' && it !in 'A'..'Z' } ||
            right.any { it !in 'a'..'z' && it !in 'A'..'Z' } ||
            slice.any { it in 'a'..'z' } && slice.drop(1).any { it in 'A'..'Z' }
        ) return null
        return Span(slice, left, right)
    }

    fun target(choice: Choice, context: CorrectionContext?): String? {
        // span returns null for a null context, so context is non-null at the selection check. The
        // rebuilt span must equal the stored one in raw, left and right, and the selection must be
        // at least raw's length.
        val current = span(context) ?: return null
        return current.takeIf { it == choice.span }
            ?.let { if (context!!.selection >= it.raw.length) it.raw else null }
    }

    private const val ANCHOR_LENGTH = 4
    const val MAX_PREFIX_ROWS = 96
    private const val MAX_MIXED_LENGTH = 24
    private const val SYMBOL = '&'
    private const val SYMBOL_LETTERS = "rsf"
    /**
     * Keys are phrases with spaces removed, from "alot" with 4 letters to "haveaniceday" with 12,
     * all within wordBoundary's 4 to 16 range.
     */
    private val MISSING_SPACE_PHRASES =
        listOf(
            "see you soon",
            "no problem",
            "good morning",
            "good afternoon",
            "good evening",
            "at least",
            "thank you",
            "how are you",
            "have a nice day",
            "let me know",
            "a lot",
            "as well",
            "in fact",
            "for example",
            "of course",
            "see you",
        ).associateBy { phrase -> phrase.filterNot { it == ' ' } }
}
