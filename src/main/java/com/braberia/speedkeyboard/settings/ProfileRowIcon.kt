/*
 * Draws a small decorative line icon in a 24×24 unit grid scaled to the view's size. Kind "delete"
 * draws a bin with a lid and two inner bars; any other kind draws a rounded square with an
 * L-shaped corner behind it. The view is hidden from accessibility, so it adds nothing to what is
 * read aloud.
 */
package com.braberia.speedkeyboard.settings

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

private class ProfileRowIcon(c: Context, private val kind: String, color: Int) : View(c) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = 1.7f
    }
    init { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        // The stroke width scales too: on a 48px view one unit is 2px, so the 1.7 stroke draws
        // about 3.4px wide.
        canvas.scale(width / 24f, height / 24f)
        if (kind == "delete") {
            canvas.drawLine(4f, 6f, 20f, 6f, paint)
            canvas.drawRect(9f, 3f, 15f, 6f, paint)
            canvas.drawRect(6f, 6f, 18f, 21f, paint)
            canvas.drawLine(10f, 9f, 10f, 18f, paint)
            canvas.drawLine(14f, 9f, 14f, 18f, paint)
        } else {
            canvas.drawRoundRect(8f, 7f, 21f, 21f, 2f, 2f, paint)
            canvas.drawLine(4f, 17f, 4f, 3f, paint)
            canvas.drawLine(4f, 3f, 17f, 3f, paint)
        }
        canvas.restore()
    }
}
