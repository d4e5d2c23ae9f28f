/*
 * Puts back the text an edit removed when it left the editor empty, by committing the saved text
 * and then applying the saved selection again. capture accepts only transactions whose after state
 * is empty text with the cursor at 0, start checks that the editor still matches that state and
 * commits the old text, and advance polls snapshots: first for the restored text with the cursor
 * at its end, then for the original selection. Each Port call has permission checks around it, and
 * any mismatch or exception makes failure final.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.ibm.icu.text.BreakIterator
import java.util.Locale

/** Whole-buffer undo using validated Unicode snapshots, never keystroke replay. */
class AllTextUndo private constructor(val transaction: EditTransaction) {
    interface Port {
        fun commit(text: String): Boolean
        fun select(start: Int, end: Int): Boolean
        fun snapshot(): EditorSnapshot?
    }

    enum class Result { WAITING, CONFIRMED, FAILED }
    private enum class Phase { NEW, COMMITTING, SELECTING, CONFIRMED, FAILED }

    /**
     * The state expected right after the commit: the old text with the cursor at its end, e.g.
     * "hello" gives ("hello", 5, 5).
     */
    private val restoredEnd = EditorSnapshot(
        transaction.before.text,
        transaction.before.text.length,
        transaction.before.text.length
    )
    private var phase = Phase.NEW
    private var busy = false
    var commitAttempted = false
        private set

    fun start(port: Port, allowed: () -> Boolean): Boolean {
        if (busy || phase != Phase.NEW) return false
        busy = true
        return try {
            if (!permitted(allowed) || port.snapshot() != transaction.after || !permitted(allowed)) {
                failStart()
            } else {
                commitAttempted = true
                phase = Phase.COMMITTING
                val accepted = port.commit(transaction.before.text)
                if (!accepted || !permitted(allowed)) failStart() else true
            }
        } catch (_: Exception) {
            failStart()
        } finally {
            busy = false
        }
    }

    fun advance(port: Port, allowed: () -> Boolean): Result {
        if (phase == Phase.CONFIRMED) return Result.CONFIRMED
        if (phase == Phase.FAILED || phase == Phase.NEW) return Result.FAILED
        // A nested call made during a Port call reports WAITING and leaves the running call alone.
        if (busy) return Result.WAITING
        busy = true
        return try {
            if (!permitted(allowed)) fail()
            else {
                val actual = port.snapshot()
                when {
                    !permitted(allowed) -> fail()
                    phase == Phase.SELECTING -> selectionResult(actual)
                    // The editor still shows the empty state, so the commit has not landed yet.
                    actual == transaction.after -> Result.WAITING
                    actual == restoredEnd -> {
                        // If the original selection was already the cursor at the end, no select
                        // call is needed.
                        if (restoredEnd == transaction.before) {
                            phase = Phase.CONFIRMED
                            Result.CONFIRMED
                        } else {
                            phase = Phase.SELECTING
                            val accepted = port.select(
                                transaction.before.selectionStart,
                                transaction.before.selectionEnd
                            )
                            if (!accepted || !permitted(allowed)) fail()
                            else {
                                val selected = port.snapshot()
                                if (!permitted(allowed)) fail() else selectionResult(selected)
                            }
                        }
                    }
                    else -> fail()
                }
            }
        } catch (_: Exception) {
            fail()
        } finally {
            busy = false
        }
    }

    /**
     * After this, advance always returns FAILED; unlike the transfer's cancel, no Port method is
     * called.
     */
    fun cancel() {
        phase = Phase.FAILED
    }

    /**
     * A null snapshot matches neither expected state and fails; restoredEnd means the select has
     * not taken effect yet.
     */
    private fun selectionResult(actual: EditorSnapshot?): Result = when (actual) {
        transaction.before -> {
            phase = Phase.CONFIRMED
            Result.CONFIRMED
        }
        restoredEnd -> Result.WAITING
        else -> fail()
    }

    private fun permitted(allowed: () -> Boolean): Boolean =
        phase != Phase.FAILED && allowed() && phase != Phase.FAILED

    private fun failStart(): Boolean {
        phase = Phase.FAILED
        return false
    }

    private fun fail(): Result {
        phase = Phase.FAILED
        return Result.FAILED
    }

    companion object {
        fun capture(transaction: EditTransaction): AllTextUndo? {
            val before = transaction.before
            // Accepts only an after state of exactly empty text at 0, and a non-empty before text
            // of at most 8192 chars whose selection ends lie on grapheme boundaries.
            if (transaction.after != EditorSnapshot("", 0, 0) || before.text.isEmpty() ||
                before.text.length > 8192
            ) return null
            return try {
                requireValidUnicode(before.text)
                val boundaries = BreakIterator.getCharacterInstance(Locale.ROOT)
                boundaries.setText(before.text)
                if (!boundaries.isBoundary(before.selectionStart) ||
                    !boundaries.isBoundary(before.selectionEnd)
                ) null else AllTextUndo(transaction)
            } catch (_: Exception) {
                null
            }
        }
    }
}
