/*
 * Maps a dictation stage to what the panel shows: the primary action and its label, a status line,
 * and flags for options and retry. It keeps no state, so the same inputs always give an equal
 * result.
 */
package com.braberia.speedkeyboard.core.speech

object DictationUiPolicy {
    /**
     * hasText matters only in READY. Options are enabled only in IDLE, PERMISSION_REQUIRED, READY
     * and ERROR, and are off while loading, listening, waiting or stopping.
     */
    fun present(stage: DictationStage, hasText: Boolean) = when (stage) {
        DictationStage.IDLE -> DictationUiPresentation(DictationPrimaryAction.RECORD, "Record", "Ready to dictate on this device", true, false)
        DictationStage.PERMISSION_REQUIRED -> DictationUiPresentation(DictationPrimaryAction.PERMISSION, "Allow mic", "Microphone permission is needed once. Then return and tap the mic again.", true, false)
        DictationStage.LOADING -> DictationUiPresentation(DictationPrimaryAction.STOP, "Stop", "Preparing offline speech. First use can take longer.", false, false)
        DictationStage.LISTENING -> DictationUiPresentation(DictationPrimaryAction.STOP, "Stop", "Listening… Tap Stop when you finish.", false, false)
        DictationStage.WAITING_STOP -> DictationUiPresentation(DictationPrimaryAction.STOP, "Stop", "Recording paused at 5 minutes. Tap Stop to process, or Cancel.", false, false)
        // STOPPING is the only stage with no primary action.
        DictationStage.STOPPING -> DictationUiPresentation(DictationPrimaryAction.NONE, "Finishing…", "Finishing your transcript…", false, false)
        // Retry is visible only in READY with text; without text it falls back to RECORD, as ERROR
        // does.
        DictationStage.READY -> if (hasText) DictationUiPresentation(DictationPrimaryAction.INSERT, "Insert", "Review your words, then Insert.", true, true)
        else DictationUiPresentation(DictationPrimaryAction.RECORD, "Try again", "No words recognized. Try again when ready.", true, false)
        DictationStage.ERROR -> DictationUiPresentation(DictationPrimaryAction.RECORD, "Try again", "Speech is unavailable. You can return to typing.", true, false)
    }
}
