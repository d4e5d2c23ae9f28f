/*
 * Builds a scrollable in-keyboard panel that shows French accented letters as a grid of buttons.
 * Tapping a letter calls insert and then close, and the other buttons switch case, toggle between
 * the common and full sets, or close the panel. Every state change goes through render, which
 * rebuilds the whole view tree and increments generation, so click listeners from an older build
 * stop working through live. onMeasure picks the column count and the case-row layout from the
 * width and font scale. dispose ends the panel, and dispatchTouchEvent then swallows all input, as
 * it also does for gestures that began before openedAt.
 */
package com.braberia.speedkeyboard.accents

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.braberia.speedkeyboard.core.FrenchAccents
import com.braberia.speedkeyboard.i18n.InterfaceText

/**
 * Panel of French accented letters. Tapping a letter inserts it and closes
 * the panel; the other buttons switch case, switch between the common and the
 * full letter set, or return to the keyboard.
 */
internal class FrenchAccentsPanel(
    context: Context,
    initialUppercase: Boolean,
    private val insert: (String) -> Boolean,
    private val close: () -> Unit,
) : ScrollView(context) {

    /**
     * Computed once at construction; words reads it to choose between the English and French
     * strings.
     */
    private val french = InterfaceText.language(context) == "fr"
    private var allLetters = false
    private var uppercase = initialUppercase
    /**
     * Set when a letter is tapped; from then on live returns false, so a second letter can never
     * be inserted.
     */
    private var consumed = false
    private var disposed = false
    /**
     * Incremented by render and dispose; each button captures the value current when it was built.
     */
    private var generation = 0
    /**
     * Starts at 3 columns with the case label inline; onMeasure replaces both once the real width
     * is known.
     */
    private var columns = 3
    private var inlineCase = true
    /**
     * True only while a gesture whose ACTION_DOWN came after openedAt is in progress; cleared on
     * ACTION_UP or ACTION_CANCEL.
     */
    private var freshTouch = false
    /** Only gestures whose ACTION_DOWN happened after this time are handled. */
    private val openedAt = SystemClock.uptimeMillis()
    private val ink = Color.rgb(5, 38, 89)
    private val blue = Color.rgb(0, 72, 184)

    /**
     * A ScrollView holds a single direct child, so render rebuilds the contents of body rather
     * than the panel itself.
     */
    private val body = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(12), dp(8), dp(12), dp(12))
    }

    init {
        isFillViewport = true
        setBackgroundColor(Color.rgb(246, 248, 253))
        addView(body, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // This first render uses the default columns and inlineCase; the first onMeasure
        // re-renders if they differ.
        render()
    }

    /**
     * Rounds to the nearest pixel, e.g. 12 at density 2.625 gives 31.5 + 0.5, which truncates to
     * 32.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
    private fun words(english: String, french: String): String = if (this.french) french else english

    /**
     * A button acts only if its token matches the current generation, so buttons from an earlier
     * render or after dispose do nothing.
     */
    private fun live(token: Int): Boolean = !disposed && !consumed && token == generation

    /**
     * The disposed check makes close run at most once, even when several paths call finish.
     */
    private fun finish() {
        if (disposed) return
        dispose()
        close()
    }

    fun dispose() {
        disposed = true
        // Incrementing generation makes the token of every existing button stale.
        generation++
        freshTouch = false
        // Drop queued input and disable the panel so no further callback runs.
        cancelPendingInputEvents()
        isEnabled = false
    }

    /** Returns true only when the panel handled Back as an internal step. */
    fun handleBack(): Boolean {
        // Back is handled only on the full set, where it returns to the common set; otherwise
        // false leaves Back to the caller.
        if (disposed || !allLetters) return false
        allLetters = false
        render()
        return true
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // After dispose, every event is consumed here and never reaches the buttons.
        if (disposed) return true
        // Gestures that started before the panel opened are swallowed.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Every event in a gesture carries the downTime of its ACTION_DOWN, so one comparison
            // with openedAt decides the whole gesture.
            freshTouch = event.downTime >= openedAt
        }
        if (!freshTouch) return true
        return super.dispatchTouchEvent(event).also {
            if (
                event.actionMasked == MotionEvent.ACTION_UP ||
                event.actionMasked == MotionEvent.ACTION_CANCEL
            ) {
                freshTouch = false
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The 24dp subtracted matches the body's 12dp left and right padding; coerceAtLeast(1)
        // keeps the width positive.
        val available = MeasureSpec
            .getSize(widthMeasureSpec)
            .minus(dp(24))
            .coerceAtLeast(1)
        val desired = if (allLetters) 4 else 3
        val largeFontBoost = resources.configuration.fontScale.coerceAtLeast(1f)
        val minimumCell = dp((56f * largeFontBoost).toInt())
        // At density 1 and fontScale 1, a width of 360 gives available 336 and a cell of 56, so 6
        // fits, capped to 3 (or 4 for the full set); at fontScale 1.3 the cell is 72, and a width
        // of 200 gives 176 / 72 = 2 columns.
        val nextColumns = (available / minimumCell).coerceIn(1, desired)
        val longestLabel = Paint().apply {
            textSize = 16f * resources.displayMetrics.scaledDensity
        }.measureText(words("Case", "Casse"))
        // The 140dp covers the two 60dp case buttons plus the label's 12dp end padding.
        val nextInlineCase = available >= longestLabel + dp(140)
        // Re-renders only when a value changes, so measuring does not rebuild the views on every
        // pass.
        if (nextColumns != columns || nextInlineCase != inlineCase) {
            columns = nextColumns
            inlineCase = nextInlineCase
            render()
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun button(
        label: String,
        description: String = label,
        selected: Boolean = false,
        size: Float = 17f,
        action: () -> Unit,
    ) = Button(context).apply {
        val token = generation
        // Stable tags identify each button independently of its visible label.
        tag = when {
            // The letter check comes first, so any label that FrenchAccents treats as a letter
            // gets a letter tag before the other cases are tried.
            FrenchAccents.isLetter(label) -> "accents:letter:$label"
            label == "a" -> "accents:case:lower"
            label == "A" -> "accents:case:upper"
            label == "×" -> "accents:close"
            label.contains("ABC") -> "accents:keyboard"
            label.startsWith("‹") -> "accents:common"
            else -> "accents:more"
        }
        text = label
        contentDescription = description
        textSize = size
        isAllCaps = false
        setTextColor(if (selected) Color.WHITE else ink)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // TextView's minWidth/minHeight and View's minimumWidth/minimumHeight are separate limits,
        // so both pairs are set to 48dp.
        minWidth = dp(48)
        minHeight = dp(48)
        minimumWidth = dp(48)
        minimumHeight = dp(48)
        setPadding(dp(8), dp(8), dp(8), dp(8))
        gravity = Gravity.CENTER
        elevation = 0f
        // Together with zero elevation, this removes the default raised-button press animation.
        stateListAnimator = null
        val ripple = ColorStateList.valueOf(Color.argb(34, 0, 68, 170))
        background = RippleDrawable(ripple, GradientDrawable().apply {
            cornerRadius = dp(12).toFloat()
            setColor(if (selected) blue else Color.WHITE)
            setStroke(dp(1), Color.rgb(181, 200, 231))
        }, null)
        isSelected = selected
        // stateDescription needs API 30, and only the two case buttons report a selected state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && (label == "a" || label == "A")) {
            stateDescription = words(
                if (selected) "Selected" else "Not selected",
                if (selected) "Sélectionné" else "Non sélectionné",
            )
        }
        setOnClickListener { if (live(token)) action() }
    }

    private fun full(view: android.view.View) {
        body.addView(view, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8)
        })
    }

    private fun render() {
        // Incremented before any button is built, so the new buttons capture the new value and all
        // older ones become stale.
        generation++
        body.removeAllViews()
        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(TextView(context).apply {
            text = if (allLetters) {
                words("All French letters", "Toutes les lettres françaises")
            } else {
                words("French accents", "Accents français")
            }
            textSize = 21f
            setTextColor(ink)
            setTypeface(null, Typeface.BOLD)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
        }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        header.addView(button(
            "×",
            words("Close accents and return to keyboard", "Fermer les accents et revenir au clavier"),
        ) {
            finish()
        }, LinearLayout.LayoutParams(dp(48), LayoutParams.WRAP_CONTENT))
        full(header)
        val caseRow = LinearLayout(context).apply { gravity = Gravity.CENTER }
        val caseLabel = TextView(context).apply {
            tag = "accents:case:label"
            text = words("Case", "Casse")
            textSize = 16f
            setTextColor(ink)
            gravity = Gravity.CENTER
        }
        // When inline, the label sits left of the case buttons in one row; otherwise it gets its
        // own full-width row above them.
        if (inlineCase) {
            caseLabel.setPadding(0, 0, dp(12), 0)
            caseRow.addView(caseLabel)
        } else {
            full(caseLabel)
        }
        caseRow.addView(
            button("a", words("Lowercase", "Minuscules"), !uppercase) {
                uppercase = false
                render()
            },
            LinearLayout.LayoutParams(dp(60), LayoutParams.WRAP_CONTENT),
        )
        caseRow.addView(
            button("A", words("Uppercase", "Majuscules"), uppercase) {
                uppercase = true
                render()
            },
            LinearLayout.LayoutParams(dp(60), LayoutParams.WRAP_CONTENT),
        )
        full(caseRow)

        val visible = FrenchAccents.letters(allLetters, uppercase)
        // With 7 letters and 3 columns, rows start at 0, 3 and 6, and the last row holds one
        // letter.
        for (start in visible.indices step columns) {
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            visible.subList(start, minOf(start + columns, visible.size)).forEach { symbol ->
                val spokenName = letterName(symbol)
                row.addView(button(symbol, spokenName, size = if (allLetters) 30f else 38f) {
                    if (FrenchAccents.isLetter(symbol)) {
                        // Mark consumed first so no other button can act before the panel closes.
                        consumed = true
                        // try/finally closes the panel even if insert throws; the Boolean that
                        // insert returns is not used.
                        try {
                            insert(symbol)
                        } finally {
                            finish()
                        }
                    }
                }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
                    setMargins(dp(3), dp(3), dp(3), dp(3))
                })
            }
            // Fills the last row with weighted empty views, e.g. 7 letters in 3 columns add 2
            // spacers, so the last button keeps the width of those above it.
            repeat(columns - (visible.size - start).coerceAtMost(columns)) {
                row.addView(android.view.View(context), LinearLayout.LayoutParams(0, 1, 1f))
            }
            full(row)
        }
        if (!allLetters) {
            full(button(words("More letters  →", "Plus de lettres  →")) {
                allLetters = true
                // The page is rebuilt before scrolling, so the scroll applies to the new content.
                render()
                // Start the new page at the top.
                scrollTo(0, 0)
            })
        } else {
            full(button(words("‹  Common accents", "‹  Accents courants")) {
                allLetters = false
                render()
                scrollTo(0, 0)
            })
        }
        full(button(words("←  ABC Keyboard", "←  Clavier ABC")) { finish() })
        full(TextView(context).apply {
            text = words(
                "Tap a letter to insert and return.\nNo need to type e first.",
                "Touchez une lettre pour l’insérer et revenir.\nPas besoin de taper e avant.",
            )
            textSize = 14f
            setTextColor(ink)
            gravity = Gravity.CENTER
        })
    }

    private fun letterName(symbol: String): String {
        // The index comes from the full set in the current case, so both name lists must keep the
        // same order as FrenchAccents.letters(true, ...).
        val index = FrenchAccents.letters(true, uppercase).indexOf(symbol)
        val english = listOf(
            "a grave", "a circumflex", "ae ligature", "c cedilla",
            "e acute", "e grave", "e circumflex", "e diaeresis",
            "i circumflex", "i diaeresis", "o circumflex", "oe ligature",
            "u grave", "u circumflex", "u diaeresis", "y diaeresis",
        )
        val frenchNames = listOf(
            "a accent grave", "a accent circonflexe", "a e liés", "c cédille",
            "e accent aigu", "e accent grave", "e accent circonflexe", "e tréma",
            "i accent circonflexe", "i tréma", "o accent circonflexe", "o e liés",
            "u accent grave", "u accent circonflexe", "u tréma", "y tréma",
        )
        val name = (if (french) frenchNames else english)[index]
        // Produces text such as "é, e acute, lowercase" for screen readers.
        return "$symbol, $name, ${words(if (uppercase) "uppercase" else "lowercase", if (uppercase) "majuscule" else "minuscule")}"
    }
}
