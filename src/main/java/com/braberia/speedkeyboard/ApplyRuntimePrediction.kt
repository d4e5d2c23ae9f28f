package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection
import com.braberia.speedkeyboard.runtime.RuntimePrediction

internal class ApplyRuntimePrediction(
    val service: SpeedInputMethodService,
    val android: Boolean,
    val profile: String,
    val token: Long,
    val impeccable: Boolean,
    val connection: InputConnection,
    val text: String,
    val eligible: Int?,
    val contextBefore: String,
    val contextAfter: String,
    val keys: Set<*>,
    val prediction: RuntimePrediction,
    val suffix: String
) : Function0<Any?> {
    /**
     * eligible may be null and is forwarded as is. Every value is fixed at construction, so the
     * prediction always travels with the token captured alongside it.
     */
    override operator fun invoke(): Any? = SpeedInputMethodService.applyRuntimePrediction(service, android, profile, token, impeccable, connection, text, eligible, contextBefore, contextAfter, keys, prediction, suffix)
}
