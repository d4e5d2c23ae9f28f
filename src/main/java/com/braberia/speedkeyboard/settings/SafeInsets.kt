/*
 * Sets up an edge-to-edge window and pads views so their content stays clear of the system bars.
 * configureWindow paints the window and both bars one light colour, lets content draw behind the
 * bars and asks for dark bar icons. apply then adds the current insets to a view's own padding
 * whenever insets are dispatched. The two are meant to be used together, since without apply the
 * content can sit under the bars.
 */
package com.braberia.speedkeyboard.settings

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

object SafeInsets {
    fun configureWindow(activity: Activity) {
        val window = activity.window
        val root = window.decorView
        val background = Color.rgb(245, 247, 251)
        window.setBackgroundDrawable(ColorDrawable(background))
        @Suppress("DEPRECATION")
        window.statusBarColor = background
        @Suppress("DEPRECATION")
        window.navigationBarColor = background
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            // The insets controller is read from the decor view, so when the view is not yet
            // attached the work waits for attach. The listener removes itself first, so it runs
            // only once.
            if (root.isAttachedToWindow) applyAppearance(root) else root.addOnAttachStateChangeListener(
                object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(view: View) {
                        view.removeOnAttachStateChangeListener(this)
                        applyAppearance(root)
                    }
                    override fun onViewDetachedFromWindow(view: View) = Unit
                },
            )
        } else {
            @Suppress("DEPRECATION")
            root.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        // Turning off contrast enforcement stops the system scrim from covering the matching
        // navigation bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) window.setNavigationBarContrastEnforced(false)
        // The keyboard starts hidden, and the window resizes when the keyboard opens.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        )
    }

    private fun applyAppearance(root: View) {
        // Any RuntimeException from the controller is swallowed, so the bars keep their default
        // icon colours and window setup goes on.
        try {
            val controller = root.windowInsetsController
            controller?.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
            )
        } catch (_: RuntimeException) {
        }
    }

    fun apply(view: View, includeIme: Boolean = false) {
        // The padding is read once, before the listener exists, so each dispatch adds to the
        // original padding. For example, padding 16 with a 24 top inset stays at 40 on every pass
        // instead of growing to 64.
        val left = view.paddingLeft
        val top = view.paddingTop
        val right = view.paddingRight
        val bottom = view.paddingBottom
        view.setOnApplyWindowInsetsListener { target, windowInsets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bars = windowInsets.getInsets(
                    WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout(),
                )
                // The keyboard inset counts only when includeIme is true, and the larger bottom
                // value wins. For example, a 48 bar with a 300 keyboard gives 300 plus the
                // original padding, not 348.
                val ime = if (includeIme) windowInsets.getInsets(WindowInsets.Type.ime()).bottom else 0
                target.setPadding(
                    left + bars.left,
                    top + bars.top,
                    right + bars.right,
                    bottom + maxOf(bars.bottom, ime),
                )
            } else {
                // Before API 30 the system window insets are used, and includeIme has no effect
                // here.
                @Suppress("DEPRECATION")
                target.setPadding(
                    left + windowInsets.systemWindowInsetLeft,
                    top + windowInsets.systemWindowInsetTop,
                    right + windowInsets.systemWindowInsetRight,
                    bottom + windowInsets.systemWindowInsetBottom,
                )
            }
            // Returning the insets unconsumed lets child views receive them as well.
            windowInsets
        }
        // This asks for a new dispatch so the padding is applied even if the insets were already
        // dispatched before the listener was set.
        view.requestApplyInsets()
    }
}
