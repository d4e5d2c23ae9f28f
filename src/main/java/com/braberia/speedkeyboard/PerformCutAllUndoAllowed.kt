/*
 * Turns the service's static performCutAllUndoAllowed check into a no-argument Boolean function
 * that re-checks the captured capability, service and connection on each call.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection

internal class PerformCutAllUndoAllowed(
    private val capability: SpeedInputMethodService.CutAllUndo,
    private val service: SpeedInputMethodService,
    private val connection: InputConnection
) : () -> Boolean {
    override fun invoke(): Boolean =
        SpeedInputMethodService.performCutAllUndoAllowed(capability, service, connection)
}
