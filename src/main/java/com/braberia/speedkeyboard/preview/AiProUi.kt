/*
 * Builds two small views that mark and sell AI Pro features: a non-interactive PRO badge with a
 * drawn lock icon, and an upgrade button that runs a caller-supplied action. Both choose French or
 * English text from the interface language. Every size is given in dp and converted to pixels with
 * the current display density.
 */
package com.braberia.speedkeyboard.preview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.braberia.speedkeyboard.i18n.InterfaceText

object AiProUi {
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 7 dp at density
     * 2.75 gives 19.25 + 0.5 = 19.75, which becomes 19 px.
     */
    private fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
    /**
     * Only the exact code "fr" selects French; any other language falls back to English.
     */
    private fun french(context: Context): Boolean = InterfaceText.language(context) == "fr"

    /** Compact locked "PRO" marker. */
    fun badge(context: Context): View = TextView(context).apply {
        text = "PRO"
        contentDescription = if (french(context)) "AI Pro nécessaire" else "AI Pro required"
        textSize = 10f
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        gravity = Gravity.CENTER
        includeFontPadding = false
        setPadding(dp(context, 7), dp(context, 3), dp(context, 7), dp(context, 3))
        setTextColor(Color.rgb(0x5D, 0x40, 0x05))
        background = GradientDrawable().apply { cornerRadius = dp(context, 12).toFloat(); setColor(Color.rgb(0xFF, 0xE8, 0xA6)) }
        // The lock needs explicit 10 dp bounds, because a compound drawable is laid out at its
        // bounds and this drawable declares no intrinsic size.
        setCompoundDrawablesRelative(LockDrawable().apply { setBounds(0, 0, dp(context, 10), dp(context, 10)) }, null, null, null)
        compoundDrawablePadding = dp(context, 3)
        // The badge is a passive marker, so it neither takes clicks nor takes focus from the row
        // it sits in.
        isClickable = false
        isFocusable = false
    }

    /** Upgrade call-to-action button that runs [action] when clicked. */
    fun upgradeButton(context: Context, action: () -> Unit): View = Button(context).apply {
        text = if (french(context)) "Passer à AI Pro" else "Upgrade to AI Pro"
        contentDescription = text
        isAllCaps = false
        textSize = 12f
        gravity = Gravity.CENTER
        // TextView and View each keep their own minimum height, so both are set to make sure the
        // button is never shorter than 48 dp.
        minHeight = dp(context, 48)
        minimumHeight = dp(context, 48)
        minimumWidth = 0
        minWidth = 0
        setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6))
        setTextColor(Color.WHITE)
        background = GradientDrawable().apply { cornerRadius = dp(context, 10).toFloat(); setColor(Color.rgb(0x26, 0x5E, 0xF4)) }
        // The action runs on every click; no guard prevents repeated taps.
        setOnClickListener { action() }
    }

    /**
     * Draws an outlined padlock on a 12-by-12 unit grid that is stretched to whatever bounds it is
     * given.
     */
    private class LockDrawable : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x5D, 0x40, 0x05); style = Paint.Style.STROKE; strokeWidth = 1.6f }
        override fun draw(canvas: Canvas) {
            val save = canvas.save()
            canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
            // After this scale, one grid unit equals bounds/12 pixels, so the 1.6 stroke width
            // scales with the icon too.
            canvas.scale(bounds.width() / 12f, bounds.height() / 12f)
            // Body of the lock, spanning x 2 to 10 and y 5 to 11.
            canvas.drawRoundRect(2f, 5f, 10f, 11f, 1f, 1f, paint)
            // Starts at 180° and sweeps 180° clockwise, which draws the upper half of the oval as
            // the shackle above the body.
            canvas.drawArc(3.5f, 1f, 8.5f, 8f, 180f, 180f, false, paint)
            // Restores the canvas so the translate and scale do not affect drawing done after the
            // icon.
            canvas.restoreToCount(save)
        }
        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
        /**
         * Reports translucent because the anti-aliased stroke leaves transparent pixels around the
         * outline.
         */
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
