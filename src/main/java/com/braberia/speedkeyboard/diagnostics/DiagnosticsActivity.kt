/*
 * Builds a read-only diagnostics screen in code. It has a header with a back button, two
 * collapsible report sections and buttons to clear the stored crash record or leave the screen.
 * LocalDiagnostics supplies the report text: runtime() formatted without a crash fills the
 * environment section, and read() fills the crash section, with a fallback message when it returns
 * null. Every visible string is looked up through frLabel by its English key. Clearing calls
 * show() again, which replaces the whole content view, so any expanded section comes back
 * collapsed.
 */
package com.braberia.speedkeyboard.diagnostics

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.braberia.speedkeyboard.core.diagnostics.CrashMetadata
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.settings.SafeInsets
import com.braberia.speedkeyboard.settings.SettingsActionRow
import com.braberia.speedkeyboard.settings.SettingsNavButton
import com.braberia.speedkeyboard.settings.SettingsStyle

internal class DiagnosticsActivity : Activity() {
    /**
     * show() builds the entire view tree from scratch and is also re-run after a clear, so it must
     * not assume an empty window.
     */
    override fun onCreate(state: Bundle?) { super.onCreate(state); show() }
    private fun dp(value: Int) = SettingsStyle.dp(this, value)
    private fun show() {
        // Hides the soft keyboard whenever this window takes focus.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        window.setBackgroundDrawable(ColorDrawable(SettingsStyle.page))
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(16), dp(20), dp(24)); setBackgroundColor(SettingsStyle.page) }
        val activity = this
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(SettingsNavButton(this@DiagnosticsActivity, false) { activity.finish() }, LinearLayout.LayoutParams(dp(48), dp(48)))
            // The title gets zero width with weight 1, so it fills whatever the 48dp nav button
            // leaves. The heading flag is only set on API 28+, where the property exists.
            addView(text(frLabel(activity, "Local diagnostics"), 24f).apply { typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The divider is never thinner than one pixel, even if dp(1) rounds down to zero on a
        // low-density screen.
        root.addView(View(this).apply { setBackgroundColor(SettingsStyle.border) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1).coerceAtLeast(1)))
        root.addView(text(frLabel(this, "NO EDITOR CONTENT"), 12f).apply { setTextColor(SettingsStyle.accent); typeface = Typeface.DEFAULT_BOLD }, paged())
        root.addView(note(frLabel(this, "Read-only diagnostic details. This screen does not upload or share a report.")), paged())
        // A fresh LocalDiagnostics on every show() means each rebuild reads the stored record
        // again.
        val diagnostics = LocalDiagnostics(this)
        report(frLabel(this, "Current environment"), frLabel(this, "Installed version, device and runtime"), CrashMetadata.format(diagnostics.runtime(), null), root)
        // read() returns null for a missing, oversized or undecodable record, and all of these
        // show the same fallback text.
        report(frLabel(this, "Latest sanitized crash"), frLabel(this, "Time and non-content failure detail"), diagnostics.read() ?: frLabel(this, "No diagnostic report is available. Some unexpected closures happen before a report can be saved."), root)
        root.addView(action(frLabel(this, "Clear local crash record")) {
            // clear() runs before show() so the rebuilt crash section already reflects the
            // deletion. The toast reports clear()'s boolean.
            val cleared = diagnostics.clear(); show()
            Toast.makeText(activity, frLabel(activity, if (cleared) "Local record cleared" else "Could not clear local record"), Toast.LENGTH_SHORT).show()
        }, paged())
        root.addView(action(frLabel(this, "Back to settings")) { finish() }, paged())
        root.addView(note(frLabel(this, "Only app/device versions, exception class and bounded code-location frames are recorded locally. No exception messages, typed text, API keys, editor content or requests are collected. Nothing is uploaded automatically.")), paged())
        root.addView(text(frLabel(this, "Diagnostic details can help with troubleshooting, but may not show the cause or capture every interruption."), 13f), paged())
        // fillViewport stretches the column to at least the screen height. Safe insets are applied
        // to the scroll view, not to the inner column.
        setContentView(ScrollView(this).apply { isFillViewport = true; setBackgroundColor(SettingsStyle.page); addView(root); SafeInsets.apply(this) }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
    /**
     * Each child needs its own LayoutParams, so a new full-width, wrap-height instance with a dp
     * top margin (default 8) is made per call.
     */
    private fun paged(value: Int = 8) = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(value) }
    private fun text(value: String, size: Float = 14f) = SettingsStyle.text(this, value, size).apply { setPadding(0, dp(8), 0, dp(8)) }
    private fun note(value: String) = text(value).apply { setPadding(dp(14), dp(12), dp(14), dp(12)); background = SettingsStyle.surface(this@DiagnosticsActivity, Color.rgb(232, 240, 250)) }
    /**
     * The 48dp minimum is set both as the TextView minHeight and the View minimumHeight. The
     * ripple draws over the shared surface background.
     */
    private fun action(value: String, click: () -> Unit) = Button(this).apply { text = value; isAllCaps = false; textSize = 16f; minHeight = dp(48); minimumHeight = dp(48); setPadding(dp(12), dp(12), dp(12), dp(12)); setTextColor(SettingsStyle.accent); background = RippleDrawable(ColorStateList.valueOf(0x221559A6), SettingsStyle.surface(this@DiagnosticsActivity), null); setOnClickListener { click() } }
    private fun report(title: String, summary: String, value: String, root: LinearLayout) {
        val activity = this
        val section = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; background = SettingsStyle.surface(this@DiagnosticsActivity) }
        // The body starts GONE, so every section opens collapsed. It is monospace and selectable
        // so details can be copied, and its tag is keyed by the section title.
        val body = text(value, 13f).apply { typeface = Typeface.MONOSPACE; setTextIsSelectable(true); visibility = View.GONE; setPadding(dp(14), dp(8), dp(14), dp(14)); tag = "diagnostics-detail:$title" }
        // lateinit lets the click lambda refer to header before its assignment finishes.
        lateinit var header: SettingsActionRow
        header = SettingsActionRow(this, title, description = summary, onClick = { body.visibility = if (body.visibility == View.VISIBLE) View.GONE else View.VISIBLE; state(body, header, activity, title, summary) }).apply { tag = "diagnostics-expand:$title" }
        // Sets the collapsed accessibility state before the first tap.
        state(body, header, activity, title, summary)
        section.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        section.addView(body, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(section, paged())
    }
    private fun state(body: TextView, header: SettingsActionRow, activity: Activity, title: String, summary: String) {
        // Expansion is read back from the body's visibility rather than kept in a separate flag.
        val expanded = body.visibility == View.VISIBLE
        // Before API 30 there is no stateDescription, so the state is folded into
        // contentDescription. For example, "Current environment, Installed version, device and
        // runtime, Collapsed", with each part localized.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) header.stateDescription = if (expanded) frLabel(activity, "Expanded") else frLabel(activity, "Collapsed")
        else header.contentDescription = "$title, $summary, ${if (expanded) frLabel(activity, "Expanded") else frLabel(activity, "Collapsed")}"
    }
}

/**
 * Both overloads resolve a key through InterfaceText. The View overload uses the view's own
 * context.
 */
private fun frLabel(context: Context, key: String): String = InterfaceText.text(context, key)

private fun frLabel(view: View, key: String): String = InterfaceText.text(view.context, key)
