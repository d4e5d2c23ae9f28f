/*
 * Runs one scheduled hold tick for a single pointer pressing a key, reading and changing the
 * per-pointer maps that KeyboardSurface holds. Each run first checks that it is still the current
 * timer for that pointer and commit generation. It then tries the special holds in order:
 * input-method picker on keys 9 and 13, safe delete on key 11, and quick phrase on key 10.
 * Otherwise it picks a hold action, sends it through the surface and posts itself again on the
 * surface handler, so repeating lasts as long as the ownership checks pass.
 */
package com.braberia.speedkeyboard

import android.os.SystemClock
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.DeleteHoldRepeatPolicy
import com.braberia.speedkeyboard.core.DeleteRepeatIntent
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.QuickPhraseGesture
import com.braberia.speedkeyboard.core.RepeatPolicy
import com.braberia.speedkeyboard.core.SafeDeleteBounds
import com.braberia.speedkeyboard.core.SafeDeleteMode
import com.braberia.speedkeyboard.core.SafeDeleteSummary
import com.braberia.speedkeyboard.core.config.Profile

internal class KeyboardSurfaceTimerRunnable(
    private val generation: Long,
    private val surface: KeyboardSurface,
    private val id: Int,
    private val key: Int
) : Runnable {
    override fun run() {
        // Exits if the commit generation has moved on or another runnable now owns this pointer's
        // timer slot; the identity check stops a newer timer for the same pointer from being
        // mistaken for this one.
        if (generation != surface.commitGeneration || surface.timers[id] !== this) return
        val trace = surface.traces[id] ?: return
        val now = SystemClock.uptimeMillis()
        val gesture = trace.resolve()
        // Only the last two decimal digits choose the key's role, so key 111 and key 11 both act
        // as local 11.
        val local = key % 100
        // A stationary delete repeat stops once the finger moves or leaves the key.
        if (id in surface.stationaryDeleteRepeats) {
            // Removing the timer entry makes any later run of this runnable fail the ownership
            // check above.
            if (!trace.isStationaryHold(now)) { surface.timers.remove(id); return }
            val keyBounds = surface.bounds[key] ?: run { surface.timers.remove(id); return }
            if (!keyBounds.contains(trace.lastPoint.x, trace.lastPoint.y)) { surface.timers.remove(id); return }
        }
        // When the profile maps this key's HOLD slot, the built-in picker, safe-delete,
        // quick-phrase and still-backspace holds below are skipped.
        val holdOverridden = surface.profile.overrides.containsKey(
            Profile.mappingSlot(local, "HOLD", surface.isNumeric(key))
        )
        // The picker opens only for a lone, unmoved pointer with zoom off, and only when the key's
        // hold action is the picker; all of the pointer's tracking is dropped first, so no repeat
        // gets scheduled.
        if (local in listOf(9, 13) && !holdOverridden &&
            !surface.settings.options.zoom && surface.traces.size == 1 && trace.isStationaryHold(now) &&
            surface.action(key, Gesture.Hold) == Action.Control(Command.INPUT_METHOD_PICKER)) {
            surface.traces.remove(id)?.cancel(); surface.timers.remove(id)
            surface.lastPoints.remove(id); surface.menuScreenStarts.remove(id)
            surface.repeats.remove(id); surface.repeatActions.remove(id)
            surface.output(Action.Control(Command.INPUT_METHOD_PICKER)); surface.invalidate(); return
        }
        // This check comes before the safeDeleteHold setting, so the host's choice of hold mode
        // wins over that option.
        if (local == 11 && !holdOverridden && trace.isStationaryHold(now) &&
            surface.safeDeleteHost?.chooseHoldMode() == true) {
            surface.safeDeleteConsumed.add(id); surface.safeDeletePointer = id
            surface.safeDeleteSummary = SafeDeleteSummary(SafeDeleteMode.CANCELLED); return
        }
        if (local == 11 && !holdOverridden && surface.settings.options.safeDeleteHold &&
            trace.isStationaryHold(now)) {
            surface.safeDeleteConsumed.add(id); surface.safeDeletePointer = id
            // Arming needs exactly one pointer; with a second finger down the safe delete is
            // cancelled, but the pointer stays marked as consumed.
            if (surface.traces.size != 1) { surface.cancelSafeDelete(); return }
            val origin = surface.lastPoints[id] ?: trace.lastPoint
            val keyBounds = surface.bounds[key]
            // Both distances scale with density: at density 2 on a key 90 pixels wide they are
            // max(32, 30) = 32 and 56, and the bounds cover the whole surface.
            surface.safeDeleteSummary = if (keyBounds == null) null else surface.safeDeleteHost?.arm(
                id, origin,
                now - trace.firstPoint.time,
                surface.profile.gestures.holdMs.toLong(),
                maxOf(16f * surface.density, keyBounds.width() / 3f),
                28f * surface.density,
                SafeDeleteBounds(0f, 0f, surface.width.toFloat(), surface.height.toFloat())
            )
            // If the key bounds are missing or the host gives no summary, CANCELLED is stored
            // instead of null.
            if (surface.safeDeleteSummary == null) {
                surface.safeDeleteSummary = SafeDeleteSummary(SafeDeleteMode.CANCELLED)
            }
            surface.announceForAccessibility(surface.safeDeleteStatus()); surface.invalidate(); return
        }
        if (local == 10 && !holdOverridden && trace.isStationaryHold(now)) {
            surface.phrasePointer = id
            // The gesture starts with 9 on the numeric layer and 0 otherwise, stamped with the
            // current time.
            surface.phraseGesture = QuickPhraseGesture(if (surface.isNumeric(key)) 9 else 0, now)
            surface.invalidate(); return
        }
        // With zoom on, no repeat or drag action is produced and the timer is not posted again.
        if (surface.settings.options.zoom) return
        // A drag needs at least 100 ms since the pointer's recorded last point; with no recorded
        // point the gap is 0, so drags do not repeat on that tick.
        val holdAction = when {
            id in surface.repeats -> surface.repeatActions[id] ?: Action.None
            local == 11 && !holdOverridden && trace.isStationaryHold(now) ->
                Action.Control(Command.BACKSPACE)
            gesture is Gesture.Drag && local == 11 &&
                DeleteRepeatIntent.directionCanRepeat(gesture.direction) &&
                now - (surface.lastPoints[id]?.time ?: now) >= 100L &&
                (surface.allDeleteCirclesOverridden(key) || DeleteRepeatIntent.stableStraight(
                    trace.snapshot(), now, 350L, 3f * surface.density
                )) -> surface.action(key, gesture)
            gesture is Gesture.Drag && local == 13 &&
                now - (surface.lastPoints[id]?.time ?: now) >= 100L &&
                gesture.direction in listOf(Direction.E, Direction.W) -> surface.action(key, gesture)
            else -> Action.None
        }
        // Keys 11 and 13 keep polling until a repeatable action appears.
        if (holdAction == Action.None && local in listOf(11, 13)) {
            surface.handler.postDelayed(this, surface.profile.gestures.repeatMs.toLong())
        }
        if (surface.repeatable(holdAction)) {
            if (id !in surface.repeats && local == 11 && !holdOverridden &&
                trace.isStationaryHold(now) && holdAction == Action.Control(Command.BACKSPACE)) {
                surface.stationaryDeleteRepeats.add(id)
            }
            // Elapsed time counts from the trace's first point, so repeat speed follows the total
            // press time, not the number of ticks.
            val elapsed = now - trace.firstPoint.time
            // The action may change with elapsed time and the word-delete acceleration setting,
            // then be adjusted to the trace before it is stored and sent.
            val repeatedAction = surface.selectionAction(
                trace, RepeatPolicy.action(holdAction, elapsed, surface.profile.gestures.wordDeleteAcceleration)
            )
            surface.repeats.add(id); surface.repeatActions[id] = repeatedAction; surface.output(repeatedAction)
            // Sending output can change surface state, so ownership is checked again before
            // rescheduling, including that the trace is still the same object.
            if (generation == surface.commitGeneration && surface.timers[id] === this && surface.traces[id] === trace) {
                surface.handler.postDelayed(this, DeleteHoldRepeatPolicy.intervalMs(
                    repeatedAction, elapsed, surface.profile.gestures.holdMs, surface.profile.gestures.repeatMs,
                    surface.profile.gestures.acceleratedRepeatMs,
                    id in surface.stationaryDeleteRepeats
                ))
            }
        }
    }

}
