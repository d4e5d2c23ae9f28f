/*
 * Result of a scrub step: selected grapheme count, zero by default, and whether still active.
 */
package com.braberia.speedkeyboard.core

data class SelectionScrubSummary(
    val selectedGraphemes: Int = 0,
    val active: Boolean = true
)
