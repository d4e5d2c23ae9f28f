/*
 * Names the provider, model and action for refinement. validate rejects a model that AiModelId
 * does not accept for that provider.
 */
package com.braberia.speedkeyboard.core.speech

import com.braberia.speedkeyboard.core.ai.AiAction
import com.braberia.speedkeyboard.core.ai.AiModelId
import com.braberia.speedkeyboard.core.ai.AiProvider

data class VoiceRefinement(
    val provider: AiProvider,
    val model: String,
    val action: AiAction,
) {
    fun validate() {
        require(AiModelId.isValid(provider, model))
        // Any AiAction other than STRUCTURE or POLISH throws.
        require(action == AiAction.STRUCTURE || action == AiAction.POLISH)
    }
}
