package com.braberia.speedkeyboard

import com.braberia.speedkeyboard.ai.AiRoutingStore
import com.braberia.speedkeyboard.core.ai.AiRouting
import com.braberia.speedkeyboard.core.config.AiOptions
import java.util.concurrent.atomic.AtomicBoolean

class RunAiRoutingTask(
    val service: SpeedInputMethodService,
    val token: Long,
    val profile: Any?,
    val text: String,
    val busy: AtomicBoolean,
    val routing: AiRouting,
    val store: AiRoutingStore,
    val options: AiOptions
) : Function0<Any?> {
    /**
     * Runs runAiRoutingTask with values fixed at construction. Invoking it again repeats the call
     * with the same token and text.
     */
    override operator fun invoke(): Any? = SpeedInputMethodService.runAiRoutingTask(service, token, profile, text, busy, routing, store, options)
}
