/*
 * Holds editor text and selection offsets; toString prints neither.
 */
package com.braberia.speedkeyboard.core.ai

data class LocalEditorSnapshot(val text: String, val selectionStart: Int, val selectionEnd: Int) {
    override fun toString(): String = "LocalEditorSnapshot([redacted])"
}
