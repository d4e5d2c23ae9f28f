/*
 * Holds the same ten values as AiAppliedValid and makes the same openAiPanelValidEditor check,
 * packaged as its own no-argument Boolean function type.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection

import com.braberia.speedkeyboard.ai.AiRoutingStore
import com.braberia.speedkeyboard.core.ai.AiEditGuard
import com.braberia.speedkeyboard.core.ai.AiRouting
import com.braberia.speedkeyboard.core.config.AiOptions

import java.util.concurrent.atomic.AtomicBoolean

internal class AiUndoneValid(
    private val guard: AiEditGuard,
    private val service: SpeedInputMethodService,
    private val connection: InputConnection,
    private val generation: Long,
    private val identity: Any?,
    private val profile: String,
    private val authorization: AtomicBoolean,
    private val routeSnapshot: AiRouting,
    private val routingStore: AiRoutingStore,
    private val configuration: AiOptions
) : () -> Boolean {
    /**
     * Each invocation runs the check again and does not reuse an earlier result, so the answer
     * follows whatever the service state is at call time.
     */
    override fun invoke(): Boolean = openAiPanelValidEditor(
        guard, service, connection, generation, identity, profile, authorization, routeSnapshot, routingStore, configuration
    )
}
