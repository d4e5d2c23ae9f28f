/*
 * Supplies a button on demand: each call returns whatever the service's candidateButton produces.
 */
package com.braberia.speedkeyboard

import android.widget.Button

internal class CandidateButtonSource(private val receiver: SpeedInputMethodService) : () -> Button {
    override fun invoke(): Button = receiver.candidateButton()
}
