/*
 * Builds one tappable settings row. Its presentation picks one of three looks: a navigation row
 * with a chevron, a filled primary button or an outlined secondary one. Colors, padding and the
 * ripple background are set once, in init. The inner views are hidden from accessibility, so the
 * row is announced once, as its title and description.
 */
package com.braberia.speedkeyboard.settings

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

/** How a SettingsActionRow looks: a row with a chevron, a filled button or an outlined button. */
enum class SettingsActionPresentation { NAVIGATION, PRIMARY, SECONDARY }

/**
 * A tappable settings row of at least 48 dp: the title, an optional muted description and, for
 * navigation rows, a chevron. key is untranslated and only names the row's tag.
 */
class SettingsActionRow(
    context: Context,
    key: String,
    title: String = key,
    description: String? = null,
    action: SettingsActionPresentation = SettingsActionPresentation.NAVIGATION,
    destructive: Boolean = false,
    onClick: () -> Unit,
) : LinearLayout(context) {
    init {
        val primary = action == SettingsActionPresentation.PRIMARY
        // The text color is chosen in this order: primary is always white, even when destructive.
        // Next comes destructive, in danger. Then secondary, in accent. Anything else uses plain
        // ink.
        val ink = when { primary -> Color.WHITE; destructive -> SettingsStyle.danger; action == SettingsActionPresentation.SECONDARY -> SettingsStyle.accent; else -> SettingsStyle.ink }
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        tag = "settings-action:$key"; isClickable = true; isFocusable = true
        // The minimum height is 54 dp, which meets the 48 dp touch target.
        minimumHeight = SettingsStyle.dp(context, 54)
        setPadding(SettingsStyle.dp(context, 14), SettingsStyle.dp(context, 10), SettingsStyle.dp(context, 12), SettingsStyle.dp(context, 10))
        // A light blue ripple is drawn over the rounded surface, which is accent for primary rows
        // and white otherwise.
        background = RippleDrawable(ColorStateList.valueOf(0x221559A6), SettingsStyle.surface(context, if (primary) SettingsStyle.accent else Color.WHITE), null)
        // A null description is dropped, giving "Title" or "Title, description".
        contentDescription = listOfNotNull(title, description).joinToString(", ")
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            // The children are hidden from accessibility because the row's contentDescription
            // already holds their text.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            addView(SettingsStyle.text(context, title, 16f, ink).apply { setTypeface(typeface, Typeface.BOLD) })
            // On a primary row the description turns white to stay readable on the accent fill.
            description?.let { addView(SettingsStyle.text(context, it, 14f, if (primary) Color.WHITE else SettingsStyle.muted)) }
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // Only navigation rows get the chevron, and it is decoration that screen readers skip.
        if (action == SettingsActionPresentation.NAVIGATION) addView(SettingsStyle.text(context, "›", 25f, SettingsStyle.muted).apply {
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })
        setOnClickListener { onClick() }
    }
}
