/*
 * Draws its own indeterminate progress indicator, a 260-degree arc with round caps that turns once
 * per second. Each frame requests the next redraw while the view is shown and animations are
 * enabled.
 */
package com.braberia.speedkeyboard.ai

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.widget.ProgressBar

internal class TranslationLoadingSpinner(context: Context) : ProgressBar(context) {
    private val stroke = 2f * resources.displayMetrics.density
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0, 68, 170); style = Paint.Style.STROKE
        strokeWidth = stroke; strokeCap = Paint.Cap.ROUND
    }
    private val bounds = RectF()

    init {
        isIndeterminate = true
        // With the drawable cleared, onDraw does all of the painting.
        indeterminateDrawable = null
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onDraw(canvas: Canvas) {
        val inset = stroke / 2f + resources.displayMetrics.density
        bounds.set(inset, inset, width - inset, height - inset)
        val animate = ValueAnimator.areAnimatorsEnabled()
        // Example: at an uptime ending in 250 ms the arc starts at 250 × 0.36 − 90 = 0 degrees;
        // with animations off it stays fixed at −90.
        val start = if (animate) (SystemClock.uptimeMillis() % 1_000L) * 0.36f - 90f else -90f
        canvas.drawArc(bounds, start, 260f, false, arc)
        if (animate && isShown && windowVisibility == VISIBLE) postInvalidateOnAnimation()
    }
}
