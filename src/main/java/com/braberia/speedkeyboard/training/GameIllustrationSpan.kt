/*
 * Replaces a run of text with a small picture chosen by the game index, drawn with canvas shapes.
 * getSize reserves the width and raises the line's metrics so the picture fits. draw moves the
 * origin and scales by density, so all shape coordinates are dp units on a 96-wide grid. One Paint
 * is shared and changed by the line and label helpers, which leave it in FILL style for the next
 * shape.
 */
package com.braberia.speedkeyboard.training

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.text.style.ReplacementSpan

/** Canvas illustration for a practice game, drawn inline in text. */
class GameIllustrationSpan(context: Context, private val game: Int) : ReplacementSpan() {
    /**
     * Density is read once at construction, and all sizes below scale by it.
     */
    private val density = context.resources.displayMetrics.density
    /**
     * The replaced characters are ignored. At density 2, the width is 192px, and when fm is given,
     * ascent and top become -132 and descent and bottom become 8, so the line is at least 140px
     * tall.
     */
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int,
                         fm: Paint.FontMetricsInt?): Int {
        fm?.apply { ascent = (-66 * density).toInt(); top = ascent; descent = (4 * density).toInt(); bottom = descent }
        return (96 * density).toInt()
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int,
                      bottom: Int, paint: Paint) {
        val save = canvas.save()
        // The origin moves to 62dp above the baseline, so the badge (grid y 4 to 62) ends on the
        // baseline. After scaling, a stroke width of 2.5 draws 2.5dp wide.
        canvas.translate(x, y - 62f * density); canvas.scale(density, density)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            strokeWidth = 2.5f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        val blue = Color.rgb(23, 101, 209); val navy = Color.rgb(0, 50, 120); val yellow = Color.rgb(255, 204, 0)
        // Games 2 and 4 get a cream badge, and all others get a pale blue one.
        p.color = if (game == 2 || game == 4) Color.rgb(255, 245, 206) else Color.rgb(222, 237, 255)
        canvas.drawRoundRect(RectF(0f, 4f, 96f, 62f), 28f, 28f, p)
        // Games 0 and 1 draw a card with three marks above it. The label is "a" at 25 or "word" at
        // 17, so the longer word fits the 62-wide card.
        if (game == 0 || game == 1) {
            line(blue, p, canvas, 26f, 3f, 26f, 15f); line(blue, p, canvas, 47f, 0f, 47f, 12f)
            line(blue, p, canvas, 68f, 4f, 68f, 14f)
            p.color = Color.WHITE; canvas.drawRoundRect(RectF(17f, 21f, 79f, 52f), 9f, 9f, p)
            p.color = navy; p.style = Paint.Style.STROKE; canvas.drawRoundRect(RectF(17f, 21f, 79f, 52f), 9f, 9f, p)
            p.style = Paint.Style.FILL
            label(p, navy, canvas, if (game == 0) "a" else "word", 48f, 43f, if (game == 0) 25f else 17f)
            line(blue, p, canvas, 83f, 22f, 90f, 18f, yellow)
        } else if (game == 2 || game == 3) {
            if (game == 3) {
                p.color = Color.WHITE; canvas.drawRoundRect(RectF(8f, 29f, 66f, 54f), 6f, 6f, p)
                label(p, navy, canvas, "abc", 37f, 48f, 17f)
            }
            // Game 2 draws a large centred dial. Game 3 draws a smaller one at the top right,
            // overlapping its "abc" card. The top stub sits at cy - radius - 5: grid y 8 for game
            // 2 and 2 for game 3.
            val cx = if (game == 2) 53f else 69f; val cy = if (game == 2) 35f else 23f
            val radius = if (game == 2) 22f else 16f
            p.color = Color.WHITE; canvas.drawCircle(cx, cy, radius, p)
            p.style = Paint.Style.STROKE; p.color = navy; canvas.drawCircle(cx, cy, radius, p); p.style = Paint.Style.FILL
            line(blue, p, canvas, cx, cy, cx + 7f, cy - 8f); line(blue, p, canvas, cx, cy, cx, cy - 11f)
            line(blue, p, canvas, cx - 4f, cy - radius - 5f, cx + 4f, cy - radius - 5f)
            if (game == 2) {
                // Three yellow strokes to the left of the dial, drawn only for game 2.
                line(blue, p, canvas, 7f, 27f, 24f, 27f, yellow); line(blue, p, canvas, 3f, 37f, 22f, 37f, yellow)
                line(blue, p, canvas, 9f, 47f, 25f, 47f, yellow)
            }
        } else if (game == 4) {
            // Game 4 draws an outlined yellow oval, and its tail path is stroked because the style
            // is still STROKE.
            p.color = yellow; canvas.drawOval(RectF(29f, 5f, 67f, 47f), p)
            p.color = navy; p.style = Paint.Style.STROKE; canvas.drawOval(RectF(29f, 5f, 67f, 47f), p)
            val tail = Path().apply { moveTo(48f, 47f); lineTo(44f, 51f); lineTo(51f, 51f); cubicTo(40f, 57f, 55f, 58f, 47f, 63f) }
            canvas.drawPath(tail, p); p.style = Paint.Style.FILL; label(p, navy, canvas, "a", 48f, 34f, 24f)
        } else {
            p.color = Color.WHITE; canvas.drawRoundRect(RectF(32f, 10f, 63f, 42f), 11f, 11f, p)
            p.color = navy; p.style = Paint.Style.STROKE; canvas.drawRoundRect(RectF(32f, 10f, 63f, 42f), 11f, 11f, p)
            p.style = Paint.Style.FILL; canvas.drawCircle(42f, 23f, 2f, p); canvas.drawCircle(53f, 23f, 2f, p)
            line(blue, p, canvas, 43f, 32f, 52f, 32f); line(blue, p, canvas, 33f, 29f, 23f, 20f)
            line(blue, p, canvas, 63f, 29f, 75f, 17f); line(blue, p, canvas, 41f, 42f, 35f, 48f)
            line(blue, p, canvas, 54f, 42f, 61f, 46f); line(blue, p, canvas, 25f, 57f, 33f, 52f, blue)
            line(blue, p, canvas, 67f, 57f, 73f, 52f, blue); line(blue, p, canvas, 79f, 35f, 87f, 33f, yellow)
        }
        // Undoes the translate and scale so the rest of the line draws in normal coordinates.
        canvas.restoreToCount(save)
    }

    /**
     * Strokes one segment, in defaultColor unless color is given, then restores FILL so later
     * fills are not drawn as outlines.
     */
    private fun line(defaultColor: Int, p: Paint, c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float,
                     color: Int = defaultColor) {
        p.color = color; p.style = Paint.Style.STROKE; c.drawLine(x1, y1, x2, y2, p); p.style = Paint.Style.FILL
    }

    /**
     * Text is centred on x with y as the baseline. px is in grid units, so it is scaled by
     * density. The typeface, size and alignment stay set on p afterwards.
     */
    private fun label(p: Paint, color: Int, c: Canvas, s: String, x: Float, y: Float, px: Float) {
        p.color = color; p.typeface = Typeface.DEFAULT_BOLD; p.textSize = px; p.textAlign = Paint.Align.CENTER
        c.drawText(s, x, y, p)
    }
}
