/*
 * Draws small stroked line icons for a chat toolbar as a Drawable, with one of five shapes chosen
 * by the kind given at construction. The pen colour follows the enabled state through a colour
 * state list: a fixed grey when disabled and the given colour otherwise. That colour's alpha is
 * then scaled by the alpha last set. Drawing maps a 20 by 20 grid onto the bounds, so shapes
 * stretch when the bounds are not square.
 */
package com.braberia.speedkeyboard.ai

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class ChatToolbarIcon(
    private val kind: Kind,
    private val size: Int,
    private val color: Int = Color.rgb(0, 68, 170),
) : Drawable() {

    enum class Kind {
        HISTORY, NEW_CHAT, CONTEXT, BACK, CLOSE
    }

    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.7f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Kept apart from the pen's alpha because assigning pen.color replaces the alpha, so this
     * stored value is reapplied after each colour change.
     */
    private var iconAlpha = 255

    private val colors = ColorStateList(
        arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
        intArrayOf(Color.rgb(135, 150, 170), color),
    )

    override fun getIntrinsicWidth(): Int = size

    override fun getIntrinsicHeight(): Int = size

    override fun isStateful(): Boolean = true

    override fun onStateChange(state: IntArray): Boolean {
        pen.color = colors.getColorForState(state, colors.defaultColor)
        // Scales the state colour's alpha rather than replacing it. For example, a colour alpha of
        // 255 with iconAlpha 128 gives 255 * 128 / 255 = 128.
        pen.alpha = pen.alpha * iconAlpha / 255
        invalidateSelf()
        return true
    }

    override fun draw(canvas: Canvas) {
        // Recomputed here as well because setAlpha writes the raw alpha to the pen, so the state
        // colour and the scaled alpha must be restored before each draw.
        pen.color = colors.getColorForState(state, colors.defaultColor)
        pen.alpha = pen.alpha * iconAlpha / 255

        // Icons are drawn on a 20x20 grid scaled to the bounds
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Stroke width is also in grid units. With 40 px bounds the scale is 2, so the 1.7 stroke
        // becomes 3.4 px.
        canvas.scale(bounds.width() / 20f, bounds.height() / 20f)
        
        when (kind) {
            Kind.HISTORY -> {
                canvas.drawCircle(10f, 10f, 8f, pen)
                canvas.drawLine(10f, 5f, 10f, 10f, pen)
                canvas.drawLine(10f, 10f, 14f, 12f, pen)
            }
            Kind.NEW_CHAT -> {
                canvas.drawLine(10f, 2f, 10f, 18f, pen)
                canvas.drawLine(2f, 10f, 18f, 10f, pen)
            }
            Kind.CONTEXT -> {
                val page = Path().apply {
                    moveTo(5f, 2f)
                    lineTo(12f, 2f)
                    lineTo(17f, 7f)
                    lineTo(17f, 18f)
                    lineTo(5f, 18f)
                    close()
                }
                canvas.drawPath(page, pen)
                canvas.drawLine(12f, 2f, 12f, 7f, pen)
                canvas.drawLine(12f, 7f, 17f, 7f, pen)
                canvas.drawLine(8f, 10f, 14f, 10f, pen)
                canvas.drawLine(8f, 13f, 14f, 13f, pen)
                canvas.drawLine(2f, 5f, 2f, 16f, pen)
            }
            Kind.BACK -> {
                canvas.drawLine(3f, 10f, 18f, 10f, pen)
                canvas.drawLine(3f, 10f, 9f, 4f, pen)
                canvas.drawLine(3f, 10f, 9f, 16f, pen)
            }
            Kind.CLOSE -> {
                canvas.drawLine(4f, 4f, 16f, 16f, pen)
                canvas.drawLine(4f, 16f, 16f, 4f, pen)
            }
        }
        // Restores the canvas so the translate and scale do not affect whatever the caller draws
        // next.
        canvas.restoreToCount(save)
    }

    override fun setAlpha(alpha: Int) {
        iconAlpha = alpha
        pen.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        pen.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reported as translucent because only the strokes are painted and the rest of the bounds
     * stays clear.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
