/*
 * Stores a map of Boolean flags as the entire contents of a SharedPreferences file. read returns
 * null when the file holds more than 128 entries or any non-Boolean value. All instances share one
 * lock object and a weakly keyed set of preference objects whose write failed. A marked object
 * then reads as null and refuses writes for as long as it stays reachable.
 */
package com.braberia.speedkeyboard.ai

import android.content.SharedPreferences
import java.util.Collections
import java.util.WeakHashMap

internal class AndroidLivePreferenceBackend(
    private val preferences: SharedPreferences
) : LivePreferenceBackend {
    override val lock get() = processLock

    override fun read(): Map<String, Boolean>? {
        if (preferences in failed) return null
        val all = preferences.all
        if (all.size > 128) return null
        if (all.any { it.value !is Boolean }) return null
        return all.mapValues { it.value as Boolean }
    }

    override fun write(values: Map<String, Boolean>): Boolean {
        if (preferences in failed) return false
        return try {
            // clear makes each write a full replacement, so keys missing from values are removed.
            val editor = preferences.edit().clear()
            for ((key, value) in values) editor.putBoolean(key, value)
            // commit writes synchronously, and a false result marks the preferences as failed.
            editor.commit().also { if (!it) failed += preferences }
        } catch (error: Exception) {
            failed += preferences
            false
        }
    }

    companion object {
        private val processLock = Any()
        private val failed = Collections.newSetFromMap(WeakHashMap<SharedPreferences, Boolean>())
    }
}
