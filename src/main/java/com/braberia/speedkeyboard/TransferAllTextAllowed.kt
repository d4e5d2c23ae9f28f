/*
 * Returns a lambda that runs SpeedInputMethodService.transferAllTextAllowed with the captured
 * generation, service, profile and connection on every call.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection

internal fun TransferAllTextAllowed(
    generation: Long,
    service: SpeedInputMethodService,
    profile: String,
    connection: InputConnection,
): () -> Boolean = {
    SpeedInputMethodService.transferAllTextAllowed(generation, service, profile, connection)
}
