/*
 * Replaces a typed shortcut just before the cursor with its expansion through a Port, only after
 * checking that the editor still holds exactly the expected state.
 */
package com.braberia.speedkeyboard.core.macros

object MacroSuffixEdit {
    enum class Result {
        NOT_ATTEMPTED,
        /**
         * Deletion was sent but the two steps were not both confirmed, so the text may be partly
         * changed.
         */
        UNCONFIRMED,
        ACCEPTED
    }

    interface Port {
        fun before(): String?
        fun after(): String?
        fun cursor(): Int?
        fun selected(): String?
        fun deleteBefore(count: Int): Boolean
        fun commit(value: String): Boolean
    }

    fun replace(port: Port, expectedCursor: Int, token: String, replacement: String): Result {
        var deletionAttempted = false
        return try {
            // For token omw, expectedCursor must be at least 3 and the text before the cursor must
            // end in omw.
            if (token.isEmpty() || expectedCursor < token.length) return Result.NOT_ATTEMPTED
            val before = port.before() ?: return Result.NOT_ATTEMPTED
            val after = port.after() ?: return Result.NOT_ATTEMPTED
            // Re-read the editor state so the edit only happens when nothing changed in between.
            if (!before.endsWith(token) || port.cursor() != expectedCursor || !port.selected().isNullOrEmpty() ||
                port.before() != before || port.after() != after || port.cursor() != expectedCursor
            ) return Result.NOT_ATTEMPTED
            deletionAttempted = true
            if (!port.deleteBefore(token.length)) Result.UNCONFIRMED
            else if (port.commit(replacement)) Result.ACCEPTED else Result.UNCONFIRMED
        } catch (_: RuntimeException) {
            // An exception after deletion began may have changed the text, so it is reported as
            // unconfirmed.
            if (deletionAttempted) Result.UNCONFIRMED else Result.NOT_ATTEMPTED
        }
    }
}
