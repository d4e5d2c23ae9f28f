/*
 * Builds the keyboard's action menu: a fixed list of labels whose list index is the action id,
 * shortened labels for the main menu, a column count from width and font scale, and the groupings
 * of ids into titled sections. The grouping functions `all` and `more` share one pattern. Fixed
 * groups are filtered to valid ids, each id is kept only in the first group that lists it, empty
 * groups are dropped, and any ids left over go into an "Other actions" group.
 */
package com.braberia.speedkeyboard.core

object ActionMenuModel {
    data class Group(val title: String, val ids: List<Int>)

    /**
     * Returns 40 labels, ids 0 to 39. Three entries depend on the flags, and `sharedLabel`
     * replaces the entry at each id where it returns a value.
     */
    fun labels(privateMode: Boolean = false, selectionArmed: Boolean = false, numericLocked: Boolean = false): List<String> = listOf(
        "Hide Keyboard", "Setup and practice", "Switch keyboard", "English", "Français", if (privateMode) "Leave Private Mode" else "Private Mode", "Select all",
        "Copy", "Cut", "Paste", "Settings", "Offline dictation", "Quick phrases", "Macros", "Undo", "Redo",
        "Clipboard history", "Technical keys", "Language", "Emoji", "Symbols", "All character actions",
        "Selection tools", "Copy all", "AI Write", if (selectionArmed) "Stop selection mode" else "Select text by dragging Space",
        "Delete gestures", "Select All recovery", "Save selected text to phrase", "Translate", if (numericLocked) "Unlock numeric mode" else "Lock numeric mode for 2 minutes",
        "Notepad", "Calculator", "Calendar", "Games", "Reminders", "Backup and restore", "Learn Speed",
        "Text cleanup", "Accents"
    ).mapIndexed { id, text -> sharedLabel(id) ?: text }
    /**
     * Returns a label for a fixed set of ids and null for the rest, which keeps the entry from
     * `labels`.
     */
    fun sharedLabel(id: Int): String? = when (id) {
        6 -> "Select all"; 7 -> "Copy"; 8 -> "Cut"; 9 -> "Paste"; 11 -> "Offline dictation"
        16 -> "Clipboard history"; 19 -> "Emoji"; 20 -> "Symbols"
        31 -> "Notepad"; 32 -> "Calculator"; 33 -> "Calendar"; 34 -> "Games"; 39 -> "Accents"
        else -> null
    }

    fun symbolHintsActionLabel(visible: Boolean): String = if (visible) "Hide symbols" else "Show symbols"

    // Non-finite inputs fall back to a width of 0 and a scale of 1.
    fun columns(availableDp: Float, fontScale: Float): Int =
        ((if (availableDp.isFinite()) availableDp.coerceAtLeast(0f) else 0f) /
            (76f * (if (fontScale.isFinite()) fontScale.coerceAtLeast(1f) else 1f))).toInt().coerceIn(1, 3)

    /**
     * Shortened text is used only when `main` is true. A label with no matching case is returned
     * unchanged.
     */
    fun label(full: String, main: Boolean): String =
        if (!main) full else when (full) {
            "Offline dictation" -> "Voice to text"

            "Private Mode" -> "Private"
            "Leave Private Mode" -> "Exit private"


            "AI writing tools" -> "AI Write"
            "Clipboard history" -> "Clipboard"
            "Switch keyboard" -> "Switch"
            "Select text by dragging Space" -> "Select text"
            "Quick phrases" -> "Phrases"
            "Backup and restore" -> "Backup"
            "Save selected text to phrase" -> "Save phrase"
            "Delete gestures" -> "Delete"
            "Profiles" -> "Language"
            "Select All recovery" -> "Restore"

            "Technical keys" -> "Tech keys"
            "Stop selection mode" -> "Stop select"
            "Selection tools" -> "Select tools"
            "Hide keyboard" -> "Hide Keyboard"
            "Lock numeric mode for 2 minutes" -> "Lock 123"
            "Unlock numeric mode" -> "Unlock 123"
            "All character actions" -> "Key actions"
            else -> full
        }

    /**
     * When not on the main menu, every id from 0 until count is returned in one ascending group.
     */
    fun all(count: Int, main: Boolean): List<Group> {
        if (!main) return listOf(Group("Actions", (0 until count).toList()))
        // With count 40, these ids together with the ids in the groups below cover 0 to 39, so no
        // "Other actions" group is made. With count 42, ids 40 and 41 land in it.
        val omit = setOf(0, 3, 4, 1, 5, 6, 7, 8, 9, 17, 21, 22, 23, 26, 28, 38, 25, 27, 30, 39)
        val base = listOf(
            Group("Edit and recover", listOf(14, 15, 24)),
            Group("Tools and games", listOf(31, 32, 33, 35, 34, 29)),
            Group("Write and insert", listOf(16, 11, 19, 13, 20, 12)),
            Group("Keyboard", listOf(2, 18)),
            Group("Setup and practice", listOf(10, 36, 37))
        )
        // This set is shared across groups, and `add` returns false for an id already placed, so a
        // duplicate id stays only in its earliest group.
        val seen = linkedSetOf<Int>()
        return base.map { it.copy(ids = it.ids.filter { id -> id in 0 until count && seen.add(id) }) }
            .filter { it.ids.isNotEmpty() } +
            listOfNotNull((0 until count).filter { it !in seen && it !in omit }.takeIf { it.isNotEmpty() }?.let { Group("Other actions", it) })
    }

    /**
     * Keeps the first occurrence of each in-range id, in request order. For example, [3, 99, 3, 1]
     * with count 10 gives [3, 1].
     */
    fun primary(count: Int, requested: List<Int>): List<Int> = requested.filter { it in 0 until count }.distinct()

    fun more(count: Int, primary: List<Int>, main: Boolean): List<Group> {
        // On the main menu, ids 1, 3 and 4 are always excluded, so the 3 and 4 listed under
        // "Keyboard and privacy" never appear.
        val omit = primary.toSet() + if (main) setOf(1, 3, 4) else emptySet()
        val remaining = (0 until count).filter { it !in omit }.toSet()
        if (!main) return listOf(Group("More actions", remaining.toList()))
        val base = listOf(
            Group("Edit text", listOf(15, 25, 22, 23, 26)),
            Group("Write and insert", listOf(31, 16, 11, 12, 13, 19, 20, 21, 24, 29)),
            Group("Keyboard and privacy", listOf(5, 2, 3, 4, 18, 17, 30, 0)),
            Group("Tools and games", listOf(38, 32, 33, 35, 34)),
            Group("Setup", listOf(10))
        )
        // With count 40 and no primary ids, the ids 6, 7, 8, 9, 14, 27, 28, 36, 37 and 39 match no
        // group and form "Other actions".
        val seen = linkedSetOf<Int>()
        return base.map { it.copy(ids = it.ids.filter { id -> id in remaining && seen.add(id) }) }
            .filter { it.ids.isNotEmpty() } +
            listOfNotNull(remaining.filter { it !in seen }.takeIf { it.isNotEmpty() }?.let { Group("Other actions", it) })
    }
}
