/*
 * Builds the shared header row and bottom help sheet for the practice games in code, without
 * layout resources. header places a back button, a title that fills the remaining width, and a
 * help button. Both buttons come from the private button factory, so they share the same 48dp
 * touch height and blue text. showHelp builds a dialog sheet and makes every action button dismiss
 * the dialog before running its action. Every dismissal is reported through onClose, and the
 * dialog window is styled only after show().
 */
package com.braberia.speedkeyboard.training

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Compact shared chrome for the practice games: a header bar and a help sheet. */
object GameChromeUi {
    private val ink = Color.rgb(18, 36, 64)
    private val blue = Color.rgb(0, 82, 210)

    /**
     * Converts dp to whole pixels by truncation; for example, 48dp at density 2.75 gives 132px.
     */
    private fun Context.dp(n: Int) = (n * resources.displayMetrics.density).toInt()

    /**
     * description defaults to the visible label, so screen readers speak the label unless a
     * separate phrase is passed, as with "‹" and "?".
     */
    private fun button(c: Context, label: String, description: String = label,
                       action: () -> Unit) = Button(c).apply {
        text = label; contentDescription = description; isAllCaps = false; textSize = 16f
        // The minimum widths are zeroed so one-glyph buttons are not widened by the platform
        // default. The 48dp minimum height keeps the touch target.
        minWidth = 0; minimumWidth = 0; minHeight = c.dp(48); minimumHeight = c.dp(48)
        setTextColor(blue); setPadding(c.dp(8), c.dp(8), c.dp(8), c.dp(8))
        setBackgroundColor(Color.TRANSPARENT); setOnClickListener { action() }
    }

    /**
     * -2 is WRAP_CONTENT. The title has width 0 and weight 1, so it takes all the space between
     * the two fixed 48dp buttons and stays centred between them.
     */
    fun header(c: Context, title: String, onBack: () -> Unit, onHelp: () -> Unit) = LinearLayout(c).apply {
        tag = "minimal-game-header"; gravity = Gravity.CENTER_VERTICAL; isBaselineAligned = false
        addView(button(c, "‹", "Save and return to Games", onBack), LinearLayout.LayoutParams(c.dp(48), -2))
        addView(TextView(c).apply {
            text = title; textSize = 22f; setTextColor(ink); typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            // isAccessibilityHeading exists only from API 28 (P), so older devices skip it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
        }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(button(c, "?", "How to play and game controls", onHelp).apply { tag = "game-help" },
            LinearLayout.LayoutParams(c.dp(48), -2))
    }

    /**
     * Returns the dialog already shown. onClose runs on every dismissal: the close button, any
     * action button, or a cancel.
     */
    fun showHelp(activity: Activity, title: String, rules: String,
                 actions: List<Pair<String, () -> Unit>>, onClose: () -> Unit = {}): Dialog =
        Dialog(activity).also { dialog ->
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val sheet = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(20))
                // The rounded corners only show because the window background is made transparent
                // after show().
                background = GradientDrawable().apply {
                    setColor(Color.WHITE); cornerRadius = activity.dp(24).toFloat()
                }
                addView(LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(TextView(activity).apply {
                        text = "How to play"; textSize = 24f; setTextColor(ink)
                        typeface = Typeface.DEFAULT_BOLD
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    // Close only dismisses, so onClose still runs through the dismiss listener.
                    addView(button(activity, "×", "Close help") { dialog.dismiss() },
                        LinearLayout.LayoutParams(activity.dp(48), -2))
                })
                addView(TextView(activity).apply {
                    text = title; textSize = 14f; setTextColor(blue)
                    setPadding(0, 0, 0, activity.dp(12))
                })
                addView(TextView(activity).apply {
                    text = rules; textSize = 17f; setTextColor(ink)
                    setLineSpacing(activity.dp(5).toFloat(), 1f)
                    setPadding(0, 0, 0, activity.dp(14))
                })
                // A 1dp full-width (-1 is MATCH_PARENT) divider separates the rules from the
                // action list.
                addView(View(activity).apply { setBackgroundColor(Color.rgb(217, 224, 234)) },
                    LinearLayout.LayoutParams(-1, activity.dp(1)))
                // Each action dismisses first and then runs its own callback, so no action runs
                // while the sheet stays open.
                actions.forEach { (label, action) ->
                    addView(button(activity, label) { dialog.dismiss(); action() }.apply {
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    }, LinearLayout.LayoutParams(-1, -2))
                }
            }
            // The ScrollView keeps long rules and many actions reachable on short screens.
            dialog.setContentView(ScrollView(activity).apply { addView(sheet) })
            dialog.setOnDismissListener { onClose() }
            dialog.show()
            // Anchors the sheet to the bottom at full width (-1) and content height (-2). The
            // transparent background lets the sheet's white rounded drawable be the visible shape.
            dialog.window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                setGravity(Gravity.BOTTOM); setLayout(-1, -2)
            }
        }
}
