package com.braberia.speedkeyboard.core

/**
 * Gesture model for the two Quick Phrase banks. Bank `0` covers indices 0–8 and
 * bank `9` covers indices 9–17. Leaving the slots after entering one ends the
 * gesture; holding the same slot for three seconds selects it for label editing.
 */
class QuickPhraseGesture(
    val bank: Int,
    now: Long
) {
    data class Selection(
        val index: Int,
        val editLabel: Boolean
    )

    init { require(bank == 0 || bank == 9) }

    var slot: Int? = null
        private set
    var active = true
        private set
    private var since = now
    private var entered = false

    /** Updates the slot under the pointer; `null` means outside the slots. */
    fun move(key: Int?, now: Long) {
        if (!active) return
        key?.let { require(it in 0..8) }
        // The three-second hold restarts on any change of slot, including leaving and returning.
        if (key != slot) since = now
        slot = key
        if (key != null) entered = true
        else if (entered) active = false
    }

    /** Returns the selection for label editing once the slot has been held for three seconds, else `null`. */
    fun edit(now: Long): Selection? {
        if (!active || slot == null || now - since < 3000L) {
            return null
        }
        // Index is bank plus slot, e.g. bank 9 and slot 4 give 17. The gesture is cancelled so a
        // later release returns null.
        val result = Selection(bank + slot!!, true)
        cancel()
        return result
    }

    fun release(now: Long): Selection? {
        val result = slot?.takeIf { active }?.let {
            // A release after a hold of at least three seconds also asks for label editing.
            Selection(bank + it, now - since >= 3000L)
        }
        cancel()
        return result
    }

    fun cancel() {
        active = false
        slot = null
    }
}
