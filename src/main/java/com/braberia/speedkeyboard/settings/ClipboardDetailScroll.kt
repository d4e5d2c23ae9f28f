/*
 * A scroll view holding one ClipboardDetailContent. It passes down its own height limit so the
 * preview can fill the visible area.
 */
package com.braberia.speedkeyboard.settings

import android.content.Context
import android.widget.ScrollView

class ClipboardDetailScroll internal constructor(private val content: ClipboardDetailContent,
        context: Context) : ScrollView(context) {
    init { isFillViewport = true; tag = "clipboard-detail-scroll"; addView(content) }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // This must be set before super.onMeasure, because that call measures the content, which
        // reads it.
        content.availableHeight = MeasureSpec.getSize(heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
