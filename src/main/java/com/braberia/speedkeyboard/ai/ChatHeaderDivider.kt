/*
 * Draws one light horizontal line along the bottom edge of its bounds, for use as a divider. Alpha
 * and color filter are applied to the line's paint and trigger a redraw.
 */
package com.braberia.speedkeyboard.ai

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class ChatHeaderDivider(private val lineWidth: Float) : Drawable() {
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(194, 210, 235)
        strokeWidth = lineWidth
    }

    override fun draw(canvas: Canvas) {
        // The line's y sits half the stroke width above the bottom, so the full stroke lies inside
        // the bounds instead of half of it being clipped.
        canvas.drawLine(
            bounds.left.toFloat(),
            bounds.bottom - lineWidth / 2f,
            bounds.right.toFloat(),
            bounds.bottom - lineWidth / 2f,
            pen
        )
    }

    override fun setAlpha(alpha: Int) {
        pen.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(filter: ColorFilter?) {
        pen.colorFilter = filter
        invalidateSelf()
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
