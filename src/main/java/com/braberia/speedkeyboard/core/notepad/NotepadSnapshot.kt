/*
 * Pairs the notepad drafts with the id of the draft being shown.
 */
package com.braberia.speedkeyboard.core.notepad

data class NotepadSnapshot(
    val activeId: String,
    val drafts: List<NotepadDraft>,
) {
    val active: NotepadDraft get() = drafts.first { it.id == activeId }

    /**
     * Throws on empty drafts, duplicate ids or an unknown activeId, so active will then find its
     * draft.
     */
    fun validated(): NotepadSnapshot {
        require(drafts.isNotEmpty())
        require(drafts.map { it.id }.distinct().size == drafts.size)
        require(drafts.any { it.id == activeId })
        drafts.forEach { it.validated() }
        return this
    }
}
