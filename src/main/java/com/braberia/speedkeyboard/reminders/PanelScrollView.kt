/*
 * Caps the panel's scrollable height at 82 percent of the screen height.
 */
package com.braberia.speedkeyboard.reminders

import android.widget.ScrollView
import kotlin.math.min

class PanelScrollView(activity: RemindersActivity) : ScrollView(activity) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maximum = (resources.displayMetrics.heightPixels * 0.82f).toInt()
        val offered = MeasureSpec.getSize(heightMeasureSpec)
        // On a 2000-pixel screen the cap is 1640, so an offer of 1800 becomes AT_MOST 1640. An
        // offer of 0 also falls back to that cap.
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(if (offered > 0) min(offered, maximum) else maximum, MeasureSpec.AT_MOST)
        )
    }
}
