/*
 * Adapts an InputConnection to EditorCursor.Port. It reads the text around the cursor with its
 * selection and offsets, places a collapsed cursor at a position, and sends arrow key taps so the
 * editor moves the cursor itself.
 */
package com.braberia.speedkeyboard

import android.os.SystemClock
import android.view.KeyEvent
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import com.braberia.speedkeyboard.core.EditorCursor

class SpeedInputMethodServiceCursorPort internal constructor(private val connection: InputConnection) : EditorCursor.Port {
    /**
     * Asks for at most 8192 characters or 100 lines, and returns null when the editor supplies no
     * extracted text. The final flag is true when partialStartOffset is zero or more, meaning the
     * editor reported only part of its text.
     */
    override fun context(): EditorCursor.Context? { val req = ExtractedTextRequest().apply { hintMaxChars = 8192; hintMaxLines = 100 }; val ex = connection.getExtractedText(req, 0) ?: return null; val text = ex.text ?: return null; return EditorCursor.Context(text.toString(), ex.selectionStart, ex.selectionEnd, ex.startOffset, ex.partialStartOffset >= 0) }
    override fun select(position: Int): Boolean = connection.setSelection(position, position)
    override fun nativeMove(right: Boolean, word: Boolean) {
        // DPAD right/left; the Ctrl modifier moves by word
        val code = if (right) 22 else 21; val meta = if (word) 1 shl 12 else 0; val time = SystemClock.uptimeMillis()
        // The down and up events share one timestamp and are sent back to back, so the editor
        // receives them as a single tap.
        connection.sendKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0, meta)); connection.sendKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_UP, code, 0, meta))
    }
}
