/*
 * Keeps bounded undo and redo stacks of edit transactions for one session number. Calls with any
 * other session are ignored. Each undo or redo first checks that the editor text equals the
 * transaction end it reverts from, and a mismatch wipes both stacks.
 */
package com.braberia.speedkeyboard.core

class EditHistory(private val capacity: Int = 20) {
    private var generation = 0L
    private val undo = ArrayDeque<EditTransaction>()
    private val redo = ArrayDeque<EditTransaction>()

    init {
        require(capacity in 1..20)
    }

    fun reset(session: Long) {
        generation = session
        undo.clear()
        redo.clear()
    }

    fun record(session: Long, transaction: EditTransaction) {
        if (session != generation) return
        // Edits that leave the text unchanged are not recorded.
        if (transaction.before.text == transaction.after.text) return
        // If either side exceeds 8192 characters, all history is discarded.
        if (transaction.before.text.length > 8192 ||
            transaction.after.text.length > 8192
        ) {
            reset(session)
            return
        }
        // A transaction that does not continue from the last recorded text starts a fresh chain.
        if (undo.lastOrNull()?.after?.text != transaction.before.text) undo.clear()
        undo.addLast(transaction)
        // The oldest entries go first; with capacity 20, the 21st record evicts the first.
        while (undo.size > capacity) undo.removeFirst()
        // Any new edit invalidates redo.
        redo.clear()
    }

    fun canUndo(session: Long, current: EditorSnapshot): Boolean =
        session == generation && undo.lastOrNull()?.after?.text == current.text

    fun canRedo(session: Long, current: EditorSnapshot): Boolean =
        session == generation && redo.lastOrNull()?.before?.text == current.text

    fun undo(session: Long, current: EditorSnapshot): EditorSnapshot? {
        if (session != generation) return null
        val transaction = undo.lastOrNull() ?: return null
        // The text changed outside this history, so neither stack can be trusted to apply.
        if (transaction.after.text != current.text) {
            reset(session)
            return null
        }
        undo.removeLast()
        redo.addLast(transaction)
        return transaction.before
    }

    fun redo(session: Long, current: EditorSnapshot): EditorSnapshot? {
        if (session != generation) return null
        val transaction = redo.lastOrNull() ?: return null
        if (transaction.before.text != current.text) {
            reset(session)
            return null
        }
        redo.removeLast()
        undo.addLast(transaction)
        return transaction.after
    }
}
