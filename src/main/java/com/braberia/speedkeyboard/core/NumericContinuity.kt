/*
 * Decides whether a field gets a numeric layout. It combines an automatic guess, a manual choice
 * kept across restarts of the same connection and field, and a time-limited lock tied to one app
 * and profile. lockVersion grows on each lock and on each unlock of an active lock, so a delayed
 * expire call with an old version does nothing.
 */
package com.braberia.speedkeyboard.core

internal class NumericContinuity(private val durationMs: Long = 2L * 60L * 1000L) {
    private var manual: Boolean? = null
    private var lockedApp: String? = null
    private var lockedProfile: String? = null
    private var expires = 0L
    private var connection: Any? = null
    private var field: Field? = null
    var lockVersion = 0L
        private set

    fun clear() {
        finish()
        unlock()
    }

    fun finish() {
        manual = null
        connection = null
        field = null
    }

    fun unlock() {
        if (lockedApp != null) lockVersion += 1
        lockedApp = null
        lockedProfile = null
        expires = 0L
    }

    fun expire(version: Long, now: Long): Boolean {
        if (lockedApp == null || version != lockVersion || now < expires) return false
        clear()
        return true
    }

    fun locked(current: Field, sensitive: Boolean, now: Long): Boolean {
        // A sensitive field, a passed deadline, or a different app or profile each drops the lock.
        if (sensitive || now >= expires || current.app != lockedApp || current.profile != lockedProfile) unlock()
        return lockedApp != null
    }

    fun lock(current: Field, sensitive: Boolean, now: Long): Boolean {
        if (sensitive || current.app.isBlank() || current.profile.isBlank()) return false
        lockVersion += 1
        lockedApp = current.app
        lockedProfile = current.profile
        expires = now + durationMs
        manual = true
        return true
    }

    fun start(
        current: Field,
        identity: Any?,
        restarting: Boolean,
        automatic: Boolean,
        sensitive: Boolean,
        now: Long,
    ): Boolean {
        expire(lockVersion, now)
        // The manual choice survives only a restart with the same connection object and an equal
        // Field.
        val preserve = restarting && identity != null && identity === connection &&
            current == field && !sensitive
        val preservedManual = if (preserve) manual else null
        val forceNumeric = locked(current, sensitive, now)
        field = current
        connection = identity
        manual = preservedManual
        // An active lock wins; otherwise a kept manual choice is used, else the automatic guess.
        return if (forceNumeric) true else preservedManual ?: automatic
    }

    fun choose(numeric: Boolean) {
        manual = numeric
        if (!numeric) unlock()
    }

    data class Field(val app: String, val id: Int, val type: Int, val profile: String)
}
