/*
 * Selects the whole editor text through a Port and waits for the editor to confirm it, putting the
 * original selection back if canceled. capture screens the snapshot, start asks for the selection,
 * and advance is polled until the port reports it. Any mismatch, refusal or exception moves the
 * phase to FAILED. A cancel that arrives during a port call is finished in the finally block.
 */
package com.braberia.speedkeyboard.core.notepad

import com.braberia.speedkeyboard.core.EditorSnapshot
import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.ibm.icu.text.BreakIterator
import java.util.Locale

class NotepadTextCapture private constructor(val source: EditorSnapshot) {
    enum class Result { WAITING, READY, FAILED }
    interface Port {
        fun snapshot(): EditorSnapshot?
        fun select(start: Int, end: Int): Boolean
    }
    private enum class Phase { NEW, SELECTING, READY, FAILED }
    /**
     * The state expected once everything is selected: the same text with selection 0 to its
     * length.
     */
    val selected = EditorSnapshot(source.text, 0, source.text.length)
    private var busy = false
    private var canceled = false
    private var requested = false
    private var restored = false
    private var phase = Phase.NEW

    /**
     * Checks canceled both before and after allowed, so a cancel made while allowed runs is still
     * seen.
     */
    private fun permitted(allowed: () -> Boolean): Boolean = !canceled && allowed() && !canceled

    fun start(port: Port, allowed: () -> Boolean): Boolean {
        if (busy || phase != Phase.NEW) return false
        busy = true
        var accepted = false
        try {
            // The editor must still match source exactly, so any edit since capture fails the
            // attempt.
            if (!permitted(allowed) || port.snapshot() != source || !permitted(allowed)) phase = Phase.FAILED
            else {
                // Set before select, so restore knows the selection may have changed even if
                // select then throws.
                requested = true
                phase = Phase.SELECTING
                accepted = port.select(0, source.text.length) && permitted(allowed)
                if (!accepted) phase = Phase.FAILED
            }
        } catch (_: Exception) {
            phase = Phase.FAILED
        } finally {
            busy = false
            if (canceled) restore(port, allowed)
        }
        return accepted
    }

    fun advance(port: Port, allowed: () -> Boolean): Result {
        if (phase == Phase.FAILED || phase == Phase.NEW) return Result.FAILED
        if (busy) return Result.WAITING
        busy = true
        var result = Result.FAILED
        try {
            if (!permitted(allowed)) phase = Phase.FAILED
            else {
                val actual = port.snapshot()
                if (!permitted(allowed)) phase = Phase.FAILED
                else when (actual) {
                    selected -> {
                        phase = Phase.READY
                        result = Result.READY
                    }
                    // The old selection still showing means the request is pending, but only while
                    // SELECTING.
                    source -> if (phase == Phase.SELECTING) result = Result.WAITING else phase = Phase.FAILED
                    else -> phase = Phase.FAILED
                }
            }
        } catch (_: Exception) {
            phase = Phase.FAILED
        } finally {
            busy = false
            if (canceled) restore(port, allowed)
        }
        return result
    }

    fun cancel(port: Port, allowed: () -> Boolean) {
        canceled = true
        phase = Phase.FAILED
        if (!busy) restore(port, allowed)
    }

    private fun restore(port: Port, allowed: () -> Boolean) {
        // restored makes this run at most once, and nothing is undone if select was never
        // requested.
        if (!requested || restored) return
        restored = true
        try {
            if (!allowed()) return
            val actual = port.snapshot()
            // Puts the old selection back only while the text is in one of the two expected
            // states, so a user edit is left alone.
            if ((actual == selected || actual == source) && allowed()) port.select(source.selectionStart, source.selectionEnd)
        } catch (_: Exception) {
        }
    }

    companion object {
        fun capture(source: EditorSnapshot): NotepadTextCapture? {
            // Returns null for empty text, text over 20000 chars, invalid Unicode, or a selection
            // edge inside a grapheme cluster, such as between a letter and its combining accent.
            if (source.text.isEmpty() || source.text.length > 20000) return null
            return try {
                source.text.requireValidUnicode()
                val cursor = BreakIterator.getCharacterInstance(Locale.ROOT)
                cursor.setText(source.text)
                if (cursor.isBoundary(source.selectionStart) && cursor.isBoundary(source.selectionEnd)) {
                    NotepadTextCapture(source)
                } else {
                    null
                }
            } catch (_: Exception) {
                null
            }
        }
    }
}
