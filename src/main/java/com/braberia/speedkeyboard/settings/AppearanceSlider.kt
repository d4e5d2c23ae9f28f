/*
 * Shows a label, a button with the current value, a SeekBar and a caption with the range. The
 * SeekBar works in offsets from range.first, so every value it reports adds range.first back. A
 * user drag calls preview on each step and save once on release. A user change that is not a drag,
 * such as a key or accessibility step, saves at once. The value button only calls precise, which
 * lets the caller collect an exact value.
 */
package com.braberia.speedkeyboard.settings

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import kotlin.ranges.IntRange

/** Labelled slider with a button for entering an exact value. */
class AppearanceSlider(context: Context, label: String, value: Int, range: IntRange,
        unit: String, precise: () -> Unit, save: (Int) -> Unit,
        preview: (Int) -> Unit = {}) : LinearLayout(context) {
    // This is true between touch start and touch stop, so user steps during a drag are previewed
    // but not saved.
    private var dragging = false
    init {
        orientation = VERTICAL; tag = "appearance-slider:$label"
        val top = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        top.addView(SettingsStyle.text(context, label, 16f), LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val current = Button(context).apply { text = "$value$unit"; isAllCaps = false; textSize = 14f
            setTextColor(SettingsStyle.accent); minimumHeight = SettingsStyle.dp(context, 48)
            contentDescription = "$label, $value$unit. Edit exact value"; setOnClickListener { precise() } }
        top.addView(current, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); addView(top)
        // Both values are offsets. For range 8..24 and value 12, max is 16 and progress is 4.
        val seek = SeekBar(context).apply { max = range.last - range.first; progress = value - range.first
            minimumHeight = SettingsStyle.dp(context, 48); contentDescription = "$label, $value$unit"
            tag = "appearance-seek:$label"
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(seekBar: SeekBar) { dragging = true }
                // Releasing the thumb saves the final value once. For example, progress 4 on range
                // 8..24 saves 12.
                override fun onStopTrackingTouch(seekBar: SeekBar) { dragging = false; save(seekBar.progress + range.first) }
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // The visible value and the SeekBar's description also follow changes made in
                    // code. Only user changes refresh the button's description, call preview, or
                    // save.
                    current.text = "${progress + range.first}$unit"
                    seekBar.contentDescription = "$label, ${progress + range.first}$unit"
                    if (fromUser) { current.contentDescription = "$label, ${progress + range.first}$unit. Edit exact value"
                        preview(progress + range.first)
                        if (!dragging) save(progress + range.first) } } }) }
        addView(seek, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(SettingsStyle.text(context, "${range.first}$unit  –  ${range.last}$unit", 12f, SettingsStyle.muted),
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }
}
