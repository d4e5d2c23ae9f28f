package com.braberia.speedkeyboard.core.speech

import com.braberia.speedkeyboard.core.ai.AiProvider

/**
 * User consent to upload audio to one provider and model, with accepted costs and a maximum
 * capture length in seconds.
 */
data class VoiceAudioConsent(
    val provider: AiProvider,
    val model: String,
    val audioUploadAllowed: Boolean,
    val providerCostsAccepted: Boolean,
    val maxAudioSeconds: Int = 60,
)
