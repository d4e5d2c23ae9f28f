/*
 * Named stages of a local voice session, including error and blocked.
 */
package com.braberia.speedkeyboard.speech

enum class LocalVoicePhase {
    STARTING, LISTENING, PROCESSING, STOPPED, ERROR, PERMISSION, REFINING, INSERTING, INSERTED, BLOCKED, WAITING_STOP
}
