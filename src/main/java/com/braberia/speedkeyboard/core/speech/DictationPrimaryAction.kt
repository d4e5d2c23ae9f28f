/*
 * Actions that DictationUiPolicy can assign to the primary dictation button.
 */
package com.braberia.speedkeyboard.core.speech

enum class DictationPrimaryAction { RECORD, STOP, INSERT, PERMISSION, NONE }
