/*
 * Takes a snapshot of notepad text with a collapsed cursor and applies a chosen suggestion to it.
 * capture rejects input that is too long, has a selection, has the cursor inside a surrogate pair,
 * or is invalid. context builds an ActiveToken from at most 256 chars before the cursor. replace
 * goes on only if the current snapshot equals the captured one and its token still matches, then
 * splices in the replacement and captures the result again.
 */
package com.braberia.speedkeyboard.core.notepad

import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.braberia.speedkeyboard.core.prediction.ActiveToken
import com.braberia.speedkeyboard.core.prediction.SuggestionSpacing

/** Captures notepad text for prediction and applies chosen suggestions to it. */
object NotepadPrediction {
    data class Snapshot(val text: String, val cursor: Int) {
        /**
         * The toString override keeps notepad text out of logs.
         */
        override fun toString(): String = "NotesPredictionSnapshot([redacted])"
    }

    fun capture(text: String, start: Int, end: Int): Snapshot? {
        // Bound and validate the text before taking a snapshot.
        if (text.length > NotepadDrafts.MAX_CHARS || start != end || start !in 0..text.length) return null
        if (start in 1 until text.length && text[start - 1].isHighSurrogate() && text[start].isLowSurrogate()) return null
        // A validation failure becomes null instead of being thrown.
        if (runCatching { requireValidUnicode(text) }.isFailure) return null
        return Snapshot(text, start)
    }
    fun context(snapshot: Snapshot): ActiveToken =
        ActiveToken.fromBeforeCursor(snapshot.text.substring(0, snapshot.cursor).takeLast(256), 256)
    fun replace(
        captured: Snapshot,
        current: Snapshot,
        token: String,
        replacement: String,
        reuseFollowingSpace: Boolean = false,
    ): Snapshot? {
        // If the text or cursor has changed since capture, the replacement is dropped.
        if (captured !== current && captured != current) return null
        if (capture(current.text, current.cursor, current.cursor) == null) return null
        val active = context(current)
        // A truncated context or a token that no longer matches exactly ends the replace with
        // null.
        if (active.truncated || active.token != token || replacement.isEmpty() ||
            runCatching { requireValidUnicode(replacement) }.isFailure) return null
        // For "hel" with the cursor at 3 and token "hel", start is 0.
        val start = current.cursor - token.length
        // When the spacing plan allows reuse, end moves one char past the cursor, so the
        // replacement overwrites that following space.
        val end = current.cursor + if (reuseFollowingSpace &&
            SuggestionSpacing.plan(true, current.text.substring(current.cursor)).reuseFollowingSpace) 1 else 0
        // A following space was requested but none can be reused.
        if (reuseFollowingSpace && end == current.cursor) return null
        val text = current.text.substring(0, start) + replacement + current.text.substring(end)
        // The cursor lands after the replacement. Capturing again returns null if the new text
        // goes over MAX_CHARS.
        return capture(text, start + replacement.length, start + replacement.length)
    }
}
