/*
 * Decides whether a lowercase "i" the keyboard just typed should become "I" when a delimiter
 * follows. keyboardProducedI() confirms the editor advanced by exactly that character. plan() then
 * takes that snapshot as its ticket, requires it to match the current state, and rejects word,
 * code and quoting contexts.
 */
package com.braberia.speedkeyboard.core.prediction

object EnglishPronounTyping {

    val delimiters = setOf(
        " ", "\n", ".", ",", "!", "?", ";", ":", ")", "]", "}",
        "\u201D", "\"", "\u2019", "'",
    )

    // Guard against code tokens that end in i, such as `... = i`.
    private val CODE_PREFIX = Regex(
        """(?:^|\s)(?:var|let|const|int|for|while|return|def|val|fun)\s*(?:\(\s*)?$|(?:^|\s)[\w.]+\s*[=+*/<>]\s*$"""
    )

    fun keyboardProducedI(
        before: CorrectionContext?,
        after: CorrectionContext?,
    ): CorrectionContext? = after?.takeIf {
        // (before + "i") is cut to its last 128 characters before comparing, so a full-length
        // before-text still matches after one character is added.
        before != null && before.editorGeneration == it.editorGeneration &&
            before.profileId == it.profileId && before.selection + 1 == it.selection &&
            before.after == it.after && (before.before + "i").takeLast(128) == it.before
    }

    fun plan(
        ticket: CorrectionContext?,
        current: CorrectionContext?,
        delimiter: String,
        enabled: Boolean,
        language: String,
        personal: List<String> = emptyList(),
    ): CorrectionPlan? {
        if (!enabled || language.substringBefore('-') != "en" || delimiter !in delimiters ||
            ticket == null || current != ticket || !ticket.before.endsWith("i") ||
            personal.any { it == "i" }
        ) return null
        val prior = ticket.before.dropLast(1)
        // An "i" with nothing before it counts only when the caret sits at offset 1, the very
        // start of the text.
        if (prior.isEmpty() && ticket.selection != 1) return null
        val boundary = prior.lastOrNull()
        if (boundary != null && !boundary.isWhitespace() && boundary !in "([{\"“'‘") return null
        if (boundary != null && boundary in "([{\"“'‘") {
            val beforeBoundary = prior.getOrNull(prior.length - 2)
            if (beforeBoundary != null && !beforeBoundary.isWhitespace() &&
                beforeBoundary !in "([{\"“'‘"
            ) return null
        }
        // An apostrophe only closes a quote opened before the i, so typing "i'" toward "i'm" after
        // a space is left alone.
        if (delimiter in setOf("'", "\u2019") && boundary !in setOf('\'', '\u2018')) return null
        if (delimiter == "\"" && boundary != '"') return null
        val afterCaret = ticket.after.firstOrNull()
        if (afterCaret != null && !afterCaret.isWhitespace() &&
            afterCaret !in ".,!?;:)]}”\"’'"
        ) return null
        // A following period, colon or apostrophe must itself end the word, so text such as "i.e"
        // is rejected.
        if (afterCaret in setOf('.', ':', '\'', '\u2019')) {
            val afterNext = ticket.after.getOrNull(1)
            if (afterNext != null && !afterNext.isWhitespace() && afterNext !in ")]}”\"’'") {
                return null
            }
        }
        val line = prior.substringAfterLast('\n')
        // An odd number of backticks means the i sits inside inline code, and a four-space indent
        // is treated as a code block.
        if (line.count { it == '`' } % 2 != 0 || prior.count { it == '`' } % 2 != 0 ||
            line.startsWith("    ") || CODE_PREFIX.containsMatchIn(line)
        ) return null
        if (delimiter in setOf(".", ":") && afterCaret != null && !afterCaret.isWhitespace() &&
            afterCaret !in ")]}”\"’'"
        ) return null
        return CorrectionPlan("i", "I", delimiter)
    }
}
