/*
 * Keeps a bounded undo and redo history of text edits for one editor field at a time. record
 * stores before and after snapshots and remembers which field owns the history and what its
 * content should now be. Undo and redo act only while the caller's live snapshot equals that
 * expectation, so edits made by other means block them. updateSelection keeps the expectation in
 * step with cursor moves without adding an edit.
 */
package com.braberia.speedkeyboard.core.ai

internal class LocalEditorUndoHistory(private val maxEdits: Int = 40) {
    private val past = ArrayDeque<Edit>()
    private val future = ArrayDeque<Edit>()
    private var owner: Any? = null
    private var expected: LocalEditorSnapshot? = null

    init {
        require(maxEdits in 1..100)
    }

    fun reset() {
        past.clear(); future.clear(); owner = null; expected = null
    }

    fun record(field: Any, before: LocalEditorSnapshot, after: LocalEditorSnapshot): Boolean {
        if (!valid(before) || !valid(after) || before.text == after.text) return false
        // Another field, or a field whose content has drifted from the expected snapshot, cannot
        // append until reset() clears the owner.
        if (owner != null && !matches(field, before)) return false
        owner = field; expected = after
        // At capacity the oldest edit is dropped, and any new edit discards the redo history.
        if (past.size == maxEdits) past.removeFirst()
        past.addLast(Edit(before, after)); future.clear()
        return true
    }

    fun updateSelection(field: Any, live: LocalEditorSnapshot): Boolean {
        // Only selection changes are accepted here: the text must equal the expected text.
        if (owner !== field || !valid(live) || expected?.text != live.text) return false
        expected = live
        return true
    }

    fun canUndo(field: Any, live: LocalEditorSnapshot): Boolean =
        past.isNotEmpty() && matches(field, live)

    fun canRedo(field: Any, live: LocalEditorSnapshot): Boolean =
        future.isNotEmpty() && matches(field, live)

    fun undo(field: Any, live: LocalEditorSnapshot): LocalEditorSnapshot? {
        if (!canUndo(field, live)) return null
        val edit = past.removeLast()
        future.addLast(edit)
        // The field should now show the before snapshot, so that becomes what later calls must
        // match.
        expected = edit.before
        return edit.before
    }

    fun redo(field: Any, live: LocalEditorSnapshot): LocalEditorSnapshot? {
        if (!canRedo(field, live)) return null
        val edit = future.removeLast()
        past.addLast(edit)
        expected = edit.after
        return edit.after
    }

    private fun matches(field: Any, live: LocalEditorSnapshot): Boolean =
        owner === field && expected == live

    private fun valid(snapshot: LocalEditorSnapshot): Boolean {
        val text = snapshot.text
        return text.length <= MAX_TEXT_LENGTH && snapshot.selectionStart.validOffset(text) &&
            snapshot.selectionEnd.validOffset(text)
    }

    // An offset must lie within the text and must not split a surrogate pair.
    private fun Int.validOffset(text: String): Boolean =
        this in 0..text.length && (this !in 1 until text.length ||
            !Character.isHighSurrogate(text[this - 1]) || !Character.isLowSurrogate(text[this]))

    private data class Edit(val before: LocalEditorSnapshot, val after: LocalEditorSnapshot)

    companion object {
        private const val MAX_TEXT_LENGTH = 8_000
    }
}
