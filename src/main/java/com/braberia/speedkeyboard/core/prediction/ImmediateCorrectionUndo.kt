/*
 * Remembers the last applied correction so that an immediate backspace or history undo can be
 * reported as a rejection of it. applied() stores the plan with the context seen right after it.
 * Either reject call consumes that pending state whether or not it matches, and invalidate() drops
 * it.
 */
package com.braberia.speedkeyboard.core.prediction

import com.braberia.speedkeyboard.core.EditorSnapshot

class ImmediateCorrectionUndo {
    private var pending: Pending? = null

    fun applied(plan: CorrectionPlan, contextAfter: CorrectionContext) {
        // Throws IllegalArgumentException unless the text before the cursor ends with the
        // replacement followed by its delimiter.
        require(contextAfter.before.endsWith(plan.replacement + plan.delimiter))
        pending = Pending(contextAfter, plan)
    }

    fun rejectOnBackspace(current: CorrectionContext): CorrectionRejection? {
        val value = pending
        // Cleared before comparing, so one correction yields at most one rejection.
        pending = null
        return if (value != null && value.context == current) {
            CorrectionRejection(value.plan.replacement + value.plan.delimiter, value.plan.original, value.plan.replacement)
        } else {
            null
        }
    }

    fun rejectOnHistoryUndo(
        current: CorrectionContext?,
        before: EditorSnapshot,
        restored: EditorSnapshot,
        confirmed: Boolean
    ): CorrectionRejection? {
        val value = pending
        pending = null
        if (!confirmed || value == null || current == null || current != value.context) return null
        val cursor = before.selectionStart
        val suffix = value.plan.replacement + value.plan.delimiter
        // Requires a collapsed cursor in the pre-undo snapshot, placed where the stored context
        // says, with the suffix and the context's before and after text around it.
        if (
            before.selectionEnd != cursor ||
            current.selection != cursor ||
            cursor < suffix.length ||
            !before.text.substring(0, cursor).endsWith(suffix) ||
            before.text.substring(0, cursor).takeLast(current.before.length) != current.before ||
            before.text.substring(cursor).take(current.after.length) != current.after
        ) return null
        val expected = before.text.substring(0, cursor - suffix.length) + value.plan.original + before.text.substring(cursor)
        val expectedCursor = cursor - suffix.length + value.plan.original.length
        return if (restored.text == expected && restored.selectionStart == expectedCursor && restored.selectionEnd == expectedCursor) {
            CorrectionRejection(suffix, value.plan.original, value.plan.replacement)
        } else {
            null
        }
    }

    fun invalidate() {
        pending = null
    }

    private data class Pending(val context: CorrectionContext, val plan: CorrectionPlan)
}
