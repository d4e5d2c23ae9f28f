/*
 * Takes snapshots of editor text with a collapsed cursor and swaps the word just before the cursor
 * for a replacement. Each step re-validates through capture. capture rejects oversized text,
 * selections, cursors that split a surrogate pair, and invalid Unicode. replace also checks that
 * the active token still equals the expected one. replaceVerifiedSpan then requires that the live
 * snapshot equal the captured one before it splices. dictionaryTags maps a source-language name to
 * dictionary tags.
 */
package com.braberia.speedkeyboard.core.prediction

import com.braberia.speedkeyboard.core.config.requireValidUnicode

object TranslationSourcePrediction {
    fun capture(text: String, start: Int, end: Int, maxChars: Int = 8000): Snapshot? {
        // A non-empty selection (start != end) or an out-of-range cursor yields null.
        if (text.length > maxChars || start != end || start !in 0..text.length) return null
        // A cursor placed between a high and a low surrogate would split one code point, so the
        // text is rejected.
        if (start > 0 && start < text.length &&
            Character.isHighSurrogate(text[start - 1]) &&
            Character.isLowSurrogate(text[start])
        ) {
            return null
        }
        val clean = runCatching { requireValidUnicode(text) }.isSuccess
        if (!clean) return null
        return Snapshot(text, start, end)
    }

    /**
     * Only the last 256 characters before the cursor are examined.
     */
    fun context(snapshot: Snapshot): ActiveToken =
        ActiveToken.fromBeforeCursor(snapshot.text.substring(0, snapshot.start).takeLast(256), 256)

    fun replace(
        captured: Snapshot,
        current: Snapshot,
        token: String,
        replacement: String,
        reuseFollowingSpace: Boolean = false,
        maxChars: Int = 8000,
    ): Snapshot? {
        val live = capture(current.text, current.start, current.end, maxChars) ?: return null
        val active = context(live)
        // A truncated context or a different active token means the editor moved on, so nothing is
        // replaced.
        if (active.truncated || active.token != token) return null
        return replaceVerifiedSpan(
            captured = captured,
            current = current,
            token = token,
            replacement = replacement,
            reuseFollowingSpace = reuseFollowingSpace,
            maxChars = maxChars,
        )
    }

    fun replaceVerifiedSpan(
        captured: Snapshot,
        current: Snapshot,
        token: String,
        replacement: String,
        reuseFollowingSpace: Boolean = false,
        maxChars: Int = 8000,
    ): Snapshot? {
        val live = capture(current.text, current.start, current.end, maxChars) ?: return null
        // Snapshot equality compares text, start and end, so any edit since capture aborts the
        // replacement.
        if (captured != live || !live.text.substring(0, live.start).endsWith(token)) return null
        if (replacement.isEmpty() || !runCatching { requireValidUnicode(replacement) }.isSuccess) return null
        val tokenStart = live.start - token.length
        // When the spacing plan allows it, one character after the cursor is also consumed.
        // Example: "hello wor|", token "wor", replacement "world" gives tokenStart 6 and
        // replacementEnd 9, so the result is "hello world" with the cursor at 11.
        val replacementEnd = live.end + if (
            reuseFollowingSpace &&
            SuggestionSpacing.plan(true, live.text.substring(live.end)).reuseFollowingSpace
        ) {
            1
        } else {
            0
        }
        // A requested space reuse that the plan refuses cancels the whole replacement rather than
        // inserting without it.
        if (reuseFollowingSpace && replacementEnd == live.end) return null
        val next = live.text.substring(0, tokenStart) + replacement + live.text.substring(replacementEnd)
        val cursor = tokenStart + replacement.length
        // Recapturing means a result longer than maxChars also returns null.
        return capture(next, cursor, cursor, maxChars)
    }

    fun dictionaryTags(
        sourceLanguage: String,
        configured: List<String>,
        bilingual: Boolean,
    ): List<String> {
        // A blank name falls back to the configured ranking languages.
        if (sourceLanguage.isBlank()) {
            return DisplaySuggestionRanking.languages(configured, bilingual)
        }
        return when (sourceLanguage) {
        "German" -> listOf("de")
        "French" -> listOf("fr")
        "Spanish" -> listOf("es")
        "Italian" -> listOf("it")
        "Portuguese" -> configured
            .filter { it in setOf("pt-BR", "pt-PT") }
            .ifEmpty { listOf("pt-PT") }
            .distinct()
            .take(2)

        "Hebrew" -> listOf("he")
        "Arabic" -> listOf("ar")
        "Persian" -> listOf("fa")
        "Dutch" -> listOf("nl")
        "Norwegian" -> listOf("no")
        "Swedish" -> listOf("sv")
        "Danish" -> listOf("da")
        "Finnish" -> listOf("fi")
        "Polish" -> listOf("pl")
        "Czech" -> listOf("cs")
        "Hungarian" -> listOf("hu")
        "Romanian" -> listOf("ro")
        "Russian" -> listOf("ru")
        "Ukrainian" -> listOf("uk")
        "Bulgarian" -> listOf("bg")
        "Hindi" -> listOf("hi")
        "English" -> listOf("en")
        else -> emptyList()
        }
    }

    data class Snapshot(
        val text: String,
        val start: Int,
        val end: Int,
    ) {
        /**
         * The text and positions are kept out of toString output.
         */
        override fun toString(): String = "TranslationSourceSnapshot([redacted])"
    }
}
