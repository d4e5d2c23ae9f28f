/*
 * Draws a pill-shaped switch track, sized by the given width and height. It is blue when the
 * drawable state includes checked and grey otherwise. Every state change invalidates the drawable,
 * and draw picks the color from the current state.
 */
package com.braberia.speedkeyboard.ai

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class ChatHistorySwitchTrack(
    private val width: Int,
    private val height: Int
) : Drawable() {
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Alpha is kept apart from the paint because setting pen.color in draw also resets the paint's
     * alpha. It is reapplied right after the color.
     */
    private var drawableAlpha = 255

    override fun getIntrinsicWidth(): Int = width

    override fun getIntrinsicHeight(): Int = height

    override fun isStateful(): Boolean = true

    override fun onStateChange(stateSet: IntArray): Boolean {
        invalidateSelf()
        return true
    }

    override fun draw(canvas: Canvas) {
        pen.color = if (state.contains(android.R.attr.state_checked)) {
            Color.rgb(29, 88, 218)
        } else {
            Color.rgb(145, 158, 178)
        }
        pen.alpha = drawableAlpha
        // A radius of half the height gives fully rounded ends. For example, a 20 px tall track
        // gets a radius of 10.
        val radius = bounds.height().toFloat() / 2f
        canvas.drawRoundRect(
            bounds.left.toFloat(),
            bounds.top.toFloat(),
            bounds.right.toFloat(),
            bounds.bottom.toFloat(),
            radius,
            radius,
            pen
        )
    }

    override fun setAlpha(alpha: Int) {
        drawableAlpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(filter: ColorFilter?) {
        pen.colorFilter = filter
        invalidateSelf()
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
