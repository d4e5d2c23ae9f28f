package com.braberia.speedkeyboard.core.training

class NumbersSwitchPractice {
    var numeric = false
        private set

    var switches = 0
        private set

    // Done once the user has switched to numbers and back to letters.
    val complete: Boolean
        get() = switches >= 2 && !numeric

    fun toggle() {
        // Taps after completion are ignored, so switches stays at two.
        if (complete) return
        numeric = !numeric
        switches++
    }
}
