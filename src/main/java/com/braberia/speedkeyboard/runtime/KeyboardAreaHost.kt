/*
 * Hosts the keyboard view and, on top of it, at most one panel that temporarily replaces it.
 * show() swaps in a new panel, makes the keyboard invisible, saves the panel's own bottom padding
 * and preferred height, pads the panel for the navigation bar and fades it in. hide() removes the
 * panel, restores its padding and shows the keyboard again. onMeasure sizes the host to the larger
 * of the keyboard's height and the panel's preferred height plus its inset, then gives the panel
 * exactly that size.
 */
package com.braberia.speedkeyboard.runtime

import android.animation.ValueAnimator
import android.content.Context
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import com.braberia.speedkeyboard.KeyboardSurface

internal class KeyboardAreaHost(
    context: Context,
    private val keyboard: View
) : FrameLayout(context) {
    private var panel: View? = null
    /**
     * The panel's padding before any inset is added; the inset is always applied on top of this
     * value.
     */
    private var panelBottomPadding = 0
    private var preferredPanelHeight = 0

    init {
        addView(keyboard, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Insets are returned unconsumed after padding the panel.
        setOnApplyWindowInsetsListener { _, insets ->
            applyPanelInsets(insets)
            insets
        }
    }

    private fun applyPanelInsets(insets: WindowInsets?) {
        val target = panel ?: return
        // On API 30 and above only navigation bar insets count; older versions use the system
        // window bottom inset, and negatives are clamped to 0.
        val bottom = when {
            insets == null -> 0
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                insets.getInsets(WindowInsets.Type.navigationBars()).bottom
            else -> insets.systemWindowInsetBottom
        }
        target.setPadding(
            target.paddingLeft,
            target.paddingTop,
            target.paddingRight,
            panelBottomPadding + bottom.coerceAtLeast(0)
        )
    }

    private fun finishPanelAnimation(view: View) {
        // Cancelling and then forcing alpha to 1 keeps an interrupted fade from leaving the panel
        // transparent.
        view.animate().cancel()
        view.alpha = 1f
    }

    private fun removePanel() {
        panel?.let { current ->
            finishPanelAnimation(current)
            // Restore the panel's own bottom padding so insets don't stack when it is shown again.
            current.setPadding(
                current.paddingLeft,
                current.paddingTop,
                current.paddingRight,
                panelBottomPadding
            )
            removeView(current)
        }
        panel = null
        preferredPanelHeight = 0
    }

    fun show(view: View, preferredHeightPx: Int = 0) {
        // Showing the same view again does nothing, so its fade and padding are not reset.
        if (panel === view) return
        removePanel()
        panel = view
        // Read after removePanel() has restored the padding of any previous panel.
        panelBottomPadding = view.paddingBottom
        preferredPanelHeight = preferredHeightPx.coerceAtLeast(0)
        // INVISIBLE rather than GONE, so the keyboard is still measured and keeps setting the
        // host's height.
        keyboard.visibility = View.INVISIBLE
        finishPanelAnimation(view)
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Applies the current insets now and asks for a fresh dispatch to follow.
        applyPanelInsets(rootWindowInsets)
        requestApplyInsets()
        val reduceMotion = keyboard is KeyboardSurface && keyboard.prefersReducedMotion
        // The fade is skipped when detached, when reduced motion is preferred or when animators
        // are off system-wide.
        if (isAttachedToWindow && !reduceMotion && ValueAnimator.areAnimatorsEnabled()) {
            view.alpha = 0f
            view.animate().alpha(1f).setDuration(120).setInterpolator(DecelerateInterpolator()).start()
        }
    }

    fun hide() {
        removePanel()
        keyboard.visibility = View.VISIBLE
        // Relayout so the height no longer includes the panel's preferred height.
        requestLayout()
    }

    override fun onDetachedFromWindow() {
        // Ends the fade so a reattached panel is fully opaque.
        panel?.let(::finishPanelAnimation)
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility != VISIBLE) panel?.let(::finishPanelAnimation)
    }

    fun hasPanel(): Boolean = panel != null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChild(keyboard, widthMeasureSpec, heightMeasureSpec)
        val width = resolveSize(keyboard.measuredWidth, widthMeasureSpec)
        // Bottom inset added to the panel on top of its own padding.
        val panelVerticalInset = panel?.let {
            (it.paddingBottom - panelBottomPadding).coerceAtLeast(0)
        } ?: 0
        // E.g. keyboard 700, preferred 900 and inset 48 give 948; with no preferred height the
        // keyboard's 700 wins.
        val preferredHeight = keyboard.measuredHeight
            .coerceAtLeast(preferredPanelHeight + panelVerticalInset)
        val height = resolveSize(preferredHeight, heightMeasureSpec)
        setMeasuredDimension(width, height)
        // The panel fills the host exactly and covers the invisible keyboard.
        panel?.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
    }
}
