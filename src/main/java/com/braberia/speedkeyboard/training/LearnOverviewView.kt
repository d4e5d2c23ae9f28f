/*
 * Builds the learning home screen in code as one vertical stack of views, all created in the
 * constructor; afterwards it keeps only its colours and the stacked-layout flag. The caller passes
 * lesson titles in the same order as the lessons in the overview state, and every tap is handed
 * back through the supplied lambdas. With private mode on, only a notice with a close button
 * appears. Otherwise the screen shows a progress card, a numbered lesson list and secondary
 * practice entries. The reference entry appears in both cases, and small helpers build the styled
 * labels, buttons, rounded backgrounds and dp-spaced blocks.
 */
package com.braberia.speedkeyboard.training

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.braberia.speedkeyboard.core.training.LearningOverview
import com.braberia.speedkeyboard.i18n.InterfaceText

/** Learn home surface: progress summary, lesson list and further practice entries. */
class LearnOverviewView(
    context: Context,
    profileName: String,
    titles: List<String>,
    state: LearningOverview,
    privateMode: Boolean,
    back: () -> Unit,
    openLesson: (Int, Int) -> Unit,
    progress: () -> Unit,
    games: () -> Unit,
    reference: () -> Unit,
    optional: () -> Unit = {},
    freeTyping: () -> Unit = {},
    shortcuts: () -> Unit = {}
) : LinearLayout(context) {
    private val ink = Color.rgb(16, 47, 89)
    private val muted = Color.rgb(73, 93, 122)
    private val blue = Color.rgb(29, 88, 218)
    private val border = Color.rgb(210, 222, 238)
    private val green = Color.rgb(17, 105, 66)
    // Stacked layout is used when the font scale is above 1.3 or the screen is narrower than
    // 360dp. For example, a font scale of 1.5 on a 411dp screen makes it true. It turns lesson
    // rows vertical and hides the secondary-entry chevrons.
    private val stacked = resources.configuration.fontScale > 1.3f || resources.configuration.screenWidthDp < 360

    init {
        // Titles are indexed by the same lesson index used for state.lesson, actionFor, isComplete
        // and openLesson, so a size mismatch throws IllegalArgumentException here rather than
        // failing later on a bad index.
        require(titles.size == state.available.size)
        tag = "learning-overview"
        orientation = VERTICAL
        setPadding(dp(18), dp(12), dp(18), dp(20))

        val top = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        // The back control is just the "‹" glyph with its background removed, so the content
        // description supplies the spoken label.
        top.addView(actionButton("‹", "learn-back", action = back).apply {
            textSize = 28f
            contentDescription = frLabel("Back to home")
            background = null
            setPadding(0, 0, 0, 0)
        }, LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(4) })
        top.addView(vertical().apply {
            addView(heading(frLabel("Learn Speed"), 23f))
            addView(label(frLabel("Small steps. Real typing."), 13f, muted))
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addBlock(top, 6)
        addBlock(label(InterfaceText.format(context, "Learning with %s", profileName), 12f, muted).apply {
            tag = "learn-profile"
            setPadding(dp(4), 0, dp(4), 0)
        }, 12)

        if (privateMode) {
            addBlock(vertical().apply {
                tag = "learn-private-mode"
                background = shape(Color.rgb(232, 241, 255))
                setPadding(dp(16), dp(16), dp(16), dp(16))
                addView(heading(frLabel("Private Mode is on")))
                space()
                addView(label(frLabel("Practice previews and saved progress are unavailable. Turn it off in Privacy settings to start a lesson."), 15f, muted))
                space(12)
                addView(actionButton(frLabel("Close"), "learn-private-close", primary = true, back), LayoutParams(-1, LayoutParams.WRAP_CONTENT))
            })
        } else {
            addBlock(vertical().apply {
                tag = "learn-progress-card"
                background = shape(Color.rgb(232, 241, 255))
                setPadding(dp(14), dp(14), dp(14), dp(14))
                // Order matters: allComplete is checked before canResume, so a fully completed
                // profile shows the completion title even when resuming is also possible. The
                // zero-completed wording is reached only when neither applies.
                val title = when {
                    state.allComplete -> frLabel("All lessons complete")
                    state.canResume -> frLabel("Pick up where you left off")
                    state.completedCount == 0 -> frLabel("Learn at your own pace")
                    else -> frLabel("Keep building confidence")
                }
                addView(heading(title, 19f))
                val subtitle = when {
                    // A missing next lesson is checked first, so the binding message wins over
                    // every other subtitle. The resume case reads titles[state.lesson], which
                    // relies on that index being within the titles list.
                    state.nextLesson == null -> frLabel("This profile has no suitable lesson bindings.")
                    state.canResume -> titles[state.lesson]
                    state.allComplete -> frLabel("Review any skill, at your pace.")
                    InterfaceText.language(context) == "fr" -> "Apprenez à écrire, puis découvrez les outils."
                    else -> "Learn to type, then discover the tools."
                }
                addView(label(subtitle, 13f, muted))
                space(10)
                // The bar's maximum is the lesson count and its progress is the completed count;
                // for example, 3 of 10 fills 30%. It is hidden from accessibility because the
                // label below states the same numbers.
                addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                    tag = "learn-progress-bar"
                    max = titles.size
                    this.progress = state.completedCount
                    progressTintList = android.content.res.ColorStateList.valueOf(blue)
                    progressBackgroundTintList = android.content.res.ColorStateList.valueOf(Color.rgb(211, 226, 247))
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LayoutParams(-1, dp(8)))
                // The count text turns green only when every lesson is complete.
                addView(label(InterfaceText.format(context, "%d of %d lessons complete", state.completedCount, titles.size), 13f, if (state.allComplete) green else muted).apply {
                    tag = "learn-progress-label"
                    setPadding(0, dp(6), 0, dp(8))
                })
                // The click opens the next lesson at the stage the state reports for it. The null
                // check in the lambda matches the disabled state set just below.
                val primary = actionButton(frLabel(state.primaryLabel), "learn-primary", primary = true) {
                    state.nextLesson?.let { openLesson(it, state.stageFor(it)) }
                }.apply {
                    isEnabled = state.nextLesson != null
                    // A disabled button is also dimmed to half opacity, because the custom
                    // background has no disabled look of its own.
                    if (!isEnabled) alpha = .5f
                    // The spoken label adds the target lesson's title after a colon, for example
                    // "<label>: <title>", and adds nothing when there is no next lesson.
                    contentDescription = frLabel(state.primaryLabel) + (state.nextLesson?.let { ": " + titles[it] }.orEmpty())
                }
                addView(primary, LayoutParams(-1, LayoutParams.WRAP_CONTENT))
            }, 8)
            addBlock(label(frLabel("Untimed · No streaks · Nothing is sent"), 12f, muted).apply { gravity = Gravity.CENTER }, 14)
            addBlock(heading(frLabel("Your learning path"), 19f), 8)

            addBlock(vertical().apply {
                tag = "learn-lesson-list"
                background = shape()
                // Clipping to the outline keeps the row ripples and dividers inside the list's
                // rounded corners.
                clipToOutline = true
                titles.forEachIndexed { index, title ->
                    if (index > 0) addView(View(context).apply {
                        setBackgroundColor(border)
                        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                    }, LayoutParams(-1, dp(1).coerceAtLeast(1)))
                    // One action value drives both the visible action text and the spoken status,
                    // so the two always agree.
                    val action = state.actionFor(index)
                    val actionText = when (action) {
                        LearningOverview.Action.START -> frLabel("Start")
                        LearningOverview.Action.CONTINUE -> frLabel("Continue")
                        LearningOverview.Action.REVIEW -> frLabel("Completed")
                        LearningOverview.Action.UNAVAILABLE -> frLabel("Unavailable")
                    }
                    val status = when (action) {
                        LearningOverview.Action.CONTINUE -> frLabel("In progress")
                        LearningOverview.Action.REVIEW -> frLabel("Completed")
                        LearningOverview.Action.UNAVAILABLE -> frLabel("No suitable binding in this profile")
                        else -> frLabel("Explore this skill")
                    }
                    addView(LinearLayout(context).apply {
                        tag = "learn-lesson:$index"
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(dp(12), dp(9), dp(12), dp(9))
                        // The ripple has no content and uses the rounded shape only as its mask,
                        // so rows stay unfilled and the press effect is confined to that shape.
                        background = android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x221765D1), null, shape())
                        // The row carries the full spoken text (number, title, status, action)
                        // because its inner views are hidden from accessibility.
                        clickable("${index + 1}. $title. $status. $actionText.") { openLesson(index, state.stageFor(index)) }
                        addView(label("${index + 1}", 14f, blue, true).apply {
                            gravity = Gravity.CENTER
                            background = shape(Color.rgb(224, 239, 255), 16)
                            // Re-setting the size in dp overrides the sp size that label applied.
                            // The badge number then ignores the font scale and keeps fitting the
                            // 28dp circle.
                            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                        }, LayoutParams(dp(28), dp(28)).apply { marginEnd = dp(10) })
                        addView(LinearLayout(context).apply {
                            orientation = if (stacked) VERTICAL else HORIZONTAL
                            gravity = Gravity.CENTER_VERTICAL
                            // Hiding the descendants stops TalkBack from reading the title and
                            // action again after the row's own description.
                            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                            addView(label(title, 15f, bold = true), if (stacked) LayoutParams(-1, -2) else LayoutParams(0, -2, 1f))
                            // A completed lesson in the horizontal layout reads "✓ Completed ›".
                            // The chevron is dropped when stacked, and unavailable lessons use the
                            // muted colour instead of blue.
                            addView(label("${if (state.isComplete(index)) "✓ " else ""}$actionText${if (stacked) "" else " ›"}", 13f, if (action == LearningOverview.Action.UNAVAILABLE) muted else blue),
                                if (stacked) LayoutParams(-1, -2).apply { topMargin = dp(3) } else LayoutParams(-2, -2).apply { marginStart = dp(10) })
                        }, LayoutParams(0, -2, 1f))
                    }, LayoutParams(-1, -2))
                }
            }, 12)

            // The optional, free-typing and shortcuts callbacks default to empty lambdas, so these
            // entries do nothing when the caller leaves them out.
            addBlock(secondary(frLabel("Typing practice"), frLabel("Free typing · No score · Nothing saved"), "learn-free-typing", LearningIcon.Kind.BOOK, freeTyping), 8)
            addBlock(secondary(frLabel("Learning progress"), null, "learn-progress", LearningIcon.Kind.PROGRESS, progress), 8)
            // This entry picks French or English wording directly from the interface language
            // instead of going through frLabel.
            addBlock(secondary(if (InterfaceText.language(context) == "fr") "Gestes du quotidien" else "Everyday skills", if (InterfaceText.language(context) == "fr") "Accents · Modifier · Messages" else "Accents · Edit · Messages", "learn-optional", LearningIcon.Kind.BOOK, optional), 8)
            addBlock(secondary(frLabel("Tool shortcut practice"), null, "learn-shortcuts", LearningIcon.Kind.PRACTICE, shortcuts), 8)
            addBlock(secondary(frLabel("Practice games"), frLabel("Optional"), "learn-games", LearningIcon.Kind.GAMES, games), 12)
            addBlock(label(frLabel("Progress stays on this device. Practice text is not saved."), 12f, muted).apply { gravity = Gravity.CENTER }, 6)
            addBlock(label(frLabel("Leaving or restarting the app resumes at the start of your saved exercise."), 12f, muted).apply { gravity = Gravity.CENTER }, 0)
        }
        // Added outside the private-mode branch, so the reference entry is the last block in both
        // layouts.
        addBlock(secondary(frLabel("Shortcuts & more"), "Quick reference · English / Français", "learn-reference", LearningIcon.Kind.BOOK, reference), 8)
    }

    // The result is truncated, not rounded: 18dp at density 2.625 is 47.25, which becomes 47px.
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    // Backgrounds default to white with a 14dp corner radius and a border stroke of at least 1px.
    private fun shape(color: Int = Color.WHITE, radius: Int = 14) =
        GradientDrawable().apply { setColor(color); cornerRadius = dp(radius).toFloat(); setStroke(dp(1).coerceAtLeast(1), border) }
    private fun label(text: String, size: Float = 15f, color: Int = ink, bold: Boolean = false) =
        TextView(context).apply {
            this.text = text; textSize = size; setTextColor(color); setLineSpacing(dp(1).toFloat(), 1f)
            if (bold) typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
        }
    private fun heading(text: String, size: Float = 20f) = label(text, size, bold = true).apply {
        // The accessibility heading flag exists only from API 28, so older devices get a plain
        // bold label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
    }
    private fun vertical() = LinearLayout(context).apply { orientation = VERTICAL }
    private fun addBlock(view: View, margin: Int = 12) = addView(view, LayoutParams(-1, -2).apply { bottomMargin = dp(margin) })
    // The spacer is 1px wide with a dp height and is kept out of the accessibility tree.
    private fun LinearLayout.space(size: Int = 8) = addView(View(context).apply {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }, LayoutParams(1, dp(size)))

    private fun actionButton(title: String, tagName: String, primary: Boolean = false, action: () -> Unit) =
        android.widget.Button(context).apply {
            // Both the TextView and View minimum-width properties are cleared so short labels are
            // not padded out. The minimum height is then set to 48dp on both.
            text = title; tag = tagName; textSize = 15f; isAllCaps = false; minWidth = 0; minimumWidth = 0
            minHeight = dp(48); minimumHeight = dp(48); setTextColor(if (primary) Color.WHITE else blue)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            // Here the rounded shape is the ripple's content, not its mask, so it also paints the
            // button fill: blue for primary buttons, white otherwise.
            background = android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x331765D1), shape(if (primary) blue else Color.WHITE, 11), null)
            setOnClickListener { action() }
        }

    // Turns any row into one focusable, clickable control with a description and a minimum height
    // of 52dp. Tapping it runs the supplied action.
    private fun LinearLayout.clickable(description: String, action: () -> Unit) {
        minimumHeight = dp(52)
        isClickable = true
        isFocusable = true
        contentDescription = description
        accessibilityDelegate = ClickableAccessibilityDelegate()
        setOnClickListener { action() }
    }

    private fun secondary(title: String, subtitle: String?, tagName: String, kind: LearningIcon.Kind, action: () -> Unit) =
        LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            tag = tagName
            background = android.graphics.drawable.RippleDrawable(android.content.res.ColorStateList.valueOf(0x221765D1), shape(), null)
            setPadding(dp(14), dp(10), dp(14), dp(10))
            // The spoken text is the title, then ", subtitle" when a subtitle exists, because the
            // text column below is hidden from accessibility.
            clickable(title + (subtitle?.let { ", $it" }.orEmpty()), action)
            addView(LearningIcon(context, kind, ink), LayoutParams(dp(22), dp(22)).apply { marginEnd = dp(12) })
            addView(vertical().apply {
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                addView(label(title, 15f, bold = true))
                // A null subtitle adds no second line, which leaves the entry a single-title row.
                subtitle?.let { addView(label(it, 12f, muted)) }
            }, LayoutParams(0, -2, 1f))
            addView(label("›", 24f).apply {
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                // In the stacked layout the chevron is removed entirely (GONE), but its 20dp slot
                // settings stay in the layout params.
                if (stacked) visibility = GONE
            }, LayoutParams(dp(20), -2))
        }
}
