/*
 * One stack frame, whose owner the codec stores under the JSON key "class".
 */
package com.braberia.speedkeyboard.core.diagnostics

data class DiagnosticFrame(
    val owner: String,
    val method: String,
    val file: String,
    val line: Int,
)
