package com.braberia.speedkeyboard.training

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

/** Shows or hides a target whenever the watched text appears or disappears. */
class VisibilityTextWatcher(private val target: TextView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Null or empty text uses GONE, so the target takes no layout space; any text shows it.
        target.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
    override fun afterTextChanged(s: Editable?) = Unit
}
