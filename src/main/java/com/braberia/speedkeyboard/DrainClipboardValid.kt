/*
 * Wraps a clipboard capture job and its service as a no-argument check that defers to
 * clipboardCaptureJobValid on every call.
 */
package com.braberia.speedkeyboard

internal class DrainClipboardValid(
    private val service: SpeedInputMethodService,
    private val job: SpeedInputMethodService.ClipboardCaptureJob
) : () -> Boolean {
    override fun invoke(): Boolean = clipboardCaptureJobValid(
        service, job
    )
}
