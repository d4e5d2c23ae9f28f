/*
 * Draws either the shared calendar icon or a stroked clock face on a 24x24 grid scaled to the
 * bounds. Alpha and color filter go to both the paint and the calendar, so either mode shows them.
 */
package com.braberia.speedkeyboard.runtime

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Leading icon of a date or time row: the calendar of the action menu, or a clock face drawn on
 * the same 24x24 grid.
 */
internal class FieldIcon(
    private val date: Boolean,
    private val sizePx: Int,
    color: Int,
) : Drawable() {
    private val calendar = ActionIconDrawable(33, color)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = 1.7f
        strokeCap = Paint.Cap.ROUND
    }

    override fun draw(canvas: Canvas) {
        if (date) {
            // The calendar takes this drawable's bounds on every draw, so it follows any resize.
            calendar.bounds = bounds
            calendar.draw(canvas)
            return
        }
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Maps grid units to pixels. With 48px bounds the factor is 2, so the radius of 9 becomes
        // 18px and the 1.7 stroke becomes 3.4px.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        canvas.drawCircle(12f, 12f, 9f, paint)
        // Hands run from the centre up to (12,7) and down-right to (16,14).
        canvas.drawLine(12f, 7f, 12f, 12f, paint)
        canvas.drawLine(12f, 12f, 16f, 14f, paint)
        // Undoes the translate and scale, leaving the canvas as it was passed in.
        canvas.restoreToCount(save)
    }

    override fun getIntrinsicWidth(): Int = sizePx

    override fun getIntrinsicHeight(): Int = sizePx

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        calendar.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        calendar.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
