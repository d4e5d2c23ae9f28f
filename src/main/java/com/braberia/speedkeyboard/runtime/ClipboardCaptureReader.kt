package com.braberia.speedkeyboard.runtime

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import com.braberia.speedkeyboard.core.ForegroundClipboardCapture

/**
 * Bounded foreground capture boundary. It reads when requested and stores nothing by itself;
 * oversized, URI-carrying, or platform-sensitive clips fail closed.
 */
object ClipboardCaptureReader {
    /**
     * Platform extra that marks a clip as sensitive.
     */
    private const val SENSITIVE = "android.content.extra.IS_SENSITIVE"

    fun read(manager: ClipboardManager): ForegroundClipboardCapture.Clip? {
        val description: ClipDescription = manager.primaryClipDescription ?: return null
        // Sensitivity is checked on the description before the clip itself is fetched, so
        // sensitive content is never read here.
        if (description.extras?.getBoolean(SENSITIVE, false) == true) return null
        val data: ClipData = manager.primaryClip ?: return null
        return fromClip(data)
    }

    /**
     * Pure projection used by [read]. It accepts only one plain-text item without a URI
     * or platform intent and fails closed if the text exceeds 100,000 characters.
     */
    fun fromClip(
        data: ClipData,
        allowSensitive: Boolean = false,
    ): ForegroundClipboardCapture.Clip? {
        // Only a single item with a text/plain type is accepted.
        if (data.itemCount != 1 || !data.description.hasMimeType("text/plain")) return null
        // allowSensitive skips only this rejection. The flag is still recorded in the result.
        if (!allowSensitive && data.description.extras?.getBoolean(SENSITIVE, false) == true) return null
        val item: ClipData.Item = data.getItemAt(0)
        // Items carrying a URI or an intent are refused even if they also contain text.
        if (item.uri != null || item.intent != null) return null
        // Missing text or more than 100,000 characters yields null.
        val text = item.text?.takeIf { it.length <= 100_000 }?.toString() ?: return null
        return ForegroundClipboardCapture.Clip(
            text = text,
            timestamp = data.description.timestamp,
            sensitive = data.description.extras?.getBoolean(SENSITIVE, false) == true,
        )
    }
}
