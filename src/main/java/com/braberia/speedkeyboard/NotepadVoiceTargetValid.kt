/*
 * Binds a notepad panel, its local input target, the voice language, connection, profile,
 * generation and service into a Boolean check. Each invocation runs openNotepadVoiceTargetValid
 * again with those values.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection

import com.braberia.speedkeyboard.notepad.NotepadPanel

internal class NotepadVoiceTargetValid(
    private val generation: Long,
    private val service: SpeedInputMethodService,
    private val profile: String,
    private val connection: InputConnection,
    private val panel: NotepadPanel,
    private val voiceLanguage: String,
    private val target: NotepadPanel.LocalInputTarget
) : () -> Boolean {
    override fun invoke(): Boolean = openNotepadVoiceTargetValid(
        generation, service, profile, connection, panel, voiceLanguage, target
    )
}
