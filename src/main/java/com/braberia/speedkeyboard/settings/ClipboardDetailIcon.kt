/*
 * Draws one stroked outline icon chosen by the kind string. Shapes are drawn in a 24-unit grid
 * that is scaled to the drawable's bounds. Pin and Unpin share one shape. Alpha and colour filter
 * both change the single stroke paint.
 */
package com.braberia.speedkeyboard.settings

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** Stroked symbols on a 24-unit grid for the clipboard detail actions; unknown kinds draw the copy symbol. */
internal class ClipboardDetailIcon(private val kind: String, color: Int) : Drawable() {
    /**
     * The stroke width is in grid units, so it scales with the bounds along with the shapes.
     */
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color; style = Paint.Style.STROKE
        strokeWidth = 1.6f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    override fun draw(canvas: Canvas) {
        // The saved count is restored at the end so the translate and scale do not affect later
        // drawing on this canvas.
        val state = canvas.save(); canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // With 48x48 bounds the scale is 2, so grid point (12,12) lands at the centre. Bounds that
        // are not square stretch the icon.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        when (kind) {
            "Edit" -> {
                // A closed pencil outline from the tip at (3,21) up to (21,7) and (17,3). The
                // short line across it at (14,6)-(18,10) marks the end piece.
                val body = Path().apply { moveTo(4f, 16f); lineTo(3f, 21f); lineTo(8f, 20f); lineTo(21f, 7f)
                    lineTo(17f, 3f); close() }
                canvas.drawPath(body, ink); canvas.drawLine(14f, 6f, 18f, 10f, ink)
            }
            "Pin", "Unpin" -> {
                val pin = Path().apply { moveTo(6f, 3f); lineTo(18f, 3f); lineTo(15f, 9f); lineTo(19f, 15f)
                    lineTo(5f, 15f); lineTo(9f, 9f); close() }; canvas.drawPath(pin, ink)
                canvas.drawLine(12f, 15f, 12f, 22f, ink)
            }
            "Delete" -> {
                // A lid line, a handle above it, and the bin body below.
                canvas.drawLine(5f, 6f, 19f, 6f, ink); canvas.drawRect(9f, 3f, 15f, 6f, ink)
                canvas.drawRoundRect(7f, 6f, 17f, 21f, 1f, 1f, ink)
            }
            else -> {
                // A board with a smaller clip overlapping its top edge.
                canvas.drawRoundRect(6f, 5f, 18f, 22f, 2f, 2f, ink); canvas.drawRoundRect(9f, 2f, 15f, 7f, 1f, 1f, ink)
            }
        }
        canvas.restoreToCount(state)
    }
    override fun setAlpha(alpha: Int) { ink.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { ink.colorFilter = colorFilter }
    /**
     * Reports TRANSLUCENT because only strokes are drawn and the rest of the bounds stays
     * transparent.
     */
    @Deprecated("Deprecated in Java") override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
