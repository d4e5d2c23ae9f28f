/*
 * Drives the AI panel's views by their tags with no entitlement. Every action must open the
 * upgrade page, and none may reach the network. The local editor's paste, undo and redo must act
 * on its text, and an unsent draft must survive closing one panel and opening another. All panels
 * are built the same way, with a client whose connection factory counts the call and then throws,
 * so any send attempt both fails and shows up in sent.
 */
package com.braberia.speedkeyboard.ai

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.braberia.speedkeyboard.core.ai.AiApplyPolicy
import com.braberia.speedkeyboard.core.ai.AiFieldSnapshot
import com.braberia.speedkeyboard.preview.PreviewAccountActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AiPanelTest {
    private val app = RuntimeEnvironment.getApplication()
    private var sent = 0

    /**
     * With a selection, the field snapshot covers it from 0 to its length. With null, the supplier
     * returns no snapshot at all.
     */
    private fun panel(selection: String?) = AiPanel(
        app, 1L,
        { selection?.let { AiFieldSnapshot(1L, "default", 0, it.length, "", it, "") } },
        AiApplyPolicy(enabled = true, sensitive = false, noPersonalizedLearning = false),
        { true }, {}, {},
        ask = { _, _, _, _ -> },
        client = AiClient(app, { true }, { sent++; error("nothing may be sent") }, { "test-key-123".toCharArray() }, true),
    )

    private fun View.click(tag: String) = findViewWithTag<View>(tag).performClick()

    @Test
    fun eachActionWithoutEntitlementOpensTheUpgradePageAndSendsNothing() {
        val panel = panel("hello")
        panel.click("ai-send")
        panel.click("ai-tab-translate")
        panel.findViewWithTag<EditText>("ai-target-language").setText("French")
        panel.click("ai-send-translate")
        panel.findViewWithTag<android.widget.CheckBox>("ai-live").isChecked = true
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric returns the most recently started activity first and null once none are
        // left, so the sequence is reversed into launch order.
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()
        // Ticking the live box counts as a third translate attempt and must be undone, as the next
        // check shows.
        assertEquals(listOf("ai_write", "ai_translate", "ai_translate"), opened.map { it.getStringExtra("customer_feature") })
        assertTrue(opened.all { it.component?.className == PreviewAccountActivity::class.java.name })
        assertFalse(panel.findViewWithTag<android.widget.CheckBox>("ai-live").isChecked)
        assertEquals(0, sent)
    }

    @Test
    fun pastesTheClipboardIntoTheLocalEditorWithUndoAndRedo() {
        val panel = panel("hello")
        val editor = panel.findViewWithTag<EditText>("ai-write-editor")
        // The caret at 5 sits after "hello", so pasting " world" appends to it.
        editor.setSelection(5)
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("clip", " world"))
        panel.click("ai-paste")
        assertEquals("hello world", editor.text.toString())
        panel.click("ai-undo")
        assertEquals("hello", editor.text.toString())
        panel.click("ai-redo")
        assertEquals("hello world", editor.text.toString())
    }

    @Test
    fun keepsTheUnsentDraftAcrossClosing() {
        val first = panel(null)
        // Idling runs any work queued on the main looper before the editor is typed into or read.
        shadowOf(Looper.getMainLooper()).idle()
        first.findViewWithTag<EditText>("ai-write-editor").setText("my unsent draft")
        // Closing is the step that keeps the draft. A second panel built afterwards must show it,
        // with a status that starts with the restore message.
        first.closePanel()
        val again = panel(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("my unsent draft", again.findViewWithTag<EditText>("ai-write-editor").text.toString())
        assertTrue(again.findViewWithTag<TextView>("ai-status").text.startsWith("Local draft restored"))
    }
}
