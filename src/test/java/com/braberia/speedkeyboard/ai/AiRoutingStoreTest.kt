/*
 * Checks AiRoutingStore's update rules for the text route. A listener is told after a write and
 * sees the stored value. Fallback can be switched on only while the model list stays the same, and
 * an update that names an old revision is refused.
 */
package com.braberia.speedkeyboard.ai

import android.app.Application
import org.robolectric.RuntimeEnvironment
import com.braberia.speedkeyboard.core.ai.AiModelChoice
import com.braberia.speedkeyboard.core.ai.AiProvider
import com.braberia.speedkeyboard.core.ai.AiRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AiRoutingStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * a and b share a provider and differ only by model. c comes from another provider, so the
     * list a, c differs from a, b.
     */
    private val a = AiModelChoice(AiProvider.GROQ, "llama-3.1-8b-instant")
    private val b = AiModelChoice(AiProvider.GROQ, "llama-3.3-70b-versatile")
    private val c = AiModelChoice(AiProvider.CLAUDE, "claude-sonnet-4")

    @Test
    fun savesTheTextRouteAndTellsListenersTheStoredValue() {
        val store = AiRoutingStore(app)
        val seen = mutableListOf<List<AiModelChoice>>()
        // The listener ignores its argument and reads snapshot(), so it records what the store
        // kept.
        store.addListener { seen += store.snapshot().text.models }
        assertTrue(store.update { it.copy(text = AiRoute(listOf(a, b))) })
        // A single entry means the listener ran once for this one update.
        assertEquals(listOf(listOf(a, b)), seen)
        // Fallback is enabled for an unchanged list only.
        assertTrue(store.update { it.copy(text = it.text.copy(fallbackEnabled = true)) })
        assertTrue(store.snapshot().text.fallbackEnabled)
        // A changed model list turns fallback off.
        assertTrue(store.update { it.copy(text = AiRoute(listOf(a, c), fallbackEnabled = true)) })
        assertFalse(store.snapshot().text.fallbackEnabled)
        // A stale revision is refused.
        assertFalse(store.update(expectedRevision = 1) { it.copy(text = AiRoute(listOf(b))) })
    }
}
