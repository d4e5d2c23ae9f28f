/*
 * The value returned by DictationUiPolicy.present; as a data class, it uses field-wise equality.
 */
package com.braberia.speedkeyboard.core.speech

data class DictationUiPresentation(
    val primary: DictationPrimaryAction,
    val primaryLabel: String,
    val status: String,
    val optionsEnabled: Boolean,
    val retryVisible: Boolean
)
