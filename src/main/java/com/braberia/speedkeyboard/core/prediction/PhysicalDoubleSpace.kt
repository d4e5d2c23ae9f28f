/*
 * Watches for a second space typed on a physical keyboard right after a single space that followed
 * a word. The arm methods check that an edit added exactly one space after a qualifying word, then
 * record the resulting context and time. consume tests the current context and timing once and
 * then resets. armAccepted and armReplacement first verify a correction's replacement text and
 * then reach arm through armExistingSpace. retain drops the state when the context drifts.
 */
package com.braberia.speedkeyboard.core.prediction

class PhysicalDoubleSpace(private val windowMs: Long = 700L) {
    private var expected: CorrectionContext? = null
    /**
     * The pre-correction context, tolerated by retain while a correction is pending.
     */
    private var awaiting: CorrectionContext? = null
    private var at = 0L

    fun clear() { expected = null; awaiting = null; at = 0L }

    /**
     * Keeps the armed state only while the context equals expected or a non-null awaiting; a match
     * with expected drops awaiting, and anything else clears.
     */
    fun retain(current: CorrectionContext?) {
        when (current) {
            expected -> awaiting = null
            awaiting -> if (current == null) clear()
            else -> clear()
        }
    }

    fun armAccepted(before: CorrectionContext?, token: String, replacement: String, now: Long, allowed: Boolean) {
        clear()
        if (!allowed || before == null || !before.before.endsWith(token)) return
        // Predicts the context after replacement: "teh" at selection 3, replaced by "the ", gives
        // "the " at selection 4, keeping the last 128 characters.
        val after = before.copy(
            selection = before.selection - token.length + replacement.length,
            before = (before.before.dropLast(token.length) + replacement).takeLast(128),
        )
        armReplacement(before, after, token, replacement, now, true)
        // Set after armReplacement, whose clear would wipe it, and only if arming succeeded.
        if (expected != null) awaiting = before
    }

    fun consume(current: CorrectionContext?, now: Long, allowed: Boolean): Boolean {
        // The window is inclusive: armed at 1000 with 700 ms, times 1000 through 1700 match and
        // 1701 does not; every call disarms.
        val matches = allowed && expected != null && current == expected && now >= at && now - at <= windowMs
        clear()
        return matches
    }

    fun armReplacement(before: CorrectionContext?, after: CorrectionContext?, token: String, replacement: String, now: Long, allowed: Boolean) {
        clear()
        if (!allowed || before == null || after == null || !before.before.endsWith(token) || !replacement.endsWith(" ") ||
            before.editorGeneration != after.editorGeneration || before.profileId != after.profileId ||
            before.after != after.after ||
            after.selection != before.selection - token.length + replacement.length ||
            after.before != (before.before.dropLast(token.length) + replacement).takeLast(128)
        ) return
        armExistingSpace(after, now, true)
    }

    fun armExistingSpace(current: CorrectionContext?, now: Long, allowed: Boolean) {
        val after = current?.takeIf { it.selection > 0 && it.before.endsWith(" ") }
        val before = after?.copy(selection = after.selection - 1, before = after.before.dropLast(1))
        arm(before, current, now, allowed)
    }

    fun arm(before: CorrectionContext?, after: CorrectionContext?, now: Long, allowed: Boolean) {
        clear()
        if (!allowed || before == null || after == null || !after.before.endsWith(" ") ||
            before.editorGeneration != after.editorGeneration || before.profileId != after.profileId ||
            after.selection != before.selection + 1 || after.after != before.after ||
            after.before != (before.before + " ").takeLast(after.before.length)
        ) return
        // The word is the non-whitespace run before the cursor. It needs a letter, must not
        // contain @, /, : or a period, and must end in a letter, digit or combining mark.
        val token = before.before.takeLastWhile { !it.isWhitespace() }
        val points = token.codePoints().toArray()
        if (
            points.isEmpty() ||
            token.any { it in "@/:." } ||
            points.none(Character::isLetter) ||
            !(Character.isLetterOrDigit(points.last()) ||
                Character.getType(points.last()) in setOf(Character.NON_SPACING_MARK.toInt(), Character.COMBINING_SPACING_MARK.toInt()))
        ) return
        expected = after; at = now
    }
}
