/*
 * Builds the whole page once in init as a vertical list: back button, title, profile line,
 * progress bar with count, one tappable row per lesson, and a clear button. Each row takes its
 * status label, enabled state and click target from state at the row's index, so titles must line
 * up with state.available. The back, openLesson and clear callbacks run only on clicks. The view
 * keeps nothing it could refresh, so new progress needs a new instance.
 */
package com.braberia.speedkeyboard.training

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.braberia.speedkeyboard.core.training.LearningOverview
import com.braberia.speedkeyboard.i18n.InterfaceText

/** Learning progress page: completed count, one row per lesson, and clearing all progress. */
class LearnProgressView(
    context: Context,
    profileName: String,
    titles: List<String>,
    state: LearningOverview,
    back: () -> Unit,
    openLesson: (Int, Int) -> Unit,
    clear: () -> Unit,
) : LinearLayout(context) {
    init {
        // Throws IllegalArgumentException when the counts differ, because each row reads state by
        // its title's position.
        require(titles.size == state.available.size)
        // Tags give views stable keys for findViewWithTag.
        tag = "learning-progress"
        orientation = VERTICAL
        setPadding(dp(18), dp(12), dp(18), dp(20))
        setBackgroundColor(LearnLessonUi.canvas)
        add(LearnLessonUi.button(context, "‹ " + frLabel("Learn Speed"), false, back).apply { tag = "progress-back" })
        add(LearnLessonUi.text(context, frLabel("Learning progress"), 24f).apply { typeface = Typeface.DEFAULT_BOLD }, 4)
        add(LearnLessonUi.text(context, InterfaceText.format(context, "Learning with %s", profileName), 12f, LearnLessonUi.muted))
        add(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            // Three completed lessons out of nine fill a third of the bar.
            max = titles.size
            progress = state.completedCount
            progressTintList = ColorStateList.valueOf(LearnLessonUi.blue)
            // Hidden from accessibility because the count text below states the same numbers.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }, 4)
        add(LearnLessonUi.text(context, InterfaceText.format(context, "%d of %d lessons complete", state.completedCount, titles.size), 13f, LearnLessonUi.muted).apply {
            tag = "progress-count"
        })
        titles.forEachIndexed { index, title ->
            val status = when (state.actionFor(index)) {
                LearningOverview.Action.START -> frLabel("Start")
                LearningOverview.Action.CONTINUE -> frLabel("In progress")
                LearningOverview.Action.REVIEW -> "✓ " + frLabel("Completed")
                LearningOverview.Action.UNAVAILABLE -> frLabel("Unavailable")
            }
            add(LinearLayout(context).apply {
                tag = "progress-lesson:$index"
                gravity = Gravity.CENTER_VERTICAL
                background = LearnLessonUi.card(context)
                setPadding(dp(14), dp(10), dp(14), dp(10))
                minimumHeight = dp(52)
                // The row is read as a single sentence, for example "2. Title. In progress.", and
                // its two child texts are hidden so they are not read twice.
                contentDescription = "${index + 1}. $title. $status."
                accessibilityDelegate = ClickableAccessibilityDelegate()
                // Unavailable rows are disabled. Their status text is drawn muted instead of blue.
                isEnabled = state.actionFor(index) != LearningOverview.Action.UNAVAILABLE
                // openLesson receives the row index and the stage that stageFor returns for it.
                setOnClickListener { openLesson(index, state.stageFor(index)) }
                addView(LearnLessonUi.text(context, "${index + 1}. $title", 15f).apply {
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                }, LayoutParams(0, -2, 1f))
                addView(LearnLessonUi.text(context, status, 13f, if (isEnabled) LearnLessonUi.blue else LearnLessonUi.muted).apply {
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                })
            }, 6)
        }
        add(LearnLessonUi.button(context, frLabel("Clear Learn Speed progress"), false, clear).apply {
            tag = "progress-clear"
            // A single colour replaces the button's colour state list, so this label stays red in
            // every state.
            setTextColor(Color.rgb(180, 35, 24))
        }, 0)
    }

    /**
     * Every child spans the width and gets a bottom margin, 10 dp unless a different space is
     * given.
     */
    private fun add(view: View, spaceDp: Int = 10) =
        addView(view, LayoutParams(-1, -2).apply { bottomMargin = dp(spaceDp) })

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
