/*
 * Adapts an InputConnection to the all-text undo port. Snapshots come from
 * AllTextTransferPort.readComplete, and selections pass straight to the connection.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection

import com.braberia.speedkeyboard.core.AllTextUndo
import com.braberia.speedkeyboard.core.EditorSnapshot
import com.braberia.speedkeyboard.runtime.AllTextTransferPort

class CutAllUndoPort(private val connection: InputConnection) : AllTextUndo.Port {
    override fun snapshot(): EditorSnapshot? = AllTextTransferPort.readComplete(connection)
    /**
     * The newCursorPosition of 1 places the cursor just after the committed text.
     */
    override fun commit(text: String): Boolean = connection.commitText(text, 1)
    override fun select(start: Int, end: Int): Boolean = connection.setSelection(start, end)
}
