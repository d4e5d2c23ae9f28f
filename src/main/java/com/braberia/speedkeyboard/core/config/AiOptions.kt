/*
 * Holds the AI settings; validate() throws unless the provider is one of four names and any
 * non-empty model passes AiModelId for that provider.
 */
package com.braberia.speedkeyboard.core.config

import com.braberia.speedkeyboard.core.ai.AiModelId
import com.braberia.speedkeyboard.core.ai.AiProvider

data class AiOptions(val enabled: Boolean = false, val provider: String = "OPENAI", val model: String = "", val usageAccepted: Boolean = false) {
    fun validate() {
        require(provider in setOf("OPENAI", "CLAUDE", "GEMINI", "GROQ"))
        require(model.isEmpty() || AiModelId.isValid(AiProvider.valueOf(provider), model))
    }
}
