/*
 * Tests the AI panel's History tab and the live-translation timer. Write history, chat threads and
 * translation history are filled through their own record and save methods. A panel is then built
 * with the History tab open. Buttons are clicked by tag, and the main looper is pumped until the
 * expected number of tagged views shows, since lists load on another thread. The client gets a
 * callback that throws "nothing may be sent", so any send would fail the test. The last test
 * drives LiveTranslationState directly with millisecond values.
 */
package com.braberia.speedkeyboard.ai

import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.braberia.speedkeyboard.core.ai.AiAction
import com.braberia.speedkeyboard.core.ai.AiApplyPolicy
import com.braberia.speedkeyboard.core.ai.AiChatMessage
import com.braberia.speedkeyboard.core.ai.AiChatRole
import com.braberia.speedkeyboard.core.ai.LiveTranslationState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The AI panel's History tab over stores seeded through their own write paths; nothing is sent. */
@RunWith(RobolectricTestRunner::class)
class AiHistoryTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Gathers every text the panel passes to its insert callback, standing in for the app field.
     */
    private val inserted = mutableListOf<String>()

    /**
     * A fresh panel per call, with the History tab clicked at creation. AI is enabled, and the
     * callbacks are stubs.
     */
    private fun panel() = AiPanel(
        app, 1L, { null }, AiApplyPolicy(enabled = true, sensitive = false, noPersonalizedLearning = false),
        { true }, { inserted += it }, {},
        ask = { _, _, _, _ -> },
        client = AiClient(app, { true }, { error("nothing may be sent") }, { "test-key-123".toCharArray() }, true),
    ).also { it.findViewWithTag<View>("ai-tab-history").performClick() }

    private fun View.all(tag: String): List<View> =
        if (this.tag == tag) listOf(this) else (this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all(tag) } }.orEmpty()

    /** Waits for the history thread, then returns the views tagged [tag] once [count] of them show. */
    private fun View.await(tag: String, count: Int): List<View> {
        // Up to 400 tries, 10 ms of real time apart (about four seconds). An exact count is
        // required, so it also waits for rows to disappear after a delete or clear.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            all(tag).takeIf { it.size == count }?.let { return it }
            Thread.sleep(10)
        }
        error("$tag never showed $count times")
    }

    private fun View.awaitWrite() {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            // Returns once the Write pane is visible again, which happens after a history item is
            // opened into it.
            if (findViewWithTag<View>("ai-write-pane").visibility == View.VISIBLE) return
            Thread.sleep(10)
        }
        error("the Write pane never came back")
    }

    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    private fun record(source: String, result: String) =
        assertTrue(AiWriteHistory.record(AndroidAiWriteHistoryStore(app), AiAction.POLISH, source, result, "GROQ", "llama-3.1-8b-instant", 1L) { true })

    @Test
    fun writeHistoryListsOpensCopiesDeletesAndClears() {
        record("first draft", "First draft.")
        record("second draft", "Second draft.")
        val panel = panel()
        panel.await("write-history-open-record", 2)[0].performClick()
        panel.await("write-history-copy", 1)[0].performClick()
        // The two entries may list in either order, so the copied text may be either result.
        assertTrue(clip() in listOf("First draft.", "Second draft."))
        panel.all("write-history-list")[0].performClick()
        // Going back to the list and deleting one row must leave one row, and also one entry in
        // the store.
        panel.await("write-history-delete-record", 2)[0].performClick()
        panel.await("write-history-delete-record", 1)
        assertEquals(1, AndroidAiWriteHistoryStore(app).load().entries.size)
        panel.all("write-history-clear")[0].performClick()
        // Clearing needs a confirm. Afterwards only the new-thread button remains, with no records
        // and an empty store.
        panel.await("write-history-clear-confirm", 1)[0].performClick()
        panel.await("write-history-new-thread", 1)
        assertEquals(0, panel.all("write-history-open-record").size)
        assertTrue(AndroidAiWriteHistoryStore(app).load().entries.isEmpty())
    }

    @Test
    fun aSavedResultOpensForReviewAndContinuesInANewChat() {
        record("hello world", "Hello world.")
        val panel = panel()
        panel.await("write-history-open-record", 1)[0].performClick()
        // Restore puts the saved source into the editor and the result into the visible result
        // pane.
        panel.await("write-history-restore", 1)[0].performClick()
        assertEquals("hello world", panel.findViewWithTag<EditText>("ai-write-editor").text.toString())
        assertEquals("Hello world.", panel.findViewWithTag<TextView>("ai-result").text.toString())
        assertEquals(View.VISIBLE, panel.findViewWithTag<View>("ai-result-pane").visibility)

        // Chat keeps its history only (AiClient refuses CHAT): the saved turns become a chat thread, listed and reopened.
        panel.findViewWithTag<View>("ai-tab-history").performClick()
        panel.await("write-history-open-record", 1)[0].performClick()
        // Continuing turns the saved source and result into a chat thread with one USER and one
        // ASSISTANT message, then returns to the Write pane.
        panel.await("write-history-continue-legacy", 1)[0].performClick()
        panel.awaitWrite()
        assertEquals(View.VISIBLE, panel.findViewWithTag<View>("ai-write-pane").visibility)
        val threads = AndroidAiWriteConversationStore(app)
        val thread = threads.read(threads.load().entries.single().id)!!
        assertEquals(listOf(AiChatRole.USER to "hello world", AiChatRole.ASSISTANT to "Hello world."), thread.messages.map { it.role to it.text })
        panel.findViewWithTag<View>("ai-tab-history").performClick()
        // The new thread is listed on its own in History and reopens into the Write pane.
        panel.await("write-history-open-thread", 1)[0].performClick()
        panel.awaitWrite()
        assertEquals(View.VISIBLE, panel.findViewWithTag<View>("ai-write-pane").visibility)
    }

    @Test
    fun anOlderSavedResultLosesProseEmphasisButKeepsItsFencedCode() {
        val store = AndroidAiWriteHistoryStore(app)
        // The bold inside the fenced code must survive, while the prose loses its bold markers.
        // "This is **very** good." becomes "This is very good."
        val result = "```kotlin\ncall(**args**)\n```\nThis is **very** good."
        val messages = listOf(AiChatMessage(1, AiChatRole.USER, "call it"), AiChatMessage(2, AiChatRole.ASSISTANT, result))
        // Saved directly with the store's current generation, skipping the record path. This is
        // how an older saved entry with markdown is stood up.
        assertTrue(store.save(AiChatHistoryEntry(revision = 1, provider = "GROQ", model = "m", updatedAtMillis = 1L, messages = messages), store.load().generation))
        val panel = panel()
        panel.await("write-history-open-record", 1)[0].performClick()
        panel.await("write-history-restore", 1)[0].performClick()
        assertEquals("```kotlin\ncall(**args**)\n```\nThis is very good.", panel.findViewWithTag<TextView>("ai-result").text.toString())
    }

    @Test
    fun translationHistoryInsertsCopiesDeletesAndClears() {
        val store = AndroidTranslationHistoryStore(app)
        for (word in listOf("bonjour", "merci")) {
            // Two entries with results "bonjour" and "merci". Their display order is not fixed, so
            // assertions accept either.
            val entry = TranslationHistoryEntry(revision = 1, source = "src $word", result = word, sourceLanguage = "", targetLanguage = "French", provider = "GROQ", model = "m", updatedAtMillis = 1L)
            assertTrue(store.save(entry, store.load().generation))
        }
        val panel = panel()
        panel.await("translation-insert", 2)[0].performClick()
        panel.all("translation-copy")[0].performClick()
        // Insert and copy act on the same first row, so the clipboard must hold exactly the text
        // that was inserted.
        assertTrue(inserted.single() in listOf("bonjour", "merci"))
        assertEquals(inserted.single(), clip())
        panel.all("translation-delete")[0].performClick()
        panel.await("translation-insert", 1)
        // Unlike write history, clearing translations needs no confirm, and the list and store are
        // empty at once.
        panel.all("translation-clear")[0].performClick()
        panel.await("translation-insert", 0)
        assertTrue(store.load().entries.isEmpty())
    }

    @Test
    fun liveTranslateWaitsForTypingToPauseSpacesItsRequestsAndStopsAfterTwenty() {
        val live = LiveTranslationState()
        assertTrue(live.enable(0, validText = true))
        // Enabled at 0, the first request is due only after a 900 ms pause: none at 899, one at
        // 900.
        assertNull(live.due(899))
        val first = live.due(900)!!
        live.changed(1_000, validText = true)
        assertFalse(live.current(first))
        // A change at 1000 makes the first result stale. The next request is 2900 ms away, at
        // 3900, which is 3000 ms after the first one at 900.
        assertEquals(2_900L, live.delay(1_000))
        live.changed(1_000, validText = false)
        // While the text is not valid, no request is scheduled.
        assertNull(live.delay(1_000))
        var now = 10_000L
        // Nineteen more changes 3000 ms apart are each due, so twenty requests are counted,
        // including the first.
        repeat(19) { live.changed(now, true); now += 3_000; assertTrue(live.due(now) != null) }
        assertEquals(20, live.requests)
        live.changed(now, true)
        // After twenty, a further change is never due, live translation turns itself off and it
        // cannot be turned on again.
        assertNull(live.due(now + 3_000))
        assertFalse(live.enabled)
        assertFalse(live.enable(now + 4_000, validText = true))
    }
}
