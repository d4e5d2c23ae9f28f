/*
 * Reports a speech preview only when its text differs from the last one reported.
 */
package com.braberia.speedkeyboard.core.speech

internal class SpeechPreviewTracker {
    private var previous = ""

    fun shouldEmit(preview: String): Boolean {
        if (preview == previous) return false
        previous = preview
        return true
    }
}
