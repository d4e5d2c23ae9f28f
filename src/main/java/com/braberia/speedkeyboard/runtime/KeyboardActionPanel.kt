/*
 * Shows a scrollable panel of keyboard action buttons, grouped under small headings and laid out
 * in a grid, with a header that holds either a title and close button or an upgrade button. The
 * init block builds the header, scroll area and optional hint, then calls render, which rebuilds
 * the grid from groups(): each group is cut into rows of `columns` cells made by actionCard,
 * actionButton and button in turn. onMeasure recomputes `columns` from the real width and the
 * widest label word, and re-renders only when the count changes. A button click passes its id to
 * `choose`, except the symbol-hints toggle, which flips local state, reports it and re-renders;
 * the close button and back() call `close`.
 */
package com.braberia.speedkeyboard.runtime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.text.TextPaint
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.braberia.speedkeyboard.core.ActionMenuModel
import com.braberia.speedkeyboard.core.LocalAiMenuModel
import com.braberia.speedkeyboard.core.commerce.CustomerAccessPolicy
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.preview.AiProUi
import com.braberia.speedkeyboard.preview.CustomerAccess
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.round

/**
 * labels is indexed by action id: every id other than -100 that groups() yields is read as
 * labels[id], so an id at or beyond labels.size throws.
 */
internal class KeyboardActionPanel(
    context: Context,
    private val labels: List<String>,
    private val choose: (Int) -> Unit,
    private val close: () -> Unit,
    private val heading: String = "Keyboard actions",
    private val primaryIds: List<Int> = listOf(7, 8, 9, 25, 14),
    private val selectedIds: Set<Int> = emptySet<Int>(),
    private val actionHints: Map<Int, String> = emptyMap(),
    private var symbolHints: Boolean? = null,
    private val onSymbolHintsChanged: ((Boolean) -> Unit)? = null,
    private val disabledIds: Set<Int> = emptySet<Int>(),
    private val onUpgrade: (() -> Unit)? = null,
    private val upgradeEnabled: Boolean = true,
    private val localWritePaste: Boolean = false
) : LinearLayout(context) {
    private val grid = LinearLayout(context).apply { orientation = VERTICAL }
    private val title = TextView(context)
    /**
     * Starts at 1, is set in init and may change in onMeasure; render reads it to split each group
     * into rows.
     */
    private var columns = 1
    /**
     * Used only by onMeasure to measure label words, at the same 11sp sans-serif that actionButton
     * applies, so measured widths match drawn text.
     */
    private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            11f,
            resources.displayMetrics
        )
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
    /**
     * isFillViewport lets the grid stretch to the scroll view's height when the content is
     * shorter.
     */
    private val scroll = ScrollView(context).apply {
        isFillViewport = true
        addView(grid)
        isVerticalScrollBarEnabled = true
    }
    /**
     * Set only on the main panel; onMeasure caps its width on every pass.
     */
    private var upgradeCta: Button? = null
    /** On the main panel, More shows the primary actions and then the rest of the actions in their groups. */
    private var more = false

    init {
        // First guess only: screen width less 16dp, matching the 8dp horizontal padding on each
        // side; onMeasure refines it once the real width is known.
        columns = ActionMenuModel.columns(
            resources.configuration.screenWidthDp - 16f,
            resources.configuration.fontScale
        )
        orientation = VERTICAL
        // A clickable panel consumes touches on its background instead of letting them reach views
        // beneath it.
        isClickable = true
        setPadding(dp(8), dp(4), dp(8), dp(4))
        setBackgroundColor(Color.rgb(246, 248, 255))
        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        title.apply {
            text = tr(heading)
            textSize = 14f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setTextColor(Color.rgb(12, 49, 91))
            setPadding(dp(6), 0, dp(6), 0)
            if (Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
        }
        // The main panel has no title or close button. On other panels the title's weight of 1
        // pushes the close button to the end.
        if (!isMain) header.addView(title, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        if (isMain) {
            upgradeCta = (AiProUi.upgradeButton(context) {
                // When upgradeEnabled is true, the click calls onUpgrade, or opens CustomerAccess
                // with "ai_write" if no callback was given. When it is false, the click does
                // nothing.
                if (upgradeEnabled) onUpgrade?.invoke() ?: CustomerAccess.open(
                    context,
                    "ai_write"
                )
            } as Button).apply {
                isEnabled = upgradeEnabled
                isSingleLine = false
                ellipsize = null
                // Wraps the existing background so the visible chip is 6dp shorter at top and
                // bottom, while the button itself keeps the full height.
                background = InsetDrawable(background, 0, dp(6), 0, dp(6))
                // Keep a 48 dp touch target around the inset chip.
                includeFontPadding = false
                setPadding(dp(12), dp(8), dp(12), dp(8))
                minHeight = dp(48)
                minimumHeight = dp(48)
                // Removing the state animator and elevation stops the default raised shadow and
                // press lift of a Button.
                stateListAnimator = null
                elevation = 0f
                header.addView(
                    this,
                    LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        marginEnd = dp(4)
                    }
                )
            }
        }
        if (!isMain) header.addView(closeButton(), LayoutParams(dp(48), dp(48)))
        addView(header)
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        // Shown only for more than two labels, the same threshold below which onMeasure forces a
        // single column.
        if (labels.size > 2) {
            addView(
                TextView(context).apply {
                    text = tr("Scroll for more actions")
                    textSize = 11f
                    setTextColor(Color.rgb(104, 123, 148))
                    setPadding(dp(6), dp(2), dp(6), 0)
                    setCompoundDrawablesRelative(
                        null,
                        null,
                        ActionIconDrawable(
                            -5,
                            Color.rgb(104, 123, 148)
                        ).apply { setBounds(0, 0, dp(12), dp(12)) },
                        null
                    )
                    // The hint is decorative, so accessibility services skip it.
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            )
        }
        // Runs last, after the header and scroll view are added and `columns` is set.
        render()
    }

    /**
     * A getter, evaluated on each access, so it works in init even though it is declared below.
     * True only for the exact default heading with at least 27 labels, so a custom heading always
     * gets the secondary layout.
     */
    private val isMain: Boolean get() = heading == "Keyboard actions" && labels.size >= 27

    /**
     * The local AI menu is used only on the main panel with localWritePaste set. Both render and
     * every onMeasure pass call this.
     */
    private fun groups(): List<ActionMenuModel.Group> =
        if (isMain && more) ActionMenuModel.primary(labels.size, primaryIds).let { primary ->
            listOf(ActionMenuModel.Group("Actions", primary)) + ActionMenuModel.more(labels.size, primary, true)
        }
        else if (isMain && localWritePaste) LocalAiMenuModel.groups(true)
        else ActionMenuModel.all(labels.size, isMain)

    private fun tr(key: String) = InterfaceText.text(context, key)
    /**
     * Rounds to the nearest pixel: 8dp at density 1.5 gives 8 * 1.5 + 0.5 = 12.5, truncated to 12.
     */
    internal fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * A 48dp minimum size with 16dp padding on every side leaves 16dp for the icon.
     */
    private fun closeButton() = ImageButton(context).apply {
        contentDescription = tr("Close")
        tooltipText = tr("Close")
        minimumWidth = dp(48)
        minimumHeight = dp(48)
        setImageDrawable(ActionIconDrawable(-4, Color.rgb(78, 101, 130)))
        scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
        setPadding(dp(16), dp(16), dp(16), dp(16))
        background = RippleDrawable(
            android.content.res.ColorStateList.valueOf(Color.argb(45, 16, 63, 116)),
            GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                cornerRadius = dp(12).toFloat()
            },
            null
        )
        setOnClickListener { close() }
    }

    /**
     * Base styling only; actionButton overrides most of it, including text size, padding and
     * colours.
     */
    private fun button(label: String, action: () -> Unit) = Button(context).apply {
        text = tr(label)
        contentDescription = tr(label)
        isAllCaps = false
        textSize = 15f
        minHeight = dp(48)
        minimumHeight = dp(48)
        setTextColor(Color.rgb(12, 49, 91))
        setPadding(dp(8), dp(8), dp(8), dp(8))
        background = RippleDrawable(
            android.content.res.ColorStateList.valueOf(Color.argb(45, 16, 63, 116)),
            GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(8).toFloat()
                setStroke(dp(1), Color.rgb(222, 232, 246))
            },
            null
        )
        setOnClickListener { action() }
    }

    /**
     * Gives icon ids to secondary panels, where ids are positions in labels rather than icon ids.
     * It matches the untranslated label exactly, and any other text gives -1.
     */
    private fun localIconId(label: String) = when (label) {
        "Accents" -> 39
        "Numeric" -> 30
        "Symbols" -> 20
        "Emoji" -> 19
        "Clipboard history" -> 16
        "Offline dictation" -> 11
        "Notepad" -> 31
        "Calculator" -> 32
        "Calendar" -> 33
        "Reminders" -> 35
        "Games" -> 34
        "Copy" -> 7
        "Cut" -> 8
        "Paste" -> 9
        "Select all" -> 6
        "Select text" -> 25
        "Start of text", "Start" -> -2
        "End of text", "End" -> -3
        "Close", "Close translation" -> -4
        else -> -1
    }

    // Id -100 is the symbol-hints toggle, which has no entry in labels.
    private fun displayLabel(id: Int) =
        if (id == -100) {
            // A null symbolHints counts as off here.
            tr(ActionMenuModel.symbolHintsActionLabel(symbolHints == true))
        } else {
            // Selected actions get a trailing check mark after the translated label.
            tr(ActionMenuModel.label(labels[id], isMain)) +
                if (id in selectedIds) " ✓" else ""
        }

    private fun actionButton(id: Int) =
        button(displayLabel(id)) {
            // Disabled ids are checked again at click time, in addition to isEnabled being set
            // below.
            if (id in disabledIds) return@button
            if (id == -100) {
                // null counts as true before the flip, so a first toggle from null gives false.
                // render adds id -100 only when symbolHints is non-null.
                symbolHints = !(symbolHints ?: true)
                onSymbolHintsChanged?.invoke(symbolHints!!)
                // Rebuilds the whole grid so the toggle's label, icon and state show the new
                // value; the clicked button is dropped.
                render()
            } else {
                choose(id)
            }
        }.apply {
            isSelected = id in selectedIds
            if (isSelected) {
                // Selected actions get a light blue fill and a 2dp darker stroke in place of the
                // white card.
                background = RippleDrawable(
                    android.content.res.ColorStateList.valueOf(
                        Color.argb(45, 16, 63, 116)
                    ),
                    GradientDrawable().apply {
                        setColor(Color.rgb(230, 239, 255))
                        cornerRadius = dp(8).toFloat()
                        setStroke(dp(2), Color.rgb(0, 68, 170))
                    },
                    null
                )
            }
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            isEnabled = id !in disabledIds
            // Disabled buttons are dimmed to 45% opacity as well as losing clicks.
            alpha = if (isEnabled) 1f else 0.45f
            textSize = 11f
            minHeight = dp(48)
            minimumHeight = minHeight
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            paintFlags = paintFlags or Paint.SUBPIXEL_TEXT_FLAG
            letterSpacing = 0f
            includeFontPadding = false
            // Zero minimum width lets cells shrink to narrow columns; text wraps because
            // single-line mode and ellipsizing are off.
            minWidth = 0
            minimumWidth = 0
            setPadding(dp(8), dp(4), dp(8), dp(4))
            stateListAnimator = null
            elevation = 0f
            isSingleLine = false
            setHorizontallyScrolling(false)
            ellipsize = null
            tooltipText = if (id == -100) {
                tr(ActionMenuModel.symbolHintsActionLabel(symbolHints == true))
            } else {
                labels[id]
            }
            val iconColor = Color.rgb(58, 98, 145)
            setTextColor(iconColor)
            // The main panel uses the action id itself as the icon id, secondary panels map by
            // label, and the toggle picks one of two icons by its state.
            val iconId =
                if (id == -100) {
                    if (symbolHints == true) -6 else 20
                } else if (isMain) id else localIconId(labels[id])
            setCompoundDrawablesRelative(
                ActionIconDrawable(iconId, iconColor).apply {
                    setBounds(0, 0, dp(16), dp(16))
                },
                null,
                null,
                null
            )
            compoundDrawablePadding = dp(6)
            // Built from the raw label, not the display label, so no check mark is read. For
            // example, selected "Copy" with a hint reads "Copy, selected. " followed by the hint.
            contentDescription =
                if (id == -100) {
                    tr(ActionMenuModel.symbolHintsActionLabel(symbolHints == true)) +
                        ", " + tr(if (symbolHints == true) "On" else "Off")
                } else {
                    tr(labels[id]) +
                        (if (id in selectedIds) ", selected" else "") +
                        actionHints[id]?.let { ". $it" }.orEmpty()
                }
            tooltipText = contentDescription
            // stateDescription exists only from API 30, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && id in selectedIds) {
                stateDescription = "Selected"
            }
            // These toggle-specific settings come last so they override the generic selection
            // state and text set above.
            if (id == -100) {
                isSelected = symbolHints == true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    stateDescription = tr(if (symbolHints == true) "On" else "Off")
                }
                text = tr(ActionMenuModel.symbolHintsActionLabel(symbolHints == true))
            }
        }

    private fun compactCardFill(button: Button) {
        val fill = button.background
        // Shrinks the visible fill vertically while the button keeps its full touch area.
        button.background = object : InsetDrawable(fill, 0) {
            override fun onBoundsChange(bounds: Rect) {
                super.onBoundsChange(bounds)
                // For a 96px tall button at density 2: round(96 * 0.075) = 7, and dp(4) = 8, so
                // the fill is inset 7px at top and bottom.
                val cardInset = minOf(
                    round(bounds.height() * 0.075f).toInt(),
                    dp(4)
                )
                fill.setBounds(
                    bounds.left,
                    bounds.top + cardInset,
                    bounds.right,
                    bounds.bottom - cardInset
                )
            }
        }
        // Padding is set again after the background swap, because assigning a background can reset
        // a view's padding from the drawable.
        button.setPadding(dp(8), dp(4), dp(8), dp(4))
    }

    private fun actionCard(id: Int): View {
        // Only ids 24 and 29 on the main panel map to a feature that may need Pro.
        val feature = if (isMain) {
            when (id) {
                24 -> "ai_write"
                29 -> "ai_translate"
                else -> null
            }
        } else {
            null
        }
        val button = actionButton(id)
        compactCardFill(button)
        // Returns the plain card unless its feature requires Pro under CustomerAccessPolicy.
        if (feature == null || !CustomerAccessPolicy.requiresPro(feature)) return button
        val locked = false
        val accessibleLabel = button.contentDescription
        // Appends the Pro requirement, in English or French as CustomerAccess.text picks, to the
        // spoken label and tooltip.
        button.contentDescription = "$accessibleLabel. " + CustomerAccess.text(
            context,
            "AI Pro required. AI credits are separate.",
            "AI Pro nécessaire. Les crédits IA sont distincts."
        )
        button.tooltipText = button.contentDescription
        // Wraps the button in a frame that draws a small PRO badge over it.
        return object : FrameLayout(context) {
            private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG)

            init {
                minimumHeight = dp(48)
                addView(button, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }

            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Measuring the button with an unspecified height gives its natural, wrapped
                // height. The frame's minimum height then grows to fit it, but never below 48dp.
                button.measure(
                    getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.MATCH_PARENT),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )
                minimumHeight = maxOf(dp(48), button.measuredHeight)
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }

            override fun dispatchDraw(canvas: Canvas) {
                super.dispatchDraw(canvas)
                // This `height` is the view's height; the local `height` declared below does not
                // exist yet at this point.
                val textHeight = maxOf(
                    button.layout?.height ?: 0,
                    dp(16)
                )
                // The badge spans 6dp to 15dp from the top, so it is skipped when the margin above
                // the centred text is under 15dp. For example, at density 2 a 96px card with 40px
                // of text leaves 28px, which is less than 30px, so no badge is drawn.
                if ((height - textHeight) / 2 < dp(15)) return
                val width = dp(27).toFloat()
                val height = dp(9).toFloat()
                // In right-to-left layouts the badge sits 7dp from the left edge; otherwise it
                // sits 7dp from the right.
                val left = if (layoutDirection == LAYOUT_DIRECTION_RTL) dp(7).toFloat() else getWidth() - dp(7) - width
                val top = dp(6).toFloat()
                badgePaint.color = if (locked) Color.rgb(202, 248, 204) else Color.rgb(255, 231, 162)
                canvas.drawRoundRect(left, top, left + width, top + height, height / 2, height / 2, badgePaint)
                badgePaint.color = if (locked) Color.rgb(16, 81, 32) else Color.rgb(93, 64, 5)
                badgePaint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
                badgePaint.textSize = dp(7).toFloat()
                badgePaint.textAlign = Paint.Align.CENTER
                val metrics = badgePaint.fontMetrics
                // Subtracting the average of ascent and descent centres the glyphs vertically on
                // the pill's midline.
                canvas.drawText("PRO", left + width / 2, top + height / 2 - (metrics.ascent + metrics.descent) / 2, badgePaint)
            }
        }
    }

    private fun render() {
        // Clears the grid first, since render runs again on each toggle and column change.
        grid.removeAllViews()
        title.text = tr(heading)
        grid.gravity = Gravity.TOP
        groups().forEach { group ->
            grid.addView(
                TextView(context).apply {
                    // Headings are translated, then uppercased with Locale.ROOT; on the main panel
                    // "Write and insert" is shown as "INSERT".
                    text = tr(if (isMain && group.title == "Write and insert") "INSERT" else group.title).uppercase(Locale.ROOT)
                    textSize = 11f
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    setTextColor(Color.rgb(104, 123, 148))
                    setPadding(dp(6), dp(3), dp(6), 0)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
                }
            )
            // The toggle is appended to the "Keyboard" group only on the main panel, and only when
            // both a state and a change callback exist.
            val groupIds =
                if (
                    group.title == "Keyboard" &&
                        isMain &&
                        symbolHints != null &&
                        onSymbolHintsChanged != null
                ) {
                    group.ids + -100
                } else {
                    group.ids
                }
            // With 7 ids and 3 columns, this gives rows of 3, 3 and 1, and the last row gets 2
            // spacer views.
            groupIds.chunked(columns).forEach { rowIds ->
                    grid.addView(
                        LinearLayout(context).apply {
                            orientation = HORIZONTAL
                            // Baseline alignment is off so cards with different line counts line
                            // up at the top. MATCH_PARENT height gives every card in a row the
                            // same height.
                            isBaselineAligned = false
                            gravity = Gravity.TOP
                            rowIds.forEach { id ->
                                addView(
                                    actionCard(id),
                                    LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
                                        setMargins(dp(2), 0, dp(2), 0)
                                    }
                                )
                            }
                            // Empty weighted spacers keep cards in a short last row the same width
                            // as the cards above.
                            repeat(columns - rowIds.size) {
                                addView(
                                    View(context),
                                    LayoutParams(
                                        0,
                                        LayoutParams.MATCH_PARENT,
                                        1f
                                    ).apply {
                                        setMargins(dp(2), 0, dp(2), 0)
                                    }
                                )
                            }
                        },
                        LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT
                        )
                    )
                }
        }
        // The main panel's last button switches between its own groups and the rest of the actions.
        if (isMain) grid.addView(button(if (more) "Keyboard actions" else "More actions") { more = !more; render() })
    }

    // Picks the column count that fits the widest label word, re-rendering when it changes.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width =
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                // Without a width limit, the full screen width in pixels is used.
                resources.configuration.screenWidthDp * resources.displayMetrics.density
            } else {
                MeasureSpec.getSize(widthMeasureSpec).toFloat()
            }
        // Despite its name this value is in pixels; it is divided by density below to get dp.
        val availableDp = (width - paddingLeft - paddingRight).coerceAtLeast(0f)
        // At density 2 with 700px available: (700 - 104) * 0.55 = 327.8, so the cap is 327px,
        // never less than 48dp.
        upgradeCta?.maxWidth = maxOf(
            dp(48),
            ((availableDp - dp(52)) * 0.55f).toInt()
        )
        var nextColumns =
            ActionMenuModel.columns(
                availableDp / resources.displayMetrics.density,
                resources.configuration.fontScale
            )
        // Uses each whitespace-separated word of every display label, because wrapping can break
        // between words but not inside one. The widest word is added to the icon, icon gap,
        // horizontal padding, margins and 1dp more. At density 2 a 40px word gives 32 + 40 + 12 +
        // 32 + 8 + 2 = 126px, above the 104px floor.
        val requiredWidth =
            (
                dp(16) +
                    (
                        groups().flatMap { group ->
                            group.ids.flatMap { id ->
                                displayLabel(id).split(Regex("\\s+"))
                            }
                        }.maxOfOrNull { ceil(labelPaint.measureText(it)).toInt() } ?: 0
                        ) +
                    dp(6) + dp(8) * 2 + dp(2) * 2 + dp(1)
                )
                .coerceAtLeast(dp(48) + dp(2) * 2)
        // Keeps the smaller of the two counts: at 700px and 126px per column, 700 / 126 = 5.5
        // gives 5 columns. It is never below 1.
        nextColumns = minOf(
            nextColumns,
            (availableDp / requiredWidth).toInt().coerceAtLeast(1)
        )
        if (labels.size <= 2) nextColumns = 1
        // The grid is rebuilt only when the count changes, so ordinary measure passes do not
        // rebuild it. The scroll offset is saved first and restored after the children are
        // replaced.
        if (nextColumns != columns) {
            val previousScroll = scroll.scrollY
            columns = nextColumns
            render()
            scroll.scrollTo(0, previousScroll)
        }
        // The parent measure runs after any re-render, so it measures the new rows.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Lets the host close the panel from a back action through the same close callback.
     */
    fun back() = close()
}
