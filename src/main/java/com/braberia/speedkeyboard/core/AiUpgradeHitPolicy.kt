package com.braberia.speedkeyboard.core

/** A NE swipe resolving to AI account management only takes effect while the upgrade pill is
 * visible. Custom swipe bindings are respected. */
object AiUpgradeHitPolicy {
    fun resolve(
        gesture: Gesture,
        resolved: Action,
        pillVisible: Boolean,
        startInPill: Boolean,
        endInPill: Boolean,
        customTap: Boolean,
        customSwipe: Boolean
    ): Action {
        // Only a non-custom NE drag that resolves to AI_ACCOUNT is gated, and everything else
        // passes through.
        if(gesture!=Gesture.Drag(Direction.NE)||resolved!=Action.Control(Command.AI_ACCOUNT)||customSwipe)return resolved
        // While the pill is hidden, this swipe does nothing.
        return if(pillVisible)resolved else Action.None
    }
}
