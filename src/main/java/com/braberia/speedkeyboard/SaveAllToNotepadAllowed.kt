/*
 * Turns the service's saveAllToNotepadAllowed check into a no-argument Boolean function over the
 * captured generation, service, profile and connection.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection

internal class SaveAllToNotepadAllowed(
    private val generation: Long,
    private val service: SpeedInputMethodService,
    private val profile: String,
    private val connection: InputConnection
) : () -> Boolean {
    override fun invoke(): Boolean =
        SpeedInputMethodService.saveAllToNotepadAllowed(generation, service, profile, connection)
}
