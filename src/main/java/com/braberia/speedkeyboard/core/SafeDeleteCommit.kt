/*
 * Deletes a planned text range through a Port and can undo that deletion, rechecking the editor's
 * state around each call. execute checks that the editor still matches the plan, then opens a
 * batch with begin and checks again. It selects start..end, confirms that selection, replaces it
 * with an empty string, closes the batch, and succeeds only if the editor then equals
 * expectedAfter. undo reverses this by selecting all of expectedAfter, writing back before's text
 * and restoring before's selection. If either path fails, the selection it set is put back, but
 * only while the text is still untouched.
 */
package com.braberia.speedkeyboard.core

object SafeDeleteCommit {
    interface Port {
        fun context(): SafeDeleteContext?
        fun begin(): Boolean
        fun end()
        fun select(start: Int, end: Int): Boolean
        fun replace(text: String): Boolean
    }

    /**
     * Any throwable from the port becomes null, so every check built on a read fails rather than
     * throws.
     */
    private fun read(port: Port): SafeDeleteContext? = runCatching { port.context() }.getOrNull()

    // Same session, profile, epoch, completeness and safety as the plan, whatever the current text.
    private fun identity(plan: SafeDeletePlan, c: SafeDeleteContext): Boolean =
        plan.matches(c.copy(snapshot = plan.before))

    /**
     * Acts only when identity holds and the editor shows the unchanged text with exactly
     * start..end selected, which is the selection this code set. Any other state is left as it is.
     */
    private fun restoreSelectionIfUnchanged(
        plan: SafeDeletePlan,
        port: Port,
        unchanged: EditorSnapshot,
        start: Int,
        end: Int
    ) {
        val now = read(port) ?: return
        if (identity(plan, now) && now.snapshot == EditorSnapshot(unchanged.text, start, end)) {
            runCatching { port.select(unchanged.selectionStart, unchanged.selectionEnd) }
        }
    }

    fun execute(plan: SafeDeletePlan, port: Port): SafeDeleteContext? {
        var began = false
        var selectionAttempted = false
        try {
            if (read(port)?.takeIf(plan::matches) == null) return null
            began = port.begin()
            if (!began) return null
            // This check is repeated inside the batch because the editor may change between the
            // first read and begin.
            if (read(port)?.takeIf(plan::matches) == null) return null
            selectionAttempted = true
            // Replace runs only if the selection landed exactly on start..end over the original
            // text. For example, deleting 5..11 of "hello world" requires the snapshot ("hello
            // world", 5, 11) first.
            if (port.select(plan.start, plan.end) &&
                read(port)?.takeIf { identity(plan, it) && it.snapshot == EditorSnapshot(plan.before.text, plan.start, plan.end) } != null
            ) {
                runCatching { port.replace("") }
            }
        } catch (e: RuntimeException) {
            // Runtime failures fall through to verifying the editor state.
        } finally {
            // end is called only when begin returned true, and it also runs after the early
            // returns above.
            if (began) runCatching { port.end() }
        }
        // A replace that ran still gives null unless the editor now equals expectedAfter exactly.
        val after = read(port)?.takeIf(plan::verifiedAfter)
        if (after == null && selectionAttempted) restoreSelectionIfUnchanged(plan, port, plan.before, plan.start, plan.end)
        return after
    }

    fun undo(plan: SafeDeletePlan, port: Port): SafeDeleteContext? {
        var began = false
        var selectionAttempted = false
        try {
            if (read(port)?.takeIf(plan::verifiedAfter) == null) return null
            began = port.begin()
            if (!began) return null
            if (read(port)?.takeIf(plan::verifiedAfter) == null) return null
            selectionAttempted = true
            // The whole remaining text is selected so that replace swaps all of it for before's
            // text.
            if (port.select(0, plan.expectedAfter.text.length)) {
                val selected = read(port)?.takeIf {
                    identity(plan, it) && it.snapshot == EditorSnapshot(plan.expectedAfter.text, 0, plan.expectedAfter.text.length)
                } ?: return null
                runCatching { port.replace(plan.before.text) }
                val written = read(port)
                // After the write the caret should sit at the end of before's text; only then is
                // before's own selection reapplied.
                if (written != null && identity(plan, written) &&
                    written.snapshot == EditorSnapshot(plan.before.text, plan.before.text.length, plan.before.text.length)
                ) runCatching { port.select(plan.before.selectionStart, plan.before.selectionEnd) }
            }
        } catch (e: RuntimeException) {
            // Runtime failures fall through to verifying the editor state.
        } finally {
            if (began) runCatching { port.end() }
        }
        // This check runs again outside the batch in case the earlier select did not apply. The !=
        // plan.before test skips it when before already had its caret at the end.
        read(port)?.takeIf {
            identity(plan, it) && it.snapshot != plan.before &&
                it.snapshot == EditorSnapshot(plan.before.text, plan.before.text.length, plan.before.text.length)
        }?.let {
            runCatching { port.select(plan.before.selectionStart, plan.before.selectionEnd) }
        }
        val restored = read(port)?.takeIf(plan::matches)
        if (restored == null && selectionAttempted) restoreSelectionIfUnchanged(plan, port, plan.expectedAfter, 0, plan.expectedAfter.text.length)
        return restored
    }
}
