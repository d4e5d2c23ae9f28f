/*
 * Draws a stroked paper-plane outline defined on a 24 by 24 grid. The grid is scaled to the
 * smaller side of the bounds and centered. The stroke is white when the drawable state includes
 * enabled and pale blue otherwise. Alpha is stored and applied at draw time, after the color.
 */
package com.braberia.speedkeyboard.ai

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class ChatSendIcon(private val size: Int) : Drawable() {
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The width is in grid units and scales with the canvas. At 48 px the scale is 2, so the
        // drawn stroke is 3.6 px.
        strokeWidth = 1.8f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * A closed outline of the plane plus a separate stroke from its inner corner to the tip.
     */
    private val plane = Path().apply {
        moveTo(21f, 3f)
        lineTo(14f, 21f)
        lineTo(10f, 14f)
        lineTo(3f, 10f)
        close()
        moveTo(10f, 14f)
        lineTo(21f, 3f)
    }
    private var drawableAlpha = 255

    override fun getIntrinsicWidth(): Int = size

    override fun getIntrinsicHeight(): Int = size

    override fun isStateful(): Boolean = true

    override fun onStateChange(stateSet: IntArray): Boolean {
        invalidateSelf()
        return true
    }

    override fun draw(canvas: Canvas) {
        if (bounds.isEmpty) return
        pen.color = if (state.contains(android.R.attr.state_enabled)) {
            Color.WHITE
        } else {
            Color.rgb(175, 200, 235)
        }
        pen.alpha = drawableAlpha
        // For 48x36 bounds, unit is 36, so the scale is 1.5 and x shifts by width/2 - 18 = 6 px
        // from left, centering a 36 px square.
        val unit = minOf(bounds.width(), bounds.height()).toFloat()
        val restoreCount = canvas.save()
        canvas.translate(bounds.exactCenterX() - unit / 2f, bounds.exactCenterY() - unit / 2f)
        canvas.scale(unit / 24f, unit / 24f)
        canvas.drawPath(plane, pen)
        canvas.restoreToCount(restoreCount)
    }

    override fun setAlpha(alpha: Int) {
        // The value is clamped because it is later assigned to the paint alpha, which expects 0 to
        // 255.
        drawableAlpha = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    override fun setColorFilter(filter: ColorFilter?) {
        pen.colorFilter = filter
        invalidateSelf()
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
