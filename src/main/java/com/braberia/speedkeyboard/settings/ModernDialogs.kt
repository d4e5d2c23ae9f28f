/*
 * Builds settings dialogs in code. Every builder hands custom a body view and a list of actions.
 * custom lays out a title, a scrolling body, a hidden error line and a row of buttons, then shows
 * the dialog at 92% of the screen width. Titles, labels and messages pass through
 * InterfaceText.text before display. An action runs before its dialog closes, so a failure can be
 * shown inside the same dialog.
 */
package com.braberia.speedkeyboard.settings

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.braberia.speedkeyboard.i18n.InterfaceText

/**
 * Settings dialogs. Every builder shows its dialog and returns it. An action that throws keeps the
 * dialog open and shows the message; one that returns closes it.
 */
object ModernDialogs {
    /**
     * singleLine sets both the input type's multi-line flag and isSingleLine for the field's
     * EditText.
     */
    data class Field(val label: String, val value: String, val placeholder: String = "", val singleLine: Boolean = false)

    /**
     * primary gives a filled button, and destructive turns it red. A throwing action keeps the
     * dialog open.
     */
    class Action(val label: String, val primary: Boolean = false, val destructive: Boolean = false, val action: () -> Unit)

    /**
     * Cancel has an empty action, so tapping it only closes the dialog.
     */
    fun confirm(context: Context, title: String, message: String, confirmLabel: String, onConfirm: () -> Unit): Dialog =
        custom(context, title, text(context, message), listOf(Action("Cancel") {}, Action(confirmLabel, primary = true, action = onConfirm)))

    fun message(context: Context, title: String, message: String): Dialog =
        custom(context, title, text(context, message), listOf(Action("Close", primary = true) {}))

    /** Items may hold a second line after "\n"; selected may be -1 when nothing is chosen. */
    fun choose(context: Context, title: String, items: List<String>, selected: Int = -1, onChoose: (Int) -> Unit): Dialog {
        // The choice buttons refer to the dialog before custom creates it, so it is declared here
        // and assigned from custom's result.
        lateinit var dialog: Dialog
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        items.forEachIndexed { index, item ->
            list.addView(Button(context).apply {
                text = InterfaceText.text(context, item); isAllCaps = false; textSize = 15f; tag = "dialog-choice:$index"
                gravity = android.view.Gravity.START or android.view.Gravity.CENTER_VERTICAL
                minimumHeight = SettingsStyle.dp(context, 48)
                // The selected item is white on accent. A selected value of -1 matches no index,
                // so every item is drawn plain.
                setTextColor(if (index == selected) Color.WHITE else SettingsStyle.ink)
                background = SettingsStyle.surface(context, if (index == selected) SettingsStyle.accent else Color.WHITE)
                // Choice taps skip custom's error handling: the dialog closes first, and onChoose
                // then runs with the tapped index.
                setOnClickListener { dialog.dismiss(); onChoose(index) }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = SettingsStyle.dp(context, 4) })
        }
        dialog = custom(context, title, list, listOf(Action("Cancel") {}))
        return dialog
    }

    /** Values reach onSubmit in field order. */
    fun form(context: Context, title: String, fields: List<Field>, confirmLabel: String, onSubmit: (List<String>) -> Unit): Dialog {
        val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // The label TextView and then the EditText are added in order, and mapIndexed keeps the
        // EditTexts so they can be read back in field order.
        val inputs = fields.mapIndexed { index, field ->
            body.addView(text(context, field.label))
            EditText(context).apply {
                setText(field.value); hint = field.placeholder; tag = "dialog-field:$index"
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                    // The multi-line flag is added only for fields that are not single-line.
                    if (field.singleLine) 0 else InputType.TYPE_TEXT_FLAG_MULTI_LINE
                isSingleLine = field.singleLine
                minimumHeight = SettingsStyle.dp(context, 48)
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
            }.also { body.addView(it) }
        }
        // Values are read when Confirm is tapped. If onSubmit throws, the form stays open with the
        // typed text and shows the error.
        return custom(context, title, body, listOf(Action("Cancel") {}, Action(confirmLabel, primary = true) { onSubmit(inputs.map { it.text.toString() }) }))
    }

    fun custom(context: Context, title: String, body: View, actions: List<Action>): Dialog {
        val dialog = Dialog(context)
        // The window feature must be requested before setContentView, which is called further
        // down.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val pad = SettingsStyle.dp(context, 20)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad / 2)
            background = SettingsStyle.surface(context, radius = 16)
        }
        root.addView(SettingsStyle.text(context, InterfaceText.text(context, title), 20f).apply { setTypeface(typeface, Typeface.BOLD); tag = "dialog-title" })
        // Height 0 with weight 1 lets a long body scroll while the title, error and buttons stay
        // visible.
        root.addView(ScrollView(context).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = pad / 2 })
        val error = SettingsStyle.text(context, "", 14f, SettingsStyle.danger).apply {
            // The error line stays hidden until an action fails. The polite live region makes
            // screen readers announce it.
            visibility = View.GONE; tag = "dialog-error"; accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        root.addView(error)
        val buttons = LinearLayout(context).apply { gravity = android.view.Gravity.END }
        actions.forEach { action ->
            buttons.addView(Button(context).apply {
                // The tag uses the untranslated label, so it does not change with the language.
                text = InterfaceText.text(context, action.label); isAllCaps = false; tag = "dialog-action:${action.label}"
                minimumHeight = SettingsStyle.dp(context, 48)
                // A primary button is filled with accent, or with danger if destructive, and has
                // white text. Any other button is white, with danger text if destructive and
                // accent text otherwise.
                val fill = if (action.primary) (if (action.destructive) SettingsStyle.danger else SettingsStyle.accent) else Color.WHITE
                setTextColor(if (action.primary) Color.WHITE else if (action.destructive) SettingsStyle.danger else SettingsStyle.accent)
                background = SettingsStyle.surface(context, fill)
                setOnClickListener {
                    try {
                        // Dismiss is reached only when the action returns normally.
                        action.action(); dialog.dismiss()
                    } catch (e: Exception) {
                        // A checked exception, such as an IOException from a decoder, gets the general message.
                        error.text = InterfaceText.text(context, (e as? RuntimeException)?.message ?: "Could not save. Previous settings are preserved.")
                        error.visibility = View.VISIBLE
                    }
                }
            }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = SettingsStyle.dp(context, 8) })
        }
        root.addView(buttons, LinearLayout.LayoutParams(-1, -2).apply { topMargin = pad / 2 })
        dialog.setContentView(root)
        dialog.show()
        // The size is set after show. On a 1080 px wide screen the width is (1080 × 0.92).toInt()
        // = 993 px, and the height wraps the content.
        dialog.window?.setLayout((context.resources.displayMetrics.widthPixels * 0.92f).toInt(), android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        return dialog
    }

    /** Runs callback once the dialog is dismissed or cancelled. */
    fun onClosed(dialog: Dialog, callback: () -> Unit) {
        // This replaces any dismiss listener set earlier. A cancelled dialog is also dismissed, so
        // both paths run callback.
        dialog.setOnDismissListener { callback() }
    }

    /**
     * The 6 dp vertical padding separates message lines and form labels.
     */
    private fun text(context: Context, value: String): TextView =
        SettingsStyle.text(context, InterfaceText.text(context, value), 15f).apply { setPadding(0, SettingsStyle.dp(context, 6), 0, SettingsStyle.dp(context, 6)) }
}
