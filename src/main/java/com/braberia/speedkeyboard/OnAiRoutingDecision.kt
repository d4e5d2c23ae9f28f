package com.braberia.speedkeyboard

import com.braberia.speedkeyboard.ai.AiRoutingStore
import com.braberia.speedkeyboard.core.ai.AiRouting
import com.braberia.speedkeyboard.core.config.AiOptions
import java.util.concurrent.atomic.AtomicBoolean

class OnAiRoutingDecision(
    val service: SpeedInputMethodService,
    val token: Long,
    val profile: Any?,
    val text: String,
    val busy: AtomicBoolean,
    val routing: AiRouting,
    val store: AiRoutingStore,
    val options: AiOptions
) : Function1<Any?, Any?> {
    /**
     * The argument must be a non-null Boolean. Anything else throws before onAiRoutingDecision
     * runs, so no captured state is touched.
     */
    override operator fun invoke(p1: Any?): Any? = SpeedInputMethodService.onAiRoutingDecision(service, token, profile, text, busy, routing, store, options, p1 as Boolean)
}
