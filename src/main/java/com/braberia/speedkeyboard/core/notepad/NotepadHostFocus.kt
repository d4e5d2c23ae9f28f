package com.braberia.speedkeyboard.core.notepad

/** Compares against the remembered host selection when one is known, otherwise against the previous selection. */
class NotepadHostFocus(
    private val start: Int?,
    private val end: Int?,
) {
    /**
     * Known remembered values override the old positions.
     */
    fun selectionChanged(
        oldStart: Int,
        oldEnd: Int,
        newStart: Int,
        newEnd: Int,
    ): Boolean = if (start != null && end != null) newStart != start || newEnd != end else oldStart != newStart || oldEnd != newEnd
}
