package com.braberia.speedkeyboard.training

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.training.GuidedCourse
import com.braberia.speedkeyboard.core.training.TapDemonstration

/**
 * Demonstrates one route's gesture on its key: the finger touches the key and taps, holds,
 * slides, returns or circles. Each replay plays once and holds the finished gesture; with reduced
 * motion the finished gesture is shown at once.
 */
class LearnGestureView(context: Context, private val route: GuidedCourse.Route, private val reducedMotion: Boolean) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    private var start = 0L
    private var progress = 1f
    private var running = false
    private val frame = object : Runnable {
        override fun run() {
            if (!running) return
            progress = ((SystemClock.uptimeMillis() - start) / DURATION.toFloat()).coerceAtMost(1f)
            invalidate()
            if (progress < 1f) postDelayed(this, 32) else running = false
        }
    }

    init {
        contentDescription = route.instruction
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun replay() {
        removeCallbacks(frame)
        if (reducedMotion) { progress = 1f; running = false; invalidate(); return }
        start = SystemClock.uptimeMillis()
        progress = 0f
        running = true
        post(frame)
    }

    fun stop() {
        running = false
        removeCallbacks(frame)
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize((240 * density).toInt(), widthMeasureSpec),
            resolveSize((180 * density).toInt(), heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val size = minOf(width, height) * 0.36f
        // The key the gesture starts on, with its label and a layer badge on the numbers layer.
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        val key = RectF(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2)
        canvas.drawRoundRect(key, 12 * density, 12 * density, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2 * density
        paint.color = Color.rgb(160, 175, 195)
        canvas.drawRoundRect(key, 12 * density, 12 * density, paint)
        paint.style = Paint.Style.FILL
        paint.color = LearnLessonUi.ink
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = size * 0.36f
        canvas.drawText(route.keyLabel.ifBlank { "${route.key + 1}" }, cx, cy + paint.textSize * 0.35f, paint)
        if (route.numeric) {
            paint.textSize = 11 * density
            paint.color = LearnLessonUi.muted
            canvas.drawText("123", cx, key.bottom + 16 * density, paint)
        }
        val p = progress.coerceIn(0f, 1f)
        val finger = 14 * density
        when (val gesture = route.gesture) {
            Gesture.Tap, Gesture.Cancel -> {
                val tap = TapDemonstration.frame(p, reducedMotion)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 3 * density
                paint.color = LearnLessonUi.blue
                paint.alpha = (tap.rippleAlpha * 255).toInt()
                canvas.drawCircle(cx, cy, finger * tap.rippleScale, paint)
                paint.style = Paint.Style.FILL
                paint.color = CUE
                paint.alpha = (tap.contactAlpha * 255).toInt()
                canvas.drawCircle(cx, cy, finger * tap.contactScale, paint)
                paint.alpha = 255
            }
            Gesture.Hold -> {
                // The ring fills while the finger stays down.
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 4 * density
                paint.color = LearnLessonUi.blue
                canvas.drawArc(RectF(cx - finger * 2, cy - finger * 2, cx + finger * 2, cy + finger * 2), -90f, 360f * p, false, paint)
                dot(canvas, cx, cy, finger)
            }
            is Gesture.Drag -> {
                val (ex, ey) = end(gesture.direction, cx, cy, size)
                trail(canvas, listOf(cx to cy, ex to ey), p, finger)
            }
            is Gesture.Return -> {
                val (ex, ey) = end(gesture.direction, cx, cy, size)
                trail(canvas, listOf(cx to cy, ex to ey, cx to cy), p, finger)
            }
            is Gesture.Circle -> {
                val radius = size * 0.45f
                val sign = if (gesture.clockwise) 1 else -1
                val points = (0..36).map { i ->
                    val angle = Math.PI / 2 + sign * i * 2 * Math.PI / 36
                    (cx + (kotlin.math.cos(angle) * radius).toFloat()) to (cy - radius + (kotlin.math.sin(angle) * radius).toFloat())
                }
                trail(canvas, points, p, finger)
            }
        }
    }

    /** The end of a slide: one key width from the centre, diagonals at the same length. */
    private fun end(direction: Direction, cx: Float, cy: Float, size: Float): Pair<Float, Float> {
        val name = direction.name
        val dx = if ('W' in name) -1f else if ('E' in name) 1f else 0f
        val dy = if ('N' in name) -1f else if ('S' in name) 1f else 0f
        val scale = size * 1.05f / kotlin.math.sqrt(dx * dx + dy * dy)
        return (cx + dx * scale) to (cy + dy * scale)
    }

    /** Draws the path travelled so far at progress [p] and the finger at its current point. */
    private fun trail(canvas: Canvas, points: List<Pair<Float, Float>>, p: Float, finger: Float) {
        val position = p * (points.size - 1)
        val whole = position.toInt().coerceAtMost(points.lastIndex)
        val fraction = position - whole
        val a = points[whole]
        val b = points[(whole + 1).coerceAtMost(points.lastIndex)]
        val x = a.first + (b.first - a.first) * fraction
        val y = a.second + (b.second - a.second) * fraction
        val path = Path().apply {
            moveTo(points.first().first, points.first().second)
            for (i in 1..whole) lineTo(points[i].first, points[i].second)
            lineTo(x, y)
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 6 * density
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = LearnLessonUi.blue
        canvas.drawPath(path, paint)
        dot(canvas, x, y, finger)
    }

    private fun dot(canvas: Canvas, x: Float, y: Float, radius: Float) {
        paint.style = Paint.Style.FILL
        paint.color = CUE
        canvas.drawCircle(x, y, radius, paint)
    }

    private companion object {
        const val DURATION = 2400L
        val CUE = Color.rgb(245, 158, 11)
    }
}
