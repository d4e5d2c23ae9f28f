/*
 * Adapts the service and an InputConnection to SafeDeleteCommit's port. The context comes from the
 * service, begin and end open and close a batch edit, and replace commits text over the selected
 * range.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection

import com.braberia.speedkeyboard.core.SafeDeleteCommit
import com.braberia.speedkeyboard.core.SafeDeleteContext

class SafeHostReleasePort(
    private val service: SpeedInputMethodService,
    private val connection: InputConnection
) : SafeDeleteCommit.Port {
    override fun context(): SafeDeleteContext = service.safeContext()
    override fun begin(): Boolean = connection.beginBatchEdit()
    /**
     * Composing text is finished before selecting, and the && skips setSelection when finishing
     * reports failure.
     */
    override fun select(start: Int, end: Int): Boolean =
        connection.finishComposingText() && connection.setSelection(start, end)
    override fun replace(text: String): Boolean = connection.commitText(text, 1)
    override fun end() {
        connection.endBatchEdit()
    }
}
