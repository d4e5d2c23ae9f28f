/*
 * Refilters the converter picker's choices on every edit of the search field by calling
 * showPickerFilter with the list, input, content and selectingFrom flag it was built with, while
 * the other two TextWatcher callbacks do nothing.
 */
package com.braberia.speedkeyboard.runtime

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout

class ConverterPickerSearchWatcher internal constructor(
        private val choicesList: LinearLayout,
        private val searchInput: EditText,
        private val converterContent: ConverterContent,
        private val selectingFrom: Boolean
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {}
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        showPickerFilter(choicesList, searchInput, converterContent, selectingFrom)
    }
}
