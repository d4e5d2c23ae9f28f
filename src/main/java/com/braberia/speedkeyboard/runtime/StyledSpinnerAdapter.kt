/*
 * Spinner adapter over a list of strings. It passes the closed view and every drop-down row
 * through style, which applies the text colour and sizing from a CalendarPanel.
 */
package com.braberia.speedkeyboard.runtime

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

private class StyledSpinnerAdapter(
    values: List<String>,
    private val panel: CalendarPanel,
    context: Context,
) : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, values) {
    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    /**
     * Both layouts have a TextView root, the same view ArrayAdapter already binds the text to, so
     * the cast matches what super returns.
     */
    private fun style(view: View): View = view.also { row ->
        (row as TextView).apply {
            textSize = 15f
            setTextColor(panel.ink)
            minHeight = panel.dp(48)
            gravity = Gravity.CENTER_VERTICAL
            // Long labels wrap instead of being cut off, while minHeight keeps each row tall
            // enough.
            isSingleLine = false
            setPadding(panel.dp(8), panel.dp(8), panel.dp(8), panel.dp(8))
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        style(super.getView(position, convertView, parent))

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        style(super.getDropDownView(position, convertView, parent))
}
