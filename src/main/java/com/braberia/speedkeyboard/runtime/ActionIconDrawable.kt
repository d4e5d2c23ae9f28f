/*
 * Draws a small line icon, chosen by an integer id, in one color onto any bounds. The draw method
 * scales a 24x24 design grid to the current bounds and picks the id's shape from a single when
 * branch; ids not listed there fall back to a default box-and-stroke glyph. Every shape is built
 * from a few private helpers for polylines, rounded boxes, circles and centered text, plus direct
 * arcs. All of them draw with one shared Paint, so alpha and color filter changes reach every
 * shape at once.
 */
package com.braberia.speedkeyboard.runtime

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import kotlin.math.cos
import kotlin.math.sin

/**
 * The id picks the shape in draw and is never changed afterwards; color is only used to set up the
 * paint.
 */
internal class ActionIconDrawable(
    private val id: Int,
    color: Int,
) : Drawable() {
    /**
     * One Paint serves for lines, boxes, circles, arcs and text. Its width and caps are in grid
     * units, so they scale with the bounds. drawText switches it to fill for a moment and then
     * back to stroke.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = 1.7f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun draw(canvas: Canvas) {
        // The save count is kept so that restoreToCount at the end undoes exactly this translate
        // and scale. Without it the caller's canvas would stay scaled.
        val save = canvas.save()
        // Icons are drawn on a 24x24 grid scaled to the bounds.
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // For example, 48x48 bounds give a scale of 2, so a grid point (12,12) lands at (24,24)
        // from the bounds' corner and the 1.7 stroke draws 3.4 px wide. Bounds that are not square
        // scale x and y unequally, which stretches circles and strokes.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        when (id) {
            -6 -> drawLine(canvas, 5f, 12f, 10f, 17f, 19f, 7f)
            -5 -> {
                drawLine(canvas, 6f, 9f, 12f, 15f, 18f, 9f)
            }
            -4 -> drawLine(canvas, 5f, 5f, 19f, 19f).also { drawLine(canvas, 19f, 5f, 5f, 19f) }
            -3 -> {
                drawLine(canvas, 4f, 21f, 20f, 21f)
                drawLine(canvas, 12f, 3f, 12f, 17f)
                drawLine(canvas, 7f, 12f, 12f, 17f, 17f, 12f)
            }
            -2 -> {
                drawLine(canvas, 4f, 3f, 20f, 3f)
                drawLine(canvas, 12f, 7f, 12f, 21f)
                drawLine(canvas, 7f, 12f, 12f, 7f, 17f, 12f)
            }
            // Each .also block only runs its extra strokes after the first call. It adds them to
            // the same icon and does nothing with the Unit result.
            0 -> drawLine(canvas, 4f, 5f, 20f, 5f).also { drawLine(canvas, 6f, 11f, 12f, 17f, 18f, 11f) }
            1 -> {
                drawLine(canvas, 3f, 5f, 10f, 5f, 12f, 7f, 14f, 5f, 21f, 5f, 21f, 19f, 14f, 19f, 12f, 21f, 10f, 19f, 3f, 19f, 3f, 5f)
                drawLine(canvas, 12f, 7f, 12f, 21f)
            }
            2 -> {
                // The keyboard outline is drawn first. The two short polylines after it reach the
                // grid edges at y 0 and 24.
                drawKeyboard(canvas)
                drawLine(canvas, 3f, 2f, 8f, 2f, 6f, 0f)
                drawLine(canvas, 21f, 22f, 16f, 22f, 18f, 24f)
            }
            3 -> drawText(canvas, "EN")
            4 -> drawText(canvas, "FR")
            5 -> {
                drawBox(canvas, 5f, 10f, 19f, 21f)
                // Android measures arc angles clockwise from the positive x axis, so starting at
                // 180 and sweeping 180 traces the top half of the 8..16 by 2..16 oval.
                canvas.drawArc(8f, 2f, 16f, 16f, 180f, 180f, false, strokePaint)
                drawCircle(canvas, 12f, 15f, 1f)
            }
            6 -> drawBox(canvas, 3f, 3f, 21f, 21f).also { drawLine(canvas, 7f, 12f, 11f, 16f, 18f, 8f) }
            7 -> drawBox(canvas, 8f, 7f, 21f, 21f).also { drawLine(canvas, 16f, 4f, 16f, 2f, 3f, 2f, 3f, 16f, 5f, 16f) }
            8 -> {
                drawCircle(canvas, 5f, 18f, 3f)
                drawCircle(canvas, 19f, 18f, 3f)
                drawLine(canvas, 7f, 16f, 19f, 3f)
                drawLine(canvas, 17f, 16f, 5f, 3f)
            }
            9 -> {
                drawBox(canvas, 5f, 5f, 20f, 22f)
                drawBox(canvas, 9f, 2f, 16f, 7f)
                drawLine(canvas, 9f, 12f, 16f, 12f)
                drawLine(canvas, 9f, 16f, 16f, 16f)
            }
            10 -> {
                drawCircle(canvas, 12f, 12f, 6f)
                drawCircle(canvas, 12f, 12f, 2f)
                // Eight rays at steps of pi/4 each run from radius 7 to radius 10 around (12,12).
                // For example, i = 2 gives angle pi/2 and a segment from (12,19) to (12,22).
                for (i in 0 until 8) {
                    val angle = Math.PI * i / 4.0
                    drawLine(canvas, (12 + cos(angle) * 7).toFloat(), (12 + sin(angle) * 7).toFloat(), (12 + cos(angle) * 10).toFloat(), (12 + sin(angle) * 10).toFloat())
                }
            }
            11 -> {
                drawBox(canvas, 9f, 2f, 15f, 15f)
                // A start of 0 with a sweep of 180 traces the lower half of this oval, below the
                // box.
                canvas.drawArc(6f, 7f, 18f, 19f, 0f, 180f, false, strokePaint)
                drawLine(canvas, 12f, 19f, 12f, 22f)
                drawLine(canvas, 8f, 22f, 16f, 22f)
            }
            12 -> drawBox(canvas, 2f, 3f, 22f, 17f).also { drawLine(canvas, 5f, 17f, 5f, 22f, 11f, 17f); drawLine(canvas, 6f, 8f, 18f, 8f); drawLine(canvas, 6f, 12f, 14f, 12f) }
            13 -> drawLine(canvas, 14f, 2f, 5f, 14f, 11f, 14f, 9f, 22f, 20f, 9f, 13f, 9f, 14f, 2f)
            14 -> {
                drawLine(canvas, 8f, 3f, 3f, 8f, 8f, 13f).also { drawLine(canvas, 3f, 8f, 15f, 8f) }
                canvas.drawArc(10f, 8f, 22f, 20f, -90f, 180f, false, strokePaint)
                drawLine(canvas, 16f, 20f, 10f, 20f)
            }
            15 -> {
                drawLine(canvas, 16f, 3f, 21f, 8f, 16f, 13f).also { drawLine(canvas, 21f, 8f, 9f, 8f) }
                canvas.drawArc(2f, 8f, 14f, 20f, 90f, 180f, false, strokePaint)
                drawLine(canvas, 8f, 20f, 14f, 20f)
            }
            16 -> drawBox(canvas, 3f, 3f, 17f, 20f).also { drawBox(canvas, 7f, 1f, 13f, 5f); drawCircle(canvas, 17f, 17f, 6f); drawLine(canvas, 17f, 13f, 17f, 17f, 20f, 18f) }
            17 -> drawLine(canvas, 8f, 5f, 2f, 12f, 8f, 19f).also { drawLine(canvas, 16f, 5f, 22f, 12f, 16f, 19f); drawLine(canvas, 14f, 3f, 10f, 21f) }
            18 -> drawCircle(canvas, 9f, 7f, 4f).also { canvas.drawArc(2f, 13f, 16f, 25f, 180f, 180f, false, strokePaint); drawCircle(canvas, 19f, 8f, 2f); canvas.drawArc(16f, 13f, 24f, 23f, 180f, 150f, false, strokePaint) }
            19 -> drawCircle(canvas, 12f, 12f, 10f).also { drawCircle(canvas, 8f, 9f, .7f); drawCircle(canvas, 16f, 9f, .7f); canvas.drawArc(6f, 9f, 18f, 18f, 20f, 140f, false, strokePaint) }
            20 -> drawText(canvas, "#±", 12f)
            // The circle here comes out as an outline only because drawText resets the paint to
            // STROKE after drawing the text.
            21 -> drawText(canvas, "Aa", 10f).also { drawCircle(canvas, 12f, 12f, 10f) }
            22 -> {
                drawLine(canvas, 5f, 3f, 5f, 21f)
                drawLine(canvas, 2f, 3f, 8f, 3f)
                drawLine(canvas, 2f, 21f, 8f, 21f)
                drawLine(canvas, 19f, 3f, 19f, 21f)
                drawLine(canvas, 16f, 3f, 22f, 3f)
                drawLine(canvas, 16f, 21f, 22f, 21f)
                drawLine(canvas, 9f, 12f, 15f, 12f)
            }
            23 -> {
                drawBox(canvas, 8f, 7f, 21f, 21f)
                drawLine(canvas, 16f, 4f, 16f, 2f, 3f, 2f, 3f, 16f, 5f, 16f)
                drawLine(canvas, 11f, 14f, 18f, 14f)
                drawLine(canvas, 14.5f, 10.5f, 14.5f, 17.5f)
            }
            24 -> drawAiWrite(canvas)
            25 -> {
                drawLine(canvas, 4f, 6f, 20f, 6f)
                drawLine(canvas, 4f, 18f, 20f, 18f)
                drawLine(canvas, 2f, 12f, 22f, 12f)
                drawLine(canvas, 6f, 9f, 2f, 12f, 6f, 15f)
                drawLine(canvas, 18f, 9f, 22f, 12f, 18f, 15f)
            }
            26 -> drawLine(canvas, 9f, 4f, 22f, 4f, 22f, 20f, 9f, 20f, 2f, 12f, 9f, 4f)
                .also { drawLine(canvas, 12f, 8f, 18f, 16f); drawLine(canvas, 18f, 8f, 12f, 16f) }
            27 -> {
                drawCircle(canvas, 12f, 12f, 9f)
                drawLine(canvas, 12f, 6f, 12f, 12f, 17f, 15f)
                drawLine(canvas, 3f, 2f, 3f, 8f, 8f, 8f)
            }
            28 -> drawBox(canvas, 2f, 2f, 21f, 17f).also { drawLine(canvas, 5f, 17f, 5f, 22f, 11f, 17f); drawLine(canvas, 8f, 9f, 16f, 9f); drawLine(canvas, 12f, 5f, 12f, 13f) }
            29 -> drawText(canvas, "A", 10f).also { drawLine(canvas, 3f, 3f, 20f, 3f, 17f, 1f); drawLine(canvas, 21f, 21f, 4f, 21f, 7f, 23f) }
            30 -> drawText(canvas, "123", 9f).also { drawBox(canvas, 2f, 3f, 22f, 21f) }
            32 -> drawBox(canvas, 4f, 2f, 20f, 22f).also {
                drawBox(canvas, 7f, 5f, 17f, 9f)
                // Six 1.4-unit squares sit on a grid of two rows (y 13 and 17) and three columns
                // (x 8, 12, 16).
                for (y in listOf(13f, 17f)) {
                    for (x in listOf(8f, 12f, 16f)) {
                        drawBox(canvas, x - .7f, y - .7f, x + .7f, y + .7f)
                    }
                }
            }
            33 -> {
                drawBox(canvas, 3f, 5f, 21f, 22f)
                drawLine(canvas, 3f, 10f, 21f, 10f)
                drawLine(canvas, 8f, 2f, 8f, 7f)
                drawLine(canvas, 16f, 2f, 16f, 7f)
                for (y in listOf(14f, 18f)) {
                    for (x in listOf(7f, 12f, 17f)) {
                        // A segment only 0.25 long with round caps shows up as a dot about one
                        // stroke width across.
                        drawLine(canvas, x, y, x + 0.25f, y)
                    }
                }
            }
            34 -> {
                drawLine(canvas, 7f, 6f, 17f, 6f, 21f, 9f, 23f, 18f, 20f, 21f, 15f, 16f, 9f, 16f, 4f, 21f, 1f, 18f, 3f, 9f, 7f, 6f)
                drawLine(canvas, 5f, 11f, 11f, 11f)
                drawLine(canvas, 8f, 8f, 8f, 14f)
                drawCircle(canvas, 17f, 10f, 1.2f)
                drawCircle(canvas, 20f, 13f, 1.2f)
            }
            35 -> {
                drawLine(canvas, 4f, 17f, 6f, 14f, 6f, 9f).also { canvas.drawArc(6f, 3f, 18f, 15f, 180f, 180f, false, strokePaint) }
                drawLine(canvas, 18f, 9f, 18f, 14f, 20f, 17f, 4f, 17f)
                drawLine(canvas, 12f, 1f, 12f, 3f)
                canvas.drawArc(9f, 17f, 15f, 23f, 0f, 180f, false, strokePaint)
            }
            // Ids 31 and 36 to 38, like any other id not listed, reach the else branch below.
            39 -> drawText(canvas, "é", 16f)
            else -> drawBox(canvas, 3f, 3f, 21f, 21f).also { drawLine(canvas, 7f, 16f, 17f, 6f); drawLine(canvas, 7f, 16f, 6f, 19f, 9f, 18f) }
        }
        canvas.restoreToCount(save)
    }

    private fun drawAiWrite(canvas: Canvas) {
        // The shared paint is passed on, so this icon gets the same color, alpha and filter as the
        // others.
        AiWriteIcon.draw(canvas, 12f, 12f, 12f, strokePaint)
    }

    /**
     * The arguments are read as flat x,y pairs. The first pair starts the path and each later pair
     * adds a straight segment, so 5,12,10,17,19,7 draws two joined segments.
     */
    private fun drawLine(canvas: Canvas, vararg xy: Float) {
        val path = Path().apply {
            moveTo(xy[0], xy[1])
            var i = 2
            while (i < xy.size) {
                lineTo(xy[i], xy[i + 1])
                i += 2
            }
        }
        canvas.drawPath(path, strokePaint)
    }

    /**
     * Every box gets corners rounded by 1.5 grid units.
     */
    private fun drawBox(canvas: Canvas, l: Float, t: Float, r: Float, b: Float) = canvas.drawRoundRect(l, t, r, b, 1.5f, 1.5f, strokePaint)

    private fun drawCircle(canvas: Canvas, x: Float, y: Float, r: Float) = canvas.drawCircle(x, y, r, strokePaint)

    private fun drawText(canvas: Canvas, text: String, size: Float = 10f) {
        // The paint has to switch to FILL for the glyphs to come out solid. The size, bold
        // typeface and centering it sets here stay on the paint afterwards, but stroke drawing
        // does not use them.
        strokePaint.style = Paint.Style.FILL
        strokePaint.textSize = size
        strokePaint.typeface = Typeface.DEFAULT_BOLD
        strokePaint.textAlign = Paint.Align.CENTER
        // The text is centered on x = 12 with its baseline at y = 15.5 in grid units, for every
        // string and size.
        canvas.drawText(text, 12f, 15.5f, strokePaint)
        strokePaint.style = Paint.Style.STROKE
    }

    private fun drawKeyboard(canvas: Canvas) {
        drawBox(canvas, 2f, 5f, 22f, 19f)
        // Two rows of four round-capped dots are drawn inside the outline, with a longer stroke
        // below them.
        for (y in listOf(9f, 12f)) {
            for (x in listOf(6f, 10f, 14f, 18f)) {
                drawLine(canvas, x, y, x + 0.2f, y)
            }
        }
        drawLine(canvas, 7f, 16f, 17f, 16f)
    }

    override fun setAlpha(alpha: Int) {
        // This alpha replaces the alpha of the color given at construction, for every part of the
        // icon.
        strokePaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        strokePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
