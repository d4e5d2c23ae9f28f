/*
 * Draws a preview of swipe feedback on a fixed background colour: a horizontal line across the
 * middle in the trace style, plus a dot at each end when touch dots are on. Style comes from the
 * active profile's appearance, resolved for the current night mode. Turning on reduce-motion, or
 * setting a zero trace width, hides the line but not the dots.
 */
package com.braberia.speedkeyboard.settings

import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.braberia.speedkeyboard.core.config.AppearanceThemes

class FeedbackPreviewView(private val activity: SettingsActivity) : View(activity) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    init { tag = "settings-feedback-preview" }

    override fun onDraw(canvas: Canvas) {
        val night = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val appearance = AppearanceThemes.resolve(activity.data.configuration.active.appearance, night)
        val density = resources.displayMetrics.density
        canvas.drawColor(Color.rgb(72, 82, 101))
        val y = height / 2f
        if (appearance.traceEnabled && !activity.data.options.reduceMotion && appearance.traceWidthDp > 0) {
            paint.color = Color.parseColor(appearance.trace)
            // Converts a percentage to 0–255 alpha by integer division; for example, 60 gives
            // 60*255/100 = 153.
            paint.alpha = appearance.traceOpacity * 255 / 100
            paint.strokeWidth = appearance.traceWidthDp * density
            paint.strokeCap = Paint.Cap.ROUND
            // Line ends sit 24 dp in from each edge, the same points where the dots are centred.
            val inset = 24f * density
            canvas.drawLine(inset, y, width - inset, y, paint)
        }
        // Touch dots use the trace colour and opacity.
        if (appearance.touchDot) {
            paint.color = Color.parseColor(appearance.trace)
            paint.alpha = appearance.traceOpacity * 255 / 100
            val x = 24f * density
            canvas.drawCircle(x, y, appearance.touchDotSizeDp * density / 2f, paint)
            canvas.drawCircle(width - x, y, appearance.touchDotSizeDp * density / 2f, paint)
        }
    }
}
