package com.braberia.speedkeyboard.settings

import android.content.Context
import android.graphics.Color
import android.widget.Button

/** The ⋮ overflow button of a profile card; the caller sets its description, tag and click. */
class ProfileMoreButton(context: Context) : Button(context) {
    init {
        text = "⋮"; textSize = 22f; setTextColor(SettingsStyle.ink); setBackgroundColor(Color.TRANSPARENT)
        minWidth = 0; minimumWidth = 0; minHeight = SettingsStyle.dp(context, 48); minimumHeight = SettingsStyle.dp(context, 48)
    }
}
