/*
 * Draws the spanned text as a rounded badge inside a line of text, with colours picked from the
 * game number. getSize reserves a fixed width and, when it is given font metrics, raises the line
 * so the badge fits. draw calls getSize again for the same width, then centres the text in bold
 * inside the badge.
 */
package com.braberia.speedkeyboard.training

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.style.ReplacementSpan

internal class GameBadgeSpan(context: Context, private val game: Int) : ReplacementSpan() {
    private val density = context.resources.displayMetrics.density
    /**
     * Games 2 and 3 share one palette, and any number not listed falls back to the blue default.
     */
    private val fill = when (game) {
        2, 3 -> Color.rgb(231, 243, 239)
        4 -> Color.rgb(255, 240, 217)
        5 -> Color.rgb(239, 234, 253)
        else -> Color.rgb(232, 239, 254)
    }
    private val ink = when (game) {
        2, 3 -> Color.rgb(33, 112, 91)
        4 -> Color.rgb(153, 105, 31)
        5 -> Color.rgb(117, 97, 176)
        else -> Color.rgb(49, 95, 197)
    }

    override fun getSize(
        paint: Paint, text: CharSequence, start: Int, end: Int,
        fontMetrics: Paint.FontMetricsInt?,
    ): Int {
        // Reserves 39dp above and 5dp below the baseline. The badge drawn spans 36dp above to 2dp
        // below, which leaves a margin.
        fontMetrics?.apply {
            ascent = (-39 * density).toInt()
            top = ascent
            descent = (5 * density).toInt()
            bottom = descent
        }
        return ((if (game == 5) 54 else 43) * density).toInt()
    }

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float,
        top: Int, y: Int, bottom: Int, paint: Paint,
    ) {
        // Works on a copy so the colour, size and alignment changes do not leak into the paint
        // used for the rest of the text.
        val p = Paint(paint)
        val width = getSize(paint, text, start, end, null).toFloat()
        val rect = RectF(x, y - 36 * density, x + width, y + 2 * density)
        p.color = fill
        canvas.drawRoundRect(rect, 10 * density, 10 * density, p)
        p.color = ink
        p.textSize = 21 * density
        p.typeface = Typeface.DEFAULT_BOLD
        p.textAlign = Paint.Align.CENTER
        canvas.drawText(text.subSequence(start, end).toString(), rect.centerX(),
            rect.centerY() - (p.ascent() + p.descent()) / 2f, p)
    }
}
