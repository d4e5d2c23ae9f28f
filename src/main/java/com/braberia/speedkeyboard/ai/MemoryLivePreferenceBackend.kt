/*
 * Keeps preference flags in a private map for as long as the object lives. Both read and write
 * copy the map, so callers never share it with the backend.
 */
package com.braberia.speedkeyboard.ai

private class MemoryLivePreferenceBackend : LivePreferenceBackend {
    override val lock = Any()
    private var values: Map<String, Boolean> = emptyMap()
    override fun read(): Map<String, Boolean> = values.toMap()
    override fun write(values: Map<String, Boolean>): Boolean {
        this.values = values.toMap()
        return true
    }
}
