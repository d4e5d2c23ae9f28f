/*
 * Wraps the service's stopVoiceExplicitly as a no-argument callback, run on each invocation.
 */
package com.braberia.speedkeyboard

internal class StopVoiceStrip(private val receiver: SpeedInputMethodService) : () -> Unit {
    override fun invoke() {
        receiver.stopVoiceExplicitly()
    }
}
