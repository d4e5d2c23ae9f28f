/*
 * Adapts a list of filter labels to a spinner. The closed spinner shows a two-line view: a muted
 * title above the chosen value, followed by a dropdown arrow and, for tone filters, a colored dot.
 * Open dropdown rows are plain multi-line TextViews. Both view kinds reuse convertView only when
 * its type matches what they build. Colors, sizes and the French flag are read from the shared
 * panel.
 */
package com.braberia.speedkeyboard.emoji

import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import android.widget.TextView

private class EmojiPanelChoiceAdapter(
    labels: List<String>,
    private val panel: EmojiPanel,
    private val title: String,
    private val withTone: Boolean,
    context: android.content.Context
) : android.widget.ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, labels) {
    /**
     * Builds a dropdown row only when the recycled view is not a TextView. The text is set on
     * every call, so recycled rows never keep an old label.
     */
    private fun label(position: Int, convertView: android.view.View?): TextView {
        val view = convertView as? TextView ?: TextView(context).apply {
            setTextSize(14f); minHeight = panel.dp(48); gravity = android.view.Gravity.CENTER_VERTICAL
            isSingleLine = false; setPadding(panel.dp(12), panel.dp(8), panel.dp(12), panel.dp(8))
        }
        view.text = getItem(position)
        return view
    }

    /**
     * The code after the build step looks up children by index, so the title TextView must stay at
     * index 0 and the value TextView at index 1.
     */
    override fun getView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup) =
        (convertView as? LinearLayout ?: LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            minimumHeight = panel.dp(56)
            setPadding(panel.dp(10), panel.dp(5), panel.dp(10), panel.dp(5))
            addView(TextView(context).apply {
                setTextSize(11f)
                setTextColor(panel.muted)
                isSingleLine = true
                ellipsize = android.text.TextUtils.TruncateAt.END
            })
            addView(TextView(context).apply {
                setTextSize(14f)
                setTextColor(panel.ink)
                isSingleLine = true
                ellipsize = android.text.TextUtils.TruncateAt.END
                compoundDrawablePadding = panel.dp(4)
            })
        }).also {
            // The description uses the raw item even at position 0, while the visible text there
            // is replaced by "All" or "Toutes".
            it.contentDescription = "$title: ${getItem(position)}"
            it.tooltipText = it.contentDescription
            (it.getChildAt(0) as TextView).text = title
            (it.getChildAt(1) as TextView).apply {
                text = if (position == 0) if (panel.french) "Toutes" else "All" else getItem(position)
                val arrow = EmojiPickerIcon(context, EmojiPickerIcon.Kind.DROPDOWN, panel.muted, 16)
                // The swatch color comes from a five-entry table indexed by position - 1, so
                // position 1 picks the first color. Position 0, and every spinner without tone,
                // gets no swatch.
                val swatch = if (withTone && position > 0) GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(intArrayOf(0xFFF7D7B5.toInt(), 0xFFDFB28B.toInt(), 0xFFB98350.toInt(), 0xFF8D5524.toInt(), 0xFF5B351B.toInt())[position - 1])
                    setSize(panel.dp(12), panel.dp(12))
                } else null
                // The drawables are placed by absolute left and right. In RTL the arrow goes on
                // the left and the swatch on the right, so the swatch still leads the text and the
                // arrow trails it.
                val rtl = resources.configuration.layoutDirection == android.util.LayoutDirection.RTL
                setCompoundDrawablesWithIntrinsicBounds(if (rtl) arrow else swatch, null, if (rtl) swatch else arrow, null)
            }
        }

    override fun getDropDownView(position: Int, convertView: android.view.View?, parent: android.view.ViewGroup) =
        label(position, convertView)
}
