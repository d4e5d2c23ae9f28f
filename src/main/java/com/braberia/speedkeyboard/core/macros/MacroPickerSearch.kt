/*
 * Filters saved macros by a case-insensitive substring of group, shortcut or text, and formats a
 * one-line preview for the picker.
 */
package com.braberia.speedkeyboard.core.macros

import com.braberia.speedkeyboard.core.config.SavedMacro

object MacroPickerSearch {
    fun find(
        macros: List<SavedMacro>,
        query: String,
        current: () -> Boolean = { true },
    ): List<SavedMacro> {
        val needle = query.trim()
        return macros.mapNotNull { macro ->
            if (!current()) return emptyList()
            if (needle.isEmpty() || macro.group.contains(needle, ignoreCase = true) ||
                macro.trigger.contains(needle, ignoreCase = true) ||
                macro.expansion.contains(needle, ignoreCase = true)
            ) macro else null
        }
    }

    fun title(macro: SavedMacro): String = macro.trigger

    fun preview(macro: SavedMacro): String {
        // Avoid ending the preview on half of a surrogate pair.
        val bounded = macro.expansion.take(240).let { if (it.lastOrNull()?.isHighSurrogate() == true) it.dropLast(1) else it }
        // Runs of CR, LF and tab become a single space, and the preview holds at most 240 UTF-16
        // units.
        return bounded.replace(Regex("[\\r\\n\\t]+"), " ").ifEmpty { "Empty macro" }
    }
}
