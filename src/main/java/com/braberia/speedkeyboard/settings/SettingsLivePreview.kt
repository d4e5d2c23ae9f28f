package com.braberia.speedkeyboard.settings

import android.content.Context
import android.widget.FrameLayout
import com.braberia.speedkeyboard.core.config.AppSettings

/** Read-only picture of the active profile's keyboard, redrawn by applySettings. */
class SettingsLivePreview(context: Context, settings: AppSettings) : FrameLayout(context) {
    private var compactHeightDp: Int? = null

    init {
        tag = "settings-live-preview"; isFocusable = false; isClickable = false
        applySettings(settings)
    }

    fun applySettings(settings: AppSettings) {
        removeAllViews()
        addView(SettingsPreview(context, settings.configuration.active), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Null gives the natural height, 0.7 of the width. */
    fun setCompactHeightDp(dp: Int?) {
        compactHeightDp = dp; requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val natural = (width * 0.7f).toInt()
        val height = compactHeightDp?.let { minOf(SettingsStyle.dp(context, it), natural) } ?: natural
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }
}
