/*
 * Moves an editor from one snapshot to another through a Port, rewriting only the span that
 * differs. After every step it re-reads the editor, and it aborts or reports failure on any
 * mismatch. restore checks that the editor still equals current, then computes the span with
 * change. It selects that span, replaces it inside a begin/end batch and then places the target
 * selection. A read that throws yields null, which never matches a snapshot.
 */
package com.braberia.speedkeyboard.core

import com.ibm.icu.text.BreakIterator

object VerifiedHistoryRestore {
    interface Port {
        fun snapshot(): EditorSnapshot?
        fun begin(): Boolean
        fun end()
        fun select(start: Int, end: Int): Boolean
        fun replace(text: String): Boolean
    }

    private data class Change(val start: Int, val end: Int, val text: String)

    // Smallest differing range between the two texts, widened so both ends sit on grapheme boundaries.
    private fun change(before: String, after: String): Change {
        var start = 0
        /**
         * Takes the common prefix, then the common suffix, capped so it cannot overlap the prefix.
         * For "cat"→"cut" this gives start 1 and suffix 1, so the change is (1, 2, "u").
         */
        while (start < before.length.coerceAtMost(after.length) && before[start] == after[start]) start += 1
        var suffix = 0
        while (suffix < before.length.coerceAtMost(after.length) - start &&
            before[before.length - 1 - suffix] == after[after.length - 1 - suffix]) suffix += 1
        val beforeBoundary = BreakIterator.getCharacterInstance().apply { setText(before) }
        val afterBoundary = BreakIterator.getCharacterInstance().apply { setText(after) }
        /**
         * Widens the span outward until both ends are boundaries in both texts, so a surrogate
         * pair or combining sequence is never split.
         */
        while (start > 0 && !(beforeBoundary.isBoundary(start) && afterBoundary.isBoundary(start))) start -= 1
        while (suffix > 0 && !(beforeBoundary.isBoundary(before.length - suffix) &&
                afterBoundary.isBoundary(after.length - suffix))) suffix -= 1
        return Change(start, before.length - suffix, after.substring(start, after.length - suffix))
    }

    private fun Port.read(): EditorSnapshot? = try { snapshot() } catch (_: Throwable) { null }

    // Replaces only the changed range and reports whether the editor ended up exactly at the target.
    fun restore(current: EditorSnapshot, target: EditorSnapshot, port: Port): Boolean {
        if (port.read() != current) return false
        if (current == target) return true
        val patch = change(current.text, target.text)
        // selected is the state expected once the span is selected. replaced is the state expected
        // after the replace, with the caret just after the inserted text.
        val selected = EditorSnapshot(current.text, patch.start, patch.end)
        val replaced = EditorSnapshot(target.text, patch.start + patch.text.length,
            patch.start + patch.text.length)
        var batching = false
        var movedSelection = false
        var attemptedReplace = false
        try {
            batching = port.begin()
            if (port.read() != current) return false
            // Equal texts mean only the selection differs, so no replace is needed.
            if (current.text == target.text) {
                port.select(target.selectionStart, target.selectionEnd)
            } else {
                val selectionOk = if (current == selected) true else {
                    movedSelection = true
                    port.select(patch.start, patch.end)
                }
                // If the selection is not seen while batching, the batch is ended and the editor
                // re-read. A fresh batch is opened only if the selection then shows up.
                if (selectionOk && port.read() != selected && batching) {
                    batching = false
                    port.end()
                }
                if (selectionOk && port.read() == selected) {
                    if (!batching) batching = port.begin()
                    if (port.read() == selected) {
                        attemptedReplace = true
                        // The return value is ignored; the outcome is judged by the reads that
                        // follow.
                        runCatching { port.replace(patch.text) }
                        if (port.read() == replaced && replaced != target) {
                            runCatching { port.select(target.selectionStart, target.selectionEnd) }
                        }
                    }
                }
            }
        } catch (e: RuntimeException) {
            // Editor failures are judged by the checks below.
        } finally {
            // end runs only for a batch whose begin returned true and that was not already ended
            // above.
            if (batching) runCatching { port.end() }
        }
        if (current.text == target.text) return port.read() == target
        if (attemptedReplace && port.read() == target) return true
        // The text landed but the target selection did not, so placement is retried outside any
        // batch.
        if (attemptedReplace && port.read() == replaced) {
            runCatching { port.select(target.selectionStart, target.selectionEnd) }
            if (port.read() == target) return true
        }
        // The span was selected but never replaced, so the original selection is put back before
        // reporting failure.
        if (movedSelection && !attemptedReplace && port.read() == selected) {
            runCatching { port.select(current.selectionStart, current.selectionEnd) }
        }
        return false
    }
}
