/*
 * Each call of the returned lambda runs SpeedInputMethodService.transferAllTextAllowed with the
 * captured generation, service, profile and connection.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection

internal fun TransferAllTextCancelAllowed(
    generation: Long,
    service: SpeedInputMethodService,
    profile: String,
    connection: InputConnection,
): () -> Boolean = {
    SpeedInputMethodService.transferAllTextAllowed(generation, service, profile, connection)
}
