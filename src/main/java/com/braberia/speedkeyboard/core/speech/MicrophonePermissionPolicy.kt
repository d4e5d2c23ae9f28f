/*
 * Chooses the microphone permission step from the grant state and request context, checking the
 * conditions in order.
 */
package com.braberia.speedkeyboard.core.speech

object MicrophonePermissionPolicy {
    fun entry(
        granted: Boolean,
        askedBefore: Boolean,
        canAskAgain: Boolean,
        explicitGesture: Boolean,
        freshActivity: Boolean
    ): MicrophonePermissionStep = when {
        granted -> MicrophonePermissionStep.RETURN_TO_EDITOR
        // After a refused request that cannot be repeated, only app settings remain.
        askedBefore && !canAskAgain -> MicrophonePermissionStep.SHOW_APP_SETTINGS
        // A system request needs both an explicit gesture and a fresh activity.
        explicitGesture && freshActivity -> MicrophonePermissionStep.REQUEST_PERMISSION
        else -> MicrophonePermissionStep.SHOW_EXPLANATION
    }
}
