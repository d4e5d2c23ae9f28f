/*
 * Outcomes that MicrophonePermissionPolicy.entry returns for the microphone permission flow.
 */
package com.braberia.speedkeyboard.core.speech

enum class MicrophonePermissionStep {
    RETURN_TO_EDITOR,
    REQUEST_PERMISSION,
    SHOW_EXPLANATION,
    SHOW_APP_SETTINGS
}
