/*
 * Top-level crash record: exception class, frames, optional causes and verifier details,
 * defaulting to none.
 */
package com.braberia.speedkeyboard.core.diagnostics

import com.braberia.speedkeyboard.core.VerifyErrorDetails

data class DiagnosticCrash(
    val exceptionClass: String,
    val frames: List<DiagnosticFrame>,
    val causes: List<DiagnosticCause> = emptyList(),
    val verifier: VerifyErrorDetails? = null,
)
