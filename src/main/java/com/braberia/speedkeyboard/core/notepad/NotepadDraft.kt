/*
 * A single draft with timestamps and a selection, which defaults to a caret at the end of the
 * text.
 */
package com.braberia.speedkeyboard.core.notepad

import com.braberia.speedkeyboard.core.config.requireValidUnicode

data class NotepadDraft(val id: String, val text: String, val created: Long, val updated: Long, val selectionStart: Int = text.length, val selectionEnd: Int = selectionStart) {
    fun validated() = apply {
        // The text limit counts UTF-16 chars, not code points.
        require(Regex("[A-Za-z0-9-]{1,64}").matches(id)); require(text.length <= 20000); requireValidUnicode(text)
        require(created >= 0 && updated >= 0); require(selectionStart in 0..text.length && selectionEnd in 0..text.length)
    }
    /**
     * The cut counts code points so that a surrogate pair is never split; text with only blank
     * lines yields "Empty draft".
     */
    val label: String get() = text.lineSequence().firstOrNull { it.isNotBlank() }?.trim()
        ?.let { it.substring(0, it.offsetByCodePoints(0, minOf(it.codePointCount(0, it.length), 32))) } ?: "Empty draft"
}
