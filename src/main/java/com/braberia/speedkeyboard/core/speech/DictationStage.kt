/*
 * The dictation stages that DictationUiPolicy maps to button labels and status text.
 */
package com.braberia.speedkeyboard.core.speech

enum class DictationStage { IDLE, PERMISSION_REQUIRED, LOADING, LISTENING, WAITING_STOP, STOPPING, READY, ERROR }
