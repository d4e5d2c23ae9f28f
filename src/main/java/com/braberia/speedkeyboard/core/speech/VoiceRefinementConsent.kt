/*
 * Records the provider and model that may receive a transcript, plus whether upload and costs were
 * accepted.
 */
package com.braberia.speedkeyboard.core.speech

import com.braberia.speedkeyboard.core.ai.AiProvider

data class VoiceRefinementConsent(
    val provider: AiProvider,
    val model: String,
    val transcriptUploadAllowed: Boolean,
    val providerCostsAccepted: Boolean,
) {
    /**
     * A request passes only if the provider matches, the model matches and is not blank, and both
     * flags are true.
     */
    fun allows(request: VoiceRefinementRequest): Boolean =
        provider == request.provider && model == request.model &&
            model.isNotBlank() && transcriptUploadAllowed && providerCostsAccepted
}
