package com.braberia.speedkeyboard.core.ai

/** One provider model; validate() checks only the id syntax, so building one never throws. */
data class AiModelChoice(val provider: AiProvider, val model: String) {
    fun validate() {
        require(AiModelId.isValid(provider, model)) { "Invalid model id" }
    }
}
