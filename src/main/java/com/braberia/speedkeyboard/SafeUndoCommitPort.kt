/*
 * Adapts an InputConnection to SafeDeleteCommit.Port: begin and end wrap a batch edit, and replace
 * commits text with the cursor placed after it.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection

import com.braberia.speedkeyboard.core.SafeDeleteCommit
import com.braberia.speedkeyboard.core.SafeDeleteContext

class SafeUndoCommitPort(
    private val service: SpeedInputMethodService,
    private val c: InputConnection
) : SafeDeleteCommit.Port {
    override fun context(): SafeDeleteContext = service.safeContext()

    override fun begin(): Boolean = c.beginBatchEdit()

    /**
     * If finishComposingText fails, && skips setSelection and returns false.
     */
    override fun select(start: Int, end: Int): Boolean =
        c.finishComposingText() && c.setSelection(start, end)

    override fun replace(text: String): Boolean = c.commitText(text, 1)

    override fun end() {
        c.endBatchEdit()
    }
}
