/*
 * Moves the caret one grapheme or one word left or right by computing a target inside the Port's
 * text window and selecting it. It uses the native move when the window is partial, oversized or
 * inconsistent, when the computation throws, or when the caret would not move. offset turns window
 * indexes into field positions.
 */
package com.braberia.speedkeyboard.core

import com.ibm.icu.text.BreakIterator
import java.util.Locale

object EditorCursor {
    data class Context(
        val text: String,
        val start: Int,
        val end: Int,
        val offset: Int = 0,
        val partial: Boolean = false,
    )

    interface Port {
        fun context(): Context?
        fun select(position: Int): Boolean
        fun nativeMove(right: Boolean, word: Boolean)
    }

    fun move(port: Port, right: Boolean, word: Boolean = false, locale: Locale = Locale.ROOT) {
        val context = runCatching { port.context() }.getOrNull()
            ?.takeUnless { it.partial || it.offset < 0 || it.text.length > 8192 || it.start !in 0..it.text.length || it.end !in 0..it.text.length }
            ?: run { port.nativeMove(right, word); return }
        val target = runCatching {
            when {
                // A selection collapses to its right or left edge instead of moving, e.g. start 7,
                // end 3 moving right selects 7.
                context.start != context.end -> if (right) maxOf(context.start, context.end) else minOf(context.start, context.end)
                word -> BreakIterator.getWordInstance(locale).apply { setText(context.text) }.let {
                    val found = if (right) it.following(context.end) else it.preceding(context.end)
                    // A negative result (DONE) past either end clamps to the text length or 0.
                    if (found < 0) if (right) context.text.length else 0 else found
                }

                right -> TextTools.nextGrapheme(context.text, context.end)
                else -> TextTools.previousGrapheme(context.text, context.end)
            }
        }.getOrNull() ?: run { port.nativeMove(right, word); return }
        // A caret already at the window edge cannot move inside it, so the move is left to the
        // native path.
        if (context.start == context.end && target == context.end) {
            port.nativeMove(right, word)
            return
        }
        // Summed as Long so a large offset cannot wrap negative; an overflowing position goes
        // native.
        val absolute = context.offset.toLong() + target
        if (absolute > Int.MAX_VALUE) {
            port.nativeMove(right, word)
            return
        }
        val selected = port.select(absolute.toInt())
        // Falls back only if selecting failed and the context is unchanged, so a move the editor
        // applied despite reporting failure is not repeated.
        if (!selected && runCatching { port.context() }.getOrNull() == context) port.nativeMove(right, word)
    }
}
