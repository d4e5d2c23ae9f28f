/*
 * Feeds NotepadTextCapture with editor text and selection changes, gating both on
 * saveAllToNotepadAllowed. Both reads and selection changes re-check the captured generation,
 * profile and connection before touching the editor.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection

import com.braberia.speedkeyboard.core.EditorSnapshot
import com.braberia.speedkeyboard.core.notepad.NotepadTextCapture
import com.braberia.speedkeyboard.runtime.AllTextTransferPort

class SaveAllToNotepadPort(
    private val connection: InputConnection,
    private val generation: Long,
    private val service: SpeedInputMethodService,
    private val profile: String
) : NotepadTextCapture.Port {
    /**
     * When the check fails, the port returns null without reading the editor at all.
     */
    override fun snapshot(): EditorSnapshot? =
        if (
            SpeedInputMethodService.saveAllToNotepadAllowed(
                generation, service, profile, connection
            )
        ) {
            AllTextTransferPort.readComplete(connection, 20000)
        } else {
            null
        }

    /**
     * The check runs before setSelection, so a denied save returns false and leaves the editor's
     * selection unchanged.
     */
    override fun select(start: Int, end: Int): Boolean =
        SpeedInputMethodService.saveAllToNotepadAllowed(
            generation, service, profile, connection
        ) && connection.setSelection(start, end)
}
