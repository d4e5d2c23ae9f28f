/*
 * read and readWithFailure pass straight through to SelectedCutContextReader. monitorSnapshot
 * instead builds a snapshot from ExtractedText without querying the connection. It returns null
 * unless the value covers the whole field, and any exception also gives null.
 */
package com.braberia.speedkeyboard.speech

import android.text.Spanned
import android.view.inputmethod.ExtractedText
import android.view.inputmethod.InputConnection

import com.braberia.speedkeyboard.core.EditorSnapshot
import com.braberia.speedkeyboard.runtime.SelectedCutContextReader

internal object VoiceEditorContextReader {
    fun read(
        connection: InputConnection,
        allowed: () -> Boolean = { true },
    ): EditorSnapshot? = SelectedCutContextReader.read(connection, allowed = allowed)

    fun readWithFailure(
        connection: InputConnection,
        allowed: () -> Boolean,
        onFailure: (SelectedCutContextReader.Failure) -> Unit,
    ): EditorSnapshot? = SelectedCutContextReader.readWithFailure(connection, allowed = allowed, onFailure = onFailure)

    fun monitorSnapshot(value: ExtractedText?): EditorSnapshot? = runCatching {
        // Accepts only full-text extracts: the text starts at offset 0 and there is no
        // partial-update offset.
        if (value == null || value.startOffset != 0 || value.partialStartOffset != -1) return null
        val text = value.text ?: return null
        if (text.length > 8192) return null
        // Text that is still being composed is rejected, so only a settled text produces a
        // snapshot.
        if (text is Spanned && text.getSpans(0, text.length, Any::class.java)
                .any { text.getSpanFlags(it) and Spanned.SPAN_COMPOSING != 0 }
        ) return null
        EditorSnapshot(text.toString(), value.selectionStart, value.selectionEnd)
    }.getOrNull()
}
