/*
 * Draws a gear-style settings glyph centred at x,y inside a 24-unit design grid scaled to a box of
 * width 2*radius. The paint's style, width and cap, and the canvas matrix, are restored
 * afterwards, so the caller's paint is left as it was.
 */
package com.braberia.speedkeyboard.runtime

import android.graphics.Canvas
import android.graphics.Paint
import kotlin.math.cos
import kotlin.math.sin

internal object SettingsShortcutIcon {
    fun draw(
        canvas: Canvas,
        x: Float,
        y: Float,
        radius: Float,
        paint: Paint,
    ) {
        val saved = canvas.save()
        val previousStyle = paint.style
        val previousWidth = paint.strokeWidth
        val previousCap = paint.strokeCap
        try {
            canvas.translate(x - radius, y - radius)
            // Scaling by radius/12 maps the 24-unit grid onto 2*radius; for example, radius 24
            // gives scale 2, so the ring of radius 6 draws at 12 pixels.
            canvas.scale(radius / 12f, radius / 12f)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.7f
            paint.strokeCap = Paint.Cap.ROUND
            canvas.drawCircle(12f, 12f, 6f, paint)
            canvas.drawCircle(12f, 12f, 2f, paint)
            // Eight spokes at 45-degree steps run from 7 to 10 units, starting just outside the
            // outer ring at 6.
            for (step in 0 until 8) {
                val angle = step * Math.PI / 4.0
                val sin = sin(angle)
                val cos = cos(angle)
                canvas.drawLine(
                    (12.0 + 7.0 * cos).toFloat(),
                    (12.0 + 7.0 * sin).toFloat(),
                    (12.0 + 10.0 * cos).toFloat(),
                    (12.0 + 10.0 * sin).toFloat(),
                    paint,
                )
            }
        } finally {
            paint.style = previousStyle
            paint.strokeWidth = previousWidth
            paint.strokeCap = previousCap
            canvas.restoreToCount(saved)
        }
    }
}
