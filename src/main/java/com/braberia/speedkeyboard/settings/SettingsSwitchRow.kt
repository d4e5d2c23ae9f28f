/*
 * A Switch styled as a settings row. The label goes through InterfaceText.text before it is shown.
 * Every size is converted with SettingsStyle.dp. An oval thumb and a rounded track replace the
 * platform drawables, and a ripple sits over the card surface. The initial checked value is set
 * before the listener is attached, so the change callback fires only for later toggles.
 */
package com.braberia.speedkeyboard.settings

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.widget.Switch
import com.braberia.speedkeyboard.i18n.InterfaceText

class SettingsSwitchRow(
    context: Context,
    label: String,
    checked: Boolean,
    change: (Boolean) -> Unit,
) : Switch(context) {
    init {
        text = InterfaceText.text(context, label)
        textSize = 16f
        setTextColor(SettingsStyle.ink)
        // The tag is built from the raw label passed in, not from the displayed text that
        // InterfaceText returned.
        tag = "settings-toggle:$label"
        minimumHeight = SettingsStyle.dp(context, 56)
        setPadding(SettingsStyle.dp(context, 14), SettingsStyle.dp(context, 12), SettingsStyle.dp(context, 14), SettingsStyle.dp(context, 12))
        switchPadding = SettingsStyle.dp(context, 16)
        showText = false
        splitTrack = false
        switchMinWidth = SettingsStyle.dp(context, 48)
        thumbDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.WHITE)
            setSize(SettingsStyle.dp(context, 24), SettingsStyle.dp(context, 24))
        }
        trackDrawable = GradientDrawable().apply {
            setColor(SettingsStyle.accent)
            cornerRadius = SettingsStyle.dp(context, 14).toFloat()
            setSize(SettingsStyle.dp(context, 48), SettingsStyle.dp(context, 28))
        }
        // Both the checked and the default entries are white, so the thumb never changes colour.
        thumbTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(Color.WHITE, Color.WHITE),
        )
        // ColorStateList takes the first matching entry, and the empty state set matches every
        // state, so it must stay last. Checked shows the accent colour, and anything else shows
        // light grey.
        trackTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(SettingsStyle.accent, Color.rgb(202, 213, 227)),
        )
        // With no mask layer, the ripple is clipped to the rounded surface drawn beneath it.
        background = RippleDrawable(
            ColorStateList.valueOf(Color.rgb(219, 232, 250)),
            SettingsStyle.surface(context),
            null,
        )
        isChecked = checked
        setOnCheckedChangeListener { _, value -> change(value) }
    }
}
