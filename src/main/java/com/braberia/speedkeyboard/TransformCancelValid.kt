/*
 * Returns a lambda that runs SpeedInputMethodService.transformValid with the captured generation,
 * service, connection, profile and lockedCaps flag each time it is invoked.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection

internal fun TransformCancelValid(
    generation: Long,
    service: SpeedInputMethodService,
    connection: InputConnection,
    profile: String,
    lockedCaps: Boolean,
): () -> Boolean = {
    SpeedInputMethodService.transformValid(generation, service, connection, profile, lockedCaps)
}
