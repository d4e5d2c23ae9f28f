package com.braberia.speedkeyboard

class RetireSpeechSweep(private val service: SpeedInputMethodService) : Runnable {
    // Drops controllers that have released capture and keeps polling until none remain or the service is destroyed.
    override fun run() {
        // A controller whose hasReleasedCapture throws is kept and checked again on the next pass.
        service.retiredSpeech.removeAll { runCatching { it.hasReleasedCapture() }.getOrDefault(false) }
        if (service.destroyed || service.retiredSpeech.isEmpty()) {
            service.voiceReleaseSweep = null
            // Once destroyed, the remaining controllers are dropped without waiting for release.
            if (service.destroyed) service.retiredSpeech.clear()
        } else {
            // Reposts itself every 25 ms.
            service.main.postDelayed(this, 25)
        }
    }
}
