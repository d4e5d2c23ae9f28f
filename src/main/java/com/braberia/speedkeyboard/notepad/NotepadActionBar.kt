/*
 * A custom ViewGroup that packs the action buttons, then Insert, into greedy rows. onMeasure
 * arranges the visible buttons for the given width, stretches each row to fill it and stores the
 * rows for onLayout to place. preferredHeightPx runs the same arrangement, so callers can size the
 * bar ahead of a measure pass.
 */
package com.braberia.speedkeyboard.notepad

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import kotlin.math.ceil
import kotlin.math.max

/**
 * Lays the Notepad actions and the primary Insert button out in one row when they fit, each at
 * least 48dp wide, and wraps them into more rows otherwise. relayout runs when the row count
 * changes, so the panel can resize its footer.
 */
internal class NotepadActionBar(
    context: Context,
    actions: List<Button>,
    insert: Button,
    private val relayout: () -> Unit,
) : ViewGroup(context) {
    private val buttons = actions + insert
    private var rowCount = 1
    private var rows = emptyList<List<Button>>()

    init {
        buttons.forEach { addView(it) }
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Height grows with font scale: at scale 1 it is max(48, 40) = 48dp, and at scale 2.0 it is
     * 24*2+16 = 64dp.
     */
    private fun controlHeight(): Int =
        dp(max(48, ceil(24 * max(1f, resources.configuration.fontScale) + 16).toInt()))

    private fun wanted(button: Button): Int {
        button.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(controlHeight(), MeasureSpec.EXACTLY)
        )
        return max(dp(48), button.measuredWidth)
    }

    private fun arrange(widthPx: Int): List<List<Button>> {
        val result = mutableListOf(mutableListOf<Button>())
        var used = 0
        for (button in buttons.filter { it.visibility != View.GONE }) {
            val width = wanted(button)
            // A new row starts only when the current row already holds a button, so an over-wide
            // button still gets a row of its own. At density 1 and width 360: widths 150 and 150
            // use 304, then 304+4+100 = 408 exceeds 360, so the third button wraps.
            if (result.last().isNotEmpty() && used + dp(4) + width > widthPx) {
                result += mutableListOf<Button>()
                used = 0
            }
            used += (if (result.last().isEmpty()) 0 else dp(4)) + width
            result.last() += button
        }
        return result
    }

    /**
     * The 4dp gaps sit only between rows: two 48dp rows give 100dp.
     */
    private fun height(count: Int) = count * controlHeight() + (count - 1) * dp(4)

    fun preferredHeightPx(widthPx: Int): Int = height(arrange(widthPx).size)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        rows = arrange(width)
        for (row in rows) {
            // Space left over in a row is shared equally among its buttons.
            val extra = (width - row.sumOf { wanted(it) } - (row.size - 1) * dp(4)).coerceAtLeast(0) / row.size
            row.forEach {
                it.measure(
                    MeasureSpec.makeMeasureSpec(wanted(it) + extra, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(controlHeight(), MeasureSpec.EXACTLY)
                )
            }
        }
        setMeasuredDimension(width, resolveSize(height(rows.size), heightMeasureSpec))
        if (rows.size != rowCount) {
            rowCount = rows.size
            // relayout is posted rather than called, so the footer resize runs after this measure
            // pass instead of inside it.
            post(relayout)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var top = 0
        for (row in rows) {
            var left = 0
            row.forEach {
                it.layout(left, top, left + it.measuredWidth, top + it.measuredHeight)
                left += it.measuredWidth + dp(4)
            }
            top += controlHeight() + dp(4)
        }
    }
}
