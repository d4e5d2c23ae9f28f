package com.braberia.speedkeyboard.core.macros

import com.braberia.speedkeyboard.core.config.SavedMacro

/** Finds macro triggers at the end of the text before the cursor. */
object MacroTrigger {
    /**
     * Offset 0 counts as a boundary only if fewer than this many chars were read, since a full
     * read may continue further back.
     */
    const val READ_LIMIT = 66

    /**
     * Apostrophes, hyphen, underscore, ZWNJ and ZWJ join words, so a trigger right after them is
     * not at a boundary.
     */
    private fun wordPart(cp: Int): Boolean =
        Character.isLetterOrDigit(cp) || Character.getType(cp) in setOf(
            Character.NON_SPACING_MARK.toInt(),
            Character.COMBINING_SPACING_MARK.toInt(),
            Character.ENCLOSING_MARK.toInt(),
        ) || cp in setOf(0x27, 0x2019, 0x2D, 0x5F, 0x200C, 0x200D)

    /**
     * A trigger may start at the beginning of the text only when the whole text was read
     * (shorter than [readLimit]); otherwise it must follow a complete code point that is
     * not part of a word.
     */
    private fun boundary(before: String, start: Int, readLimit: Int): Boolean =
        if (start == 0) before.length < readLimit else
            !before[start - 1].isHighSurrogate() && (!before[start - 1].isLowSurrogate() ||
                (start >= 2 && before[start - 2].isHighSurrogate())) &&
                !wordPart(before.codePointBefore(start))

    /** The longest finished trigger, without deleting an ordinary word. */
    fun token(
        before: String,
        macros: List<SavedMacro>,
        language: String,
        automatic: Boolean = false,
        readLimit: Int = READ_LIMIT,
    ): String {
        require(readLimit > 0)
        val matchingMacros = macros.filter { it.language == "*" || it.language == language }
            .filter {
                it.trigger.length <= before.length &&
                    before.endsWith(it.trigger, ignoreCase = it.casePolicy != "exact") &&
                    boundary(before, before.length - it.trigger.length, readLimit)
            }
        val longest = matchingMacros.maxOfOrNull { it.trigger.length } ?: return ""
        // When automatic, a manual-only longest trigger gives "" rather than a shorter automatic
        // match.
        val best = matchingMacros.firstOrNull {
            it.trigger.length == longest && (!automatic || it.activation != "manual")
        }
        // Returns the text as typed, keeping its case; its length equals the trigger's.
        return best?.let { before.takeLast(it.trigger.length) } ?: ""
    }

    /** Whether appending [next] to [before] still forms the start of some macro's trigger. */
    fun continues(
        before: String,
        next: String,
        macros: List<SavedMacro>,
        language: String,
        readLimit: Int = READ_LIMIT,
    ): Boolean {
        if (next.isEmpty()) return false
        val combined = before + next
        return macros.any { macro ->
            (macro.language == "*" || macro.language == language) &&
                (next.length..macro.trigger.length).any { size ->
                    val start = combined.length - size
                    // start <= before.length keeps all of next in the candidate. E.g. before "hi
                    // ;a", next "d", trigger ";addr": size 3 gives ";ad" after a space, so true.
                    start >= 0 && start <= before.length && boundary(before, start, readLimit) &&
                        macro.trigger.startsWith(
                            combined.substring(start),
                            ignoreCase = macro.casePolicy != "exact",
                        )
                }
        }
    }
}
