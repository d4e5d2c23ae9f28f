@file:JvmName("LearnSpeedActivityKt")

package com.braberia.speedkeyboard.training

import android.content.Context
import android.view.View
import com.braberia.speedkeyboard.core.training.ToolTours
import com.braberia.speedkeyboard.i18n.InterfaceText

// In French, a group's own French name is used when there is one, otherwise the translated interface text; other languages keep the English key.
internal fun frLabel(context: Context, en: String): String {
    if (InterfaceText.language(context) != "fr") return en
    // Groups match only on exact English text; with no match, the interface translation is used.
    return ToolTours.groups.find { it.en == en }?.fr ?: InterfaceText.text(context, en)
}

/**
 * This overload never checks the language or the groups and always goes through InterfaceText.
 */
internal fun frLabel(view: View, en: String): String = InterfaceText.text(view.context, en)
