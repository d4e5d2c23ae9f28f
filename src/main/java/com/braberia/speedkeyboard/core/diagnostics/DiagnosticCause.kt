/*
 * One link in a crash's cause chain: its exception class and frames.
 */
package com.braberia.speedkeyboard.core.diagnostics

data class DiagnosticCause(
    val exceptionClass: String,
    val frames: List<DiagnosticFrame>,
)
