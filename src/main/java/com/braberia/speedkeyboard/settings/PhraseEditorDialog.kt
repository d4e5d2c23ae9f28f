/*
 * Builds a fresh, themed, title-less Dialog on each create call, with editable title and phrase
 * fields, a scrollable form and Cancel and Save buttons. Colors come from AppearanceThemes
 * resolved against the system night-mode bit. Save hands both field texts to onSave and dismisses
 * only if it returns normally; a RuntimeException keeps the dialog open and reveals a localized
 * error. The window is sized when shown, and the private helpers only build and style views.
 */
package com.braberia.speedkeyboard.settings

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputType
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.braberia.speedkeyboard.core.config.Appearance
import com.braberia.speedkeyboard.core.config.AppearanceThemes
import com.braberia.speedkeyboard.i18n.InterfaceText

internal object PhraseEditorDialog {
    fun create(
        context: Context,
        appearance: Appearance,
        mapping: String,
        title: String,
        phrase: String,
        onSave: (String, String) -> Unit,
    ): Dialog {
        // Reads the system UI mode, so the theme follows device night mode.
        val nightMode =
            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        val theme = AppearanceThemes.resolve(appearance, nightMode)
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
        // theme's color strings must be valid.
        val ink = Color.parseColor(theme.label)
        val keyColor = Color.parseColor(theme.key)
        val border = Color.parseColor(theme.border)
        val dialog = Dialog(context)
        // Must come before setContentView, as Android requires for window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 20), dp(context, 16), dp(context, 20), dp(context, 16))
            setBackgroundColor(Color.parseColor(theme.background))
            // The editor is transient: keep its content out of autofill and
            // content capture.
            isSaveEnabled = false
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
        // A whitespace-only phrase also counts as new and gets the "Add phrase" heading.
        root.addView(
            label(
                context,
                ink,
                if (phrase.isBlank()) "Add phrase" else "Edit phrase",
                21f,
            ).apply { setTypeface(null, android.graphics.Typeface.BOLD) },
        )
        root.addView(
            label(context, ink, mapping).apply {
                setTextColor(Color.parseColor("#1765D1"))
                setTypeface(null, android.graphics.Typeface.BOLD)
            },
        )

        val stack =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }
        val titleInput = field(context, ink, keyColor, border, title, multiline = false).apply {
            tag = "phrase-editor-title"
            // Generated ids let the labels below point at these fields through labelFor, so they
            // must be set before those labels are built.
            id = View.generateViewId()
        }
        val phraseInput = field(context, ink, keyColor, border, phrase, multiline = true).apply {
            tag = "phrase-editor-text"
            id = View.generateViewId()
        }
        // Content capture flags exist only from API 29, unlike the autofill flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            root.importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
            titleInput.importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
            phraseInput.importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
        }
        stack.addView(label(context, ink, "Title").apply { labelFor = titleInput.id })
        stack.addView(titleInput)
        stack.addView(label(context, ink, "Phrase").apply { labelFor = phraseInput.id })
        stack.addView(phraseInput)
        stack.addView(label(context, ink, "Your key assignment stays the same."))
        // Hidden until a save fails; the polite live region lets screen readers announce the
        // message when it appears.
        val error = label(context, ink, "").apply {
            tag = "phrase-editor-error"
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            visibility = View.GONE
        }
        stack.addView(
            error,
        )
        // Zero height with weight 1 lets the scrolling form take the space left after the
        // headings, keeping the buttons below it in view.
        root.addView(
            ScrollView(context).apply { addView(stack) },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ),
        )
        val buttons = LinearLayout(context)
        // Both buttons share the row equally by weight, with an 8 dp gap after Cancel.
        buttons.addView(
            button(context, ink, keyColor, border, "Cancel") { dialog.dismiss() },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = dp(context, 8)
            },
        )
        buttons.addView(
            button(context, ink, keyColor, border, "Save phrase") {
                // Only RuntimeException is caught; the fields keep their text so the user can
                // retry, and other throwables propagate.
                try {
                    onSave(titleInput.text.toString(), phraseInput.text.toString())
                    dialog.dismiss()
                } catch (e: RuntimeException) {
                    error.text = InterfaceText.text(
                        context,
                        "Could not save this phrase. Check its length or reopen the editor and try again.",
                    )
                    error.visibility = View.VISIBLE
                }
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        root.addView(buttons)
        dialog.setContentView(root)
        dialog.setOnShowListener {
            // Sizes the window to 94% by 75% of the display, set in the show listener; a 1080 by
            // 2400 px screen gives 1015 by 1800 px.
            dialog.window?.setLayout(
                (context.resources.displayMetrics.widthPixels * 0.94f).toInt(),
                (context.resources.displayMetrics.heightPixels * 0.75f).toInt(),
            )
            // Resize for the soft keyboard so the scrollable form stays reachable.
            dialog.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
            )
        }
        return dialog
    }

    /**
     * Rounds to the nearest pixel: 20 dp at density 2.625 is 52.5, plus 0.5 gives 53.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Rounded 12 dp rectangle filled with the key color and stroked with a 1 dp border, shared by
     * fields and buttons.
     */
    private fun shape(key: Int, border: Int, context: Context) =
        GradientDrawable().apply {
            setColor(key)
            cornerRadius = dp(context, 12).toFloat()
            setStroke(dp(context, 1), border)
        }

    /**
     * Text goes through InterfaceText.text, so callers pass source strings; the error label starts
     * empty.
     */
    private fun label(context: Context, ink: Int, text: String, size: Float = 14f) =
        TextView(context).apply {
            this.text = InterfaceText.text(context, text)
            textSize = size
            setTextColor(ink)
            setPadding(0, dp(context, 8), 0, dp(context, 8))
        }

    private fun field(
        context: Context,
        ink: Int,
        keyColor: Int,
        border: Int,
        value: String,
        multiline: Boolean,
    ) = EditText(context).apply {
        setText(value)
        textSize = 16f
        setTextColor(ink)
        setPadding(dp(context, 12), dp(context, 12), dp(context, 12), dp(context, 12))
        background = shape(keyColor, border, context)
        // Like the root, each field opts out of saved state and autofill, and both input types add
        // NO_SUGGESTIONS.
        isSaveEnabled = false
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        inputType =
            (
                if (multiline) {
                    InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE
                } else {
                    InputType.TYPE_CLASS_TEXT
                }
            ) or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // The phrase box spans 4 to 8 lines; the title stays single-line.
        if (multiline) {
            minLines = 4
            maxLines = 8
        } else {
            isSingleLine = true
        }
    }

    private fun button(
        context: Context,
        ink: Int,
        keyColor: Int,
        border: Int,
        text: String,
        action: () -> Unit,
    ) = Button(context).apply {
        this.text = InterfaceText.text(context, text)
        isAllCaps = false
        // Styling keys on the raw text argument, before localization, so only the Save button gets
        // white text and the accent fill over the key color, keeping its border stroke.
        setTextColor(if (text == "Save phrase") 0xFFFFFFFF.toInt() else ink)
        background =
            shape(keyColor, border, context).apply {
                if (text == "Save phrase") setColor(Color.parseColor("#1765D1"))
            }
        // 48 dp minimum touch height.
        minHeight = dp(context, 48)
        setOnClickListener { action() }
    }
}
