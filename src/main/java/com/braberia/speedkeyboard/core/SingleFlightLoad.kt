/*
 * Lets only one load run at a time through numbered tokens; invalidate bumps the epoch so the
 * running token turns stale but keeps the slot until finish.
 */
package com.braberia.speedkeyboard.core

class SingleFlightLoad {
    private var pending: Long? = null
    private var epoch = 0L

    @Synchronized
    fun begin(): Long? {
        if (pending != null) return null
        epoch += 1
        pending = epoch
        return epoch
    }

    @Synchronized
    fun active(token: Long): Boolean = pending == token && epoch == token

    @Synchronized
    fun finish(token: Long): Boolean {
        val current = active(token)
        if (pending == token) pending = null
        return current
    }

    @Synchronized
    fun invalidate() {
        epoch += 1
    }
}
