package com.braberia.speedkeyboard.training

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.braberia.speedkeyboard.KeyboardSurface

/**
 * Practice screen: the exercise [content] scrolls above the optional pinned [controls] and the
 * practice keyboard. A tool opened inside a lesson takes the keyboard's place, or the exercise's
 * place while the tool's own text entry needs the keyboard.
 */
class TrainingKeyboardHost(
    context: Context,
    private val content: View,
    private val keyboard: KeyboardSurface,
    controls: View? = null,
) : LinearLayout(context) {
    private val scroll = ScrollView(context).apply { isFillViewport = true; addView(content) }
    private val keyboardArea = FrameLayout(context).apply { addView(keyboard, FrameLayout.LayoutParams(-1, -2)) }
    private var tool: View? = null
    private var viewport = -1

    init {
        orientation = VERTICAL
        addView(scroll, LayoutParams(-1, 0, 1f))
        controls?.let { addView(it, LayoutParams(-1, -2)) }
        addView(keyboardArea, LayoutParams(-1, -2))
        // The exercise learns the height it may fill, e.g. to size an arcade playfield.
        scroll.addOnLayoutChangeListener { view, _, top, _, bottom, _, _, _, _ ->
            val height = bottom - top - view.paddingTop - view.paddingBottom
            if (height != viewport && content is ExerciseViewportAware) {
                viewport = height
                content.setExerciseViewportHeight(height)
                content.post { content.requestLayout() }
            }
        }
        // Top and sides clear the system bars; the keyboard keeps its own bottom inset.
        setOnApplyWindowInsetsListener { target, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                target.setPadding(bars.left, bars.top, bars.right, 0)
            } else {
                @Suppress("DEPRECATION")
                target.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, 0)
            }
            insets
        }
        requestApplyInsets()
    }

    /** Shows [panel] with its [footer] where the keyboard was. */
    fun showTool(panel: View, footer: View) {
        closeTool()
        tool = LinearLayout(context).apply {
            orientation = VERTICAL
            addView(panel, LayoutParams(-1, 0, 1f))
            addView(footer, LayoutParams(-1, -2))
        }
        toolTyping(false)
    }

    /** While the tool takes typed text, the keyboard shows under it and the tool takes the exercise's place. */
    fun toolTyping(open: Boolean) {
        val current = tool ?: return
        (current.parent as? ViewGroup)?.removeView(current)
        if (open) {
            keyboard.visibility = VISIBLE
            scroll.visibility = GONE
            addView(current, indexOfChild(scroll) + 1, LayoutParams(-1, 0, 1f))
        } else {
            scroll.visibility = VISIBLE
            // Invisible keeps the keyboard's height, so the tool gets at least that much room.
            keyboard.visibility = INVISIBLE
            keyboardArea.addView(current, FrameLayout.LayoutParams(-1, -1))
        }
    }

    fun closeTool() {
        val current = tool ?: return
        tool = null
        (current.parent as? ViewGroup)?.removeView(current)
        scroll.visibility = VISIBLE
        keyboard.visibility = VISIBLE
    }
}
