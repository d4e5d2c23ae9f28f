/*
 * Allows one insert attempt, only for the same connection object and an editor Context equal to
 * the one captured at construction; after one successful begin, every later call returns false.
 */
package com.braberia.speedkeyboard.core

internal class NotepadInsertGuard<T : Any>(private val connection: T, private val original: Context?) {
    data class Context(
        val session: Long,
        val profile: String,
        val revision: Long,
        val cursor: Int,
        val before: String,
        val after: String,
    )

    private var attempted = false

    fun begin(currentConnection: T, current: Context, eligible: Boolean): Boolean {
        if (attempted || !eligible || currentConnection !== connection || original == null || current != original) return false
        attempted = true
        return true
    }
}
