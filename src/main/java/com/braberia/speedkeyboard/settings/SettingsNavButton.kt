package com.braberia.speedkeyboard.settings

import android.content.Context
import android.graphics.Color
import android.widget.Button
import com.braberia.speedkeyboard.i18n.InterfaceText

/** 48 dp toolbar button: a back arrow, or a close mark when close is true. */
class SettingsNavButton(context: Context, close: Boolean, onClick: () -> Unit) : Button(context) {
    init {
        text = if (close) "✕" else "‹"; textSize = if (close) 20f else 26f; isAllCaps = false
        setTextColor(Color.WHITE); setBackgroundColor(Color.TRANSPARENT)
        minWidth = 0; minimumWidth = 0; minHeight = SettingsStyle.dp(context, 48); minimumHeight = SettingsStyle.dp(context, 48)
        contentDescription = InterfaceText.text(context, if (close) "Close" else "Back")
        tag = if (close) "settings-close" else "settings-back"
        setOnClickListener { onClick() }
    }
}
