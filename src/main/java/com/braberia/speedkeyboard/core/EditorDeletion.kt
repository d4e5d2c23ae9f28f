/*
 * Deletes a selection, one grapheme or one word, backward or forward, through a Port, falling back
 * to the native delete when text cannot be read or an operation fails without effect. Selections
 * are handled first. Otherwise up to LIMIT characters on the deleted side are read, and the length
 * to delete is computed from them.
 */
package com.braberia.speedkeyboard.core

import com.ibm.icu.text.BreakIterator
import java.util.Locale

object EditorDeletion {
    private const val LIMIT = 4_096

    interface Port {
        fun selected(): String?
        fun hasSelection(): Boolean = false
        fun replaceSelection(): Boolean
        fun surrounding(forward: Boolean, limit: Int): String?
        fun deleteSurrounding(before: Int, after: Int): Boolean
        fun nativeDelete(forward: Boolean)
    }

    fun execute(port: Port, forward: Boolean = false, word: Boolean = false, locale: Locale = Locale.ROOT) {
        val selected = runCatching { port.selected() }.getOrNull()
        // A selection that exists but whose text cannot be read is left to the native delete.
        if (selected.isNullOrEmpty() && port.hasSelection()) {
            port.nativeDelete(forward)
            return
        }
        if (!selected.isNullOrEmpty()) {
            val replaced = port.replaceSelection()
            // Falls back only if replacing failed and the same text is still selected, avoiding a
            // double delete.
            if (!replaced && runCatching { port.selected() }.getOrNull() == selected) port.nativeDelete(forward)
            return
        }
        val text = runCatching { port.surrounding(forward, LIMIT) }.getOrNull() ?: run {
            port.nativeDelete(forward)
            return
        }
        if (text.isEmpty()) {
            port.nativeDelete(forward)
            return
        }
        val removal = runCatching { if (forward) TextTools.nextGrapheme(text) else TextTools.previousGrapheme(text) }.getOrNull() ?: run {
            port.nativeDelete(forward)
            return
        }
        // A full window whose only grapheme fills it may be cut short, so nothing is deleted
        // rather than part of a cluster.
        if (text.length == LIMIT && if (forward) removal == text.length else removal == 0) return
        val count = if (!word) {
            if (forward) removal else text.length - removal
        } else if (forward) {
            val iterator = BreakIterator.getWordInstance(locale).apply { setText(text) }
            var start = iterator.first()
            var end = iterator.next()
            // Skips leading segments with no letter or digit, so spaces and punctuation go with
            // the next word, e.g. " foo bar" deletes 4 chars.
            while (end != BreakIterator.DONE && text.substring(start, end).none(Char::isLetterOrDigit)) {
                start = end
                end = iterator.next()
            }
            // DONE means no word segment was found, so the whole window is deleted.
            if (end >= 0) end else text.length
        } else {
            text.length - TextTools.previousWord(text, locale)
        }
        val deleted = port.deleteSurrounding(if (forward) 0 else count, if (forward) count else 0)
        // Falls back only when the text is unchanged and no selection appeared, meaning nothing
        // was deleted.
        if (!deleted && runCatching { port.surrounding(forward, LIMIT) }.getOrNull() == text && runCatching { port.selected() }.getOrNull().isNullOrEmpty()) {
            port.nativeDelete(forward)
        }
    }
}
