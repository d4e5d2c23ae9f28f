/*
 * Turns a pending double space into a period or a literal space through a Port, re-checking the
 * editor before editing. DENIED means no edit was started; UNCONFIRMED means an edit started but
 * failed or threw.
 */
package com.braberia.speedkeyboard.core.prediction

object PhysicalSpaceEdit {
    enum class Result { PERIOD, LITERAL, DENIED, UNCONFIRMED }

    interface Port {
        fun originalEditor(): Boolean
        fun context(): CorrectionContext?
        fun selected(): String?
        fun deleteSpace(): Boolean
        fun commit(text: String): Boolean
    }

    fun apply(port: Port, expected: CorrectionContext): Result {
        var attempted = false
        return try {
            // If the context is read and matches (1), the space becomes ". ". If it is unreadable
            // (0), a plain space is committed only if a second proof now reads a match.
            when (proof(port, expected).takeIf { it >= 0 } ?: return Result.DENIED) {
                1 -> {
                    attempted = true
                    if (!port.deleteSpace()) return Result.UNCONFIRMED
                    if (!port.originalEditor()) return Result.UNCONFIRMED
                    if (port.commit(". ")) Result.PERIOD else Result.UNCONFIRMED
                }
                0 -> {
                    if (proof(port, expected) != 1) return Result.DENIED
                    attempted = true
                    if (port.commit(" ")) Result.LITERAL else Result.UNCONFIRMED
                }
                else -> Result.DENIED
            }
        } catch (_: RuntimeException) {
            if (attempted) Result.UNCONFIRMED else Result.DENIED
        }
    }

    /**
     * Returns -1 on a mismatch, a non-empty selection or a change of editor, checking the editor
     * both before and after the reads.
     */
    private fun proof(port: Port, expected: CorrectionContext): Int {
        if (!port.originalEditor()) return -1
        val current = port.context()
        if (current != null && current != expected) return -1
        val selected = port.selected()?.takeIf { it.isNotEmpty() }
        if (selected != null) return -1
        if (!port.originalEditor()) return -1
        return if (current == null) 0 else 1
    }
}
