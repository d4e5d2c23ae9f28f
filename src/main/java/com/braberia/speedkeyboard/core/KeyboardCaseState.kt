/*
 * Reports uppercase while any of the three shift flags is set. Repeated shift gestures step from
 * off to a one-shot shift, then to caps, and leave caps unchanged after that. Committing a letter
 * clears the one-shot and automatic shift but not caps. A lowercase gesture blocks automatic
 * capitalisation until a new sentence, a shift gesture or reset.
 */
package com.braberia.speedkeyboard.core

/** Tracks manual shift, caps lock and automatic capitalisation. */
class KeyboardCaseState {
    var manualShift = false
        private set
    var caps = false
        private set
    var automaticShift = false
        private set
    var explicitLowercase = false
        private set

    val uppercase: Boolean
        get() = manualShift || caps || automaticShift

    fun shiftGesture() {
        explicitLowercase = false
        when {
            manualShift -> {
                manualShift = false
                caps = true
            }
            !caps -> manualShift = true
        }
    }

    fun lowercaseGesture() {
        manualShift = false
        caps = false
        automaticShift = false
        explicitLowercase = true
    }

    /**
     * Recomputed on each call, so an ineligible position clears any previous automatic shift.
     */
    fun automatic(eligible: Boolean, newSentence: Boolean = false) {
        if (newSentence) explicitLowercase = false
        automaticShift = eligible && !explicitLowercase
    }

    fun committedLetter() {
        manualShift = false
        automaticShift = false
    }

    fun reset() {
        manualShift = false
        caps = false
        automaticShift = false
        explicitLowercase = false
    }
}
