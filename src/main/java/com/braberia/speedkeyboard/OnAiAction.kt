/*
 * Turns the AI panel's four-argument send callback into a call to onAiAction. The field guard,
 * connection, token, selected text, busy flag, routing snapshot, store and AI options are fixed
 * when the panel opens. Each send passes them along with the action and three strings.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection
import com.braberia.speedkeyboard.ai.AiRoutingStore
import com.braberia.speedkeyboard.core.ai.AiAction
import com.braberia.speedkeyboard.core.ai.AiEditGuard
import com.braberia.speedkeyboard.core.ai.AiRouting
import com.braberia.speedkeyboard.core.config.AiOptions
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One instance serves every send from a panel, so all of that panel's sends share the same busy
 * flag and the same token.
 */
class OnAiAction(
    val service: SpeedInputMethodService,
    val guard: AiEditGuard,
    val android: Boolean,
    val routing: AiRouting,
    val token: Long,
    val profile: Any?,
    val text: String,
    val busy: AtomicBoolean,
    val store: AiRoutingStore,
    val options: AiOptions,
    val connection: InputConnection
) : Function4<Any?, Any?, Any?, Any?, Any?> {
    /**
     * Expects an AiAction followed by three non-null Strings. A wrong type throws
     * ClassCastException and null throws NullPointerException, both before onAiAction runs.
     */
    override operator fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? = SpeedInputMethodService.onAiAction(service, guard, android, routing, token, profile, text, busy, store, options, connection, p1 as AiAction, p2 as String, p3 as String, p4 as String)
}
