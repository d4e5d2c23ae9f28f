/*
 * Allows a single commit attempt; a repeat call, or a commit that throws, returns false, and a
 * failed attempt still uses the session up.
 */
package com.braberia.speedkeyboard.core.timezones

class CalendarInsertionSession {
    var consumed = false
        private set

    fun insert(text: String, commit: (String) -> Boolean): Boolean {
        if (consumed) return false
        consumed = true
        return try {
            commit(text)
        } catch (e: Exception) {
            false
        }
    }
}
