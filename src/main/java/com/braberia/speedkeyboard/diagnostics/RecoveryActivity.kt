/*
 * Builds a recovery screen entirely in code: onCreate calls showReport, which assembles a vertical
 * layout with a heading, notices, two collapsible report cards and action buttons, then wraps it
 * in a ScrollView as the content view. The helper functions inside showReport share its root
 * layout, so rows appear in the order they are called. Reading diagnostics, refreshing, showing
 * the confirmation dialog and launching setup each catch Throwable and show only a filtered
 * exception class name. Visible text goes through frLabel, which looks up a string in
 * InterfaceText by its English key.
 */
package com.braberia.speedkeyboard.diagnostics

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.braberia.speedkeyboard.SetupActivity
import com.braberia.speedkeyboard.core.diagnostics.CrashMetadata
import com.braberia.speedkeyboard.i18n.InterfaceText

/**
 * Recovery screen for diagnostics.
 *
 * It only displays the current environment and the local diagnostic report, and asks
 * for confirmation before opening the existing setup screen.
 */
class RecoveryActivity : Activity() {
    /**
     * ink colours text, blue colours accents and button labels, and pageColor fills both the root
     * layout and the scroll view.
     */
    private val ink = Color.rgb(23, 46, 73)
    private val blue = Color.rgb(21, 89, 166)
    private val pageColor = Color.rgb(244, 247, 251)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Keep the soft keyboard hidden on this screen.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // showReport calls setContentView only as its last step, so a failure partway through
        // never leaves a half-built screen on display.
        try {
            showReport()
        } catch (error: Throwable) {
            // Fall back to a plain message; close the screen if even that fails.
            try {
                setContentView(TextView(this).apply {
                    text = "Recovery could not display diagnostics. Failure class: " +
                        safeClass(error)
                    setTextColor(Color.BLACK)
                    setBackgroundColor(Color.WHITE)
                    setPadding(24, 24, 24, 24)
                })
            } catch (_: Throwable) {
                finish()
            }
        }
    }

    /**
     * Multiplies by density and truncates, so at density 2.75, dp(12) gives 33 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun surface(fill: Int = Color.WHITE): GradientDrawable = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(12).toFloat()
        // At densities below 1, dp(1) truncates to 0, so coerceAtLeast(1) keeps the border at
        // least one pixel wide.
        setStroke(dp(1).coerceAtLeast(1), Color.rgb(220, 228, 238))
    }

    /**
     * Each call builds a fresh root and replaces the content view, so Refresh reads the store
     * again and every card starts collapsed again.
     */
    private fun showReport() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(24))
            setBackgroundColor(pageColor)
        }

        // Every row fills the width and sits 8 dp below the previous row.
        fun addRow(view: View) {
            root.addView(
                view,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = dp(8) }
            )
        }

        fun label(value: String, size: Float = 16f) {
            addRow(TextView(this).apply {
                text = value
                textSize = size
                setTextColor(ink)
                setPadding(0, dp(8), 0, dp(8))
                setLineSpacing(dp(2).toFloat(), 1f)
            })
        }

        fun notice(value: String) {
            addRow(TextView(this).apply {
                text = value
                textSize = 14f
                setTextColor(ink)
                setPadding(dp(14), dp(12), dp(14), dp(12))
                background = surface(Color.rgb(232, 240, 250))
            })
        }

        // Returns the button without adding it, so the caller chooses where it goes: a row, a card
        // or the heading.
        fun action(title: String, click: () -> Unit) = Button(this).apply {
            text = title
            isAllCaps = false
            textSize = 16f
            setTextColor(blue)
            minHeight = dp(48)
            minimumHeight = dp(48)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            // With a null mask, the ripple is clipped to the rounded surface, and its translucent
            // blue tint shows only while pressed.
            background = RippleDrawable(ColorStateList.valueOf(0x221559A6), surface(), null)
            setOnClickListener { click() }
        }

        fun report(title: String, value: String) {
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                background = surface()
            }
            val detail = TextView(this).apply {
                text = value
                textSize = 13f
                setTextColor(ink)
                typeface = Typeface.MONOSPACE
                // Details start hidden, so each card shows only its toggle button until it is
                // tapped.
                visibility = View.GONE
                setPadding(dp(14), dp(8), dp(14), dp(14))
            }
            // Reads the current visibility, so it has to run after any visibility change to
            // describe the new state.
            fun updateState(toggle: Button) {
                val expanded = detail.visibility == View.VISIBLE
                toggle.contentDescription = "$title, ${if (expanded) frLabel("Expanded") else frLabel("Collapsed")}"
                // stateDescription exists only from API 30; on older versions the state is given
                // only through contentDescription.
                if (Build.VERSION.SDK_INT >= 30) {
                    toggle.stateDescription = if (expanded) frLabel("Expanded") else frLabel("Collapsed")
                }
            }
            // lateinit lets the click lambda refer to the button that action is still creating; it
            // is assigned before any click can happen.
            lateinit var toggle: Button
            toggle = action(title) {
                detail.visibility = if (detail.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                updateState(toggle)
            }.apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
            // Sets the collapsed description before the first tap.
            updateState(toggle)
            card.addView(toggle, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            card.addView(detail, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addRow(card)
        }

        val heading = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        heading.addView(action("‹") { finish() }.apply { contentDescription = frLabel("Back") }, LinearLayout.LayoutParams(dp(48), dp(48)))
        heading.addView(TextView(this).apply {
            text = frLabel("Speed Recovery")
            textSize = 24f
            setTextColor(ink)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(dp(8), 0, 0, 0)
            if (Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        addRow(heading)

        addRow(TextView(this).apply {
            text = frLabel("TROUBLESHOOTING")
            textSize = 12f
            setTextColor(blue)
            setPadding(dp(12), dp(8), dp(12), dp(8))
            background = surface(Color.rgb(232, 240, 250))
        })
        notice(frLabel("Review troubleshooting details without changing your keyboard, settings or saved data. This screen runs separately from the keyboard and does not repair the issue."))

        val store = LocalDiagnostics(this)
        report(frLabel("Current environment"), try {
            // A formatting failure becomes the card text, so the rest of the screen still builds.
            CrashMetadata.format(store.runtime(), null)
        } catch (error: Throwable) {
            "Unavailable. Failure class: ${safeClass(error)}"
        })
        val savedReport = try {
            store.read() ?: frLabel("No diagnostic report is available. Some unexpected closures happen before a report can be saved.")
        } catch (error: Throwable) {
            "Could not read diagnostics. Failure class: ${safeClass(error)}"
        }
        // Caps the shown report at 16384 characters.
        report(frLabel("Saved diagnostic report"), savedReport.take(16 * 1024))

        addRow(action(frLabel("Refresh report")) {
            // If the rebuild fails, setContentView was never reached, so the label goes onto the
            // old root that is still on screen.
            try { showReport() } catch (error: Throwable) {
                label("Refresh unavailable. Failure class: ${safeClass(error)}")
            }
        })
        addRow(action(frLabel("Reopen Speed Keyboard…")) {
            try {
                // Retry starts SetupActivity without finishing this screen; a launch failure is
                // added as a label below the existing rows.
                AlertDialog.Builder(this)
                    .setTitle(frLabel("Reopen Speed Keyboard?"))
                    .setMessage(frLabel("Your saved data will stay in place. Reopening is not a repair, so the app or keyboard may close again if the issue continues."))
                    .setNegativeButton(frLabel("Stay here"), null)
                    .setPositiveButton(frLabel("Retry")) { _, _ ->
                        try { startActivity(Intent(this, SetupActivity::class.java)) }
                        catch (error: Throwable) { label("Retry could not launch. Failure class: ${safeClass(error)}") }
                    }.show()
            } catch (error: Throwable) {
                label("Retry unavailable. Failure class: ${safeClass(error)}")
            }
        })
        notice(frLabel("You can take a screenshot of the report for support. Nothing is sent, copied or deleted here. If the keyboard keeps closing, switch to another keyboard in Android settings."))

        // isFillViewport stretches the root to the screen height, so short content still shows the
        // page colour to the bottom; fitsSystemWindows adds padding for the system bars.
        setContentView(ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(pageColor)
            addView(root)
            fitsSystemWindows = true
        })
    }

    /**
     * Truncates to 200 characters and keeps only letters, digits, '.', '$' and '_', so a name like
     * java.lang.IllegalStateException passes through unchanged.
     */
    private fun safeClass(error: Throwable): String =
        error.javaClass.name.take(200).filter { it.isLetterOrDigit() || it == '.' || it == '$' || it == '_' }
}

/**
 * The View overload uses the view's context, so apply blocks on views, where View is the nearest
 * receiver, resolve the same text lookup.
 */
private fun Context.frLabel(key: String): String = InterfaceText.text(this, key)
private fun View.frLabel(key: String): String = InterfaceText.text(context, key)
