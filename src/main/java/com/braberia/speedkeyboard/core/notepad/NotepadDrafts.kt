/*
 * Creates and transforms immutable NotepadSnapshot values holding a list of drafts and the id of
 * the active one. Each operation returns a new snapshot instead of changing its input, and every
 * operation except edit passes its result through validated(). The MAX_CHARS limit here is also
 * used by NotepadEditing and NotepadPrediction.
 */
package com.braberia.speedkeyboard.core.notepad

import com.braberia.speedkeyboard.core.config.requireValidUnicode
import java.util.UUID

object NotepadDrafts {
    const val MAX_CHARS = 20_000
    fun empty(now: Long = System.currentTimeMillis(), id: String = UUID.randomUUID().toString()): NotepadSnapshot = NotepadSnapshot(id, listOf(NotepadDraft(id, "", now, now))).validated()
    fun edit(snapshot: NotepadSnapshot, text: String, start: Int, end: Int, now: Long = System.currentTimeMillis()): NotepadSnapshot {
        require(text.length <= MAX_CHARS)
        requireValidUnicode(text)
        // The selection is checked against the new text, not the old one.
        require(start in 0..text.length && end in 0..text.length && now >= 0)
        val current = snapshot.active
        // The updated time moves forward only when the text really changes, so an edit that only
        // moves the selection keeps the old time.
        val updated = current.copy(text = text, updated = if (text == current.text) current.updated else now, selectionStart = start, selectionEnd = end)
        return snapshot.copy(drafts = snapshot.drafts.map { if (it.id == snapshot.activeId) updated else it })
    }
    fun select(snapshot: NotepadSnapshot, id: String): NotepadSnapshot = snapshot.copy(activeId = id).validated()
    fun add(snapshot: NotepadSnapshot, now: Long = System.currentTimeMillis(), id: String = UUID.randomUUID().toString()): NotepadSnapshot {
        val draft = NotepadDraft(id, "", now, now)
        // The new draft is added at the end of the list and becomes the active draft.
        return NotepadSnapshot(id, snapshot.drafts + draft).validated()
    }
    fun delete(snapshot: NotepadSnapshot, id: String, now: Long = System.currentTimeMillis(), replacementId: String = UUID.randomUUID().toString()): NotepadSnapshot {
        require(snapshot.drafts.any { it.id == id })
        val remaining = snapshot.drafts.filterNot { it.id == id }
        // Deleting the only draft gives a fresh empty snapshot with replacementId, so the list is
        // never empty.
        if (remaining.isEmpty()) return empty(now, replacementId)
        // For drafts [a,b,c], deleting c (index 2) leaves lastIndex 1, so b is picked; deleting b
        // (index 1) picks c, which has moved into index 1.
        val index = snapshot.drafts.indexOfFirst { it.id == id }.coerceAtMost(remaining.lastIndex)
        // The active id changes only when the deleted draft was the active one.
        return NotepadSnapshot(if (snapshot.activeId == id) remaining[index].id else snapshot.activeId, remaining).validated()
    }
}
