/*
 * Builds an EditorSnapshot only when the extracted text is complete, meaning it starts at offset 0
 * with no partial offset, has at most 8192 characters, and has both selection ends inside it;
 * otherwise it returns null.
 */
package com.braberia.speedkeyboard.core

object HistorySnapshot {
    fun read(
        text: String?,
        startOffset: Int,
        partialStartOffset: Int,
        selectionStart: Int,
        selectionEnd: Int,
    ): EditorSnapshot? =
        if (
            text != null &&
            text.length <= 8192 &&
            startOffset == 0 &&
            partialStartOffset == -1 &&
            selectionStart in 0..text.length &&
            selectionEnd in 0..text.length
        ) {
            EditorSnapshot(
                text,
                selectionStart,
                selectionEnd,
            )
        } else {
            null
        }
}
