package com.braberia.speedkeyboard.training

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.braberia.speedkeyboard.runtime.GamesPanel
import com.braberia.speedkeyboard.settings.SafeInsets

class TrainingActivity : Activity() {
    private lateinit var column: LinearLayout

    private var screen = "lobby"
    private var selectedGame = 0
    private var level = 1
    private var puzzle: GamesPanel? = null
    private var status: TextView? = null
    private var gameScore: TextView? = null
    private var metricValues: List<TextView> = emptyList()
    // Incremented every time base() rebuilds the page.
    private var navigationEpoch = 0L

    private val gameTitles = listOf(
        "Letter Drop", "Word Drop",
        "Speed Sprint", "Time Trial", "Word Scramble", "Memory Trail"
    )

    private fun base(title: String, scroll: Boolean) {
        // Invalidate the previous page and release its game panel.
        navigationEpoch += 1
        // Dispose the old panel before it is dropped, so it is no longer live once the page is
        // rebuilt.
        puzzle?.dispose()
        puzzle = null
        // Clear the old page's views so later updates cannot reach views that are no longer shown.
        status = null
        gameScore = null
        metricValues = emptyList()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        window.setBackgroundDrawable(ColorDrawable(getCanvasColor()))
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(8), dp(18), dp(16))
            setBackgroundColor(getCanvasColor())
        }
        // On the playing screen the content view is left as it was; only the new column gets the
        // game header.
        if (screen != "playing") {
            val root: View = if (scroll) {
                ScrollView(this).apply {
                    isFillViewport = true
                    setBackgroundColor(getCanvasColor())
                    addView(column)
                }
            } else {
                column
            }
            SafeInsets.apply(root)
            setContentView(root)
        }
        if (screen == "playing") {
            column.addView(
                GameChromeUi.header(this, title, ::navigateBack, ::practiceMenu),
                LinearLayout.LayoutParams(-1, -2)
            )
            return
        }
        val isGameScreen = screen == "home" || screen == "playing" || screen == "puzzle"
        val header = LinearLayout(this).apply {
            tag = "games-header"
            gravity = Gravity.CENTER_VERTICAL
            isBaselineAligned = false
            if (isGameScreen) {
                addView(
                    chip(
                        if (screen == "home") "‹ All games" else "‹ Back",
                        ::navigateBack,
                        if (screen == "home") "Back to all Games"
                        else "Back to ${gameTitles[selectedGame]}"
                    ).apply {
                        // With no background the chip reads as a text link but keeps its 48dp
                        // minimum height from chip().
                        background = null
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        setPadding(0, 0, dp(8), 0)
                        setTextColor(getAccent())
                    },
                    LinearLayout.LayoutParams(0, -2, 1f)
                )
            } else {
                addView(
                    text(title, 24f, getInk(), true).apply {
                        // isAccessibilityHeading exists only from API 28, so older devices skip
                        // it.
                        if (Build.VERSION.SDK_INT >= 28) {
                            isAccessibilityHeading = true
                        }
                    },
                    LinearLayout.LayoutParams(0, -2, 1f)
                )
            }
            addView(
                chip("Exit", ::exitGames, "Exit Games and return to your previous app").apply {
                    background = null
                },
                LinearLayout.LayoutParams(-2, -2)
            )
        }
        column.addView(header, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        if (screen == "result" || screen == "history") {
            column.addView(
                chip("‹ Back", ::navigateBack, "Back to previous game screen").apply {
                    background = null
                    gravity = Gravity.START
                }
            )
        }
        if (isGameScreen) {
            val heading = text(title, 28f, getInk(), true).apply {
                if (Build.VERSION.SDK_INT >= 28) {
                    isAccessibilityHeading = true
                }
                setPadding(0, 0, 0, dp(4))
            }
            // The Level badge sits beside the heading only at 340dp or wider with font scale at
            // most 1.3; otherwise the heading stands alone.
            if (screen == "playing" &&
                resources.configuration.screenWidthDp >= 340 &&
                resources.configuration.fontScale <= 1.3f
            ) {
                column.addView(
                    LinearLayout(this).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        isBaselineAligned = false
                        addView(heading, LinearLayout.LayoutParams(0, -2, 1f))
                        addView(
                            text("Level $level", 12f, getAccent(), true).apply {
                                setPadding(dp(12), dp(8), dp(12), dp(8))
                                background = card(getPaleBlue(), false)
                            }
                        )
                    },
                    LinearLayout.LayoutParams(-1, -2)
                )
            } else {
                column.addView(heading)
            }
        }
    }

    private fun text(
        value: String,
        size: Float = 16f,
        color: Int = getInk(),
        bold: Boolean = false
    ) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Adds to the current column, so call it only after base() has built the page.
     */
    private fun label(value: String, size: Float = 16f) = text(value, size).apply {
        setPadding(0, dp(6), 0, dp(6))
        column.addView(this)
    }

    private fun button(value: String, action: () -> Unit): Button {
        val b = chip(value, action).apply {
            gravity = Gravity.CENTER
            textSize = 15f
            setTextColor(getAccent())
            setPadding(dp(16), dp(12), dp(16), dp(12))
            // TextView's minHeight and View's minimumHeight are separate limits, so both are
            // raised to 52dp.
            minHeight = dp(52)
            minimumHeight = dp(52)
        }
        column.addView(b, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(8)
            bottomMargin = dp(2)
        })
        return b
    }

    private fun chip(title: String, action: () -> Unit, description: String = title): Button {
        return Button(this).apply {
            text = title
            contentDescription = description
            isAllCaps = false
            textSize = 14f
            // Zero minimum width lets short labels shrink, and 48dp keeps the usual minimum
            // touch-target height.
            minWidth = 0; minimumWidth = 0
            minHeight = dp(48); minimumHeight = dp(48)
            setPadding(dp(10), dp(9), dp(10), dp(9))
            // The first matching state wins, so the disabled entry must come before the empty
            // catch-all set.
            setTextColor(
                ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                    intArrayOf(Color.rgb(123, 141, 162), getMuted())
                )
            )
            // With a null mask the ripple is drawn within the card() content.
            background = RippleDrawable(
                ColorStateList.valueOf(Color.rgb(219, 230, 249)), card(), null)
            elevation = 0f
            // A null state list animator removes the button's default press elevation animation.
            stateListAnimator = null
            setOnClickListener { action() }
        }
    }

    /**
     * The last value gets a green badge and the rest get blue ones. With no values an empty row is
     * still added.
     */
    private fun metadata(vararg values: String) {
        val compact = resources.configuration.screenWidthDp >= 340 &&
            resources.configuration.fontScale <= 1.3f
        column.addView(
            LinearLayout(this).apply {
                // The badges go in a row on wide screens with normal font scale and are stacked
                // for narrow screens or large text.
                orientation = if (compact) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                values.forEachIndexed { index, value ->
                    val emphasized = index == values.lastIndex
                    addView(
                        text(
                            value,
                            12f,
                            if (emphasized) Color.rgb(21, 103, 83) else getAccent(),
                            true
                        ).apply {
                            setPadding(dp(10), dp(6), dp(10), dp(6))
                            background = card(
                                if (emphasized) Color.rgb(231, 244, 240) else getPaleBlue(),
                                false
                            )
                        },
                        LinearLayout.LayoutParams(-2, -2).apply {
                            rightMargin = dp(7)
                            bottomMargin = dp(6)
                        }
                    )
                }
            },
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(8); bottomMargin = dp(8)
            }
        )
    }

}
