/*
 * Updates a row of candidate views in place. Existing children are reused where their kind fits: a
 * Button for clickable items and a plain TextView otherwise. Mismatched children are replaced and
 * surplus trailing children are removed. pending disables every child while new items are awaited.
 */
package com.braberia.speedkeyboard.runtime

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

internal object StableCandidateRow {
    data class Item(
        val label: String,
        val enabled: Boolean = true,
        val click: (() -> Unit)? = null,
        val longClick: (() -> Boolean)? = null,
    )

    fun pending(row: LinearLayout?) {
        row ?: return
        for (index in 0 until row.childCount) row.getChildAt(index).isEnabled = false
    }

    fun render(row: LinearLayout, items: List<Item>, button: () -> Button) {
        items.forEachIndexed { index, item ->
            val wantsButton = item.click != null
            val current = row.getChildAt(index)
            // Button extends TextView, so a plain item must explicitly reject a Button.
            val reusable = if (wantsButton) current is Button else current is TextView && current !is Button
            val view = if (reusable) {
                current as TextView
            } else {
                if (current != null) row.removeViewAt(index)
                val replacement = if (wantsButton) button() else TextView(row.context).apply {
                    setPadding(12, 8, 12, 8)
                }
                row.addView(replacement, index)
                replacement
            }
            // An unchanged label is not set again, leaving the existing text untouched.
            if (view.text.toString() != item.label) view.text = item.label
            view.isEnabled = item.enabled
            // Listeners are always reassigned; a null clears a handler left from an earlier
            // render.
            view.setOnClickListener(item.click?.let { action -> View.OnClickListener { action() } })
            view.setOnLongClickListener(item.longClick?.let { action -> View.OnLongClickListener { action() } })
        }
        // Trims from the end; for example, 5 children and 3 items removes index 4 and then index
        // 3.
        while (row.childCount > items.size) row.removeViewAt(row.childCount - 1)
    }
}
