/*
 * Captures the service, generation, profile, epoch, clipboard panel, connection and revision so
 * that a clipboard image insertion can be checked again at any time. Each call forwards these
 * values to insertClipboardImageValid.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection

import com.braberia.speedkeyboard.settings.ClipboardPanel

internal class InsertClipboardImageValid(
    private val service: SpeedInputMethodService,
    private val generation: Long,
    private val profile: String,
    private val epoch: Long,
    private val panel: ClipboardPanel,
    private val connection: InputConnection,
    private val revision: Long
) : () -> Boolean {
    override fun invoke(): Boolean = insertClipboardImageValid(
        service, generation, profile, epoch, panel, connection, revision
    )
}
