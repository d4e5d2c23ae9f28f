/*
 * Storage for boolean flags keyed by string, exposing a lock object for callers to synchronize on.
 */
package com.braberia.speedkeyboard.ai

interface LivePreferenceBackend {
    val lock: Any
    fun read(): Map<String, Boolean>?
    fun write(values: Map<String, Boolean>): Boolean
}
