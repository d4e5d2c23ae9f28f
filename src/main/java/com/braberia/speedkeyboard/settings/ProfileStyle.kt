/*
 * Holds the shared look of the profile screens. Colours, dp and text views come from
 * SettingsStyle, and surface builds the rounded 12dp card or pill background that the badge and
 * buttons reuse. Action buttons come in two kinds: filled in the accent colour with white text, or
 * transparent with accent text.
 */
package com.braberia.speedkeyboard.settings

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import com.braberia.speedkeyboard.i18n.InterfaceText

internal object ProfileStyle {
    val ink = SettingsStyle.ink
    val blue = SettingsStyle.accent
    val page = SettingsStyle.page
    val muted = SettingsStyle.muted

    fun dp(c: Context, n: Int) = SettingsStyle.dp(c, n)
    fun surface(c: Context, fill: Int = Color.WHITE, outline: Int = SettingsStyle.border): GradientDrawable =
        GradientDrawable().apply { setColor(fill); cornerRadius = dp(c, 12).toFloat(); setStroke(dp(c, 1).coerceAtLeast(1), outline) }
    fun text(c: Context, value: String, size: Float = 16f, color: Int = ink) = SettingsStyle.text(c, value, size, color)

    fun active(c: Context) = text(c, InterfaceText.text(c, "Active"), 14f, Color.WHITE).apply {
        setPadding(dp(c, 10), dp(c, 3), dp(c, 10), dp(c, 3))
        background = surface(c, blue, blue)
        contentDescription = InterfaceText.text(c, "Active profile")
    }

    fun action(c: Context, label: String, filled: Boolean = false, onClick: () -> Unit) = Button(c).apply {
        text = InterfaceText.text(c, label)
        isAllCaps = false
        textSize = 16f
        setTextColor(if (filled) Color.WHITE else blue)
        // Both the View floor and the TextView floor are set to 48dp. The width floors are cleared
        // so that short labels are not widened to the default button width.
        minimumHeight = dp(c, 48)
        minHeight = dp(c, 48)
        minimumWidth = 0
        minWidth = 0
        setPadding(dp(c, 12), dp(c, 8), dp(c, 12), dp(c, 8))
        // An unfilled button gets a transparent fill and outline, so only its text colour marks it
        // as an action.
        background = surface(c, if (filled) blue else Color.TRANSPARENT, if (filled) blue else Color.TRANSPARENT)
        setOnClickListener { onClick() }
    }
}
