/*
 * Identifies the provider and model a refinement call asks to use.
 */
package com.braberia.speedkeyboard.core.speech

import com.braberia.speedkeyboard.core.ai.AiProvider

data class VoiceRefinementRequest(
    val provider: AiProvider,
    val model: String,
)
