/*
 * Builds a scrolling-style reference page as a vertical column: a back button, a title heading, a
 * language toggle, an introduction, then one toggle button and one hidden body card per topic.
 * Each topic's open state lives only in its body's visibility; the click listener flips that
 * visibility and then calls render, which reads it back to set the button's sign and spoken hint.
 */
package com.braberia.speedkeyboard.training

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.braberia.speedkeyboard.core.training.LearningReference

// Reference page of shortcuts and tips: a back button, a language switch, and topics that expand on tap.
@SuppressLint("ViewConstructor")
class LearnReferenceView(
    context: Context,
    french: Boolean,
    back: () -> Unit,
    language: (Boolean) -> Unit,
) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        tag = "learning-reference"
        setPadding(dp(18), dp(12), dp(18), dp(20))
        setBackgroundColor(LearnLessonUi.canvas)
        val top = LearnLessonUi.button(
            context,
            if (french) "‹ Parcours d'apprentissage" else "‹ Learning path",
            false,
            back,
        ).apply { tag = "reference-back" }
        add(top)
        add(
            LearnLessonUi.text(
                context,
                if (french) "Raccourcis et plus" else "Shortcuts & more",
                26f,
                LearnLessonUi.ink,
            ).apply {
                tag = "reference-title"
                // The accessibility-heading property exists only from API 28, so older devices
                // simply skip it.
                if (Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
            },
        )
        // The label is written in the other language, and the callback receives the flipped flag;
        // this view does not rebuild itself on switch.
        add(
            LearnLessonUi.button(
                context,
                if (french) "Read in English" else "Lire en français",
                false,
            ) { language.invoke(!french) }.apply { tag = "reference-language" },
        )
        add(LearnLessonUi.text(context, LearningReference.introduction(french), 15f, LearnLessonUi.muted))
        LearningReference.topics(french).forEach { topic ->
            val body = LearnLessonUi.text(context, topic.text, 16f, LearnLessonUi.ink).apply {
                tag = "reference-body:${topic.id}"
                // Bodies start hidden, so the first render call shows "+" and an "expand" hint.
                visibility = View.GONE
                setPadding(dp(14), dp(12), dp(14), dp(16))
                background = LearnLessonUi.card(context)
            }
            val arrow = LearnLessonUi.button(context, "", false) {}.apply {
                tag = "reference-topic:${topic.id}"
                setOnClickListener {
                    // Visibility must change before render runs, since render derives the open
                    // state from it.
                    body.visibility = if (body.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                    render(this, topic, body, french)
                }
            }
            render(arrow, topic, body, french)
            // A 4 dp gap keeps the button close to its body, while other rows get the default 10
            // dp.
            add(arrow, 4)
            add(body)
        }
    }

    private fun render(button: Button, topic: LearningReference.Topic, body: TextView, french: Boolean) {
        val open = body.visibility == View.VISIBLE
        button.text = "${topic.title}  ${if (open) "−" else "+"}"
        button.contentDescription = "${topic.title}, " +
            (if (french) if (open) "réduire" else "développer" else if (open) "collapse" else "expand")
    }

    private fun add(view: View, spaceDp: Int = 10) {
        addView(view, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(spaceDp)
        })
    }

    /**
     * The product is truncated, e.g. 18 dp at density 2.625 gives 47.25, stored as 47 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
