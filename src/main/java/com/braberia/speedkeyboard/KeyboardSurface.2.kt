package com.braberia.speedkeyboard

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.GestureTrace
import com.braberia.speedkeyboard.core.Point
import com.braberia.speedkeyboard.core.SafeDeleteHost
import com.braberia.speedkeyboard.core.SafeDeleteMode
import com.braberia.speedkeyboard.core.SafeDeleteSummary
import com.braberia.speedkeyboard.core.SelectionScrubHost
import com.braberia.speedkeyboard.core.SelectionScrubSummary
import com.braberia.speedkeyboard.core.ShiftIndicatorMode
import com.braberia.speedkeyboard.core.config.AppSettings
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class KeyboardSurface(context: Context) : View(context) {

    var allowPhrasePreview = false
        set(value) {
            // Switching this mode drops any gesture in progress, so it cannot finish under the
            // other mode.
            if (field != value) cancelAll()
            field = value
            invalidate()
        }

    var numeric = false
        set(value) {
            // This always cancels and rebuilds key bounds, even when the value has not changed,
            // because bounds depend on the layout.
            cancelAll()
            field = value
            rebuildBounds(width, height)
            invalidate()
        }

    var onPhraseEdit: ((Int) -> Unit)? = null
    var onPhraseFullPreview: ((Int) -> Unit)? = null
    var onPhraseSlot: ((Int) -> Unit)? = null
    var onPhraseSlotGesture: ((Int) -> Unit)? = null
    var onSettingsChanged: ((AppSettings) -> Unit)? = null

    private var practiceAnimator: ValueAnimator? = null
    private var practiceCue: PracticeCue? = null
    private var practicePhase = 0f

    var privateMode = false
        set(value) {
            if (field != value) cancelAll()
            field = value
            invalidate()
        }

    var remindersDue = false
        set(value) {
            if (field != value) {
                field = value
                invalidate()
                sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            }
        }

    var resolveMacro: ((String) -> String)? = null
    var resolvePhrasePreview: ((Int) -> String)? = null
    var safeDeleteHost: SafeDeleteHost? = null
    internal var safeDeleteSummary: SafeDeleteSummary
    private var scrubPointer: Int? = null
    private var scrubSummary: SelectionScrubSummary? = null
    private var scrubVerticalIntent = false
    var selectionActive = false

    var selectionModeArmed = false
        set(value) {
            if (field != value) {
                field = value
                invalidate()
                sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            }
        }

    var selectionScrubHost: SelectionScrubHost? = null

    var uppercaseLegends = false
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    private val practicePaint: Paint

    var symbols = false
        set(value) {
            val changed = field != value
            field = value
            // The announcement is made only on a real change, but the view is redrawn on every
            // assignment.
            if (changed) announceForAccessibility(
                if (value) "Symbol legends shown; secondary letters unchanged"
                else "Symbol legends hidden; secondary letters unchanged"
            )
            invalidate()
        }

    var shiftIndicatorMode: ShiftIndicatorMode
        set(value) {
            if (field != value) {
                field = value
                invalidate()
                sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            }
        }

    var caseLabel: String
        set(value) {
            field = value
            invalidate()
        }

    var locale: Locale

    private val legendOffsets: List<Pair<Int, Int>>
    internal val bounds: LinkedHashMap<Int, RectF>
    internal val traces: Map<Int, GestureTrace>
    internal val density: Float

    private fun drawPracticeCue(canvas: Canvas, keyColor: Int) {
        val cue = practiceCue ?: return

        // Contrast ratio between two colours, from their relative luminance.
        fun contrast(a: Int, b: Int): Float {
            val x = Color.luminance(a)
            val y = Color.luminance(b)
            // The 0.05 offsets keep the ratio finite when one colour is black. Example: white
            // (1.0) against black (0.0) gives 1.05 / 0.05 = 21.
            return (maxOf(x, y) + 0.05f) / (minOf(x, y) + 0.05f)
        }

        fun line(path: Path, x1: Float, y1: Float, x2: Float, y2: Float) {
            path.moveTo(x1, y1)
            path.lineTo(x2, y2)
        }

        // Two short strokes meeting at (x, y), pointing along the given angle.
        fun arrow(path: Path, x: Float, y: Float, angle: Float) {
            val size = 6 * density
            line(path, x, y, x - cos(angle - 0.6f) * size, y - sin(angle - 0.6f) * size)
            line(path, x, y, x - cos(angle + 0.6f) * size, y - sin(0.6f + angle) * size)
        }

        for ((id, box) in bounds) {
            // Key ids are matched by their last two digits, so the same key index can appear in
            // both layouts; the numeric check picks the layout that is showing.
            if (id % 100 != cue.key || isNumeric(id) != cue.numeric) continue
            val p = practicePaint
            // The paint is shared and the pulse below leaves it in FILL with a changed alpha, so
            // style and alpha are reset for each key.
            p.alpha = 255
            p.style = Paint.Style.STROKE
            p.strokeCap = Paint.Cap.ROUND
            p.strokeJoin = Paint.Join.ROUND
            val inset = 3 * density
            val left = box.left + inset
            val top = box.top + inset
            val right = box.right - inset
            val bottom = box.bottom - inset
            p.color = Color.WHITE
            p.strokeWidth = 5 * density
            // A wide white stroke goes under the narrower blue one, so the outline stays visible
            // on both light and dark keys.
            canvas.drawRoundRect(left, top, right, bottom, 8 * density, 8 * density, p)
            p.color = Color.rgb(43, 93, 195)
            p.strokeWidth = 2 * density
            canvas.drawRoundRect(left, top, right, bottom, 8 * density, 8 * density, p)
            val cx = box.centerX()
            val cy = box.centerY() + box.height() * 0.1f
            val g = cue.gesture
            val darkOrange = Color.rgb(180, 83, 9)
            val lightOrange = Color.rgb(255, 173, 66)
            // Use whichever orange stands out more against the key.
            val cueOrange = if (contrast(darkOrange, keyColor) >= contrast(lightOrange, keyColor)) darkOrange else lightOrange
            // The halo is the opposite of the chosen orange, so the cue keeps an edge against the
            // key either way.
            val halo = if (Color.luminance(cueOrange) > 0.3f) Color.BLACK else Color.WHITE
            val cuePath = Path()
            if (g is Gesture.Circle) {
                val radius = minOf(box.width(), box.height()) * 0.22f
                p.strokeWidth = 3 * density
                cuePath.addArc(
                    cx - radius, cy - radius, cx + radius, cy + radius, -90f,
                    if (g.clockwise) 300f else -300f
                )
                // The arc starts at -90° and sweeps 300°, so it ends at 210° clockwise or -390°
                // counter-clockwise. Adding ±π/2 to that angle turns the arrowhead along the
                // tangent.
                val end = if (g.clockwise) 210f else -390f
                val radians = end * PI.toFloat() / 180f
                arrow(
                    cuePath, cos(radians) * radius + cx, sin(radians) * radius + cy,
                    (if (g.clockwise) PI.toFloat() / 2 else -PI.toFloat() / 2) + radians
                )
            } else if (g !is Gesture.Drag && g !is Gesture.Return) {
                p.color = halo
                p.strokeWidth = 5 * density
                canvas.drawCircle(cx, cy, 7 * density, p)
                p.color = cueOrange
                p.strokeWidth = 3 * density
                canvas.drawCircle(cx, cy, 7 * density, p)
            } else {
                val direction: Direction = if (g is Gesture.Drag) g.direction else (g as Gesture.Return).direction
                val (dx, dy) = legendOffsets[direction.ordinal]
                val x = dx * box.width() * 0.3f + cx
                val y = dy * box.height() * 0.3f + cy
                val angle = atan2(y - cy, x - cx)
                p.strokeWidth = 3 * density
                if (g is Gesture.Return) {
                    // Two parallel strokes, out and back.
                    val ox = -sin(angle) * 4 * density
                    val oy = cos(angle) * 4 * density
                    line(cuePath, cx + ox, cy + oy, x + ox, y + oy)
                    arrow(cuePath, x + ox, y + oy, angle)
                    line(cuePath, x - ox, y - oy, cx - ox, cy - oy)
                    arrow(cuePath, cx - ox, cy - oy, angle + PI.toFloat())
                } else {
                    line(cuePath, cx, cy, x, y)
                    arrow(cuePath, x, y, angle)
                }
            }
            if (g is Gesture.Circle || g is Gesture.Drag || g is Gesture.Return) {
                p.color = halo
                p.strokeWidth = 5 * density
                canvas.drawPath(cuePath, p)
                p.color = cueOrange
                p.strokeWidth = 3 * density
                canvas.drawPath(cuePath, p)
            }
            // The moving dot is drawn only while the animator runs. Otherwise the cue stays
            // static.
            if (practiceAnimator?.isRunning == true) {
                var x = cx
                var y = cy
                if (g is Gesture.Drag || g is Gesture.Return) {
                    val direction: Direction = if (g is Gesture.Drag) g.direction else (g as Gesture.Return).direction
                    val (dx, dy) = legendOffsets[direction.ordinal]
                    // For Return, the distance rises and falls: phase 0.25 gives 0.5, phase 0.5
                    // gives 1, and phase 1 gives 0 again. Drag moves outward in a straight line.
                    val amount = if (g is Gesture.Return) 1f - Math.abs(practicePhase * 2f - 1f) else practicePhase
                    x += dx * box.width() * 0.3f * amount
                    y += dy * box.height() * 0.3f * amount
                } else if (g is Gesture.Circle) {
                    // The dot starts at the top (-90°) and makes one full turn as the phase goes
                    // from 0 to 1.
                    val angle = ((if (g.clockwise) 360f else -360f) * practicePhase + -90f) * PI.toFloat() / 180f
                    val radius = minOf(box.width(), box.height()) * 0.22f
                    x += cos(angle) * radius
                    y += sin(angle) * radius
                }
                p.color = cueOrange
                p.style = Paint.Style.FILL
                // The outer ring fades from alpha 65 to 0 while its radius grows from 10 to 24 dp.
                p.alpha = (65 * (1f - practicePhase)).toInt()
                canvas.drawCircle(x, y, (10 + 14 * practicePhase) * density, p)
                p.alpha = 220
                canvas.drawCircle(x, y, 6 * density, p)
                p.alpha = 255
            }
        }
    }

    private fun cancelScrub() {
        selectionScrubHost?.cancel()
        scrubSummary = null
        invalidate()
    }

    /**
     * The pointer of a scrub in progress takes precedence over the armed state. Null means no
     * status line.
     */
    private fun scrubStatus(): String? =
        if (scrubPointer != null) {
            if (scrubSummary?.active == true) {
                "Cancel \u2191 \u00b7 Selected ${scrubSummary?.selectedGraphemes} \u00b7 release to keep"
            } else {
                "Selection cancelled \u00b7 release without typing"
            }
        } else if (selectionScrubHost?.isArmed == true) {
            "Select text \u00b7 drag Space sideways \u00b7 \u2191 cancel"
        } else {
            null
        }

    private fun sampleScrub(event: MotionEvent, pointer: Int) {
        if (scrubSummary?.active != true) return
        val index = event.findPointerIndex(pointer)
        // A lost pointer or a second finger ends the scrub instead of sampling.
        if (index < 0 || event.pointerCount != 1) { cancelScrub(); return }
        // Historical samples come first, oldest to newest, then the current position, so the trace
        // stays in time order.
        for (i in 0 until event.historySize) {
            sampleScrubPoint(pointer, event, Point(event.getHistoricalX(index, i), event.getHistoricalY(index, i), event.getHistoricalEventTime(i)))
        }
        sampleScrubPoint(pointer, event, Point(event.getX(index), event.getY(index), event.eventTime))
    }

    private fun sampleScrubPoint(pointer: Int, event: MotionEvent, point: Point) {
        if (scrubSummary?.active != true) return
        // A sample outside the view or in the top 28 dp band cancels the scrub.
        if (point.x < 0f || point.x > width || point.y < 28 * density ||
            point.y > height) { cancelScrub(); return }
        traces[pointer]?.sample(point)
        val origin = traces[pointer]?.firstPoint
        // Vertical intent needs at least 12 dp of vertical travel and more than 1.5 times the
        // horizontal travel. Example: 12 dp up and 7 dp sideways gives 12 > 10.5.
        if (origin != null && Math.abs(point.y - origin.y) >= 12 * density &&
            Math.abs(point.y - origin.y) > Math.abs(point.x - origin.x) * 1.5f
        ) {
            scrubVerticalIntent = true
        }
        // Once vertical intent is set, nothing here clears it, so the host stops getting updates
        // and the summary stays at its last value.
        if (!scrubVerticalIntent) scrubSummary = selectionScrubHost?.update(pointer, point, event.pointerCount)
    }

    internal fun cancelSafeDelete() {
        safeDeleteHost?.cancel()
        // The summary becomes CANCELLED rather than null, so later reads see that the delete was
        // abandoned.
        safeDeleteSummary = SafeDeleteSummary(SafeDeleteMode.CANCELLED)
        invalidate()
    }

    private fun sampleSafeDelete(event: MotionEvent, pointer: Int): SafeDeleteSummary? {
        val index = event.findPointerIndex(pointer)
        // A missing pointer or a multi-touch event cancels the delete and returns the CANCELLED
        // summary.
        if (index < 0 || event.pointerCount != 1) {
            cancelSafeDelete()
            return safeDeleteSummary
        }
        for (sample in 0 until event.historySize) {
            val point = Point(event.getHistoricalX(index, sample), event.getHistoricalY(index, sample), event.getHistoricalEventTime(sample))
            traces[pointer]?.sample(point)
            // Results for historical samples are discarded. Only the update for the current point
            // is returned, and it is null when there is no host.
            safeDeleteHost?.update(pointer, point, event.pointerCount)
        }
        val point = Point(event.getX(index), event.getY(index), event.eventTime)
        traces[pointer]?.sample(point)
        return safeDeleteHost?.update(pointer, point, event.pointerCount)
    }

}
