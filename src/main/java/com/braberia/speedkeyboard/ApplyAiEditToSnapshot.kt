/*
 * Bundles everything one AI edit needs, including an editor snapshot, into a no-argument callable
 * so the edit can run later. Invoking it passes each captured value unchanged to
 * SpeedInputMethodService.applyAiEditToSnapshot and returns whatever that call returns.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection
import com.braberia.speedkeyboard.ai.AiRoutingStore
import com.braberia.speedkeyboard.core.EditorSnapshot
import com.braberia.speedkeyboard.core.ai.AiEditGuard
import com.braberia.speedkeyboard.core.ai.AiRouting
import com.braberia.speedkeyboard.core.config.AiOptions
import java.util.concurrent.atomic.AtomicBoolean

class ApplyAiEditToSnapshot(
    val connection: InputConnection,
    val snapshot: EditorSnapshot,
    val service: SpeedInputMethodService,
    val guard: AiEditGuard,
    val token: Long,
    val profile: Any?,
    val text: String,
    val busy: AtomicBoolean,
    val routing: AiRouting,
    val store: AiRoutingStore,
    val options: AiOptions
) : Function0<Any?> {
    /**
     * The busy flag is a shared AtomicBoolean, so any change the service makes to it is visible to
     * every other holder of that same instance.
     */
    override operator fun invoke(): Any? = SpeedInputMethodService.applyAiEditToSnapshot(connection, snapshot, service, guard, token, profile, text, busy, routing, store, options)
}
