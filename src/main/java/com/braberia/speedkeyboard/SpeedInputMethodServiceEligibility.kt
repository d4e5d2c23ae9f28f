/*
 * Defers a clipboard picker check. Invoking it passes the AI panel, local target, generation,
 * epoch and profile captured at construction to SpeedInputMethodService.clipboardPickerEligible
 * and returns the resulting Boolean.
 */
package com.braberia.speedkeyboard

import com.braberia.speedkeyboard.ai.AiPanel

internal class SpeedInputMethodServiceEligibility(
    private val localAi: AiPanel,
    private val service: SpeedInputMethodService,
    private val localTarget: AiPanel.LocalTarget,
    private val generation: Long,
    private val epoch: Long,
    private val profile: String
) : () -> Boolean {
    override operator fun invoke(): Boolean = SpeedInputMethodService.clipboardPickerEligible(localAi, service, localTarget, generation, epoch, profile)
}
