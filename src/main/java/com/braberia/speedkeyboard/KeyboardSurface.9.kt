package com.braberia.speedkeyboard

import android.content.Context
import android.content.res.Configuration
import android.view.View
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.GestureTrace
import com.braberia.speedkeyboard.core.config.Alignment
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.KeyboardHeight
import com.braberia.speedkeyboard.core.config.Profile

class KeyboardSurface(context: Context) : View(context) {
    internal lateinit var settings: AppSettings

    private fun customMenuGesture(key: Int, gesture: Gesture): Boolean {
        val name = when (gesture) {
            is Gesture.Drag -> "DRAG_${gesture.direction}"
            is Gesture.Return -> "RETURN_${gesture.direction}"
            is Gesture.Circle -> if (gesture.clockwise) "CIRCLE_CW" else "CIRCLE_CCW"
            Gesture.Tap -> "TAP"
            Gesture.Hold -> "HOLD"
            else -> return false
        }
        // Numeric and non-numeric keys in the same slot have separate mappings.
        return profile.overrides.containsKey(
            Profile.mappingSlot(key % 100, name, isNumeric(key)),
        )
    }

    // Slot 9 is the menu key; its gestures change settings unless the profile remaps them.
    private fun menuGesture(trace: GestureTrace, gesture: Gesture): Boolean {
        // Only the last two digits pick the slot, so keys 9 and 109 both count as the menu key.
        val slot = trace.key % 100
        // A profile override for this gesture wins, so the built-in menu action is skipped.
        if (slot != 9 || customMenuGesture(trace.key, gesture)) return false
        when (gesture) {
            Gesture.Tap -> output(Action.Control(Command.HIDE_KEYBOARD), "tap")
            Gesture.Drag(Direction.W) -> output(Action.Control(Command.MENU))
            is Gesture.Return ->
                if (gesture.direction == Direction.SW || gesture.direction == Direction.SE) {
                    change(
                        settings.copy(
                            options = settings.options.copy(zoom = !settings.options.zoom),
                        ),
                    )
                } else if (gesture.direction == Direction.E || gesture.direction == Direction.W) {
                    change(
                        settings.copy(
                            options = settings.options.copy(
                                arrangement = if (settings.options.arrangement == "normal") {
                                    // Leaving "normal" picks the split layout remembered in
                                    // splitNumbers. Returning to "normal" stores which layout was
                                    // left, so from "letters-numbers" the next toggle comes back
                                    // to it.
                                    if (settings.options.splitNumbers) "letters-numbers" else "double-letters"
                                } else {
                                    "normal"
                                },
                                splitNumbers = when (settings.options.arrangement) {
                                    "letters-numbers" -> true
                                    "double-letters" -> false
                                    else -> settings.options.splitNumbers
                                },
                            ),
                        ),
                    )
                } else {
                    // Other return directions are not menu actions; false lets the caller handle
                    // them.
                    return false
                }

            is Gesture.Circle -> change(
                settings.copy(options = settings.options.copy(keyboardRight = !swapped)),
            )

            is Gesture.Drag -> {
                // Drag W matched earlier, so remaining directions other than N, S and E save the
                // geometry unchanged.
                var geo = geometry
                when (gesture.direction) {
                    Direction.N -> geo = geo.copy(heightDp = KeyboardHeight.adjust(geo.heightDp, 1))
                    Direction.S -> geo = geo.copy(heightDp = KeyboardHeight.adjust(geo.heightDp, -1))
                    Direction.E -> geo = geo.copy(alignment = Alignment.RIGHT)
                    else -> {}
                }
                // Geometry is kept per orientation, so only the current one is changed.
                val updatedProfile = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    profile.copy(landscape = geo)
                } else {
                    profile.copy(portrait = geo)
                }
                change(settings.copy(configuration = settings.configuration.update(updatedProfile)))
            }
            else -> return false
        }
        // True means the gesture was consumed here.
        return true
    }
}
