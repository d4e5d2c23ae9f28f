/*
 * Adapts an InputConnection to the deletion logic's port: reading the selection and text near the
 * cursor, committing empty text over a selection, deleting surrounding characters, or sending raw
 * delete keys. It makes no validity checks of its own.
 */
package com.braberia.speedkeyboard

import android.os.SystemClock
import android.view.KeyEvent
import android.view.inputmethod.InputConnection

import com.braberia.speedkeyboard.core.EditorDeletion

class DeleteEditorPort internal constructor(
    private val connection: InputConnection,
    private val service: SpeedInputMethodService
) : EditorDeletion.Port {
    override fun selected() = connection.getSelectedText(0)?.toString()
    /**
     * Selection state comes from the service's surface, not from the connection. A null surface
     * counts as no selection.
     */
    override fun hasSelection() = service.surface?.selectionActive == true
    /**
     * limit is a character count, and flag 0 requests text without styles. Returns null when the
     * editor gives nothing.
     */
    override fun surrounding(forward: Boolean, limit: Int): String? =
        (if (forward) connection.getTextAfterCursor(limit, 0)
        else connection.getTextBeforeCursor(limit, 0))?.toString()
    override fun replaceSelection(): Boolean = connection.commitText("", 1)
    override fun deleteSurrounding(before: Int, after: Int): Boolean =
        connection.deleteSurroundingText(before, after)
    /**
     * Sends a down and up pair with the same timestamp and no repeat count. Forward uses
     * FORWARD_DEL, otherwise DEL, which removes before the cursor.
     */
    override fun nativeDelete(forward: Boolean) {
        val code = if (forward) KeyEvent.KEYCODE_FORWARD_DEL else KeyEvent.KEYCODE_DEL
        val now = SystemClock.uptimeMillis()
        connection.sendKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        connection.sendKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
    }
}
