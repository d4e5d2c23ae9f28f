/*
 * Builds a dialog for editing one orientation's keyboard height, width percent, bottom spacing and
 * alignment, and returns it to the caller. Each numeric field is paired with a slider. Typing
 * pushes in-range values into the slider while a syncing flag is set. Moving a slider writes text
 * back, which fires the text watcher again. Every change rebuilds a validated draft that shows
 * field errors and, when an optional preview is given, feeds it. Only the Save size action calls
 * save, and only with a draft that passed validation.
 */
package com.braberia.speedkeyboard.settings

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import com.braberia.speedkeyboard.core.config.Alignment
import com.braberia.speedkeyboard.core.config.OrientationGeometry

/**
 * Holds no state of its own; every view, flag and cache lives in the locals of one show call, so
 * each dialog built gets its own set.
 */
internal object SettingsGeometryEditor {
    fun show(
        context: Context,
        title: String,
        current: OrientationGeometry,
        preview: Preview? = null,
        save: (OrientationGeometry) -> Unit,
    ): Dialog {
        // Converts dp to pixels and truncates toward zero, e.g. 48 dp at density 2.75 gives 132
        // px.
        fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

        val body =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }

        // Adds the label to body straight away, so the order of label calls sets the on-screen
        // order of the sections.
        fun label(value: String): TextView =
            TextView(context).apply {
                text = value
                textSize = 16f
                setTextColor(SettingsStyle.muted)
                setPadding(0, dp(12), 0, dp(4))
                body.addView(this)
            }

        // Unlike label, this does not attach the field to body; each caller adds it where it
        // belongs, as height goes into a row with its step buttons.
        fun input(
            name: String,
            value: Int,
        ): EditText =
            EditText(context).apply {
                id = View.generateViewId()
                setText(value.toString())
                contentDescription = name
                setTextColor(SettingsStyle.ink)
                backgroundTintList = ColorStateList.valueOf(SettingsStyle.accent)
                textSize = 18f
                inputType = InputType.TYPE_CLASS_NUMBER
                isSingleLine = true
                minHeight = dp(48)
                minimumHeight = dp(48)
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            }

        val previewStatus =
            TextView(context).apply {
                textSize = 14f
                setTextColor(SettingsStyle.muted)
                accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            }
        // The preview block sits above the size controls and appears only when a preview was
        // passed; without one, updatePreview returns early and previewStatus is never shown.
        if (preview != null) {
            label("Preview")
            body.addView(preview.view)
            body.addView(previewStatus)
        }

        val heightInputLabel = label("Height · 220–420 dp, steps of 20")
        val heightInput = input("Keyboard height", current.heightDp)
        heightInputLabel.labelFor = heightInput.id
        body.addView(
            LinearLayout(context).apply {
                addView(heightInput, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // Adds a minus button then a plus button to the right of the height field, each
                // stepping by one 20 dp slider step.
                listOf(-20, 20).forEach { delta ->
                    addView(
                        Button(context).apply {
                            text = if (delta < 0) "−" else "+"
                            contentDescription = if (delta < 0) "Reduce height by 20 dp" else "Increase height by 20 dp"
                            minimumHeight = dp(48)
                            minimumWidth = dp(48)
                            setOnClickListener {
                                val value = heightInput.text.toString().toIntOrNull()
                                // Refuses to step from text that draft would reject, such as 230
                                // or an empty field, so a step never starts from an off-grid
                                // value.
                                if (value == null || value !in 220..420 || value % 20 != 0) {
                                    heightInput.error = "Use 220–420 dp in steps of 20"
                                    return@setOnClickListener
                                }
                                // Clamps at the ends, e.g. 420 + 20 gives 440, which becomes 420;
                                // the new text fires the field's watcher, which moves the slider
                                // and refreshes the preview.
                                heightInput.setText((value + delta).coerceIn(220, 420).toString())
                            }
                        },
                        LinearLayout.LayoutParams(dp(56), LinearLayout.LayoutParams.WRAP_CONTENT),
                    )
                }
            },
        )
        // Progress counts 20 dp steps above 220 dp.
        val heightSlider =
            SeekBar(context).apply {
                tag = "settings-height-slider"
                contentDescription = "Keyboard height slider, 220 to 420 dp in steps of 20"
                // This gives 10 as the maximum, so 11 positions. A stored height of 300 maps to
                // (300 − 220) / 20 = 4; an off-grid 310 also truncates to 4.
                max = (420 - 220) / 20
                progress = ((current.heightDp - 220) / 20).coerceIn(0, max)
                minimumHeight = dp(48)
                body.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
        val widthInputLabel = label("Width · 40–100%")
        val widthInput = input("Keyboard width percent", current.widthPercent)
        widthInputLabel.labelFor = widthInput.id
        body.addView(widthInput)
        val widthSlider =
            SeekBar(context).apply {
                contentDescription = "Keyboard width slider, 40 to 100 percent"
                // Here progress is the percent itself, so no offset is needed when copying it to
                // and from the field.
                min = 40
                max = 100
                progress = current.widthPercent.coerceIn(min, max)
                minimumHeight = dp(48)
                body.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
        val bottomInputLabel = label("Bottom spacing · 0–100 dp")
        val bottomInput = input("Keyboard bottom spacing", current.bottomDp)
        bottomInputLabel.labelFor = bottomInput.id
        body.addView(bottomInput)
        val bottomSlider =
            SeekBar(context).apply {
                contentDescription = "Keyboard bottom spacing slider, 0 to 100 dp"
                max = 100
                progress = current.bottomDp.coerceIn(0, max)
                minimumHeight = dp(48)
                body.addView(this, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
        listOf(heightSlider, widthSlider, bottomSlider).forEach { slider ->
            slider.thumbTintList = ColorStateList.valueOf(SettingsStyle.accent)
            slider.progressTintList = ColorStateList.valueOf(SettingsStyle.accent)
            slider.progressBackgroundTintList = ColorStateList.valueOf(SettingsStyle.border)
        }
        label("Alignment")
        val alignment =
            RadioGroup(context).apply {
                orientation = RadioGroup.VERTICAL
                // One button is made per Alignment entry, and its tag holds the enum name that
                // draft later turns back into a value. The when must name every entry, so adding
                // an alignment requires a new label here.
                Alignment.entries.forEach { value ->
                    addView(
                        RadioButton(context).apply {
                            id = View.generateViewId()
                            tag = value.name
                            text = when (value) {
                                Alignment.LEFT -> "Left"
                                Alignment.CENTER -> "Centre"
                                Alignment.RIGHT -> "Right"
                            }
                            textSize = 16f
                            setTextColor(SettingsStyle.ink)
                            buttonTintList = ColorStateList.valueOf(SettingsStyle.accent)
                            minHeight = dp(48)
                            minimumHeight = dp(48)
                            isChecked = value == current.alignment
                        },
                    )
                }
            }
        body.addView(alignment)
        body.addView(
            TextView(context).apply {
                text = "Portrait and landscape keep separate settings. Nothing changes until Save size."
                textSize = 14f
                setTextColor(SettingsStyle.muted)
                setPadding(0, dp(12), 0, dp(12))
            },
        )

        // Parses all three fields and applies the same ranges the labels state; returns null if
        // any value is missing, out of range or off the 20 dp grid, or if no alignment is checked.
        // With showErrors false, field errors are left untouched. With it true, each field's error
        // is set or cleared.
        fun draft(showErrors: Boolean): OrientationGeometry? {
            val height = heightInput.text.toString().toIntOrNull()
            val width = widthInput.text.toString().toIntOrNull()
            val bottom = bottomInput.text.toString().toIntOrNull()
            val heightValid = height != null && height in 220..420 && height % 20 == 0
            val widthValid = width != null && width in 40..100
            val bottomValid = bottom != null && bottom in 0..100
            if (showErrors) {
                heightInput.error = if (heightValid) null else "Use 220–420 dp in steps of 20"
                widthInput.error = if (widthValid) null else "Use 40–100%"
                bottomInput.error = if (bottomValid) null else "Use 0–100 dp"
            }
            // If no radio button is checked, the group reports -1, no child has that id, and the
            // result is null, so the draft is rejected.
            val checked = alignment.findViewById<RadioButton>(alignment.checkedRadioButtonId)
            if (!heightValid || !widthValid || !bottomValid || checked == null) return null
            return OrientationGeometry(height!!, width!!, bottom!!, Alignment.valueOf(checked.tag as String))
        }

        // Copies a field's value into its slider only when it parses and lies within
        // minimum..maximum; otherwise the slider stays where it was.
        fun syncSlider(
            field: EditText,
            slider: SeekBar,
            minimum: Int,
            maximum: Int,
        ) {
            field.text.toString().toIntOrNull()
                ?.takeIf { it in minimum..maximum }
                ?.let(slider::setProgress)
        }

        // Last geometry passed to the preview, so an edit that yields an equal draft does not
        // trigger a redundant update.
        var lastPreview: OrientationGeometry? = null
        // Set while fields push values into the sliders, so slider listeners don't write back.
        var syncing = false
        fun updatePreview(next: OrientationGeometry?) {
            val target = preview ?: return
            if (next == null) {
                previewStatus.text = "Preview paused. Enter valid values to update it."
                return
            }
            previewStatus.text = "Draft preview · not saved"
            // The status line is refreshed even when the update is skipped, so it leaves the
            // paused message as soon as the values become valid again.
            if (next == lastPreview) return
            target.update(next)
            lastPreview = next
        }
        fun changed() {
            syncing = true
            try {
                // Height needs its own mapping because the slider counts steps: 260 sets progress
                // 2, while 250 is off-grid and leaves the slider alone.
                heightInput.text.toString().toIntOrNull()
                    ?.takeIf { it in 220..420 && it % 20 == 0 }
                    ?.let { heightSlider.progress = (it - 220) / 20 }
                syncSlider(widthInput, widthSlider, 40, 100)
                syncSlider(bottomInput, bottomSlider, 0, 100)
            } finally {
                syncing = false
            }
            // Runs after the sliders are synced and shows errors on every edit, so bad input is
            // flagged while typing.
            updatePreview(draft(showErrors = true))
        }
        // Only afterTextChanged does work, so each edit triggers one full sync and preview pass
        // once the text is final.
        listOf(heightInput, widthInput, bottomInput).forEach { editor ->
            editor.addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
                    override fun afterTextChanged(value: Editable?) = changed()
                },
            )
        }
        heightSlider.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // When changed is the one moving this slider, the field already holds the
                    // value, and writing it back would loop through the watcher again.
                    if (syncing) return
                    // Converts steps back to dp, e.g. progress 3 gives 220 + 3 × 20 = 280.
                    heightInput.setText((220 + progress * 20).toString())
                    // Places the cursor after the new digits so typing can continue from the end.
                    heightInput.setSelection(heightInput.text.length)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
            },
        )
        widthSlider.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (syncing) return
                    widthInput.setText(progress.toString())
                    widthInput.setSelection(widthInput.text.length)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
            },
        )
        bottomSlider.setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    if (syncing) return
                    bottomInput.setText(progress.toString())
                    bottomInput.setSelection(bottomInput.text.length)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
            },
        )
        // Alignment has no text field, so its change revalidates directly to refresh the preview
        // and errors.
        alignment.setOnCheckedChangeListener { _, _ -> updatePreview(draft(showErrors = true)) }
        // The first draft is built without errors so the dialog opens clean; if the stored
        // geometry is valid, the preview shows it at once.
        updatePreview(draft(showErrors = false))

        return ModernDialogs.custom(
            context,
            title,
            body,
            listOf(
                ModernDialogs.Action("Cancel") {},
                ModernDialogs.Action("Save size", primary = true) {
                    // Revalidates with errors shown, since the last edit may have left a field
                    // invalid.
                    val next =
                        draft(showErrors = true)
                            ?: run {
                                // Moves focus to the first field, in on-screen order, that draft
                                // marked with an error, so the user lands on what to correct.
                                listOf(heightInput, widthInput, bottomInput)
                                    .firstOrNull { view -> view.error != null }
                                    ?.requestFocus()
                                // Throwing here means save is never reached with invalid values;
                                // the message tells the user the stored settings still apply.
                                throw IllegalArgumentException("Check the size values. Previous settings are still in use.")
                            }
                    // save runs only if the geometry's own validate returns normally.
                    next.validate()
                    save(next)
                },
            ),
        )
    }

    /**
     * Pairs the view placed in the dialog with the callback that receives each new valid, changed
     * draft; it is never called with null.
     */
    data class Preview(
        val view: View,
        val update: (OrientationGeometry) -> Unit,
    )
}
