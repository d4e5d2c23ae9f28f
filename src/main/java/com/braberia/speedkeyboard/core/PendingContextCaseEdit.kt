/*
 * Drives one case-changing replacement through the editor `Port` as a small state machine. `start`
 * checks that the editor still equals `plan.before` and then asks it to select the target range.
 * `advance` is polled repeatedly after that. It commits the replacement once the selection is
 * confirmed, waits for the committed text, and may then restore the caret to `plan.after`. Any
 * failure pins the edit to FINISHED. `cancel` puts the original selection back only if no commit
 * was ever attempted.
 */
package com.braberia.speedkeyboard.core

class PendingContextCaseEdit(
    private val plan: ContextCasePlan,
    private val port: Port,
) {
    interface Port {
        fun snapshot(): EditorSnapshot?
        fun selectedText(): String?
        fun select(start: Int, end: Int): Boolean
        fun commit(text: String): Boolean
    }

    enum class Result { WAITING, CONFIRMED, FAILED }

    private enum class Phase { NEW, SELECTING, COMMITTING, RESTORING, FINISHED }

    private var phase = Phase.NEW
    private var requested = false
    var commitAttempted = false
        private set

    /**
     * The editor state expected once the target range is selected: the original text with the
     * selection covering exactly `plan.start` until `plan.end`.
     */
    private val selected = EditorSnapshot(
        text = plan.before.text,
        selectionStart = plan.start,
        selectionEnd = plan.end,
    )
    /**
     * The expected state right after the commit, with a collapsed caret after the replacement; for
     * example, start 4 and replacement "Hello" give a caret at 9.
     */
    private val committed = EditorSnapshot(
        text = plan.after.text,
        selectionStart = plan.start + plan.replacement.length,
        selectionEnd = plan.start + plan.replacement.length,
    )

    /**
     * The selection counts as ours only if the snapshot matches `selected` and the editor reports
     * the same selected text as the original substring.
     */
    private fun ownsSelection(): Boolean =
        port.snapshot() == selected &&
            port.selectedText() == plan.before.text.substring(plan.start, plan.end)

    fun start(allowed: () -> Boolean): Boolean { return try {
        // The gate is checked again after reading the snapshot, so the select request is issued
        // only if the gate still holds after that read.
        if (phase != Phase.NEW || !allowed() || port.snapshot() != plan.before || !allowed()) {
            return false
        }
        phase = Phase.SELECTING
        requested = true
        // The phase is already SELECTING, so `advance` proceeds even when this returns false.
        port.select(plan.start, plan.end)
    } catch (e: RuntimeException) {
        false
    } }

    fun advance(allowed: () -> Boolean): Result {
        val result = try {
            if (!allowed()) Result.FAILED else when (phase) {
                Phase.SELECTING -> {
                    val current = port.snapshot()
                    when {
                        // Ownership and the gate are interleaved and checked twice, so the commit
                        // happens only while both keep holding across successive port calls.
                        current == selected &&
                            ownsSelection() &&
                            allowed() &&
                            ownsSelection() &&
                            allowed() -> {
                            // This is set before calling commit, so `cancel` will not touch the
                            // selection even if the commit throws or fails.
                            commitAttempted = true
                            phase = Phase.COMMITTING
                            if (port.commit(plan.replacement)) Result.WAITING else Result.FAILED
                        }
                        // The selection request may still be pending, so an unchanged or
                        // selected-but-unconfirmed editor means keep waiting.
                        current == plan.before || current == selected -> Result.WAITING
                        else -> Result.FAILED
                    }
                }
                Phase.COMMITTING -> {
                    val current = port.snapshot()
                    when {
                        // This compares the expected post-commit state with the plan's final
                        // state; if the caret already sits where `plan.after` wants it, the edit
                        // is done, otherwise the selection is re-requested.
                        current == committed && allowed() -> when (committed) {
                            plan.after -> {
                                phase = Phase.FINISHED
                                Result.CONFIRMED
                            }
                            else -> {
                                phase = Phase.RESTORING
                                if (port.select(
                                    plan.after.selectionStart,
                                    plan.after.selectionEnd,
                                )
                                ) Result.WAITING else Result.FAILED
                            }
                        }
                        current == plan.before || current == selected -> Result.WAITING
                        else -> Result.FAILED
                    }
                }
                // After the restoring select, only `plan.after` confirms; a still-committed editor
                // means the select has not landed yet.
                Phase.RESTORING -> when (port.snapshot()) {
                    plan.after -> {
                        phase = Phase.FINISHED
                        Result.CONFIRMED
                    }
                    committed -> Result.WAITING
                    else -> Result.FAILED
                }
                else -> Result.FAILED
            }
        } catch (e: RuntimeException) {
            Result.FAILED
        }
        // Every failure, including `advance` called in NEW or FINISHED, ends the edit, so any
        // later `advance` also returns FAILED.
        if (result == Result.FAILED) phase = Phase.FINISHED
        return result
    }

    fun cancel(allowed: () -> Boolean) {
        // There is nothing to undo unless `start` issued a select, and nothing is restored once a
        // commit was attempted.
        if (requested && !commitAttempted) {
            try {
                if (allowed() &&
                    (port.snapshot() == plan.before || ownsSelection()) &&
                    allowed()
                ) {
                    // This restores only while the editor is still untouched or still holds our
                    // selection, so a user's later edits are left alone.
                    port.select(plan.before.selectionStart, plan.before.selectionEnd)
                }
            } catch (e: RuntimeException) {
            }
        }
        // FINISHED is set whether or not the restore ran or threw.
        phase = Phase.FINISHED
    }
}
