/*
 * Shows a list of numbers as a wrapped trail of white rounded tiles joined by arrows, and draws it
 * all itself in onDraw rather than through TextView's text layout. onMeasure works out the tile
 * size, the gaps and the column count from the available width and stores them in fields, and
 * onDraw reads those fields, so drawing depends on a measure pass having run first. The TextView
 * supplies the size, colour and typeface of the numbers, and a content description spells the
 * trail out for screen readers.
 */
package com.braberia.speedkeyboard.runtime

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import com.braberia.speedkeyboard.i18n.InterfaceText

@SuppressLint("ViewConstructor")
internal class MemoryStudySequence(
    context: Context,
    private val sequence: List<Int>,
) : TextView(context) {
    private val density = resources.displayMetrics.density
    private var tile = 0f
    private var gap = 0f
    private var rowGap = 0f
    private var columns = 1

    init {
        tag = "memory-study-sequence"
        // onDraw never calls super, so this arrow-joined string is not painted; the tiles are
        // drawn from sequence directly.
        text = sequence.joinToString("  →  ")
        textSize = 28f
        setTextColor(Color.rgb(40, 90, 197))
        typeface = Typeface.DEFAULT_BOLD
        setPadding(0, (16 * density).toInt(), 0, (16 * density).toInt())
        contentDescription = InterfaceText.format(
            context,
            "Study trail: %s. Read left to right, then the next row.",
            sequence.joinToString(", "),
        )
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec).coerceAtLeast(1)
        val textArea = (width - paddingLeft - paddingRight).coerceAtLeast(1).toFloat()
        // Each tile is at least 54dp and at least 1.85 times the text size in pixels, but never
        // wider than the text area, so one tile always fits.
        tile = maxOf(54 * density, textSize * 1.85f).coerceAtMost(textArea)
        gap = 30 * density
        rowGap = maxOf(26 * density, textSize)
        // Counts how many tiles fit with gaps between them. For example, a 1080px width at density
        // 2.75 with a 77px text size gives a tile of 148.5 and a gap of 82.5, so (1080 + 82.5) /
        // 231 = 5 columns. The range 1..sequence.size throws when the sequence is empty.
        columns = ((textArea + gap) / (tile + gap)).toInt().coerceIn(1, sequence.size)
        val rows = (sequence.size + columns - 1) / columns
        val height = paddingTop + paddingBottom + rows * tile + (rows - 1) * rowGap
        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec),
            resolveSize(height.toInt(), heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        // A copy of the TextView paint, so restyling it for each tile leaves the view's own paint
        // untouched.
        val p = Paint(paint).apply { isAntiAlias = true; textAlign = Paint.Align.CENTER }
        val rows = (sequence.size + columns - 1) / columns
        for (row in 0 until rows) {
            val count = minOf(columns, sequence.size - row * columns)
            val rowWidth = count * tile + (count - 1) * gap
            // Each row, including a shorter last row, is centred horizontally between the
            // paddings.
            val left = paddingLeft + (width - paddingLeft - paddingRight - rowWidth) / 2
            val top = paddingTop + row * (tile + rowGap)
            repeat(count) { col ->
                val x = left + col * (tile + gap)
                p.style = Paint.Style.FILL
                p.color = Color.rgb(203, 216, 232)
                // A light tile drawn 3dp lower sits behind the white face as a shadow.
                canvas.drawRoundRect(x, top + 3 * density, x + tile, top + tile + 3 * density, 12 * density, 12 * density, p)
                p.color = Color.WHITE
                canvas.drawRoundRect(x, top, x + tile, top + tile, 12 * density, 12 * density, p)
                p.style = Paint.Style.STROKE
                p.strokeWidth = density
                p.color = Color.rgb(200, 216, 235)
                canvas.drawRoundRect(x, top, x + tile, top + tile, 12 * density, 12 * density, p)
                p.style = Paint.Style.FILL
                p.color = currentTextColor
                p.textSize = textSize
                p.typeface = typeface
                // Shifting the baseline by half of ascent plus descent centres the glyphs
                // vertically in the tile.
                canvas.drawText(sequence[row * columns + col].toString(), x + tile / 2, top + tile / 2 - (p.ascent() + p.descent()) / 2, p)
                if (col < count - 1) {
                    p.color = Color.rgb(132, 156, 187)
                    p.textSize = 18 * resources.displayMetrics.scaledDensity
                    p.typeface = Typeface.DEFAULT
                    canvas.drawText("→", x + tile + gap / 2, top + tile / 2 - (p.ascent() + p.descent()) / 2, p)
                }
            }
            if (row < rows - 1) {
                p.color = Color.rgb(132, 156, 187)
                p.textSize = 18 * resources.displayMetrics.scaledDensity
                p.typeface = Typeface.DEFAULT
                canvas.drawText("↓", width / 2f, top + tile + rowGap / 2 - (p.ascent() + p.descent()) / 2, p)
            }
        }
    }
}
