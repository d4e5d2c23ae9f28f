/*
 * Builds a row of choice buttons from the list and highlights the one at index selected. A tap
 * reports the tapped index through choose. The row never moves the highlight itself, so the caller
 * has to build a new row to show a different selection.
 */
package com.braberia.speedkeyboard.settings

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

/** Row of choice buttons; stacks vertically at large font scales. */
class AppearanceChoiceRow(context: Context, label: String, choices: List<String>, selected: Int,
        choose: (Int) -> Unit) : LinearLayout(context) {
    init {
        // A font scale above 1.3 stacks the buttons so long labels keep their width: 1.3 stays
        // horizontal and 1.31 turns vertical.
        tag = "appearance-choice:$label"; orientation = if (resources.configuration.fontScale > 1.3f) VERTICAL else HORIZONTAL
        choices.forEachIndexed { index, choice ->
            val button = Button(context).apply { text = choice; isAllCaps = false; textSize = 14f
                minimumHeight = SettingsStyle.dp(context, 48); tag = "appearance-choice:$label:$choice"
                isSelected = index == selected; setTextColor(if (isSelected) Color.WHITE else SettingsStyle.ink)
                background = SettingsStyle.surface(context, if (isSelected) SettingsStyle.accent else Color.WHITE)
                // The spoken description adds "selected" because screen readers do not read the
                // colour change.
                contentDescription = "$label, $choice" + if (isSelected) ", selected" else ""
                setOnClickListener { choose(index) } }
            // In a horizontal row each button has width 0 and weight 1, so the buttons share the
            // width equally. When stacked, each button fills the width and gets a bottom gap
            // instead.
            if (orientation == HORIZONTAL) addView(button, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = SettingsStyle.dp(context, 4) })
            else addView(button, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = SettingsStyle.dp(context, 4) })
        }
    }
}
