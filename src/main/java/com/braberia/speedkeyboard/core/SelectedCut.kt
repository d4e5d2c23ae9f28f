/*
 * Cuts the selection through a Port: it reads an eligible editor context, writes the selected text
 * to the clipboard, reads it back, and only then asks the editor to commit an empty string.
 * Between these steps it re-reads the context and compares session, profile, connection epoch and
 * snapshot with the first read, so a change rejects the cut before any deletion. After the commit,
 * a Pending result holds a Proof of the expected post-delete snapshot and is verified until it
 * turns Confirmed or Uncertain.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.ibm.icu.text.BreakIterator
import java.util.Locale

/** Registers one verified clipboard write before consuming the visible selection. */
object SelectedCut {
    const val MAX_CONTEXT = 8_192

    interface Port {
        /**
         * read compares this value by reference, so a different instance counts as a different
         * connection.
         */
        fun identity(): Any?
        fun context(): SafeDeleteContext?
        fun selectedText(): String?
        fun writeClipboard(text: String)
        fun readClipboard(): String?
        fun commitEmpty(): Boolean
    }

    sealed interface Result {
        /** No editor mutation was sent. */
        data class Rejected(val reason: String) : Result

        /** Zero-length selection. */
        data object NoSelection : Result

        /** Clipboard write and commitEmpty were sent; verify exact state next. */
        class Pending(
            private var proof: Proof?,
            private var remaining: Int,
        ) : Result {
            /**
             * If the field still shows the pre-cut snapshot, the commit may not have landed yet,
             * and each such read uses up one try. Starting from 4, the first unchanged read in
             * start leaves 3 and returns this, and the fourth unchanged read returns Uncertain.
             * Any other snapshot also gives Uncertain.
             */
            fun verify(port: Port): Result {
                val current = proof ?: return Uncertain
                val now = read(port, current.connection)
                if (now == null || !sameIdentity(current.before, now)) return finish(Uncertain)
                if (now.snapshot == current.after) return finish(Confirmed)
                if (now.snapshot == current.before.snapshot) {
                    remaining--
                    if (remaining > 0) return this
                }
                return finish(Uncertain)
            }

            /**
             * Dropping the proof makes every later verify return Uncertain.
             */
            fun cancel() {
                proof = null
                remaining = 0
            }

            private fun finish(result: Result): Result {
                cancel()
                return result
            }
        }

        /** The exact selected-range delete was clearly verified. */
        data object Confirmed : Result

        /** The outcome of the delete could not be verified. */
        data object Uncertain : Result
    }

    fun start(port: Port): Result {
        val connection = runCatching { port.identity() }.getOrNull()
            ?: return Result.Rejected("Cut is unavailable in this field")
        val before = read(port, connection)
            ?: return Result.Rejected("Use the app's Cut menu for this field")
        val snapshot = before.snapshot
        val start = minOf(snapshot.selectionStart, snapshot.selectionEnd)
        val end = maxOf(snapshot.selectionStart, snapshot.selectionEnd)
        if (start == end) return Result.NoSelection
        // eligible has already placed both ends on grapheme-cluster boundaries, so this substring
        // does not split a character.
        val selected = snapshot.text.substring(start, end)

        try {
            if (port.selectedText() != selected || !sameRead(port, connection, before)) {
                return Result.Rejected("Selection changed; nothing was cut")
            }
            // The clipboard is written before anything is deleted, so a failed write leaves the
            // text intact.
            port.writeClipboard(selected)
            if (port.readClipboard() != selected) {
                return Result.Rejected("Clipboard could not be verified; nothing was cut")
            }
            // Repeating the checks after the clipboard round trip rejects any field change made
            // during the write, before the delete.
            if (!sameRead(port, connection, before)) {
                return Result.Rejected("Selection changed; nothing was cut")
            }
            if (port.selectedText() != selected || !sameRead(port, connection, before)) {
                return Result.Rejected("Selection changed; nothing was cut")
            }
        } catch (e: RuntimeException) {
            // Exceptions thrown before the commit become a rejection, and at that point nothing
            // has been removed.
            return Result.Rejected("Cut could not be prepared; nothing was cut")
        }

        // Example: "hello world" with 6..11 selected is expected to become "hello " with the
        // cursor at 6.
        val after = EditorSnapshot(snapshot.text.removeRange(start, end), start, start)
        val pending = Result.Pending(Proof(connection, before, after), 4)
        // The return value and any exception are ignored; only the verify read judges the outcome.
        runCatching { port.commitEmpty() }
        return pending.verify(port)
    }

    class Proof(
        val connection: Any,
        val before: SafeDeleteContext,
        val after: EditorSnapshot,
    )

    private fun read(port: Port, connection: Any): SafeDeleteContext? {
        /**
         * Identity is checked both before and after the context read, so a connection switch
         * during the read yields null.
         */
        if (runCatching { port.identity() }.getOrNull() !== connection) return null
        val context = runCatching { port.context() }.getOrNull() ?: return null
        return context.takeIf { eligible(it) && runCatching { port.identity() }.getOrNull() === connection }
    }

    private fun sameRead(port: Port, connection: Any, before: SafeDeleteContext): Boolean {
        val current = read(port, connection)
        return current != null && sameIdentity(before, current) && current.snapshot == before.snapshot
    }

    /**
     * Any exception, including invalid Unicode, counts as not eligible.
     */
    private fun eligible(context: SafeDeleteContext): Boolean = context.complete &&
        context.safety.allowed() &&
        context.snapshot.text.length <= MAX_CONTEXT &&
        runCatching {
            requireValidUnicode(context.snapshot.text)
            BreakIterator.getCharacterInstance(Locale.ROOT).run {
                setText(context.snapshot.text)
                isBoundary(context.snapshot.selectionStart) &&
                    isBoundary(context.snapshot.selectionEnd)
            }
        }.getOrDefault(false)

    /**
     * The new context must itself be eligible as well as match the first read.
     */
    private fun sameIdentity(a: SafeDeleteContext, b: SafeDeleteContext): Boolean = eligible(b) &&
        a.session == b.session &&
        a.profile == b.profile &&
        a.connectionEpoch == b.connectionEpoch
}
