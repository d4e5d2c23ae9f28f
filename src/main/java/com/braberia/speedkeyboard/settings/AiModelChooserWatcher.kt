/*
 * Re-renders the AI model chooser each time the search text changes. Every call passes the same
 * snapshot, dialog holder and two generation values captured when the watcher was built.
 */
package com.braberia.speedkeyboard.settings

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import com.braberia.speedkeyboard.core.ai.AiModelSnapshot
import kotlin.jvm.internal.Ref

class AiModelChooserWatcher(
    private val choices: LinearLayout,
    private val search: EditText,
    private val snapshot: AiModelSnapshot,
    private val activity: SettingsActivity,
    private val expectedModelGeneration: Long,
    private val expectedPageGeneration: Long,
    private val dialog: Ref.ObjectRef<Dialog?>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    /**
     * Fires on every edit, including programmatic text changes; the before and after hooks do
     * nothing.
     */
    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) =
        SettingsActivity.renderAiModelChooser(choices, search, snapshot, activity, expectedModelGeneration, expectedPageGeneration, dialog)
    override fun afterTextChanged(editable: Editable?) {}
}
