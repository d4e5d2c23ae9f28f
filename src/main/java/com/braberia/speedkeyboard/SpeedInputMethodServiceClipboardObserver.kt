/*
 * On every content change, resets the screenshot importer, invalidates the clipboard capture and
 * then refreshes it, on the thread of the given handler.
 */
package com.braberia.speedkeyboard

import android.database.ContentObserver
import android.os.Handler

class SpeedInputMethodServiceClipboardObserver internal constructor(private val service: SpeedInputMethodService, handler: Handler) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        service.screenshotImporter.reset(); service.clipboardCapture.invalidate(); service.updateClipboardCapture()
    }
}
