/*
 * Holds the voice input settings, with defaults for the offline engine and 60-second clips.
 * validate enforces the cross-field rules. The consent getters turn the stored choices into
 * consent objects with both approval flags set to true.
 */
package com.braberia.speedkeyboard.core.speech

import com.braberia.speedkeyboard.core.ai.AiProvider

data class VoicePreferenceSnapshot(
    val engine: VoiceEngine = VoiceEngine.OFFLINE,
    val audioProvider: AiProvider? = null,
    val audioModel: String? = null,
    val refinement: VoiceRefinement? = null,
    val revision: Long = 0,
    val audioMaxSeconds: Int = 60,
) {
    fun validate() {
        require(revision >= 0)
        // Only 60 or 300 are accepted, so a value of 120 throws.
        require(setOf(60, 300).contains(audioMaxSeconds))
        if (engine == VoiceEngine.CLOUD) {
            require(
                audioProvider != null && audioModel != null &&
                    VoiceAudioContracts.supported(audioProvider, audioModel)
            )
        } else {
            require(audioProvider == null && audioModel == null)
        }
        refinement?.validate()
    }

    /**
     * Returns null for non-CLOUD engines. It also returns null when the provider or model is
     * missing, because this getter does not call validate.
     */
    val audioConsent: VoiceAudioConsent? get() {
        return if (engine == VoiceEngine.CLOUD) {
            VoiceAudioConsent(
                audioProvider ?: return null,
                audioModel ?: return null,
                true,
                true,
                audioMaxSeconds,
            )
        } else {
            null
        }
    }

    val refinementConsent: VoiceRefinementConsent? get() = refinement?.let {
        VoiceRefinementConsent(it.provider, it.model, true, true)
    }
}
