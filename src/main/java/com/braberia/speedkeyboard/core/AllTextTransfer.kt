/*
 * Copies the editor's whole text, and when cut is set also deletes it, through a step-by-step
 * state machine that works only through a Port. capture checks the snapshot, start asks the editor
 * to select everything, and repeated advance calls compare fresh snapshots with the source, fully
 * selected or empty states before copying, checking the clipboard and deleting. Every step checks
 * the allowed callback and cancellation again, and a cancel that comes before any delete attempt
 * tries to put the original selection back.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.ibm.icu.text.BreakIterator
import java.util.Locale

class AllTextTransfer private constructor(
    val source: EditorSnapshot,
    val cut: Boolean,
) {
    /**
     * Editor and clipboard operations the transfer drives; any of them may throw, and start and
     * advance turn such an exception into failure.
     */
    interface Port {
        fun snapshot(): EditorSnapshot
        fun select(start: Int, end: Int): Boolean
        fun copyAndVerify(text: String): Boolean
        fun clipboardMatches(text: String): Boolean
        fun deleteSelection(): Boolean
    }

    enum class Result { WAITING, CONFIRMED, FAILED }

    private enum class Phase { NEW, SELECTING, COPIED, COMMITTING, CONFIRMED, FAILED }

    /**
     * The state expected once select(0, length) takes effect: the same text with a selection over
     * all of it, e.g. text "abc" gives ("abc", 0, 3); empty is what a finished cut must leave.
     */
    private val selected = EditorSnapshot(source.text, 0, source.text.length)
    private val empty = EditorSnapshot("", 0, 0)
    private var phase = Phase.NEW
    private var requested = false
    private var cancellation = false
    private var copyAttempted = false
    private var restoreAttempted = false
    /**
     * busy makes a nested start or advance during a Port call return false or WAITING, and
     * restoring keeps a restore from starting inside itself.
     */
    private var restoring = false
    private var busy = false
    /**
     * Set just before deleteSelection and never cleared; from then on no restore runs and advance
     * only waits for the empty snapshot.
     */
    var commitAttempted = false
        private set
    var copied = false
        private set

    fun start(port: Port, allowed: () -> Boolean): Boolean {
        if (busy || phase != Phase.NEW) return false
        busy = true
        return try {
            // permitted runs on both sides of snapshot because the callback result or a cancel can
            // change while the Port call runs.
            if (!permitted(allowed) || port.snapshot() != source || !permitted(allowed)) {
                failStart()
            } else {
                requested = true
                phase = Phase.SELECTING
                val accepted = port.select(0, source.text.length)
                if (!accepted || !permitted(allowed)) failStart() else true
            }
        } catch (_: Exception) {
            failStart()
        } finally {
            busy = false
            // A cancel that came in while busy was held back; the restore runs here, after the
            // Port call has returned.
            if (cancellation) restoreSelection(port, allowed)
        }
    }

    fun advance(port: Port, allowed: () -> Boolean): Result {
        if (phase == Phase.CONFIRMED) return Result.CONFIRMED
        if (phase == Phase.FAILED || phase == Phase.NEW) return Result.FAILED
        if (busy) return Result.WAITING
        busy = true
        return try {
            if (!permitted(allowed)) fail()
            else if (commitAttempted) {
                val actual = port.snapshot()
                when {
                    !permitted(allowed) -> fail()
                    actual == empty -> {
                        phase = Phase.CONFIRMED
                        Result.CONFIRMED
                    }
                    // The editor still shows the full selection, so the delete has not shown up
                    // yet.
                    actual == selected -> Result.WAITING
                    else -> fail()
                }
            } else {
                val actual = port.snapshot()
                when {
                    !permitted(allowed) -> fail()
                    actual == selected -> {
                        // copyAndVerify runs at most once; a later advance in COPIED skips to the
                        // checks below.
                        if (!copyAttempted) {
                            copyAttempted = true
                            copied = port.copyAndVerify(source.text)
                            if (!copied || !permitted(allowed)) return fail()
                            phase = Phase.COPIED
                        }
                        // Before any delete, the full selection and the clipboard contents are
                        // confirmed again, with a permission check around each Port call.
                        if (!copied || !permitted(allowed) || port.snapshot() != selected ||
                            !permitted(allowed)
                        ) {
                            fail()
                        } else if (!port.clipboardMatches(source.text) || !permitted(allowed) ||
                            port.snapshot() != selected || !permitted(allowed)
                        ) {
                            fail()
                        } else if (!cut) {
                            phase = Phase.CONFIRMED
                            Result.CONFIRMED
                        } else {
                            commitAttempted = true
                            phase = Phase.COMMITTING
                            // The outcome is judged only by the snapshot taken afterwards, not by
                            // what deleteSelection returns or throws.
                            try {
                                port.deleteSelection()
                            } catch (_: Exception) {
                            }
                            if (!permitted(allowed)) return fail()
                            val afterCommit = port.snapshot()
                            if (!permitted(allowed)) return fail()
                            when {
                                afterCommit == empty -> {
                                    phase = Phase.CONFIRMED
                                    Result.CONFIRMED
                                }
                                afterCommit == selected -> Result.WAITING
                                else -> fail()
                            }
                        }
                    }
                    // The select request has not taken effect yet.
                    actual == source -> Result.WAITING
                    else -> fail()
                }
            }
        } catch (_: Exception) {
            fail()
        } finally {
            busy = false
            if (cancellation) restoreSelection(port, allowed)
        }
    }

    /**
     * Does nothing after confirmation; otherwise failure is final, and the restore runs now if no
     * call is in progress, or else in that call's finally block.
     */
    fun cancel(port: Port, allowed: () -> Boolean) {
        if (phase == Phase.CONFIRMED) return
        cancellation = true
        phase = Phase.FAILED
        if (!busy) restoreSelection(port, allowed)
    }

    private fun restoreSelection(port: Port, allowed: () -> Boolean) {
        // Restores at most once, only after select was requested and never after a delete attempt,
        // and only while the editor still shows the source or the full selection, so later edits
        // are kept.
        if (!requested || commitAttempted || restoreAttempted || restoring) return
        restoring = true
        try {
            if (!allowed()) return
            val actual = port.snapshot()
            if ((actual != source && actual != selected) || !allowed()) return
            restoreAttempted = true
            port.select(source.selectionStart, source.selectionEnd)
        } catch (_: Exception) {
        } finally {
            restoring = false
        }
    }

    /**
     * Phase and cancellation are checked both before and after allowed(), because the callback can
     * itself lead to cancel.
     */
    private fun permitted(allowed: () -> Boolean): Boolean =
        phase != Phase.FAILED && !cancellation && allowed() && phase != Phase.FAILED && !cancellation

    private fun failStart(): Boolean {
        phase = Phase.FAILED
        return false
    }

    private fun fail(): Result {
        phase = Phase.FAILED
        return Result.FAILED
    }

    companion object {
        fun capture(source: EditorSnapshot, cut: Boolean): AllTextTransfer? {
            // Rejects empty text and text over 8192 chars; both selection ends must fall on ICU
            // grapheme boundaries, so a selection end inside a combined character gives null, as
            // does any exception such as one from requireValidUnicode.
            if (source.text.isEmpty() || source.text.length > 8192) return null
            return try {
                requireValidUnicode(source.text)
                val boundaries = BreakIterator.getCharacterInstance(Locale.ROOT)
                boundaries.setText(source.text)
                if (!boundaries.isBoundary(source.selectionStart) ||
                    !boundaries.isBoundary(source.selectionEnd)
                ) null else AllTextTransfer(source, cut)
            } catch (_: Exception) {
                null
            }
        }
    }
}
