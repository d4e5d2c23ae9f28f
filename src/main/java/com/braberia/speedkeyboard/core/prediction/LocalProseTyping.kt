/*
 * Turns each key press or backspace into a new notepad buffer, which the caller's apply callback
 * commits. The class carries state between keystrokes: auto-space, double-space period, immediate
 * undo, the rejected-correction guard and proof of a typed pronoun. That state stays valid only
 * while the same owner id passes back the exact buffer this class last produced, and prepare
 * resets it otherwise. type tries, in order, the double-space period, a reused or consumed
 * auto-space, a pronoun plan, conservative autocorrect, and finally a plain insert. backspace can
 * revert the last correction and drives a three-step pronoun retry sequence.
 */
package com.braberia.speedkeyboard.core.prediction

import com.braberia.speedkeyboard.core.SessionPolicy
import com.braberia.speedkeyboard.core.notepad.NotepadEditing

/** Deterministic SpeedKeyboardIME model of ordinary printable fast typing. */
internal class LocalProseTyping(private val maxChars: Int) {
    data class Options(
        val enabled: Boolean,
        val autocorrect: Boolean,
        val doubleSpace: Boolean,
        val language: String,
        val personal: List<String> = emptyList(),
        val evidence: List<DictionaryIndex.Candidate> = emptyList(),
        val knownWord: Boolean = false,
        val pronounLanguage: String? = null,
        val observePronoun: Boolean = true,
        val pronounEnabled: Boolean = true,
        val automaticPronounCapitalization: Boolean = false,
    )

    companion object {
        /**
         * Keys that end a token and so let the text before the caret be checked for a correction.
         */
        private val DELIMITERS = setOf(" ", ".", ",", "!", "?", ";", ":")

        /**
         * A null context, such as a selection, gives false; "he|llo" gives true, while "hello|."
         * or "hello| x" give false.
         */
        fun caretInsideWord(context: CorrectionContext?): Boolean {
            val after = context?.after?.firstOrNull()
            return after != null && !after.isWhitespace() && after !in ".,!?;:)]”"
        }
    }

    private val spacing = SuggestionAutoSpace()
    private val doubleSpace = PhysicalDoubleSpace()
    private val undo = ImmediateCorrectionUndo()
    private val rejected = RejectedCorrectionGuard()
    /**
     * The buffer this class last produced; any other buffer means the text was edited elsewhere.
     */
    private var expected: NotepadEditing.Buffer? = null
    private var owner: Any? = null
    /**
     * RESTORED follows a backspace that turned "I" back into "i", DELETED follows the next plain
     * backspace over that "i", and RETYPED follows typing "i" again.
     */
    private enum class PronounRetry { RESTORED, DELETED, RETYPED }
    private var pronounRetry: PronounRetry? = null
    private var typedPronoun: TypedPronoun? = null

    private data class TypedPronoun(
        val ticket: CorrectionContext,
        val fromAutomaticShift: Boolean,
    )

    fun clear() {
        spacing.clear(); doubleSpace.clear(); undo.invalidate(); rejected.clear()
        expected = null; owner = null; discardPronounProof()
    }

    private fun prepare(id: Any, current: NotepadEditing.Buffer) {
        // The owner is compared by identity and the buffer by value.
        if (owner !== id || expected != current) { clear(); owner = id; expected = current }
    }

    /**
     * A selection yields null; otherwise the context holds at most 128 characters before the caret
     * and 32 after it.
     */
    private fun context(value: NotepadEditing.Buffer): CorrectionContext? =
        if (value.start != value.end) null else CorrectionContext(
            0L, "local", value.start,
            value.text.substring(0, value.start).takeLast(128),
            value.text.substring(value.end).take(32),
        )

    fun discardPronounProof() {
        typedPronoun = null
        pronounRetry = null
    }

    /** Commit an already-inserted separator without creating local proof. */
    fun acceptedSeparator(id: Any, current: NotepadEditing.Buffer) {
        // All proof is dropped, but the buffer is adopted so the next keystroke is not treated as
        // an outside edit.
        clear(); owner = id; expected = current
        context(current)?.let { spacing.acceptedSeparator(it) }
    }

    /**
     * Turns "so I" into "so i" so pronoun logic sees an automatically shifted key as typed
     * lowercase.
     */
    private fun lowerAutomaticI(context: CorrectionContext?): CorrectionContext? =
        context?.takeIf { it.before.endsWith("I") }
            ?.let { it.copy(before = it.before.dropLast(1) + "i") }

    fun type(
        id: Any,
        current: NotepadEditing.Buffer,
        key: String,
        physicalSpace: Boolean,
        now: Long,
        options: Options,
        apply: (NotepadEditing.Buffer) -> Boolean,
    ): Boolean {
        prepare(id, current)
        val before = context(current)
        val typed = typedPronoun
        val retry = pronounRetry
        // The pronoun proof and retry state can be used by this one keystroke only; local copies
        // keep them for the steps below.
        discardPronounProof()
        val pronounLanguage = options.pronounLanguage ?: options.language
        val pronounActive = options.enabled && options.autocorrect && options.pronounEnabled
        // Only English variants qualify: "en-GB" reduces to "en".
        val pronounObservation = pronounActive && options.observePronoun &&
            pronounLanguage.substringBefore('-') == "en"
        val automaticPronoun = key == "I" && options.automaticPronounCapitalization
        // When the user deleted a restored "i", an automatically shifted "I" is treated as "i", so
        // the pronoun is not capitalized again.
        val effectiveKey =
            if (retry == PronounRetry.DELETED && pronounObservation && automaticPronoun) "i"
            else key
        // Only a physical space participates in the double-space period gesture.
        val physicalDouble = physicalSpace && effectiveKey == " " && options.enabled && options.doubleSpace
        // A delimiter protected as part of an address turns off the period gesture, auto-space
        // consume and every correction.
        val sentenceAddress = effectiveKey in DELIMITERS &&
            before?.before?.let { AddressLearningPolicy.protectsDelimiter(it, effectiveKey) } == true
        var correction: CorrectionPlan? = null
        // The period replaces the space just before the caret, so "end |" becomes "end. |".
        val next = if (physicalDouble && !sentenceAddress && doubleSpace.consume(before, now, true)) {
            correction = CorrectionPlan("  ", ". ", "")
            typeInsert(current, current.start - 1, ". ")
        } else if (effectiveKey == " " && spacing.reuseAsPhysical(before, physicalDouble && !sentenceAddress)) {
            doubleSpace.armExistingSpace(before, now, true); return true
        } else if (!sentenceAddress && spacing.consume(effectiveKey, before, options.enabled)) typeInsert(current, current.start - 1, effectiveKey)
        else {
            val token = if (effectiveKey in DELIMITERS && before != null)
                ActiveToken.fromBeforeCursor(before.before, 128).token else ""
            // After a proven typed pronoun, a delimiter key checks the rejection guard against "i"
            // rather than the scanned token.
            val pronounToken = if (typed != null && effectiveKey in EnglishPronounTyping.delimiters) "i"
                else token
            // The fix is blocked if the guard matches the token, which consumes it, or if "i" is
            // retyped after a revert.
            val blocksNextFix = (pronounToken.isNotEmpty() && rejected.consume(pronounToken, before)) ||
                (retry == PronounRetry.RETYPED && typed != null && pronounToken == "i")
            if (!blocksNextFix && !sentenceAddress) {
                correction = EnglishPronounTyping.plan(
                    typed?.ticket,
                    if (typed?.fromAutomaticShift == true) lowerAutomaticI(before) else before,
                    effectiveKey,
                    pronounActive,
                    pronounLanguage,
                    options.personal,
                )
            }
            // A token of "i" is left to the pronoun planner, so autocorrect never handles it.
            if (correction == null && token != "i" && token.isNotEmpty() &&
                !blocksNextFix && !sentenceAddress && options.enabled
            ) {
                if (!caretInsideWord(before) && PredictionRepair.span(before) == null) {
                    correction = ConservativeAutocorrect.plan(
                        token, effectiveKey, options.evidence, options.knownWord,
                        options.autocorrect,
                        SessionPolicy(false, false, true),
                        PredictionFieldHints(),
                        options.language, options.personal,
                    )
                }
            }
            if (correction != null) {
                // The original characters before the caret are replaced: with "teh" at caret 3,
                // plan "the" and delimiter " ", the text becomes "the ".
                typeInsert(current, current.start - correction.original.length, correction.replacement + correction.delimiter)
            } else NotepadEditing.insert(current, effectiveKey)
        }
        // Any failure clears all state: a null buffer, text over maxChars, or apply refusing the
        // buffer.
        if (next == null || next.text.length > maxChars || !apply(next)) { clear(); return false }
        // Helpers are reset here and re-armed below only from this keystroke's outcome.
        owner = id; expected = next; spacing.clear(); doubleSpace.clear(); undo.invalidate()
        val after = context(next)
        if (pronounObservation && (effectiveKey == "i" || automaticPronoun)) {
            typedPronoun = EnglishPronounTyping.keyboardProducedI(
                before,
                if (effectiveKey == "I") lowerAutomaticI(after) else after,
            )?.let {
                TypedPronoun(it, effectiveKey == "I")
            }
            // RETYPED is only reached from DELETED by a lowercase "i" that produced pronoun proof.
            if (retry == PronounRetry.DELETED && effectiveKey == "i" && typedPronoun != null) {
                pronounRetry = PronounRetry.RETYPED
            }
        }
        // Records the applied plan against the post-edit context, so an immediate backspace can
        // revert it.
        correction?.let { plan -> after?.let { undo.applied(plan, it) } }
        // A space that was itself turned into ". " does not arm another period.
        if (physicalDouble && !sentenceAddress && correction?.replacement != ". ") {
            if (correction != null) {
                doubleSpace.armReplacement(
                    if (typed?.fromAutomaticShift == true) lowerAutomaticI(before) else before,
                    after, correction.original, correction.replacement + correction.delimiter, now, true,
                )
            } else doubleSpace.arm(before, after, now, true)
        }
        return true
    }

    /**
     * Replaces the range from from up to the caret end with replacement.
     */
    private fun typeInsert(current: NotepadEditing.Buffer, from: Int, replacement: String) =
        NotepadEditing.insert(current.copy(start = from), replacement)

    fun backspace(
        id: Any, current: NotepadEditing.Buffer, enabled: Boolean,
        apply: (NotepadEditing.Buffer) -> Boolean,
    ): Boolean {
        prepare(id, current)
        val verifiedContext = context(current)
        // A revert happens only when enabled and with a collapsed caret.
        val revert = if (enabled) verifiedContext?.let { undo.rejectOnBackspace(it) } else null
        val next = if (revert == null) NotepadEditing.delete(current)
        else NotepadEditing.insert(
            current.copy(start = current.start - revert.expectedSuffix.length),
            revert.restoreSuffix,
        ) ?: return false
        // True only for a plain one-character delete of the restored "i", with the rest of the
        // text unchanged.
        val pronounRestored = enabled && revert == null &&
            pronounRetry == PronounRetry.RESTORED &&
            verifiedContext?.before?.endsWith("i") == true &&
            next.start == next.end && next.start == current.start - 1 &&
            next.text == current.text.removeRange(next.start, current.start)
        // State is rebuilt below only if apply accepts the buffer.
        clear()
        if (next.text.length > maxChars || !apply(next)) return false
        owner = id; expected = next
        // Arms the guard so the next delimiter does not redo the rejected correction; undoing a
        // double-space period arms nothing.
        if (revert != null && revert.replacement != ". ") context(next)?.let {
            rejected.arm(revert.restoreSuffix, it)
        }
        // A reverted capital pronoun starts the retry sequence, and a following plain delete
        // advances it.
        if (revert?.restoreSuffix == "i" && revert.replacement == "I") {
            pronounRetry = PronounRetry.RESTORED
        } else if (pronounRestored) pronounRetry = PronounRetry.DELETED
        return true
    }
}
