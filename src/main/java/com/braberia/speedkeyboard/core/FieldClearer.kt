/*
 * Clears a field in fixed steps: it finishes composition, selects all, confirms the selection
 * covers the field, then replaces it. port.current() is rechecked after every step, so a field
 * change yields STALE.
 */
package com.braberia.speedkeyboard.core

object FieldClearer {
    enum class Result { ACCEPTED, UNAVAILABLE, STALE, UNCERTAIN }
    interface Port {
        fun current(): Boolean
        fun begin(): Boolean
        fun finishComposition(): Boolean
        fun selectAll(): Boolean
        fun wholeFieldSelected(): Boolean?
        fun replaceSelection(): Boolean
        fun end()
    }
    fun execute(port: Port): Result {
        var batch = false
        var mutated = false
        return try {
            if (!port.current()) return Result.STALE
            batch = port.begin()
            if (!port.current()) return Result.STALE
            if (!port.finishComposition()) return Result.UNAVAILABLE
            if (!port.current()) return Result.STALE
            if (!port.selectAll()) return Result.UNAVAILABLE
            if (!port.current()) return Result.STALE
            // Null means coverage is unknown, so clearing proceeds; only a definite false stops
            // it.
            if (port.wholeFieldSelected() == false) return Result.UNAVAILABLE
            if (!port.current()) return Result.STALE
            // Set before replacing so an exception there reports UNCERTAIN, since the text may
            // already be gone.
            mutated = true
            if (port.replaceSelection() && port.current()) Result.ACCEPTED else Result.UNCERTAIN
        } catch (_: RuntimeException) {
            if (mutated) Result.UNCERTAIN else Result.UNAVAILABLE
        } finally {
            // end runs only when begin returned true, and its exception is swallowed so the result
            // stands.
            if (batch) try { port.end() } catch (_: RuntimeException) {}
        }
    }
}
