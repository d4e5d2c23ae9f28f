/*
 * Saves an AI result into the notepad repository as a capture, reporting success through done
 * after loading and appending.
 */
package com.braberia.speedkeyboard.ai

import android.content.Context
import com.braberia.speedkeyboard.notepad.NotepadRepository

internal class AndroidAiResultNotesStore(context: Context) : AiResultNotesStore {
    private val repository = NotepadRepository(context.applicationContext)

    override fun save(id: String, text: String, canRetain: () -> Boolean, done: (Boolean) -> Unit) {
        repository.load { loaded ->
            if (loaded.isFailure || !canRetain()) return@load done(false)
            repository.appendCapture(id, text, canRetain) { result -> done(result.isSuccess) }
        }
    }
}
