/*
 * Builds a no-argument check that captures the service, panel reference, generation, profile,
 * connection and AI panel, and calls SpeedInputMethodService.textCleanupIdentity with them each
 * time it is invoked.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection

import com.braberia.speedkeyboard.ai.AiPanel
import com.braberia.speedkeyboard.runtime.TextCleanupPanel

import kotlin.jvm.internal.Ref

internal fun TextCleanupIdentity(
    service: SpeedInputMethodService,
    panel: Ref.ObjectRef<TextCleanupPanel?>,
    generation: Long,
    profile: String,
    connection: InputConnection,
    ownerAi: AiPanel,
): () -> Boolean = {
    SpeedInputMethodService.textCleanupIdentity(service, panel, generation, profile, connection, ownerAi)
}
