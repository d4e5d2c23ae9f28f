/*
 * Decides which uses a provider model id has: a syntactically valid id is checked against
 * per-provider text rules and, separately, against the voice contract. supports applies the same
 * result to a saved choice, and an invalid id gets no uses at all.
 */
package com.braberia.speedkeyboard.core.ai

import com.braberia.speedkeyboard.core.speech.VoiceAudioContracts

/** What this app can use a model for: text requests, voice transcription, or nothing. */
object AiModelCapabilities {
    private val OPENAI_NON_TEXT =
        listOf("transcribe", "tts", "audio", "realtime", "image", "embedding", "moderation", "search")

    fun uses(provider: AiProvider, id: String): Set<AiModelUse> {
        if (!AiModelId.isValid(provider, id)) return emptySet()
        val text = when (provider) {
            AiProvider.GROQ -> id in AiModelContracts.GROQ_TEXT_MODELS
            // For example "gpt-4o-transcribe" passes the prefix test but contains "transcribe", so
            // it is not text. "o3-mini" matches the o-digit pattern and counts as text.
            AiProvider.OPENAI -> (id.startsWith("gpt-") || id.startsWith("chatgpt-") || Regex("o[0-9].*").matches(id)) &&
                OPENAI_NON_TEXT.none { it in id }
            AiProvider.CLAUDE -> id.startsWith("claude-")
            AiProvider.GEMINI -> id.startsWith("gemini-")
        }
        return setOfNotNull(
            AiModelUse.TEXT.takeIf { text },
            AiModelUse.VOICE.takeIf { VoiceAudioContracts.supported(provider, id) },
        )
    }

    fun supports(choice: AiModelChoice, use: AiModelUse): Boolean = use in uses(choice.provider, choice.model)
}
