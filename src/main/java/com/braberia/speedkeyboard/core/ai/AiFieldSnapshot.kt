/*
 * Captures an input field's session, profile, selection and nearby text, with the content hidden
 * from toString.
 */
package com.braberia.speedkeyboard.core.ai

import com.braberia.speedkeyboard.core.config.validUnicode
import kotlin.math.abs

data class AiFieldSnapshot(val session: Long, val profileId: String, val selectionStart: Int,
    val selectionEnd: Int, val before: String, val selectedText: String, val after: String) {

    override fun toString(): String = "AiFieldSnapshot(content=REDACTED)"

    /**
     * The selection width must equal selectedText in either direction; start 7 and end 2 need five
     * characters.
     */
    internal fun valid(): Boolean = session >= 0 && profileId.isNotBlank() &&
        profileId.length <= 128 &&
        selectionStart >= 0 && selectionEnd >= 0 &&
        abs(selectionEnd.toLong() - selectionStart) == selectedText.length.toLong() &&
        before.length <= 256 && after.length <= 256 &&
        selectedText.length in 0..8_192 && validUnicode(selectedText)
}
