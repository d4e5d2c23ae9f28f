/*
 * Describes deleting start..end from a before snapshot, with the snapshot expected afterwards,
 * tied to one session, profile and epoch.
 */
package com.braberia.speedkeyboard.core

data class SafeDeletePlan(
    val session: Long,
    val profile: String,
    val connectionEpoch: Long,
    val before: EditorSnapshot,
    val start: Int,
    val end: Int,
    val expectedAfter: EditorSnapshot,
) {
    /**
     * Both checks need allowed safety, completeness and equal identity. Only the snapshot they
     * compare differs, so a context can pass both only if before equals expectedAfter.
     */
    fun matches(current: SafeDeleteContext): Boolean =
        current.safety.allowed() && current.complete && current.session == session && current.profile == profile &&
            current.connectionEpoch == connectionEpoch && current.snapshot == before

    fun verifiedAfter(current: SafeDeleteContext): Boolean =
        current.safety.allowed() && current.complete && current.session == session && current.profile == profile &&
            current.connectionEpoch == connectionEpoch && current.snapshot == expectedAfter
}
