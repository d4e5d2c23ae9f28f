package com.braberia.speedkeyboard.settings

import android.content.Context
import com.braberia.speedkeyboard.i18n.InterfaceText

/** A collapsed section whose body is muted guidance text. */
class SettingsDisclosure(context: Context, title: String, body: String) : SettingsExpandableSection(
    context, title, SettingsStyle.text(context, InterfaceText.text(context, body), 14f, SettingsStyle.muted),
)
