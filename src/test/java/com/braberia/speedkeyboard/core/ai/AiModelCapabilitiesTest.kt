/*
 * Tests that AiModelCapabilities.uses classifies model ids per provider as voice or text models
 * and gives an empty set for embedding models and unknown ids. It also tests AiModelId.isValid
 * against each provider's id syntax, and that AiRouting.migrate drops a voice-only model from text
 * routing.
 */
package com.braberia.speedkeyboard.core.ai

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AiModelCapabilitiesTest {
    @Test
    fun givesEachModelItsUses() {
        assertEquals(setOf(AiModelUse.VOICE), AiModelCapabilities.uses(AiProvider.GROQ, "whisper-large-v3-turbo"))
        assertEquals(setOf(AiModelUse.TEXT), AiModelCapabilities.uses(AiProvider.GROQ, "openai/gpt-oss-20b"))
        assertEquals(setOf(AiModelUse.VOICE), AiModelCapabilities.uses(AiProvider.OPENAI, "gpt-4o-mini-transcribe"))
        assertEquals(setOf(AiModelUse.TEXT), AiModelCapabilities.uses(AiProvider.CLAUDE, "claude-sonnet-4"))
        // Both an embedding model and an unknown id have no use.
        assertTrue(AiModelCapabilities.uses(AiProvider.OPENAI, "text-embedding-3-small").isEmpty())
        assertTrue(AiModelCapabilities.uses(AiProvider.GROQ, "unknown-model").isEmpty())
    }

    @Test
    fun checksModelIdSyntaxPerProvider() {
        assertTrue(AiModelId.isValid(AiProvider.GROQ, "openai/gpt-oss-20b"))
        // The "models/" prefix is refused for that provider. A space in an id and an empty id are
        // refused too.
        assertFalse(AiModelId.isValid(AiProvider.GEMINI, "models/gemini-2.0-flash"))
        assertFalse(AiModelId.isValid(AiProvider.OPENAI, "gpt 4"))
        assertFalse(AiModelId.isValid(AiProvider.OPENAI, ""))
        // A voice model routed as text is dropped by migration, not rejected.
        val routing = AiRouting.migrate(text = AiModelChoice(AiProvider.GROQ, "whisper-large-v3-turbo"))
        // The text route is left with no models, and no exception is thrown.
        assertTrue(routing.text.models.isEmpty())
    }
}
