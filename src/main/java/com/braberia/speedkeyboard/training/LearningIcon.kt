/*
 * Draws one of five fixed line icons as a custom View, stroking every shape with one shared Paint.
 * The constructor fixes the shape through Kind and the stroke colour. onDraw saves the canvas,
 * scales a 24-unit design grid to the view's width and height, draws the shapes for the chosen
 * kind, then restores the saved state so the scale does not carry over to later drawing. The icon
 * is hidden from accessibility services.
 */
package com.braberia.speedkeyboard.training

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

internal class LearningIcon(
    context: Context,
    private val kind: Kind,
    color: Int,
) : View(context) {
    enum class Kind {
        BOOK,
        PRACTICE,
        GAMES,
        SETTINGS,
        PROGRESS,
    }

    /**
     * Stroke-only with round caps and joins; the 1.7 width is in grid units, so it grows or
     * shrinks with the canvas scale.
     */
    private val paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = 1.7f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

    init {
        // Screen readers skip this view, so any spoken label has to come from the surrounding
        // views.
        importantForAccessibility =
            IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val save = canvas.save()
        // Icons are drawn on a 24x24 grid scaled to the view size.
        canvas.scale(width / 24f, height / 24f)
        when (kind) {
            Kind.BOOK ->
                Path().apply {
                    moveTo(12f, 6f)
                    cubicTo(9f, 3f, 5f, 3f, 2f, 5f)
                    lineTo(2f, 20f)
                    cubicTo(5f, 18f, 9f, 18f, 12f, 21f)
                    cubicTo(15f, 18f, 19f, 18f, 22f, 20f)
                    lineTo(22f, 5f)
                    cubicTo(19f, 3f, 15f, 3f, 12f, 6f)
                    // The last segment draws the spine down the middle, where the left and right
                    // page curves meet.
                    lineTo(12f, 21f)
                }.also { canvas.drawPath(it, paint) }
            Kind.PRACTICE -> {
                canvas.drawRoundRect(1f, 2f, 23f, 22f, 3f, 3f, paint)
                // Nine 2x2 keys: x starts at 5 + 5*col and y at 5 + 4*row, so the last key spans x
                // 15..17 and y 13..15.
                repeat(3) { row -> repeat(3) { col -> canvas.drawRect(5f + col * 5f, 5f + row * 4f, 7f + col * 5f, 7f + row * 4f, paint) } }
                canvas.drawLine(6f, 18f, 18f, 18f, paint)
            }
            Kind.GAMES -> {
                Path().apply {
                    moveTo(7f, 6f)
                    lineTo(17f, 6f)
                    cubicTo(21f, 6f, 24f, 18f, 20f, 20f)
                    cubicTo(18f, 21f, 16f, 17f, 15f, 16f)
                    lineTo(9f, 16f)
                    cubicTo(8f, 17f, 6f, 21f, 4f, 20f)
                    cubicTo(0f, 18f, 3f, 6f, 7f, 6f)
                }.also { canvas.drawPath(it, paint) }
                canvas.drawLine(5f, 11f, 11f, 11f, paint)
                canvas.drawLine(8f, 8f, 8f, 14f, paint)
                canvas.drawCircle(17f, 10f, .6f, paint)
                canvas.drawCircle(19f, 13f, .6f, paint)
            }
            Kind.SETTINGS -> {
                canvas.drawCircle(12f, 12f, 7f, paint)
                canvas.drawCircle(12f, 12f, 2.5f, paint)
                repeat(8) {
                    // Each tick is drawn at the top and rotated about the centre in 45-degree
                    // steps, giving eight spokes; restoring after each one stops the rotations
                    // from adding up.
                    val before = canvas.save()
                    canvas.rotate(it * 45f, 12f, 12f)
                    canvas.drawLine(12f, 2f, 12f, 5f, paint)
                    canvas.restoreToCount(before)
                }
            }
            Kind.PROGRESS -> {
                // The three bars share a baseline at 21 and rise to 14, 9 and 3.
                canvas.drawRect(3f, 14f, 7f, 21f, paint)
                canvas.drawRect(10f, 9f, 14f, 21f, paint)
                canvas.drawRect(17f, 3f, 21f, 21f, paint)
            }
        }
        canvas.restoreToCount(save)
    }
}
