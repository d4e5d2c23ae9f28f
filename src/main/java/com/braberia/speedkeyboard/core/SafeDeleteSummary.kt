/*
 * Holds the preview mode together with the count of words crossed and the UTF-16 length selected.
 */
package com.braberia.speedkeyboard.core

data class SafeDeleteSummary(
    val mode: SafeDeleteMode,
    val words: Int = 0,
    val utf16Length: Int = 0,
)
