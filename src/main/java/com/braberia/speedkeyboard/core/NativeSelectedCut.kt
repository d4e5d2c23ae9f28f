/*
 * Cuts the current selection through a Port, then re-reads the editor to check whether the cut
 * really happened. start takes a stable, eligible Context and builds a Proof whose expected
 * after-state is a caret collapsed at the selection's lower end, with the surrounding text
 * unchanged. It then calls cut and verifies once. If the editor is still unchanged, start returns
 * a Pending, and the caller keeps calling verify on it. Every read is discarded if the port's
 * identity object changes.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.ibm.icu.text.BreakIterator
import java.util.Locale
import kotlin.math.abs

object NativeSelectedCut {
    const val MAX_SELECTION = 8 * 1024
    const val CONTEXT = 128

    data class Context(val start: Int, val end: Int, val before: String, val selected: String, val after: String)
    class Proof(val identity: Any, val before: Context, val after: Context)

    interface Port {
        fun identity(): Any?
        fun context(): Context?
        fun cut(): Boolean
        fun clipboardText(): String?
    }

    sealed interface Result {
        /**
         * observations counts the reads that may still find the unchanged state: it starts at 4,
         * start's own verify leaves 3, and the fourth unchanged read returns Uncertain.
         */
        class Pending internal constructor(private var proof: Proof?, private var observations: Int = 4) : Result {
            fun verify(port: Port): Result {
                val expected = proof ?: return Uncertain
                val current = read(port, expected.identity) ?: return finish(Uncertain)
                // Confirmed needs the clipboard to hold exactly the cut text and a second read to
                // still match the after-state.
                if (current == expected.after) return finish(if (runCatching { port.clipboardText() }.getOrNull() == expected.before.selected && read(port, expected.identity) == expected.after) Confirmed else Uncertain)
                if (current == expected.before && --observations > 0) return this
                return finish(Uncertain)
            }

            fun cancel() {
                proof = null
                observations = 0
            }

            private fun finish(result: Result): Result = result.also { cancel() }
        }

        data object NoSelection : Result
        data object Confirmed : Result
        data object Uncertain : Result
        data object Rejected : Result
    }

    fun start(port: Port): Result {
        val owner = identity(port) ?: return Result.Rejected
        val before = read(port, owner) ?: return Result.Rejected
        if (before.start == before.end) return Result.NoSelection
        // A second read must equal the first, so a selection that is still changing is rejected.
        if (read(port, owner) != before) return Result.Rejected
        val lower = minOf(before.start, before.end)
        val pending = Result.Pending(
            Proof(owner, before, before.copy(start = lower, end = lower, selected = "")),
            observations = 4,
        )
        // The Boolean from cut and any exception it throws are ignored; only the re-read editor
        // state decides.
        runCatching { port.cut() }
        return pending.verify(port)
    }

    private fun read(port: Port, owner: Any): Context? {
        // Identity is compared by reference, both before and after the context read.
        if (identity(port) !== owner) return null
        val context = runCatching { port.context() }.getOrNull() ?: return null
        return context.takeIf { eligible(it) && identity(port) === owner }
    }

    private fun identity(port: Port): Any? = runCatching { port.identity() }.getOrNull()

    // The selection must be consistent with its surrounding text and start and end on grapheme boundaries.
    private fun eligible(context: Context): Boolean {
        // Any exception inside the block makes the context ineligible.
        return runCatching {
            val lower = minOf(context.start, context.end)
            if (context.start < 0 || context.end < 0 || abs(context.start - context.end) != context.selected.length ||
                context.selected.length > MAX_SELECTION || context.before.length > CONTEXT || context.after.length > CONTEXT ||
                context.before.length > lower || (lower > 0 && context.before.isEmpty())
            ) return false
            val text = context.before + context.selected + context.after
            requireValidUnicode(text)
            val boundaries = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(text) }
            boundaries.isBoundary(context.before.length) && boundaries.isBoundary(context.before.length + context.selected.length)
        }.getOrDefault(false)
    }
}
