/*
 * Value holder pairing an editor snapshot with session, profile, connection epoch and two flags.
 */
package com.braberia.speedkeyboard.core

data class SelectionScrubContext(
    val session: Long,
    val profile: String,
    val connectionEpoch: Long,
    val snapshot: EditorSnapshot,
    val complete: Boolean,
    val allowed: Boolean
)
