/*
 * Stacks a header, a preview and a footer. The preview gets whatever part of availableHeight the
 * other two leave. ClipboardDetailScroll sets availableHeight before each measure pass.
 */
package com.braberia.speedkeyboard.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/** Split remaining height among the header, expanding preview, and bottom actions. */
internal class ClipboardDetailContent(context: Context, private val header: View, private val preview: View,
        private val footer: View) : LinearLayout(context) {
    var availableHeight = 0
    init {
        orientation = VERTICAL
        addView(header, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(preview, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0))
        addView(footer, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY)
        // Header and footer are measured with no height limit to get their natural sizes before
        // the preview height is worked out.
        val wrap = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        header.measure(width, wrap); footer.measure(width, wrap)
        // The preview gets at least 64dp. With 600px available, a 100px header and an 80px footer,
        // it gets 420px. At density 2 the floor is 128px, and if the header and footer leave less
        // than that, the content grows taller than the view and scrolls.
        preview.layoutParams.height = maxOf((64 * resources.displayMetrics.density + 0.5f).toInt(),
            availableHeight - header.measuredHeight - footer.measuredHeight)
        super.onMeasure(widthMeasureSpec, wrap)
    }
}
