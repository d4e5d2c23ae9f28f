/*
 * Holds the arguments for a guarded AI edit as a no-argument callable. Unlike
 * ApplyAiEditToSnapshot, it carries no editor snapshot. Invoking it forwards the values in
 * constructor order, with the guard first, to SpeedInputMethodService.applyGuardedAiEdit and
 * returns that result.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection
import com.braberia.speedkeyboard.ai.AiRoutingStore
import com.braberia.speedkeyboard.core.ai.AiEditGuard
import com.braberia.speedkeyboard.core.ai.AiRouting
import com.braberia.speedkeyboard.core.config.AiOptions
import java.util.concurrent.atomic.AtomicBoolean

class ApplyGuardedAiEdit(
    val guard: AiEditGuard,
    val service: SpeedInputMethodService,
    val connection: InputConnection,
    val token: Long,
    val profile: Any?,
    val text: String,
    val busy: AtomicBoolean,
    val routing: AiRouting,
    val store: AiRoutingStore,
    val options: AiOptions
) : Function0<Any?> {
    override operator fun invoke(): Any? = SpeedInputMethodService.applyGuardedAiEdit(guard, service, connection, token, profile, text, busy, routing, store, options)
}
