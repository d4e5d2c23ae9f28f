/*
 * Captures the selected editor text intended for one quick-phrase slot and later writes it into
 * settings. `capture` rejects disallowed calls, text over 8192 chars, slots outside 0 until 18,
 * and empty selections. `matches` confirms that the editor is still unchanged. `apply` replaces
 * only that slot's text and then validates the copy.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.QuickPhrase

internal data class PhraseSelectionSave(
    val source: EditorSnapshot,
    val slot: Int,
    val expected: QuickPhrase,
    val selected: String,
) {
    fun matches(current: EditorSnapshot, allowed: Boolean): Boolean =
        allowed && current == source

    fun apply(current: AppSettings, allowed: Boolean): AppSettings {
        // This throws `IllegalStateException` in private mode or when the slot no longer holds the
        // captured phrase.
        check(allowed && !current.options.privateMode && current.phrases.getOrNull(slot) == expected)
        return current.copy(
            phrases = current.phrases.mapIndexed { index, phrase ->
                if (index == slot) phrase.copy(text = selected) else phrase
            },
        ).also { it.validate() }
    }

    companion object {
        fun capture(
            source: EditorSnapshot,
            slot: Int,
            expected: QuickPhrase,
            allowed: Boolean,
        ): PhraseSelectionSave? {
            if (!allowed || source.text.length > 8192 ||
                slot !in 0 until 18 ||
                source.selectionStart == source.selectionEnd
            ) {
                return null
            }
            // The selection may be reversed; for example, start 10 and end 4 still give
            // `substring(4, 10)`.
            val start = minOf(source.selectionStart, source.selectionEnd)
            val end = maxOf(source.selectionStart, source.selectionEnd)
            return PhraseSelectionSave(source, slot, expected, source.text.substring(start, end))
        }
    }
}
