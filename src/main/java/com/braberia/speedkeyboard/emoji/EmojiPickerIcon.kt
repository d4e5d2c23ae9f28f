/*
 * Draws one of seven monochrome pictograms, chosen by kind, using a single stroke Paint. The
 * intrinsic size comes from sizeDp and the screen density. draw maps a 24-unit grid onto the
 * current bounds, then restores the canvas. The alpha, tint and color-filter setters change that
 * same paint and ask for a redraw.
 */
package com.braberia.speedkeyboard.emoji

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Stroke-based monochrome pictograms used by the emoji picker, drawn on a 24x24 grid scaled
 * to the drawable bounds.
 */
class EmojiPickerIcon(
    context: Context,
    private val kind: Kind,
    color: Int,
    sizeDp: Int = 20
) : Drawable() {
    enum class Kind { BACK, SEARCH, CLEAR, FAVORITE, FILTERS, DROPDOWN, TRASH }

    /**
     * Rounds to the nearest pixel. For example, 20 dp at density 2.0 gives 40.5, which truncates
     * to 40.
     */
    private val size = (sizeDp * context.resources.displayMetrics.density + 0.5f).toInt()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        // The width is in grid units, so it scales with the canvas. On 48-pixel bounds the scale
        // is 2, which gives a 3.6-pixel stroke.
        strokeWidth = 1.8f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    override fun getIntrinsicWidth() = size
    override fun getIntrinsicHeight() = size

    override fun draw(canvas: Canvas) {
        // Saving here and restoring to this count keeps the translate and scale from leaking into
        // whatever the caller draws next.
        val save = canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        // Each axis is scaled separately, so non-square bounds stretch the icon.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        when (kind) {
            Kind.BACK -> {
                val path = Path().apply { moveTo(15f, 5f); lineTo(8f, 12f); lineTo(15f, 19f) }
                canvas.drawPath(path, paint)
            }
            Kind.SEARCH -> {
                canvas.drawCircle(10.5f, 10.5f, 6.5f, paint)
                canvas.drawLine(15.5f, 15.5f, 21f, 21f, paint)
            }
            Kind.CLEAR -> {
                canvas.drawLine(6f, 6f, 18f, 18f, paint)
                canvas.drawLine(18f, 6f, 6f, 18f, paint)
            }
            Kind.DROPDOWN -> {
                canvas.drawPath(Path().apply { moveTo(5f, 9f); lineTo(12f, 16f); lineTo(19f, 9f) }, paint)
            }
            Kind.TRASH -> {
                canvas.drawLine(4f, 6f, 20f, 6f, paint)
                canvas.drawPath(Path().apply {
                    moveTo(6f, 6f); lineTo(7f, 21f); lineTo(17f, 21f); lineTo(18f, 6f)
                    moveTo(9f, 6f); lineTo(9f, 3f); lineTo(15f, 3f); lineTo(15f, 6f)
                }, paint)
                canvas.drawLine(10f, 10f, 10f, 17f, paint)
                canvas.drawLine(14f, 10f, 14f, 17f, paint)
            }
            Kind.FAVORITE -> {
                val star = Path()
                // Ten vertices alternate between an outer radius of 9.5 and an inner radius of
                // 4.4, each a step of π/5 apart. The first is at -π/2, which puts point 0 at the
                // top, (12, 2.5).
                repeat(10) { index ->
                    val angle = Math.PI * (-0.5 + index / 5.0)
                    val radius = if (index % 2 == 0) 9.5 else 4.4
                    val x = (12.0 + radius * kotlin.math.cos(angle)).toFloat()
                    val y = (12.0 + radius * kotlin.math.sin(angle)).toFloat()
                    if (index == 0) star.moveTo(x, y) else star.lineTo(x, y)
                }
                star.close()
                canvas.drawPath(star, paint)
            }
            // Each line stops short of its circle's radius of 3. For example, the top segments end
            // at 12 and resume at 18 around the knob centered at 15.
            Kind.FILTERS -> {
                canvas.drawLine(3f, 7f, 12f, 7f, paint)
                canvas.drawLine(18f, 7f, 21f, 7f, paint)
                canvas.drawCircle(15f, 7f, 3f, paint)
                canvas.drawLine(3f, 17f, 6f, 17f, paint)
                canvas.drawLine(12f, 17f, 21f, 17f, paint)
                canvas.drawCircle(9f, 17f, 3f, paint)
            }
        }
        canvas.restoreToCount(save)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    /**
     * The tint replaces the paint color given to the constructor. It is not blended with it.
     */
    override fun setTint(tintColor: Int) { paint.color = tintColor; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
    /**
     * The icon always reports itself as translucent, whatever the current color or alpha.
     */
    @Deprecated("Drawable opacity is deprecated")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
