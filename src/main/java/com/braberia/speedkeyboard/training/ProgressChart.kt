/*
 * Plots practice speeds in words per minute as a line chart, oldest to newest from left to right,
 * scaled so the fastest record reaches the top. The record list is fixed at construction and also
 * builds the description that accessibility services read. onDraw clears to a light background,
 * draws three labelled gridlines, then the connected points and the Earlier and Latest labels.
 */
package com.braberia.speedkeyboard.training

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import com.braberia.speedkeyboard.core.config.PracticeRecord
import java.util.Locale

internal class ProgressChart(
    context: Context,
    private val records: List<PracticeRecord>,
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        contentDescription =
            "Last ${records.size} practice speeds: " +
                records.joinToString { "%.1f".format(it.score.wpm) + " words per minute" }
        importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(245, 248, 255))
        if (records.isEmpty()) return
        val density = resources.displayMetrics.density
        val left = 40f * density
        // Keeps right past left and bottom below top when the view is too small for the margins.
        val right = (width - 16f * density).coerceAtLeast(left + 1f)
        val top = 18f * density
        val bottom = (height - 28f * density).coerceAtLeast(top + 1f)
        // The floor of 1.0 avoids dividing by zero when every record scores 0 words per minute.
        val maximum = records.maxOf { it.score.wpm }.coerceAtLeast(1.0)
        paint.textSize = 10f * resources.displayMetrics.scaledDensity
        paint.typeface = Typeface.DEFAULT
        paint.strokeWidth = density
        repeat(3) { index ->
            val y = top + (bottom - top) * index / 2f
            paint.color = Color.rgb(220, 231, 244)
            canvas.drawLine(left, y, right, y, paint)
            paint.color = Color.rgb(112, 135, 161)
            canvas.drawText(String.format(Locale.getDefault(), "%.0f", maximum * (2 - index) / 2),
                4f * density, y + 4f * density, paint)
        }
        val points = records.mapIndexed { index, record ->
            val x = if (records.size == 1) (left + right) / 2f
            else left + (right - left) * index / (records.size - 1)
            x to (bottom - (bottom - top) * (record.score.wpm / maximum)).toFloat()
        }
        paint.color = Color.rgb(0, 68, 170)
        paint.strokeWidth = 2f * density
        points.zipWithNext().forEach { (first, second) ->
            canvas.drawLine(first.first, first.second, second.first, second.second, paint)
        }
        points.forEach { (x, y) -> canvas.drawCircle(x, y, 3f * density, paint) }
        paint.color = Color.rgb(112, 135, 161)
        paint.textAlign = Paint.Align.LEFT
        canvas.drawText("Earlier", left, height - 7f * density, paint)
        paint.textAlign = Paint.Align.RIGHT
        canvas.drawText("Latest", right, height - 7f * density, paint)
        // Alignment is reset because the shared Paint is reused on the next draw, where the
        // gridline labels expect left alignment.
        paint.textAlign = Paint.Align.LEFT
    }
}
