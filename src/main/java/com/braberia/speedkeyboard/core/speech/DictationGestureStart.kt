/*
 * A one-shot check: only the first consume can return true, and only while the requested session
 * is active.
 */
package com.braberia.speedkeyboard.core.speech

class DictationGestureStart(private val requestedSession: Long) {
    private var consumed = false
    fun consume(active: Boolean, currentSession: Long): Boolean {
        if (consumed) return false
        consumed = true
        return active && currentSession == requestedSession
    }
}
