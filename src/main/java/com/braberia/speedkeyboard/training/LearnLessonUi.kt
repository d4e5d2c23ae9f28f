/*
 * Supplies the shared colour palette and builds the text views, rounded card backgrounds, buttons,
 * two-view action rows and four-step progress indicator used by the training screens. Every size
 * given in dp goes through dp, which multiplies by the display density and truncates to whole
 * pixels. Buttons take their background from card, so plain and primary buttons share the same
 * corner radius and border. The object holds no mutable state, and each call returns a new view or
 * drawable that the caller attaches and owns.
 */
package com.braberia.speedkeyboard.training

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.braberia.speedkeyboard.i18n.InterfaceText

/** Shared look of the Learn Speed, tool tour, optional lesson and arcade screens. */
object LearnLessonUi {
    /**
     * Default text colour for text and for the title rows built on it.
     */
    val ink = Color.rgb(16, 47, 89)
    val muted = Color.rgb(73, 93, 122)
    val blue = Color.rgb(29, 88, 218)
    val canvas = Color.rgb(245, 247, 251)
    val pale = Color.rgb(232, 241, 255)
    private val border = Color.rgb(210, 222, 238)

    /**
     * Truncates toward zero. For example, 14 dp at density 2.625 gives 36.75, which becomes 36 px,
     * and 1 dp at density 0.75 becomes 0 px.
     */
    private fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()

    fun text(context: Context, value: String, size: Float = 16f, color: Int = ink) = TextView(context).apply {
        text = value; textSize = size; setTextColor(color)
        // Adds 2 dp of extra space between lines and keeps the multiplier at 1.
        setLineSpacing(dp(context, 2).toFloat(), 1f)
        setPadding(0, dp(context, 3), 0, dp(context, 3))
    }

    fun card(context: Context, color: Int = Color.WHITE): Drawable = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(context, 14).toFloat()
        // coerceAtLeast(1) keeps the border at least one pixel wide where 1 dp would truncate to 0
        // px.
        setStroke(dp(context, 1).coerceAtLeast(1), border)
    }

    fun button(context: Context, label: String, primary: Boolean = false, action: () -> Unit): Button =
        styledButton(context, label, primary, false, action)

    /** A continue button carries a trailing chevron; disabled buttons fade their label. */
    fun styledButton(context: Context, label: String, primary: Boolean, continueAction: Boolean, action: () -> Unit): Button =
        Button(context).apply {
            // The chevron goes after a space, so "Next" becomes "Next ›".
            text = if (continueAction) "$label ›" else label
            // A zero minimum width lets the button shrink to its label, so the weights in
            // actionRow decide the width.
            textSize = 15f; isAllCaps = false; minWidth = 0; minimumWidth = 0
            // Both the TextView and the View minimum heights are set to 48 dp.
            minHeight = dp(context, 48); minimumHeight = dp(context, 48)
            setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8))
            // ColorStateList takes the first state set that matches. Enabled buttons get white
            // (primary) or blue. The empty set is listed last and catches every other state, which
            // gives disabled buttons the faded colour. Placed first, it would match every state.
            setTextColor(ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(if (primary) Color.WHITE else blue, if (primary) Color.rgb(220, 228, 240) else Color.rgb(140, 152, 170)),
            ))
            if (primary) typeface = Typeface.DEFAULT_BOLD
            // With a null mask, the ripple is drawn over the card content, which is blue for
            // primary buttons and white otherwise.
            background = RippleDrawable(ColorStateList.valueOf(0x331765D1), card(context, if (primary) blue else Color.WHITE), null)
            setOnClickListener { action() }
        }

    /** Two views side by side with equal width, stacked instead on large text or narrow screens. */
    fun actionRow(context: Context, first: View, second: View): LinearLayout = LinearLayout(context).apply {
        val configuration = context.resources.configuration
        // Width 340 dp with font scale exactly 1.3 stays side by side. Font scale 1.31, or a width
        // of 339 dp, stacks the views.
        val stacked = configuration.fontScale > 1.3f || configuration.screenWidthDp < 340
        orientation = if (stacked) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        // Without this, LinearLayout would shift children vertically so their first text baselines
        // line up.
        isBaselineAligned = false
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT. When stacked, each view spans the full width
        // with 6 dp above the second. Side by side, zero width with weight 1 gives each view half
        // the row, with 8 dp before the second.
        listOf(first, second).forEachIndexed { index, view ->
            addView(view, if (stacked) LinearLayout.LayoutParams(-1, -2).apply { if (index > 0) topMargin = dp(context, 6) }
            else LinearLayout.LayoutParams(0, -2, 1f).apply { if (index > 0) marginStart = dp(context, 8) })
        }
    }

    /** Step indicator for the lesson stages 0 to 3; the last step is called [finalLabel]. */
    fun progress(context: Context, stage: Int, finalLabel: String): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // finalLabel goes through the same InterfaceText lookup as the three fixed names.
        val names = listOf("Watch", "Guided practice", "Practice", finalLabel).map { InterfaceText.text(context, it) }
        // Out-of-range stages are clamped: 5 becomes 3 and -1 becomes 0.
        val current = stage.coerceIn(0, names.lastIndex)
        val bars = LinearLayout(context)
        // Each bar has weight 1, so the four bars split the width equally with 4 dp gaps. Bars up
        // to and including the current one are blue.
        names.indices.forEach { index ->
            bars.addView(View(context).apply {
                background = GradientDrawable().apply {
                    setColor(if (index <= current) blue else Color.rgb(211, 226, 247)); cornerRadius = dp(context, 3).toFloat()
                }
            }, LinearLayout.LayoutParams(0, dp(context, 6), 1f).apply { if (index > 0) marginStart = dp(context, 4) })
        }
        addView(bars, LinearLayout.LayoutParams(-1, -2))
        // Stage 1 reads "Step 2 of 4 · Guided practice · Next: Practice". The last stage has no
        // "Next" part. The fixed 4 matches the four names.
        val step = InterfaceText.format(context, "Step %d of 4", current + 1) + " · " + names[current] +
            (if (current < names.lastIndex) " · " + InterfaceText.format(context, "Next: %s", names[current + 1]) else "")
        addView(text(context, step, 12f, muted).apply { gravity = Gravity.START })
        // Screen readers hear the step and its name without the next step.
        // IMPORTANT_FOR_ACCESSIBILITY_YES makes the container itself get announced.
        contentDescription = InterfaceText.format(context, "Step %d of 4: %s.", current + 1, names[current])
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }
}
