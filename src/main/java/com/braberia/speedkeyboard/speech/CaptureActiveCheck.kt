package com.braberia.speedkeyboard.speech

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lets the cancel flag be passed as a plain function. Each call re-runs requireActive.
 */
internal class CaptureActiveCheck(
    private val cancel: AtomicBoolean,
) : () -> Unit {
    override fun invoke() = OfflineSpeechController.requireActive(cancel)
}
