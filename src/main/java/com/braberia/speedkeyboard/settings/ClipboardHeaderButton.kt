/*
 * Draws the button's usual background and text first, then a 24dp icon centred on top. The icon is
 * a gear when settings is true and a cross otherwise.
 */
package com.braberia.speedkeyboard.settings

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.widget.Button

/** Header button drawing a settings gear or a close cross, 24dp and centered. */
internal class ClipboardHeaderButton(context: Context, private val settings: Boolean) : Button(context) {
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF123B6F.toInt(); style = Paint.Style.STROKE
        strokeWidth = 1.8f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // At density 3 the icon is 72px, so in a 144px-wide button it is shifted 36px from the
        // left.
        val size = 24f * resources.displayMetrics.density
        val state = canvas.save(); canvas.translate((width - size) / 2f, (height - size) / 2f)
        canvas.scale(size / 24f, size / 24f)
        if (settings) {
            canvas.drawCircle(12f, 12f, 7f, ink); canvas.drawCircle(12f, 12f, 1.8f, ink)
            // Eight spokes run from radius 9.5 in to the ring at radius 7. Each rotation is saved
            // and restored, so turns of 45 degrees do not add up.
            for (angle in 0 until 8) { val turn = canvas.save(); canvas.rotate(45f * angle, 12f, 12f)
                canvas.drawLine(12f, 2.5f, 12f, 5.0f, ink); canvas.restoreToCount(turn) }
        } else { canvas.drawLine(6f, 6f, 18f, 18f, ink); canvas.drawLine(18f, 6f, 6f, 18f, ink) }
        canvas.restoreToCount(state)
    }
}
