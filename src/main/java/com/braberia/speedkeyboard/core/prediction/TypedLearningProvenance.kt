/*
 * Follows keystrokes to learn words the user typed letter by letter. A word delimiter yields an
 * Observation pairing the word with the word before it. typed must receive every edit in order,
 * and any non-insertion, address text or context mismatch clears the state. `owned` collects the
 * current word, where null means untrusted. `previous` carries the prior word across space or tab.
 * chosen seeds the state after a suggestion is committed, so the next typed word links to it.
 */
package com.braberia.speedkeyboard.core.prediction

import com.ibm.icu.text.BreakIterator
import java.util.Locale

class TypedLearningProvenance(private val beforeLimit: Int = 128) {
    init {
        require(beforeLimit in 1..256)
    }

    data class Observation(val word: String, val previous: String?)

    private var expected: CorrectionContext? = null
    private var owned: String? = null
    private var previous: String? = null

    fun clear() {
        expected = null
        owned = null
        previous = null
    }

    /**
     * The token counts as typed only if the chain is unbroken, the token matches the owned text,
     * and it is the non-truncated active token.
     */
    fun isTypedToken(before: CorrectionContext?, token: String): Boolean {
        if (
            before == null || before != expected || owned != token ||
            !AdaptiveVocabulary.validWord(token)
        ) {
            return false
        }
        val active = ActiveToken.fromBeforeCursor(before.before, beforeLimit)
        return !active.truncated && active.token == token
    }

    fun previousForSelection(before: CorrectionContext?): String? =
        previous.takeIf { before != null && before == expected && owned != null }

    /**
     * The chosen word becomes `previous` only if the editor now ends with that word followed by a
     * space.
     */
    fun chosen(word: String, after: CorrectionContext?) {
        clear()
        if (after == null || !AdaptiveVocabulary.validPrevious(word) || !after.before.endsWith("$word ")) return
        expected = after
        owned = ""
        previous = word
    }

    fun typed(
        before: CorrectionContext?,
        after: CorrectionContext?,
        output: String,
    ): Observation? {
        // Besides requiring a pure insertion, this rejects any edit that makes the text before the
        // cursor look like an address.
        if (
            before == null || after == null ||
            before.editorGeneration != after.editorGeneration ||
            before.profileId != after.profileId ||
            after.selection.toLong() != before.selection.toLong() + output.length ||
            after.after != before.after ||
            after.before != (before.before + output).takeLast(beforeLimit) ||
            AddressLearningPolicy.isAddressText(before.before + output)
        ) {
            clear()
            return null
        }
        // After a break, ownership restarts only at a word boundary, never mid-word. The active
        // token must be empty and the preceding code point must not be a word constituent.
        if (before != expected) {
            clear()
            val active = ActiveToken.fromBeforeCursor(before.before, beforeLimit)
            owned = if (
                !active.truncated && active.token.isEmpty() &&
                (before.before.isEmpty() || !constituent(before.before.codePointBefore(before.before.length)))
            ) {
                ""
            } else {
                null
            }
        }
        expected = after
        // Typing "the cat " yields Observation("cat", "the") at the second space. Space and tab
        // keep a link to the accepted word. A repeated delimiter with no word keeps the old link.
        // Punctuation and newline drop the link.
        if (output in listOf(" ", "\t", "\n", ".", ",", "!", "?", ";", ":")) {
            val accepted = owned
                ?.takeIf {
                    AdaptiveVocabulary.validPrevious(it) &&
                        ActiveToken.fromBeforeCursor(before.before, beforeLimit).let { active ->
                            !active.truncated && active.token == it
                        }
                }
            val observation = accepted
                ?.takeIf { AdaptiveVocabulary.validWord(it) }
                ?.let { Observation(it, previous) }
            val keep = output == " " || output == "\t"
            previous = when {
                accepted != null && keep -> accepted
                accepted == null && owned == "" && keep -> previous
                else -> null
            }
            owned = ""
            return observation
        }
        // Anything but a single letter-like grapheme ends tracking.
        if (!singleTokenGrapheme(output)) {
            clear()
            return null
        }
        // The word is capped at 48 code points. It must match the active token unless it contains
        // no letters yet.
        owned = owned
            ?.plus(output)
            ?.takeIf { it.codePointCount(0, it.length) <= 48 }
            ?.takeIf {
                val active = ActiveToken.fromBeforeCursor(after.before, beforeLimit)
                !active.truncated && (active.token == it || it.codePoints().noneMatch(Character::isLetter))
            }
        // Losing ownership of the current word also drops its link to the prior word.
        if (owned == null) previous = null
        return null
    }

    /**
     * Letters, marks and the listed code points count as part of a word when deciding whether a
     * restart is at a boundary.
     */
    private fun constituent(cp: Int): Boolean =
        Character.isLetter(cp) ||
            Character.getType(cp) in setOf(
            Character.NON_SPACING_MARK.toInt(),
            Character.COMBINING_SPACING_MARK.toInt(),
            Character.ENCLOSING_MARK.toInt(),
        ) ||
            cp in setOf(0x27, 0x2019, 0x2D, 0x200C, 0x200D)

    private fun singleTokenGrapheme(value: String): Boolean =
        value.isNotEmpty() &&
            value.length <= 16 &&
            value.codePoints().allMatch {
                Character.isLetter(it) ||
                    Character.getType(it) in setOf(
                    Character.NON_SPACING_MARK.toInt(),
                    Character.COMBINING_SPACING_MARK.toInt(),
                ) ||
                    it == 0x27 ||
                    it == 0x2019 ||
                    it == 0x2D
            } &&
            BreakIterator.getCharacterInstance(Locale.ROOT).let { iterator ->
                iterator.setText(value)
                // ICU must find exactly one grapheme cluster. "e" followed by a combining accent
                // passes, while "ab" fails at the second boundary.
                iterator.first() == 0 &&
                    iterator.next() == value.length &&
                    iterator.next() == BreakIterator.DONE
            }
}
