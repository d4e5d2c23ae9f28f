package com.braberia.speedkeyboard.training

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * Playfield of the arcade games: balloons falling toward the hooks at the bottom (Balloon Drop),
 * or the robot holding the target letter above the hooks (Hook Jump).
 */
class ArcadePlayfield(context: Context) : View(context) {
    /** [height] runs from 0 (on the hooks) to 0.92; balloon [Balloon.y] runs from 0 (top) to 1 (hooks). */
    data class Scene(
        val hookJump: Boolean,
        val balloons: List<Balloon>,
        val target: String,
        val height: Float,
        val paused: Boolean,
        val reduceMotion: Boolean,
        val message: String,
        val error: Boolean,
        val mixedCase: Boolean,
    )

    /** [target] marks the lowest balloon, the one to type next. */
    data class Balloon(val id: Int, val letter: String, val y: Float, val x: Float, val target: Boolean)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val density = resources.displayMetrics.density
    private var scene: Scene? = null

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun show(scene: Scene) {
        if (scene == this.scene) return
        this.scene = scene
        contentDescription = buildString {
            append(if (scene.hookJump) "Hook Jump" else "Balloon Drop")
            if (scene.target.isNotEmpty()) append(". Type ${scene.target}")
            if (scene.paused) append(". Paused")
            if (scene.message.isNotEmpty()) append(". ${scene.message}")
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize((320 * density).toInt(), widthMeasureSpec),
            resolveSize((240 * density).toInt(), heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        val current = scene ?: return
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawColor(Color.rgb(225, 238, 252))
        // A row of upward hooks along the bottom.
        val hookHeight = (18 * density).coerceAtMost(h * 0.12f)
        val floor = h - hookHeight
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(90, 104, 122)
        val hookWidth = 16 * density
        var x = 0f
        while (x < w) {
            canvas.drawPath(Path().apply { moveTo(x, h); lineTo(x + hookWidth / 2, floor); lineTo(x + hookWidth, h); close() }, paint)
            x += hookWidth
        }
        val radius = minOf(w, h) * 0.09f
        if (current.hookJump) {
            // The robot rises with the height and carries the target letter on a sign.
            val bottom = floor - current.height / 0.92f * (floor - radius * 3.2f)
            val body = RectF(w / 2 - radius, bottom - radius * 1.6f, w / 2 + radius, bottom)
            paint.color = Color.rgb(42, 91, 202)
            canvas.drawRoundRect(body, radius * 0.3f, radius * 0.3f, paint)
            paint.color = Color.WHITE
            canvas.drawCircle(w / 2 - radius * 0.4f, body.top + radius * 0.5f, radius * 0.16f, paint)
            canvas.drawCircle(w / 2 + radius * 0.4f, body.top + radius * 0.5f, radius * 0.16f, paint)
            val sign = RectF(w / 2 - radius * 0.9f, body.top - radius * 1.5f, w / 2 + radius * 0.9f, body.top - radius * 0.1f)
            paint.color = Color.rgb(245, 158, 11)
            canvas.drawRoundRect(sign, radius * 0.2f, radius * 0.2f, paint)
            letter(canvas, current.target, w / 2, sign.centerY(), radius, Color.rgb(23, 44, 64))
        } else {
            current.balloons.forEach { balloon ->
                val cx = balloon.x * w
                val cy = radius + balloon.y.coerceIn(0f, 1f) * (floor - radius * 2)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.5f * density
                paint.color = Color.rgb(120, 134, 152)
                canvas.drawLine(cx, cy + radius, cx, cy + radius * 1.8f, paint)
                paint.style = Paint.Style.FILL
                paint.color = if (balloon.target) Color.rgb(217, 93, 16) else Color.rgb(42, 91, 202)
                canvas.drawCircle(cx, cy, radius, paint)
                letter(canvas, balloon.letter, cx, cy, radius, Color.WHITE)
            }
        }
        if (current.paused) {
            canvas.drawColor(Color.argb(170, 255, 255, 255))
            paint.style = Paint.Style.FILL
            paint.color = Color.rgb(23, 44, 64)
            paint.textSize = 22 * density
            canvas.drawText("Paused", w / 2, h / 2, paint)
        }
        if (current.message.isNotEmpty()) {
            paint.style = Paint.Style.FILL
            paint.textSize = 15 * density
            paint.color = if (current.error) Color.rgb(180, 35, 24) else Color.rgb(20, 100, 60)
            canvas.drawText(current.message, w / 2, 22 * density, paint)
        }
        if (current.mixedCase) {
            paint.textSize = 11 * density
            paint.color = Color.rgb(83, 103, 123)
            paint.textAlign = Paint.Align.RIGHT
            canvas.drawText("Aa", w - 8 * density, h - hookHeight - 6 * density, paint)
            paint.textAlign = Paint.Align.CENTER
        }
    }

    private fun letter(canvas: Canvas, value: String, cx: Float, cy: Float, radius: Float, color: Int) {
        paint.style = Paint.Style.FILL
        paint.color = color
        paint.textSize = radius * 1.1f
        canvas.drawText(value, cx, cy + paint.textSize * 0.35f, paint)
    }
}
