package com.braberia.speedkeyboard

import com.braberia.speedkeyboard.ai.AiRoutingStore
import com.braberia.speedkeyboard.core.ai.AiRouting
import com.braberia.speedkeyboard.core.config.AiOptions
import java.util.concurrent.atomic.AtomicBoolean

class FinishAiRoutingTask(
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
     * Same captured set as the routing task, handed to finishAiRoutingTask. The busy flag is the
     * shared AtomicBoolean instance, not a copy.
     */
    override operator fun invoke(): Any? = SpeedInputMethodService.finishAiRoutingTask(service, token, profile, text, busy, routing, store, options)
}
