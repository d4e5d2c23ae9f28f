package com.braberia.speedkeyboard

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.KeyboardGeometry
import com.braberia.speedkeyboard.core.ShiftIndicatorMode
import kotlin.math.max
import kotlin.math.min

// Private helpers that draw the reminder, shift, selection, fitted-ink and key icon
// glyphs, and a lookup that reports whether a key carries a shift action.
class KeyboardSurface : View {
    private var remindersDue = false

    internal val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val indicatorPath = Path()

    private fun drawReminderIcon(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        r: Float,
        p: Paint
    ) {
        // The caller's colour, alpha and stroke width are restored at the end. Style is not
        // restored and ends as FILL.
        val oldColor = p.color
        val oldAlpha = p.alpha
        val oldWidth = p.strokeWidth
        p.style = Paint.Style.STROKE
        // Stroke width is at least one density unit, so small icons keep a 1dp outline.
        p.strokeWidth = max(resources.displayMetrics.density, r * .16f)
        val b = Path().apply {
            moveTo(cx - r * .75f, cy + r * .55f)
            lineTo(cx - r * .55f, cy + r * .25f)
            lineTo(cx - r * .55f, cy - r * .15f)
            cubicTo(
                cx - r * .55f, cy - r * .95f,
                cx + r * .55f, cy - r * .95f,
                cx + r * .55f, cy - r * .15f
            )
            lineTo(cx + r * .55f, cy + r * .25f)
            lineTo(cx + r * .75f, cy + r * .55f)
            close()
        }
        canvas.drawPath(b, p)
        canvas.drawArc(
            cx - r * .24f,
            cy + r * .42f,
            cx + r * .24f,
            cy + r * .95f,
            0f,
            180f,
            false,
            p
        )
        p.style = Paint.Style.FILL
        // The red dot is drawn only while reminders are due.
        if (remindersDue) {
            p.color = Color.rgb(208, 42, 48)
            p.alpha = 255
            canvas.drawCircle(cx + r * .67f, cy - r * .70f, r * .29f, p)
        }
        p.color = oldColor
        p.alpha = oldAlpha
        p.strokeWidth = oldWidth
    }

    private fun drawActiveShift(
        canvas: Canvas,
        inset: RectF,
        band: KeyboardGeometry.Box
    ) {
        val p = indicatorPaint
        val x = inset.left + (band.left + band.right) / 2f
        val y = inset.top + (band.top + band.bottom) / 2f
        // The radius is 46% of the band's shorter side, capped at 14dp and never below 1px. At
        // density 2, a 40 by 20 band gives 9.2, under the 28 cap.
        val r = (min(band.width, band.height) * .46f)
            .coerceAtMost(14f * density)
            .coerceAtLeast(1f)
        p.style = Paint.Style.FILL
        p.color = Color.rgb(6, 34, 55)
        p.alpha = 255
        canvas.drawRoundRect(
            x - r,
            y - r,
            x + r,
            y + r,
            r * .24f,
            r * .24f,
            p
        )
        p.color = Color.rgb(72, 178, 255)
        // Rewinding reuses the shared path's storage instead of allocating one per draw.
        indicatorPath.rewind()
        indicatorPath.moveTo(x, y - r * .72f)
        indicatorPath.lineTo(x + r * .68f, y - r * .02f)
        indicatorPath.lineTo(x + r * .27f, y - r * .02f)
        indicatorPath.lineTo(x + r * .27f, y + r * .42f)
        indicatorPath.lineTo(x - r * .27f, y + r * .42f)
        indicatorPath.lineTo(x - r * .27f, y - r * .02f)
        indicatorPath.lineTo(x - r * .68f, y - r * .02f)
        indicatorPath.close()
        canvas.drawPath(indicatorPath, p)

        // The locked state adds two bars under the arrow. Plain active shift shows the arrow
        // alone.
        if (shiftIndicatorMode == ShiftIndicatorMode.LOCKED) {
            p.strokeWidth = max(density, r * .12f)
            canvas.drawLine(
                x - r * .50f,
                y + r * .59f,
                x + r * .50f,
                y + r * .59f,
                p
            )
            canvas.drawLine(
                x - r * .50f,
                y + r * .80f,
                x + r * .50f,
                y + r * .80f,
                p
            )
        }
    }

    private fun drawSelectionIndicator(
        canvas: Canvas,
        inset: RectF
    ) {
        // The badge is capped at 8dp, 8% of the width and 15% of the height, and is at least 1px.
        val r = min(8f * density, min(inset.width() * .08f, inset.height() * .15f))
            .coerceAtLeast(1f)
        val x = inset.right - r - 3f * density
        val y = inset.top + r + 2f * density
        val p = indicatorPaint
        p.style = Paint.Style.FILL
        p.color = Color.rgb(6, 34, 55)
        p.alpha = 255
        canvas.drawRoundRect(
            x - r,
            y - r,
            x + r,
            y + r,
            r * .25f,
            r * .25f,
            p
        )
        p.style = Paint.Style.STROKE
        p.strokeWidth = max(density, r * .15f)
        p.color = Color.rgb(111, 214, 255)
        canvas.drawLine(x - r * .50f, y - r * .55f, x - r * .50f, y + r * .55f, p)
        canvas.drawLine(x + r * .50f, y - r * .55f, x + r * .50f, y + r * .55f, p)
        canvas.drawLine(x - r * .72f, y - r * .55f, x - r * .28f, y - r * .55f, p)
        canvas.drawLine(x + r * .28f, y + r * .55f, x + r * .72f, y + r * .55f, p)
        canvas.drawLine(x - r * .20f, y, x + r * .20f, y, p)
        // The shared paint is left in fill style. Its colour and stroke width are not restored.
        p.style = Paint.Style.FILL
    }

    private fun hasShiftAction(id: Int): Boolean {
        // Every gesture a key can bind is checked, including both circle orientations. Any one of
        // them mapping to the shift command counts.
        val simple = listOf(Gesture.Tap, Gesture.Hold)
        val directional = Direction.entries.flatMap {
            listOf(Gesture.Drag(it), Gesture.Return(it))
        }
        val circles = listOf(Gesture.Circle(true), Gesture.Circle(false))
        return (simple + directional + circles).any {
            action(
                id,
                it
            ) == Action.Control(Command.SHIFT)
        }
    }

    private var shiftIndicatorMode: ShiftIndicatorMode? = null

    // Shrinks the text to fit the band and centres its drawn ink, not its advance box.
    private fun drawFittedInk(
        canvas: Canvas,
        text: String,
        inset: RectF,
        band: KeyboardGeometry.Box
    ) {
        if (text.isEmpty()) return
        val ink = inkBounds
        paint.getTextBounds(text, 0, text.length, ink)
        // Takes the wider of the advance and the drawn ink, because glyphs can overhang their
        // advance; the floor of 1 keeps the divisions below finite for blank glyphs.
        val measured = max(paint.measureText(text), ink.width().toFloat()).coerceAtLeast(1f)
        val height = ink.height().toFloat().coerceAtLeast(1f)
        // The scale only ever shrinks, never enlarges. For example, with a 40 by 30 band and text
        // measuring 80 by 20, the scale is min(1, 0.5, 1.5) = 0.5.
        val scale = min(1f, min(band.width / measured, band.height / height))
        // The smaller size stays on the paint after this call returns.
        paint.textSize *= scale
        // Ink bounds are measured again because they change with the text size, and the offsets
        // below must use the scaled ones.
        paint.getTextBounds(text, 0, text.length, ink)
        val oldAlign = paint.textAlign
        // Left alignment puts the glyph origin at x, so subtracting the ink centre places the
        // visible ink at the band centre.
        paint.textAlign = Paint.Align.LEFT
        canvas.drawText(
            text,
            inset.left + (band.left + band.right) / 2f - (ink.left + ink.right) / 2f,
            inset.top + (band.top + band.bottom) / 2f - (ink.top + ink.bottom) / 2f,
            paint
        )
        paint.textAlign = oldAlign
    }

    private val inkBounds = Rect()

    private fun drawPointingHand(c: Canvas, x: Float, y: Float, r: Float, p: Paint) {
        // The stroke settings go on a copy, so the caller's paint is left unchanged.
        val q = Paint(p).apply {
            style = Paint.Style.STROKE
            strokeWidth = max(1.5f * density, r * .10f)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        val path = Path().apply {
            moveTo(x - r * .45f, y + r * .85f)
            lineTo(x - r * .54f, y + r * .24f)
            lineTo(x - r * .85f, y - r * .04f)
            quadTo(x - r * .94f, y - r * .25f, x - r * .73f, y - r * .28f)
            lineTo(x - r * .35f, y - r * .03f)

            lineTo(x - r * .35f, y - r * .87f)
            quadTo(x - r * .35f, y - r * 1.10f, x - r * .13f, y - r * 1.10f)
            quadTo(x + r * .08f, y - r * 1.10f, x + r * .08f, y - r * .87f)
            lineTo(x + r * .08f, y - r * .12f)

            quadTo(x + r * .27f, y - r * .36f, x + r * .42f, y - r * .13f)
            quadTo(x + r * .63f, y - r * .29f, x + r * .73f, y - r * .03f)
            quadTo(x + r * .94f, y - r * .07f, x + r * .91f, y + r * .19f)
            lineTo(x + r * .77f, y + r * .68f)
            lineTo(x + r * .61f, y + r * .85f)
            close()
        }

        c.drawPath(path, q)
    }

    private fun drawEnterIcon(c: Canvas, x: Float, y: Float, r: Float, p: Paint) {
        val q = Paint(p).apply {
            style = Paint.Style.STROKE
            strokeWidth = max(2.3f * density, r * .15f)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        val path = Path().apply {
            moveTo(x + r * .80f, y - r * .65f)
            lineTo(x + r * .80f, y + r * .15f)
            lineTo(x - r * .80f, y + r * .15f)

            // moveTo starts a separate arrowhead subpath, so it is not joined to the return line.
            moveTo(x - r * .30f, y - r * .35f)
            lineTo(x - r * .80f, y + r * .15f)
            lineTo(x - r * .30f, y + r * .65f)
        }

        c.drawPath(path, q)
    }

    private fun drawLearnIcon(c: Canvas, x: Float, y: Float, r: Float, p: Paint) {
        val q = Paint(p).apply {
            style = Paint.Style.STROKE
            strokeWidth = max(.8f * density, r * .12f)
            strokeJoin = Paint.Join.ROUND
        }

        val path = Path().apply {
            moveTo(x, y - r * .50f)
            lineTo(x - r * .85f, y - r * .80f)
            lineTo(x - r * .85f, y + r * .65f)
            lineTo(x, y + r * .95f)
            lineTo(x + r * .85f, y + r * .65f)
            lineTo(x + r * .85f, y - r * .80f)
            close()

            // A new subpath draws the spine after the outline has been closed.
            moveTo(x, y - r * .50f)
            lineTo(x, y + r * .95f)
        }

        c.drawPath(path, q)
    }

    private fun drawCalendarIcon(c: Canvas, x: Float, y: Float, r: Float, p: Paint) {
        val q = Paint(p).apply {
            style = Paint.Style.STROKE
            strokeWidth = max(.8f * density, r * .12f)
            strokeCap = Paint.Cap.ROUND
        }

        c.drawRoundRect(
            x - r * .85f,
            y - r * .70f,
            x + r * .85f,
            y + r,
            r * .12f,
            r * .12f,
            q
        )
        c.drawLine(x - r * .85f, y - r * .20f, x + r * .85f, y - r * .20f, q)

        for (dx in listOf(-.40f, .40f)) {
            c.drawLine(x + r * dx, y - r, x + r * dx, y - r * .45f, q)
        }

        // q is a copy, so switching it to fill for the date dots leaves p untouched.
        q.style = Paint.Style.FILL
        for (dx in listOf(-.40f, 0f, .40f)) {
            for (dy in listOf(.20f, .60f)) {
                c.drawCircle(x + r * dx, y + r * dy, r * .09f, q)
            }
        }
    }
}
