/*
 * Sizes the horizontally scrolling candidate strip and its buttons, and switches to larger targets
 * when the font scale is above 1.15 or touch exploration is on. styleButton takes the height from
 * height and removes the two vertical margins it sets, so a button plus its margins fills the
 * strip. Lane hosts the button row and listens for touch-exploration changes only while it is
 * attached. Whenever that state changes or a child is added or removed, it restyles every Button
 * child.
 */
package com.braberia.speedkeyboard.runtime

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import kotlin.math.ceil
import kotlin.math.max

object CandidateViewport {
    /**
     * A failure from the accessibility service counts as not enabled.
     */
    private fun accessible(context: Context): Boolean {
        if (context.resources.configuration.fontScale > 1.15f) return true
        return runCatching {
            context.getSystemService(AccessibilityManager::class.java)?.isTouchExplorationEnabled == true
        }.getOrDefault(false)
    }

    /**
     * Returns the largest of three pixel values: the standalone target plus 2dp margins, a 40dp or
     * 52dp floor rounded up, and the 15sp medium text height plus 8dp. At density 1.75 without
     * accessible targets, dp(36) is 63 and dp(2) is 4. The standalone value is then 71, which
     * beats ceil(70).
     */
    fun height(
        context: Context,
        requireAccessibleTargets: Boolean = accessible(context),
    ): Int {
        val metrics = context.resources.displayMetrics
        val text = Paint().apply {
            textSize = 15f * metrics.scaledDensity
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }
        val textHeight = text.fontMetricsInt.run { bottom - top }
        fun dp(value: Int): Int = (value * metrics.density + .5f).toInt()
        val standaloneMinimum = dp(if (requireAccessibleTargets) 48 else 36) + dp(2) * 2
        return max(
            standaloneMinimum,
            max(
                ceil((if (requireAccessibleTargets) 52f else 40f) * metrics.density).toInt(),
                textHeight + dp(2) * 4,
            ),
        )
    }

    fun styleButton(
        button: Button,
        requireAccessibleTargets: Boolean = accessible(button.context),
    ) {
        val density = button.resources.displayMetrics.density
        fun dp(value: Int): Int = (value * density + .5f).toInt()
        // Subtracting the two 2dp margins set below makes button plus margins equal the strip
        // height. For example, an 80px strip at density 2 gives 72px, which is exactly dp(36).
        val minimum = (height(button.context, requireAccessibleTargets) - dp(2) * 2)
            .coerceAtLeast(dp(if (requireAccessibleTargets) 48 else 36))
        button.includeFontPadding = true
        button.minHeight = minimum
        button.minimumHeight = minimum
        button.minWidth = dp(48)
        button.setPadding(dp(14), dp(2), dp(14), dp(2))
        // Replaces the button's layout params outright, so any weight or gravity set earlier is
        // dropped.
        button.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { setMargins(dp(4), dp(2), dp(4), dp(2)) }
    }

    interface ExplorationSource {
        fun enabled(): Boolean
        fun add(listener: AccessibilityManager.TouchExplorationStateChangeListener)
        fun remove(listener: AccessibilityManager.TouchExplorationStateChangeListener)
    }

    fun create(
        context: Context,
        row: LinearLayout,
    ): HorizontalScrollView = Lane(context, row, SystemExploration(context))

    open class Lane(
        context: Context,
        private val row: LinearLayout,
        private val source: ExplorationSource,
    ) : HorizontalScrollView(context) {
        private var accessibleTargets =
            context.resources.configuration.fontScale > 1.15f || source.enabled()
        // Prevents a second registration, and makes the listener ignore events that arrive after
        // detach.
        private var listening = false
        private val listener = AccessibilityManager.TouchExplorationStateChangeListener { enabled ->
            if (listening) refreshGeometry(enabled)
        }

        init {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                desiredHeight(),
            )
            isHorizontalScrollBarEnabled = false
            // HorizontalScrollView takes a single child, so the row must not already have a
            // parent.
            addView(row)
            // Replaces any hierarchy listener the row already had. Every add or removal then
            // restyles all buttons with the current exploration state.
            row.setOnHierarchyChangeListener(object : OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View?, child: View?) {
                    refreshGeometry(source.enabled())
                }

                override fun onChildViewRemoved(parent: View?, child: View?) {
                    refreshGeometry(source.enabled())
                }
            })
        }

        private fun desiredHeight(): Int =
            CandidateViewport.height(context, accessibleTargets)

        // Layout params are reassigned only when the height changes. Buttons are restyled with the
        // stored flag, so styleButton does not query accessibility again. Children that are not
        // Buttons are skipped.
        private fun refreshGeometry(enabled: Boolean) {
            accessibleTargets = context.resources.configuration.fontScale > 1.15f || enabled
            val target = desiredHeight()
            if (layoutParams.height != target) {
                layoutParams = layoutParams.apply { height = target }
            }
            for (index in 0 until row.childCount) {
                val button = row.getChildAt(index) as? Button ?: continue
                CandidateViewport.styleButton(button, accessibleTargets)
            }
            row.requestLayout()
            requestLayout()
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            if (!listening) {
                listening = true
                source.add(listener)
            }
            // Refreshes here because changes made while the view was detached were not delivered.
            refreshGeometry(source.enabled())
        }

        override fun onDetachedFromWindow() {
            if (listening) {
                listening = false
                source.remove(listener)
            }
            super.onDetachedFromWindow()
        }
    }

    internal class SystemExploration(context: Context) : ExplorationSource {
        /**
         * A null manager makes enabled false, and add and remove then do nothing.
         */
        private val manager = context.getSystemService(AccessibilityManager::class.java)

        override fun enabled(): Boolean = manager?.isTouchExplorationEnabled == true

        override fun add(listener: AccessibilityManager.TouchExplorationStateChangeListener) {
            manager?.addTouchExplorationStateChangeListener(listener)
        }

        override fun remove(listener: AccessibilityManager.TouchExplorationStateChangeListener) {
            manager?.removeTouchExplorationStateChangeListener(listener)
        }
    }
}
