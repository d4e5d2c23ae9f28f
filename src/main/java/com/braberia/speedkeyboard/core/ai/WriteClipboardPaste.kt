/*
 * Decides whether clipboard text may be pasted into the current buffer and, if so, returns the
 * edited buffer. The checks run in order, so the first one that fails gives the reason: no target,
 * sensitive, not plain text, empty, bad selection offsets, too long, then invalid Unicode or a
 * failed insert.
 */
package com.braberia.speedkeyboard.core.ai

import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.braberia.speedkeyboard.core.notepad.NotepadEditing
import kotlin.math.abs

internal object WriteClipboardPaste {
    const val LIMIT = 8_000

    enum class Block { EMPTY, NON_TEXT, SENSITIVE, TOO_LONG, NO_TARGET, INVALID }
    sealed interface Result {
        data class Ready(val buffer: NotepadEditing.Buffer) : Result {
            override fun toString(): String = "WriteClipboardPaste.Ready([redacted])"
        }
        data class Denied(val reason: Block) : Result
    }

    fun decide(
        current: NotepadEditing.Buffer?,
        text: CharSequence?,
        sensitive: Boolean,
        plain: Boolean,
    ): Result = when {
        current == null -> Result.Denied(Block.NO_TARGET)
        sensitive -> Result.Denied(Block.SENSITIVE)
        !plain -> Result.Denied(Block.NON_TEXT)
        text.isNullOrEmpty() -> Result.Denied(Block.EMPTY)
        current.start !in 0..current.text.length || current.end !in 0..current.text.length ->
            Result.Denied(Block.INVALID)
        // The selected range is replaced. Example: 7_000 chars with 500 selected leaves 6_500, so
        // a paste longer than 1_500 chars is refused.
        text.length > LIMIT ||
            current.text.length - abs(current.end - current.start) > LIMIT - text.length ->
            Result.Denied(Block.TOO_LONG)
        else -> {
            val snapshot = runCatching { text.toString() }.getOrNull()
                ?: return Result.Denied(Block.INVALID)
            val edited = runCatching {
                requireValidUnicode(snapshot)
                NotepadEditing.insert(current, snapshot)
            }.getOrNull() ?: return Result.Denied(Block.INVALID)
            Result.Ready(edited)
        }
    }
}
