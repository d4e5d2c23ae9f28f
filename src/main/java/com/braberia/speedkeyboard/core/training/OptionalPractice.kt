/*
 * Keeps a text buffer of at most 256 characters with a cursor and an optional selection anchor,
 * and applies keyboard Actions to it through act. Every edit goes through replace, which checks
 * the new text, records an undo snapshot and then rewrites text, cursor and anchor. Cursor moves
 * and selection changes are not recorded. The clipboard sits outside the snapshots, so undo and
 * redo never change it.
 */
package com.braberia.speedkeyboard.core.training

import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.TextTools

/**
 * Optional-keyboard practice editor covering selection, copy/cut,
 * paste, and bounded undo/redo.
 */
class OptionalPractice(text: String = "", cursor: Int = text.length) {

    var text: String = text
        private set
    var cursor: Int = cursor
        private set
    /**
     * Null means no selection; otherwise the selection runs between anchor and cursor in either
     * order.
     */
    private var anchor: Int? = null
    var clipboard: String = ""
        private set

    /**
     * After each save, undo plus redo hold at most 32 snapshots, because undo and redo only move
     * snapshots between the two deques.
     */
    private val undo = ArrayDeque<Snapshot>()
    private val redo = ArrayDeque<Snapshot>()

    init {
        // The cursor must sit on a grapheme boundary of the initial text, or construction throws.
        require(text.length <= 256 && safe(text) && boundary(cursor))
    }

    /**
     * An anchor equal to the cursor counts as no selection, so collapsed ranges act like a plain
     * cursor.
     */
    val selected: Boolean get() = anchor != null && anchor != cursor
    val selectionStart: Int get() = minOf(anchor ?: cursor, cursor)
    val selectionEnd: Int get() = maxOf(anchor ?: cursor, cursor)
    val canUndo: Boolean get() = undo.isNotEmpty()
    val canRedo: Boolean get() = redo.isNotEmpty()

    // Rejects control characters other than newline and tab, and unpaired surrogates.
    private fun safe(value: String): Boolean {
        if (value.any { it.isISOControl() && it != '\n' && it != '\t' }) return false
        for (index in value.indices) {
            if (value[index].isHighSurrogate()) {
                if (index + 1 >= value.length || !value[index + 1].isLowSurrogate()) return false
            } else if (value[index].isLowSurrogate()) {
                if (index == 0 || !value[index - 1].isHighSurrogate()) return false
            }
        }
        return true
    }

    /**
     * Steps through graphemes from 0 and accepts the index only if a step lands on it exactly; an
     * index inside a grapheme is overshot and rejected.
     */
    private fun boundary(index: Int): Boolean {
        if (index !in 0..text.length) return false
        var position = 0
        while (position < index) position = TextTools.nextGrapheme(text, position)
        return position == index
    }

    private fun snapshot() = Snapshot(text, cursor, anchor)

    private fun restore(value: Snapshot) {
        text = value.text
        cursor = value.cursor
        anchor = value.anchor
    }

    /**
     * Must run before the text changes. A new edit clears redo, and past 32 entries the oldest
     * undo step is dropped.
     */
    private fun save() {
        undo.addLast(snapshot())
        if (undo.size > 32) undo.removeFirst()
        redo.clear()
    }

    /**
     * Replaces any selection without an undo entry; either end may come first.
     */
    fun select(start: Int, end: Int): Boolean {
        if (!boundary(start) || !boundary(end)) return false
        anchor = start
        cursor = end
        return true
    }

    private fun replace(start: Int, end: Int, value: String): Boolean {
        if (!safe(value)) return false
        // With 250 characters, replacing 3 selected characters with 10 gives 257, so the edit is
        // refused.
        if (text.length - (end - start) + value.length > 256) return false
        // Refusing an empty no-op keeps it from pushing an undo entry and clearing redo.
        if (start == end && value.isEmpty()) return false
        save()
        text = text.substring(0, start) + value + text.substring(end)
        cursor = start + value.length
        anchor = null
        return true
    }

    /**
     * With no selection, start and end both equal the cursor, so this inserts at the cursor.
     */
    private fun insert(value: String): Boolean = replace(selectionStart, selectionEnd, value)

    /**
     * Skips whitespace, then non-whitespace, to the left. In "ab cd" with the cursor at 3, the
     * space is skipped to 2 and "ab" to 0.
     */
    private fun leftWord(): Int {
        var position = cursor
        while (position > 0 && text[TextTools.previousGrapheme(text, position)].isWhitespace()) {
            position = TextTools.previousGrapheme(text, position)
        }
        while (position > 0 && !text[TextTools.previousGrapheme(text, position)].isWhitespace()) {
            position = TextTools.previousGrapheme(text, position)
        }
        return position
    }

    /**
     * Skips the rest of the word, then whitespace, so it lands at the start of the next word: in
     * "ab cd" from 0, it stops at 2 and then 3.
     */
    private fun rightWord(): Int {
        var position = cursor
        while (position < text.length && !text[position].isWhitespace()) position = TextTools.nextGrapheme(text, position)
        while (position < text.length && text[position].isWhitespace()) position = TextTools.nextGrapheme(text, position)
        return position
    }

    private fun move(position: Int): Boolean {
        cursor = position
        anchor = null
        return true
    }

    fun act(action: Action): Boolean = when (action) {
        is Action.Text -> insert(action.value)
        is Action.Control -> when (action.command) {
            Command.SPACE -> insert(" ")
            Command.NEWLINE, Command.ENTER -> insert("\n")
            Command.TAB -> insert("\t")
            // With a selection, Left collapses it to its start rather than moving a grapheme.
            Command.LEFT -> move(if (selected) selectionStart else TextTools.previousGrapheme(text, cursor))
            Command.RIGHT -> move(if (selected) selectionEnd else TextTools.nextGrapheme(text, cursor))
            Command.WORD_LEFT -> move(leftWord())
            Command.WORD_RIGHT -> move(rightWord())
            Command.DOCUMENT_START -> move(0)
            Command.DOCUMENT_END -> move(text.length)
            Command.BACKSPACE -> if (selected) insert("") else replace(TextTools.previousGrapheme(text, cursor), cursor, "")
            Command.DELETE_FORWARD -> if (selected) insert("") else replace(cursor, TextTools.nextGrapheme(text, cursor), "")
            Command.DELETE_PREVIOUS_WORD -> if (selected) insert("") else replace(leftWord(), cursor, "")
            Command.DELETE_NEXT_WORD -> if (selected) insert("") else replace(cursor, rightWord(), "")
            // On empty text this is refused as an empty no-op.
            Command.DELETE_ALL -> replace(0, text.length, "")
            Command.SELECT_ALL -> select(0, text.length)
            Command.COPY -> {
                if (!selected) false else { clipboard = text.substring(selectionStart, selectionEnd); true }
            }
            Command.CUT -> {
                if (!selected) false else { clipboard = text.substring(selectionStart, selectionEnd); insert("") }
            }
            // Sets the clipboard even when the text is empty, and records no undo step.
            Command.SELECT_COPY_ALL -> { clipboard = text; select(0, text.length) }
            Command.SELECT_CUT_ALL -> if (text.isEmpty()) false else { clipboard = text; replace(0, text.length, "") }
            Command.PASTE -> if (clipboard.isEmpty()) false else insert(clipboard)
            // The current state goes onto redo before the previous snapshot is restored, so redo
            // can return to it.
            Command.UNDO -> if (undo.isEmpty()) false else {
                redo.addLast(snapshot())
                restore(undo.removeLast())
                true
            }
            Command.REDO -> if (redo.isEmpty()) false else {
                undo.addLast(snapshot())
                restore(redo.removeLast())
                true
            }
            else -> false
        }
        else -> false
    }

    /**
     * Stores the anchor as well, so undo brings back the selection that was active before an edit.
     */
    private data class Snapshot(
        val text: String,
        val cursor: Int,
        val anchor: Int?,
    )
}
