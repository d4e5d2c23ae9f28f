package com.braberia.speedkeyboard

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import com.braberia.speedkeyboard.core.Gesture

class KeyboardSurface(
    context: Context
) : View(context) {

    companion object

    data class PracticeCue(
        val key: Int,
        val gesture: Gesture,
        val numeric: Boolean
    )

    private var numeric = false
    /**
     * -1 means no key is under the pointer.
     */
    private var hovered = -1

    // With touch exploration on, hover moves between keys are reported as accessibility events
    override fun dispatchHoverEvent(
        event: MotionEvent
    ): Boolean {
        val manager =
            context.getSystemService(AccessibilityManager::class.java)

        return if (manager.isTouchExplorationEnabled) {
            val key = when (event.actionMasked) {
                MotionEvent.ACTION_HOVER_EXIT -> -1
                else -> hit(event.x, event.y) ?: -1
            }

            // Events fire only when the pointer reaches a different key, so moving within one key
            // sends nothing.
            if (key != hovered) {
                if (hovered != -1) {
                    // The old key's exit is sent before the new key's enter, so the two never
                    // overlap.
                    accessibilityEvent(
                        hovered,
                        AccessibilityEvent.TYPE_VIEW_HOVER_EXIT
                    )
                }

                hovered = key

                if (key != -1) {
                    accessibilityEvent(
                        key,
                        AccessibilityEvent.TYPE_VIEW_HOVER_ENTER
                    )
                }
            }

            // Consumes the event, so the default view hover handling does not also run.
            true
        } else {
            super.dispatchHoverEvent(event)
        }
    }

}
