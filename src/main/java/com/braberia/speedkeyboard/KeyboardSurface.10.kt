package com.braberia.speedkeyboard

import android.content.Context
import android.content.res.Configuration
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.GestureTrace
import com.braberia.speedkeyboard.core.LetterGestureCase
import com.braberia.speedkeyboard.core.Point
import com.braberia.speedkeyboard.core.QuickPhraseGesture
import com.braberia.speedkeyboard.core.ResizeSession
import com.braberia.speedkeyboard.core.SafeDeleteMode
import com.braberia.speedkeyboard.core.SafeDeleteSummary
import com.braberia.speedkeyboard.core.ZoomGestures
import com.braberia.speedkeyboard.core.ZoomResult
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.KeyboardHeight
import com.braberia.speedkeyboard.core.config.Profile
import kotlin.math.abs
import kotlin.math.max

class KeyboardSurface(
    context: Context,
): View(context) {

    var onSettingsChanged: ((AppSettings) -> Unit)? = null
    var onPhraseSlot: ((Int) -> Unit)? = null
    var onPhraseSlotGesture: ((Int) -> Unit)? = null
    var onPhraseEdit: ((Int) -> Unit)? = null

    private var phrasePointer: Int? = null
    private var phraseGesture: QuickPhraseGesture? = null
    private var phraseEditorTimer: Runnable? = null

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
            // A cancel from the system ends any scrub, armed or running, before clearing all other
            // state, so no half-finished selection survives.
            if (scrubPointer != null || selectionScrubHost?.isArmed == true) cancelScrub()
            cancelAll()
            return true
        }
        if (resizePointer != null && event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            cancelAll()
            return true
        }
        val pointerIndex = event.actionIndex
        val id = event.getPointerId(pointerIndex)
        // Once a second finger lands, every pointer already down and the new one lose copy and
        // delete-circle gestures; those gestures only count for a single finger.
        if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            copyIntentBlocked += traces.keys
            copyIntentBlocked += id
            deleteCircleBlocked += traces.keys
            deleteCircleBlocked += id
        }
        // While scrubbing is armed, a touch that starts in the top 28 dp strip cancels the scrub
        // instead of typing.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && selectionScrubHost?.isArmed == true && event.y < 28 * density) {
            cancelScrub()
            return true
        }
        // A second finger cancels the scrub. Its id is still recorded so that its own later
        // release is swallowed rather than typed.
        if (scrubPointer != null && event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            scrubConsumed += id
            cancelScrub()
            return true
        }
        // Releases of consumed pointers never reach normal gesture handling. Only the scrub
        // pointer's release can produce output; the others are just cleared.
        if ((event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_POINTER_UP) && id in scrubConsumed) {
            if (scrubPointer == id) {
                sampleScrub(event, id)
                val heldTrace = traces[id]
                val heldCandidate = if (heldTrace != null && heldTrace.resolve() == Gesture.Hold) action(heldTrace.key, Gesture.Hold) else Action.None
                val heldCustom = heldTrace != null && profile.overrides.containsKey(Profile.mappingSlot(heldTrace.key % 100, "HOLD", isNumeric(heldTrace.key)))
                // A custom hold mapping only survives scrubbing when it opens the input method picker.
                val heldAction = if (heldCustom && heldCandidate != Action.Control(Command.INPUT_METHOD_PICKER)) Action.None else heldCandidate
                // Order matters: a hold wins over a vertical drag, and a plain release only
                // applies when neither produced an action.
                when {
                    heldAction != Action.None && scrubSummary?.active == true -> {
                        if (selectionScrubHost?.cancelForAction() == true) output(heldAction)
                    }
                    scrubVerticalIntent && scrubSummary?.active == true -> {
                        val trace = traces[id]
                        val gesture = trace?.resolve()
                        val vertical = gesture is Gesture.Return && gesture.direction in listOf(Direction.N, Direction.S) ||
                            gesture is Gesture.Drag && gesture.direction in listOf(Direction.N, Direction.S)
                        val resolved = if (trace != null && gesture != null && vertical) action(trace.key, gesture) else Action.None
                        // A vertical gesture that maps to text selection, or to nothing, cancels
                        // the scrub instead of emitting an action.
                        if (resolved != Action.None && resolved != Action.Control(Command.SELECT_TEXT)) {
                            if (selectionScrubHost?.cancelForAction() == true) output(resolved)
                        } else {
                            selectionScrubHost?.cancel()
                        }
                    }
                    scrubSummary?.active == true -> selectionScrubHost?.release(id)
                }
                scrubPointer = null
                scrubVerticalIntent = false
                scrubSummary = null
            }
            scrubConsumed.remove(id)
            traces.remove(id)?.cancel()
            lastPoints.remove(id)
            invalidate()
            return true
        }
        // While scrubbing, every other event only feeds the scrub.
        if (scrubPointer != null) {
            sampleScrub(event, scrubPointer!!)
            invalidate()
            return true
        }
        if (safeDeletePointer != null && event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            safeDeleteConsumed += id
            cancelSafeDelete()
            return true
        }
        if ((event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_POINTER_UP) && id in safeDeleteConsumed) {
            safeDeleteConsumed.remove(id)
            deleteCircleIntent.remove(id)
            timers.remove(id)?.let(handler::removeCallbacks)
            traces.remove(id)?.cancel()
            lastPoints.remove(id)
            repeats.remove(id)
            repeatActions.remove(id)
            if (safeDeletePointer == id) {
                safeDeleteSummary = sampleSafeDelete(event, id)
                safeDeleteHost?.release(id)
                safeDeletePointer = null
                safeDeleteSummary = null
            }
            invalidate()
            return true
        }
        if (safeDeletePointer != null) {
            // A sample that yields nothing counts as a cancelled safe delete, so the summary is
            // never null while the pointer is held.
            safeDeleteSummary = sampleSafeDelete(event, safeDeletePointer!!) ?: SafeDeleteSummary(SafeDeleteMode.CANCELLED)
            invalidate()
            return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // Any new touch during a phrase drag aborts everything.
                if (phrasePointer != null) {
                    cancelAll(); return true
                }
                // Pointers beyond the profile limit and touches outside any key are ignored, but
                // the event is still consumed.
                if (traces.size >= profile.gestures.maxPointers) return true
                val key = hit(event.getX(pointerIndex), event.getY(pointerIndex)) ?: return true
                // Key 16 only turns zoom off; it never starts a trace.
                if (key == 16) {
                    change(settings.copy(options = settings.options.copy(zoom = false)))
                    return true
                }
                val point = Point(event.getX(pointerIndex), event.getY(pointerIndex), event.eventTime)
                val bounds = bounds.getValue(key)
                safeDeleteHost?.takeIf { key % 100 == 11 }?.beginGesture(id)
                // The two Space checks are complementary. An armed scrub on slot 13 is either
                // aborted here or started below, never both.
                if (selectionScrubHost?.isArmed == true && key % 100 == 13 && action(key, Gesture.Tap) != Action.Control(Command.SPACE)) {
                    selectionScrubHost?.abort()
                    announceForAccessibility("Selection cancelled: Space tap has a custom mapping")
                    Toast.makeText(context, "Selection cancelled: restore Space tap to use selection scrubbing.", Toast.LENGTH_SHORT).show()
                }
                if (selectionScrubHost?.isArmed == true && key % 100 == 13 && action(key, Gesture.Tap) == Action.Control(Command.SPACE)) {
                    scrubPointer = id
                    scrubVerticalIntent = false
                    scrubConsumed += id
                    // Scrubbing only arms with one finger down. Its step is at least 12 dp or a
                    // twelfth of the key width: at density 2 with a 360 px key, that is max(24,
                    // 30) = 30 px.
                    scrubSummary = if (event.pointerCount == 1) selectionScrubHost?.arm(id, point, max(12f * density, bounds.width() / 12f)) else null
                    if (scrubSummary == null) selectionScrubHost?.cancel()
                    traces[id] = GestureTrace(id, key, 12 * density, point, profile.gestures.holdMs)
                    lastPoints[id] = point
                    announceForAccessibility(scrubStatus())
                    invalidate()
                    return true
                }
                // Letter keys 0..8 favour the drag direction that points toward the keyboard centre.
                val inwardBias = if (!profile.gestures.inwardLetterBias || isNumeric(key) || key % 100 !in 0..8) null else {
                    // The list is indexed by slot 0..8. Slot 4 is null, so it gets no bias. A bias
                    // is kept only when that drag direction types text containing a letter.
                    val direction = listOf(Direction.SE, Direction.S, Direction.SW, Direction.E, null, Direction.W, Direction.NE, Direction.N, Direction.NW)[key % 100]
                    direction?.takeIf { (action(key, Gesture.Drag(it)) as? Action.Text)?.value?.any(Char::isLetter) == true }
                }
                // The drag threshold is the larger of the fixed minimum and a share of the key's
                // shorter side. For example, with 8 dp at density 2.5 (20 px) and 25% of a 120×90
                // key (22.5 px), it is 22.5 px.
                traces[id] = GestureTrace(
                    id, key, max(profile.gestures.minimumDragDp * density, profile.gestures.dragPercent / 100f * minOf(bounds.width(), bounds.height())),
                    point, profile.gestures.holdMs, inwardBias, allowsOpenCircle(key),
                )
                lastPoints[id] = point
                // The press position is kept so a resize measures from where the finger first
                // landed, not from where the drag was recognised.
                if (key % 100 == 9) menuScreenStarts[id] = screenY(event, pointerIndex)
                startTimer(id, key)
            }

            else -> {
                for (pointerIndex in 0 until event.pointerCount) {
                    val pointerId = event.getPointerId(pointerIndex)
                    // Historical samples go in before the current point, so traces keep every
                    // intermediate position.
                    for (history in 0 until event.historySize) traces[pointerId]?.sample(
                        Point(event.getHistoricalX(pointerIndex, history), event.getHistoricalY(pointerIndex, history), event.getHistoricalEventTime(history)),
                    )
                    val point = Point(event.getX(pointerIndex), event.getY(pointerIndex), event.eventTime)
                    traces[pointerId]?.sample(point)
                    lastPoints[pointerId] = point
                    val menuTrace = traces[pointerId]
                    // A delete circle may consume the event, which skips the remaining pointers
                    // and the redraw.
                    if (menuTrace != null && directDeleteCircle(pointerId, menuTrace, event)) return true
                    // Resizing needs the menu key to be the only trace. Once started, it continues
                    // whatever the gesture resolves to.
                    if (menuTrace != null && menuTrace.key % 100 == 9 && traces.size == 1) {
                        val gesture = menuTrace.resolve()
                        if (resizePointer == pointerId || (gesture is Gesture.Drag && gesture.direction in listOf(Direction.N, Direction.S) && !customMenuGesture(menuTrace.key, gesture))) {
                            if (resizePointer == null) {
                                resizePointer = pointerId
                                resizeSession = ResizeSession(savedGeometry.heightDp, menuScreenStarts[pointerId] ?: screenY(event, pointerIndex), density)
                                // The hold timer is dropped so a hold cannot fire mid-resize.
                                timers.remove(pointerId)?.let(handler::removeCallbacks)
                            }
                            val height = resizeSession!!.update(screenY(event, pointerIndex))
                            // A new preview and frame are queued only when the height actually
                            // changes.
                            if (resizePreview?.heightDp != height) {
                                resizePreview = savedGeometry.copy(heightDp = height)
                                queueResizeFrame()
                            }
                        }
                    }
                    if (phrasePointer == pointerId) {
                        val slot = hit(point.x, point.y)?.rem(100)?.takeIf { it in 0..8 }
                        val previous = phraseSlot
                        phraseGesture?.move(slot, event.eventTime)
                        if (slot != previous) {
                            if (slot == null) clearPhrasePreview() else {
                                showDragPhrasePreview(phraseBank + slot)
                                phraseGesture?.let { schedulePhraseEditor(pointerId, it) }
                            }
                        }
                        // When the phrase gesture deactivates, phrase mode ends and its trace is
                        // cancelled, so releasing it types nothing.
                        if (phraseGesture?.active == false) {
                            clearPhrasePreview()
                            phrasePointer = null
                            phraseEditorTimer?.let(handler::removeCallbacks)
                            phraseEditorTimer = null
                            traces[pointerId]?.cancel()
                        }
                    }
                }
                val menu = traces.values.firstOrNull { it.key % 100 == 9 }
                if (menu != null) {
                    val gesture = menu.resolve()
                    preview = if (resizePreview != null) "Height ${geometry.heightDp} dp · release to save" else when (gesture) {
                        is Gesture.Drag -> when (gesture.direction) {
                            Direction.N -> "Height ${KeyboardHeight.adjust(geometry.heightDp, 1)} dp · release to save"
                            Direction.S -> "Height ${KeyboardHeight.adjust(geometry.heightDp, -1)} dp · release to save"
                            Direction.E -> "Dock right · release to save"
                            Direction.W -> "Open Menu · release"
                            else -> ""
                        }
                        else -> ""
                    }
                }
                if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
                    if (resizePointer == id) {
                        val finalGeometry = resizePreview ?: savedGeometry
                        val changed = finalGeometry != savedGeometry
                        val stored = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) profile.copy(landscape = finalGeometry) else profile.copy(portrait = finalGeometry)
                        val newSettings = settings.copy(configuration = settings.configuration.update(stored))
                        // cancelAll clears the resize state before the new settings are installed.
                        // Listeners hear about it only when the geometry differs.
                        cancelAll(); this.settings = newSettings
                        requestLayout(); rebuildBounds(width, height, false); invalidate()
                        if (changed) onSettingsChanged?.invoke(newSettings)
                        return true
                    }
                    // Moving the two menu keys apart or together switches the layout arrangement.
                    val menus = traces.values.filter { it.key % 100 == 9 }
                    // Exactly two menu traces must have moved more than 40 dp closer or apart; at
                    // density 3 that is 120 px. Moving apart keeps number splitting if the layout
                    // was letters-numbers.
                    if (menus.size == 2) {
                        val firstDistance = GestureTrace.distance(menus[0].firstPoint, menus[1].firstPoint)
                        val lastDistance = GestureTrace.distance(menus[0].lastPoint, menus[1].lastPoint)
                        if (abs(lastDistance - firstDistance) > 40 * density) {
                            val arrangement = if (lastDistance > firstDistance) "split" else if (settings.options.splitNumbers) "letters-numbers" else "double-letters"
                            val splitNumbers = if (lastDistance > firstDistance) settings.options.arrangement == "letters-numbers" || settings.options.splitNumbers else settings.options.splitNumbers
                            change(settings.copy(options = settings.options.copy(arrangement = arrangement, splitNumbers = splitNumbers)))
                            return true
                        }
                    }
                    timers.remove(id)?.let(handler::removeCallbacks)
                    repeatActions.remove(id)
                    stationaryDeleteRepeats.remove(id)
                    deleteCircleBlocked.remove(id)
                    // This must be read before the id is dropped from the blocked set.
                    val copySinglePointer = id !in copyIntentBlocked
                    copyIntentBlocked.remove(id)
                    val trace = traces.remove(id)
                    lastPoints.remove(id)
                    // A delete-circle release has already acted and emits nothing.
                    if (deleteCircleIntent.remove(id)) {
                        repeats.remove(id)
                        trace?.cancel()
                        invalidate()
                        return true
                    }
                    if (id == phrasePointer) {
                        clearPhrasePreview()
                        phraseEditorTimer?.let(handler::removeCallbacks)
                        phraseEditorTimer = null
                        val selected = phraseGesture?.release(event.eventTime)
                        phrasePointer = null
                        phraseGesture = null
                        selected?.let { enqueueRelease(event.eventTime, id) {
                            // Priority on release: edit label, then the slot-gesture callback,
                            // then the plain slot callback, and the last only for enabled phrases.
                            when {
                                it.editLabel -> onPhraseEdit?.invoke(it.index)
                                onPhraseSlotGesture != null -> onPhraseSlotGesture?.invoke(it.index)
                                settings.phrases[it.index].enabled -> onPhraseSlot?.invoke(it.index)
                            }
                        } }
                        invalidate(); return true
                    }
                    // A pointer that already repeated outputs nothing on release.
                    if (!repeats.remove(id) && trace != null) {
                        val gesture = trace.resolve(
                            clipboardReturnAllowed(trace.key),
                            if (settings.options.zoom) emptySet() else LetterGestureCase.returnDirections(trace.key % 100, isNumeric(trace.key), settings, locale),
                            copySinglePointer && copyShortcutsAllowed(trace.key),
                        )
                        // Menu gestures take precedence over zoom and normal output.
                        if (!menuGesture(trace, gesture)) if (settings.options.zoom) {
                            val result = bounds[trace.key]?.let { keyBounds ->
                                ZoomGestures.resolve(
                                    trace,
                                    keyBounds.width(),
                                    keyBounds.height(),
                                    profile.gestures.zoomLongPercent / 100f,
                                    bounds[0]?.left,
                                    bounds[0]?.top,
                                )
                            } ?: ZoomResult.Ordinary
                            when (result) {
                                ZoomResult.Exit -> change(settings.copy(options = settings.options.copy(zoom = false)))
                                is ZoomResult.Output -> enqueueRelease(event.eventTime, id) { output(result.action) }
                                ZoomResult.Ordinary -> enqueueRelease(event.eventTime, id) {
                                    gestureOutput(trace.key, gesture, spaceAreaAction(trace, gesture, action(trace.key, gesture)), spaceTap = gesture == Gesture.Tap && trace.key % 100 == 13)
                                }
                            }
                        } else {
                            // An unmapped circle on slot 11 emits nothing here; safe delete
                            // handles it.
                            val releaseAction = if (trace.key % 100 == 11 && gesture is Gesture.Circle && !customMenuGesture(trace.key, gesture)) Action.None else selectionAction(trace, spaceAreaAction(trace, gesture, action(trace.key, gesture)))
                            enqueueRelease(event.eventTime, id) {
                                gestureOutput(trace.key, gesture, releaseAction, if (gesture == Gesture.Tap) "tap" else if (gesture == Gesture.Cancel) "error" else "gesture", gesture == Gesture.Tap && trace.key % 100 == 13)
                            }
                        }
                    }
                    // Every release reports a click, including ones that produced no output.
                    performClick()
                }
            }
        }
        invalidate()
        return true
    }

}
