package com.braberia.speedkeyboard.core.prediction

data class ActiveToken(
    /** Bounded suffix of the current token; empty means no current token. */
    val token: String,
    /** Completed word before [token]. */
    val previousWord: String?,
    /** True when word extraction may have started inside an unread prefix. */
    val truncated: Boolean,
) {
    companion object {
        /**
         * before is the text ahead of the cursor; a read of readLimit chars or more may have been
         * cut, so a word reaching index 0 can be the tail of a longer one.
         */
        fun fromBeforeCursor(before: String, readLimit: Int): ActiveToken {
            require(readLimit > 0)
            val tokenStart = startOf(before, before.length)
            // A window that starts before any whitespace is an arbitrary suffix,
            // not a complete word or sentence start. Since the full token is
            // inherently unknowable then, no prior word from the same read can
            // be coherently paired with it.
            val truncated = tokenStart == 0 && before.length >= readLimit
            if (truncated) return ActiveToken("", null, true)
            val token = before.substring(tokenStart)
                .takeIf { it.codePoints().anyMatch(Character::isLetter) }.orEmpty()

            var previousEnd = tokenStart
            while (previousEnd > 0 && before[previousEnd - 1].isWhitespace()) previousEnd--
            val previousStart = startOf(before, previousEnd)
            val previous = before.substring(previousStart, previousEnd)
                .takeIf {
                    it.isNotEmpty() && it.codePoints().anyMatch(Character::isLetter) &&
                        !(previousStart == 0 && before.length >= readLimit)
                }

            return ActiveToken(token, previous, false)
        }

        private fun constituent(cp: Int): Boolean =
            Character.isLetter(cp) || Character.getType(cp).let {
                it == Character.NON_SPACING_MARK.toInt() ||
                    it == Character.COMBINING_SPACING_MARK.toInt() ||
                    it == Character.ENCLOSING_MARK.toInt()
            } || cp in setOf('\''.code, '\u2019'.code, '-'.code, '\u200C'.code, '\u200D'.code)

        /**
         * Walks back by code point so surrogate pairs are never split; apostrophes, hyphens,
         * joiners and combining marks keep "don't" or "e-mail" as one token.
         */
        private fun startOf(text: String, end: Int): Int {
            var start = end
            while (start > 0) {
                val cp = text.codePointBefore(start)
                if (!constituent(cp)) break
                start -= Character.charCount(cp)
            }
            return start
        }
    }
}
