/*
 * Binds the seven arguments of replaceManualCandidateAllowed into a no-argument Boolean function.
 * The check can then be re-run later with the generation, connection, profile and flags fixed at
 * construction.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection

internal class ReplaceManualCandidateAllowed(
    private val generation: Long,
    private val service: SpeedInputMethodService,
    private val connection: InputConnection,
    private val profile: String,
    private val addressCandidate: Boolean,
    private val requireDisplayRepair: Boolean,
    private val requireSuggestions: Boolean
) : () -> Boolean {
    override fun invoke(): Boolean =
        SpeedInputMethodService.replaceManualCandidateAllowed(
            generation, service, connection, profile, addressCandidate, requireDisplayRepair, requireSuggestions
        )
}
