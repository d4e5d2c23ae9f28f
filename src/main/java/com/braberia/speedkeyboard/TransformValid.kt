/*
 * Wraps the captured generation, service, connection, profile and lockedCaps flag in a lambda that
 * calls SpeedInputMethodService.transformValid whenever it runs.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection

internal fun TransformValid(
    generation: Long,
    service: SpeedInputMethodService,
    connection: InputConnection,
    profile: String,
    lockedCaps: Boolean,
): () -> Boolean = {
    SpeedInputMethodService.transformValid(generation, service, connection, profile, lockedCaps)
}
