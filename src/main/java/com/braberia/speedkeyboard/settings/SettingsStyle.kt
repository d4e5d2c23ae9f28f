/*
 * Shared colours and small builders for the settings screens. The dp helper truncates, so 1 dp at
 * density 2.75 becomes 2 px. The surface helper returns a white rounded card with a thin border.
 * The text helper returns a TextView in the ink colour with 2 dp of extra line spacing.
 */
package com.braberia.speedkeyboard.settings

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.TextView

object SettingsStyle {
    val ink = Color.rgb(23, 46, 73)
    val muted = Color.rgb(79, 101, 124)
    val accent = Color.rgb(21, 89, 166)
    val border = Color.rgb(220, 228, 238)
    val page = Color.rgb(244, 247, 251)
    val danger = Color.rgb(155, 39, 58)
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
    /**
     * The stroke width is forced up to one pixel because dp(1) truncates to 0 when density is
     * below 1, for example 0.75.
     */
    fun surface(context: Context, color: Int = Color.WHITE, radius: Int = 12): GradientDrawable =
        GradientDrawable().apply { setColor(color); cornerRadius = dp(context, radius).toFloat(); setStroke(dp(context, 1).coerceAtLeast(1), border) }
    fun text(context: Context, value: String, size: Float = 16f, color: Int = ink) = TextView(context).apply {
        text = value; textSize = size; setTextColor(color); setLineSpacing(dp(context, 2).toFloat(), 1f)
    }
}
