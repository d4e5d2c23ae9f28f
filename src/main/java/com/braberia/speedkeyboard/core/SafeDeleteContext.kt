/*
 * Holds an editor snapshot together with the identity and safety fields that plans check.
 */
package com.braberia.speedkeyboard.core

data class SafeDeleteContext(
    val session: Long,
    val profile: String,
    val connectionEpoch: Long,
    val snapshot: EditorSnapshot,
    val complete: Boolean,
    val safety: SafeDeleteSafety = SafeDeleteSafety(),
)
