/*
 * Keeps the editor state from before a Select All so it can be restored later, as long as each
 * state seen afterwards is the full selection itself or a single change from it. arm stores the
 * snapshots only when the selected state covers the whole unchanged text. observe checks every
 * later state and drops everything on expiry, on a disallowed or missing state, or on text that is
 * too long. original hands back the stored snapshot only while observe still accepts the current
 * state.
 */
package com.braberia.speedkeyboard.core

/** Bounded undo point for a Select All followed by at most one replacement. */
class SelectAllRecovery {
    private var original: EditorSnapshot? = null
    private var expected: EditorSnapshot? = null
    private var expires = 0L
    private var replaced = false
    val pending get() = original != null

    fun clear() {
        original = null
        expected = null
        expires = 0L
        replaced = false
    }

    /**
     * Clears first, so a failed check leaves nothing pending. Example: before "abc" with a
     * selection from 3 to 0 passes, because min 0 and max 3 equal 0 and the length.
     */
    fun arm(before: EditorSnapshot, selected: EditorSnapshot, now: Long, allowed: Boolean): Boolean {
        clear()
        return allowed &&
            before.text.isNotEmpty() &&
            before.text.length <= MAX_CHARS &&
            selected.text == before.text &&
            minOf(selected.selectionStart, selected.selectionEnd) == 0 &&
            maxOf(selected.selectionStart, selected.selectionEnd) == before.text.length &&
            run {
                original = before
                expected = selected
                expires = now + TTL_MS
                true
            }
    }

    /** Keeps recovery only through the initial Select All, then one accepted replacement. */
    fun observe(current: EditorSnapshot?, now: Long, allowed: Boolean): Boolean {
        val expectedSnapshot = expected ?: return false
        if (!allowed || now >= expires || current == null || current.text.length > MAX_CHARS) {
            clear()
            return false
        }
        if (current == expectedSnapshot) return true
        // A second differing state, or the selected text shown with another selection, ends
        // recovery.
        if (replaced || current.text == expectedSnapshot.text) {
            clear()
            return false
        }
        // The first replacement becomes the new expected state, so seeing it again keeps recovery
        // alive.
        expected = current
        replaced = true
        return true
    }

    fun original(current: EditorSnapshot?, now: Long, allowed: Boolean): EditorSnapshot? =
        if (observe(current, now, allowed)) original else null

    companion object {
        const val TTL_MS = 10 * 60_000L
        const val MAX_CHARS = 8192
    }
}
