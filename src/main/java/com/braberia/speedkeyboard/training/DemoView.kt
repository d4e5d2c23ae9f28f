/*
 * Draws an animated gesture demo over a 4×4 grid of squares, tracing each path up to a progress
 * fraction with a dot at its tip. A main-thread runnable recomputes progress from elapsed uptime
 * and reposts itself every 32 ms until paused is set. toggle, replay and stop change paused and
 * the handler queue. With reducedMotion the view starts paused with the paths fully drawn.
 */
package com.braberia.speedkeyboard.training

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View

internal class DemoView(
    context: Context,
    private val paths: List<List<PointF>>,
    reducedMotion: Boolean,
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val handler = Handler(Looper.getMainLooper())
    private var paused = reducedMotion
    private var start = SystemClock.uptimeMillis()
    private var progress = if (reducedMotion) 1f else 0f
    private val frame =
        object : Runnable {
            override fun run() {
                if (!paused) {
                    // One cycle lasts 2400 ms, but progress reaches 1 at 1800 ms. onDraw clamps
                    // it, so the full paths stay on screen for the last 600 ms (for example, 2100
                    // ms gives 1.17, drawn as 1).
                    progress = ((SystemClock.uptimeMillis() - start) % 2400) / 1800f
                    invalidate()
                    handler.postDelayed(this, 32)
                }
            }
        }

    init {
        contentDescription = frLabel("Gesture path demonstration. Pause and replay controls follow.")
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        if (!paused) handler.post(frame)
    }

    fun toggle() {
        paused = !paused
        if (!paused) {
            // Back-dates start so the animation resumes where it stopped. For example, progress
            // 0.5 puts start 900 ms in the past.
            start = SystemClock.uptimeMillis() - (progress * 1800).toLong()
            handler.post(frame)
        }
    }

    fun replay() {
        start = SystemClock.uptimeMillis()
        progress = 0f
        paused = false
        // Removes a pending frame first, so two runnable chains never run at once.
        handler.removeCallbacks(frame)
        handler.post(frame)
    }

    fun stop() {
        paused = true
        handler.removeCallbacks(frame)
    }

    override fun onDetachedFromWindow() {
        // Stopping removes the queued frame, so the handler no longer reposts it for a detached
        // view.
        stop()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(232, 239, 249))
        // Each cell is a 4.5th of the view. Squares and path points are shifted by a quarter cell,
        // leaving a quarter-cell margin on each side of the four squares.
        val sx = width / 4.5f
        val sy = height / 4.5f
        paint.strokeWidth = 2f
        paint.style = Paint.Style.STROKE
        paint.color = Color.rgb(160, 175, 195)
        repeat(4) { y -> repeat(4) { x -> canvas.drawRect((x + .25f) * sx, (y + .25f) * sy, (x + 1.25f) * sx, (y + 1.25f) * sy, paint) } }
        paths.forEachIndexed { index, path ->
            val p = progress.coerceIn(0f, 1f) * (path.size - 1)
            val whole = p.toInt()
            val fraction = p - whole
            val output = Path()
            output.moveTo((path.first().x + .25f) * sx, (path.first().y + .25f) * sy)
            for (i in 1..whole.coerceAtMost(path.lastIndex)) output.lineTo((path[i].x + .25f) * sx, (path[i].y + .25f) * sy)
            // At progress 1, whole equals lastIndex, so a and b are both the last point and the
            // tip sits on it.
            val a = path[whole.coerceAtMost(path.lastIndex)]
            val b = path[(whole + 1).coerceAtMost(path.lastIndex)]
            val x = a.x + (b.x - a.x) * fraction
            val y = a.y + (b.y - a.y) * fraction
            output.lineTo((x + .25f) * sx, (y + .25f) * sy)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 8f
            // The first path is drawn in blue and every later one in green.
            paint.color = if (index == 0) Color.rgb(0, 68, 170) else Color.rgb(0, 130, 100)
            canvas.drawPath(output, paint)
            paint.style = Paint.Style.FILL
            paint.color = Color.rgb(255, 204, 0)
            canvas.drawCircle((x + .25f) * sx, (y + .25f) * sy, 14f, paint)
        }
    }
}
