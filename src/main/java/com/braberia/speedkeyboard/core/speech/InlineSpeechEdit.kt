/*
 * Tracks one dictation insertion into a host field. capture records the snapshot, update plans
 * replacing the span with the transcript, and applied advances the expected state once the host
 * shows the plan's result. A mismatch with the expected snapshot ends the edit for good. finish
 * and cancel build terminal plans.
 */
package com.braberia.speedkeyboard.core.speech

import com.braberia.speedkeyboard.core.EditorSnapshot
import com.ibm.icu.text.BreakIterator
import java.util.Locale

/** Owns only the active host selection, so concurrent user edits cannot be overwritten. */
class InlineSpeechEdit private constructor(val before: EditorSnapshot) {
    var expected = before
        private set
    var active = true
        private set
    private val start = minOf(before.selectionStart, before.selectionEnd)
    /**
     * start stays fixed while end follows the applied text: a 4..7 selection given a 5-char
     * transcript gives end 9.
     */
    private var end = maxOf(before.selectionStart, before.selectionEnd)

    fun invalidate() { active = false }
    /**
     * A mismatch invalidates as a side effect, so one failed check ends the edit.
     */
    private fun matches(current: EditorSnapshot?) = if (active && current == expected) true else { invalidate(); false }
    fun update(current: EditorSnapshot?, transcript: String, terminal: Boolean = false): InlineSpeechPlan? {
        if (!matches(current)) return null
        if (transcript.length > MAX_CHARS || !validUnicode(transcript)) return null
        val text = expected.text.substring(0, start) + transcript + expected.text.substring(end)
        // The result is checked separately because surrounding text adds to the transcript's
        // length.
        if (text.length > MAX_CHARS) return null
        val caret = start + transcript.length
        return InlineSpeechPlan(expected, EditorSnapshot(text, caret, caret), start, end, transcript, terminal)
    }
    fun finish(current: EditorSnapshot?) = if (!matches(current)) null
        else InlineSpeechPlan(expected, expected, start, end, expected.text.substring(start, end), true)
    fun cancel(current: EditorSnapshot?) = if (!matches(current)) null
        else InlineSpeechPlan(expected, before, start, end, before.text.substring(start, maxOf(before.selectionStart, before.selectionEnd)), true)
    fun applied(plan: InlineSpeechPlan, actual: EditorSnapshot?): Boolean {
        // plan.before must equal expected, so a stale plan is rejected.
        if (!active || plan.before != expected || actual != plan.after) { invalidate(); return false }
        expected = plan.after
        end = start + plan.replacement.length
        if (plan.terminal) invalidate()
        return true
    }

    companion object {
        const val MAX_CHARS = 8_192
        fun capture(source: EditorSnapshot): InlineSpeechEdit? {
            if (source.text.length > MAX_CHARS || !validUnicode(source.text)) return null
            // Reject selections whose ends split a grapheme cluster.
            val boundaries = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(source.text) }
            return if (boundaries.isBoundary(source.selectionStart) && boundaries.isBoundary(source.selectionEnd)) InlineSpeechEdit(source) else null
        }
        private fun validUnicode(text: String): Boolean {
            var i = 0
            while (i < text.length) {
                // Any unpaired surrogate fails validation.
                if (text[i].isHighSurrogate()) if (i + 1 < text.length && text[i + 1].isLowSurrogate()) i += 2 else return false
                else if (text[i].isLowSurrogate()) return false else i++
            }
            return true
        }
    }
}
