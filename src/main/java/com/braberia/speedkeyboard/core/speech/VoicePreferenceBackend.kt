package com.braberia.speedkeyboard.core.speech

/**
 * VoiceConsentState treats a throw from read or write like unreadable state or a false return.
 */
interface VoicePreferenceBackend {
    fun read(): VoicePreferenceSnapshot
    /** Returns false if the durable commit failed. */
    fun write(value: VoicePreferenceSnapshot): Boolean
}
