/*
 * Classifies each PCM burst as voiced or quiet by its mean sample energy and keeps running sample
 * counts that the properties compare with fixed thresholds. voiced never resets, so
 * hasSpeechLikeEnergy stays true once reached.
 */
package com.braberia.speedkeyboard.core.speech

/** Lightweight energy-based speech endpoint detector. */
class VoiceEnergyEndpoint {
    private var total = 0
    private var quiet = 0
    private var voiced = 0

    fun accept(samples: ShortArray, count: Int) {
        require(count in 1..samples.size)
        var energy = 0L
        for (index in 0 until count) energy += samples[index].toLong() * samples[index]
        total += count
        // Quiet samples are counted only since the last voiced burst.
        if (energy / count > SPEECH_ENERGY_FLOOR) {
            voiced += count
            quiet = 0
        } else quiet += count
    }

    val hasSpeechLikeEnergy: Boolean get() = voiced >= 3_840
    val silenceEndpoint: Boolean
        get() = hasSpeechLikeEnergy && quiet >= 24_000
    val atLimit: Boolean get() = total >= 4_800_000

    private companion object {
        const val SPEECH_ENERGY_FLOOR = 327L * 327L
    }
}
