package com.braberia.speedkeyboard.core

/** Detects an external change before the held selection-mode cursor can move. */
class SelectionModeAnchor {
    private var expected: SelectionScrubContext? = null

    fun clear() {
        expected = null
    }

    /** Captures only an allowed, complete, bounded context. */
    fun capture(context: SelectionScrubContext?): Boolean {
        clear()
        // A rejected context still clears any earlier capture.
        if (
            context == null ||
            !context.allowed ||
            !context.complete ||
            context.snapshot.text.length > 8_192
        ) return false
        expected = context
        return true
    }

    /** Same field context, same text and same selection range. */
    fun matches(current: SelectionScrubContext?): Boolean {
        val old = expected ?: return false
        // Ranges are compared without direction, so a reversed selection over the same span still
        // matches.
        return sameField(current) &&
            minOf(old.snapshot.selectionStart, old.snapshot.selectionEnd) ==
            minOf(current!!.snapshot.selectionStart, current.snapshot.selectionEnd) &&
            maxOf(old.snapshot.selectionStart, old.snapshot.selectionEnd) ==
            maxOf(current.snapshot.selectionStart, current.snapshot.selectionEnd)
    }

    /** Release can finish the same hold, but never across another field/context. */
    fun acceptRelease(current: SelectionScrubContext?): Boolean {
        // A change of field or text drops the anchor, so later matches fail.
        if (!sameField(current)) {
            clear()
            return false
        }
        // Within the same field and text the released selection becomes the new baseline, so a
        // range moved by the hold is accepted.
        expected = current!!
        return true
    }

    private fun sameField(current: SelectionScrubContext?): Boolean {
        val old = expected ?: return false
        return current != null &&
            current.allowed &&
            current.complete &&
            current.session == old.session &&
            current.profile == old.profile &&
            current.connectionEpoch == old.connectionEpoch &&
            current.snapshot.text == old.snapshot.text
    }
}
