/*
 * Builds a vertical settings card with a label naming the active profile, a SettingsLivePreview,
 * and a button that switches the preview between a 136 dp compact height and an unrestricted one.
 * The only state is the expanded flag. init adds the three children in order and then calls
 * updateExpansion, so the collapsed height and the button text are set before the card is first
 * shown. applySettings refreshes the label and passes the new settings to the live preview without
 * changing the expansion state.
 */
package com.braberia.speedkeyboard.settings

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.i18n.InterfaceText

class SettingsPreviewCard(
    context: Context,
    settings: AppSettings,
) : LinearLayout(context) {
    private val profileLabel: TextView
    private val livePreview: SettingsLivePreview
    private val expandButton: Button
    /**
     * The card starts collapsed.
     */
    private var expanded = false

    init {
        orientation = VERTICAL
        tag = "settings-preview-card"
        background = SettingsStyle.surface(context)
        // Clipping to the outline keeps the children inside the surface background's shape.
        clipToOutline = true
        setPadding(dp(8), dp(8), dp(8), dp(4))

        profileLabel = SettingsStyle.text(
            context,
            "Profile: ${settings.configuration.active.name}",
            14f,
            SettingsStyle.muted,
        ).apply {
            setPadding(dp(4), dp(2), dp(4), dp(8))
        }
        addView(profileLabel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        livePreview = SettingsLivePreview(context, settings)
        addView(livePreview, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        expandButton = Button(context).apply {
            tag = "settings-preview-expand"
            isAllCaps = false
            textSize = 14f
            minimumHeight = dp(48)
            // The View minimum and the TextView minimum height are separate values and a Button
            // honors both, so both are set to give a 48 dp touch target.
            minHeight = dp(48)
            setTextColor(SettingsStyle.accent)
            // With a null mask, the light-blue ripple is bounded by the surface drawable it is
            // layered over.
            background = RippleDrawable(
                ColorStateList.valueOf(Color.rgb(219, 232, 250)),
                null,
                SettingsStyle.surface(context),
            )
            setOnClickListener {
                expanded = !expanded
                updateExpansion()
            }
        }
        addView(expandButton, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        updateExpansion()
    }

    fun applySettings(settings: AppSettings) {
        profileLabel.text = "Profile: ${settings.configuration.active.name}"
        livePreview.applySettings(settings)
    }

    private fun tr(value: String): String = InterfaceText.text(context, value)

    private fun dp(value: Int): Int = SettingsStyle.dp(context, value)

    private fun updateExpansion() {
        livePreview.setCompactHeightDp(if (expanded) null else 136)
        expandButton.text = if (expanded) "Collapse preview" else "Expand preview"
        // The description adds that the keyboard is read-only, so screen readers do not suggest it
        // can be typed on.
        expandButton.contentDescription = "${expandButton.text}, read-only keyboard"
        // stateDescription exists only from API 30; on older versions the button text alone
        // conveys the state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            expandButton.stateDescription = if (expanded) "Expanded" else "Collapsed"
        }
    }
}
