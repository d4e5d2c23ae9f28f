package com.braberia.speedkeyboard.training

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.PracticeRecord
import com.braberia.speedkeyboard.core.training.ArcadeSession
import com.braberia.speedkeyboard.core.training.PracticeFeedback
import com.braberia.speedkeyboard.core.training.PracticeProgression
import com.braberia.speedkeyboard.core.training.TrainingMode

class TrainingActivity : Activity() {
    private lateinit var column: LinearLayout
    private lateinit var progress: ProgressBar
    private var settings = AppSettings()
    private var screen = "lobby"
    private var mode = TrainingMode.LETTER_DROP
    private var level = 1
    private var player = "Local player"
    private var untimed = false
    private var completed = 0
    private var missed = 0
    private var selectedGame = 0
    private var targetedTarget: String? = null
    private var lastRecord: PracticeRecord? = null
    private val gameTitles = listOf(
        "Letter Drop", "Word Drop", "Speed Sprint", "Time Trial", "Word Scramble", "Memory Trail"
    )
    private val gameSymbols = listOf("a", "ab", "60", "→", "AZ", "123")

    /** Two equal-width chips side by side in one row. */
    private fun secondaryPair(
        first: String,
        firstAction: () -> Unit,
        second: String,
        secondAction: () -> Unit
    ) {
        column.addView(
            LinearLayout(this).apply {
                // With baseline alignment on, the chips' first text baselines would be lined up,
                // pushing one chip down when the other's label wraps.
                baselineAligned = false
                // Zero width with weight 1 splits the row evenly whatever the label lengths. The 5
                // dp margins on the inner sides leave a 10 dp gap between the chips.
                addView(
                    chip(first, firstAction),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        rightMargin = dp(5)
                    }
                )
                addView(
                    chip(second, secondAction),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        leftMargin = dp(5)
                    }
                )
            },
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(18)
                bottomMargin = dp(12)
            }
        )
    }

    private fun subtitle(value: String): TextView = label(value, 12f).apply { setTextColor(muted) }
    private fun spacer(height: Int) = Unit.also {
        column.addView(
            View(this),
            LinearLayout.LayoutParams(1, dp(height))
        )
    }
    private fun availableLevel(): Int {
        refreshPracticeGeneration()
        // Stored records are joined with the latest finished run, which may not be stored yet.
        // distinctBy keeps the first copy, so a stored record wins over lastRecord when both share
        // an id.
        val records = (PracticeRecords(this).all() + listOfNotNull(lastRecord)).distinctBy { it.id }
        // A saved untargeted typed run counts towards the level that can be offered.
        val savedLevel = (savedFor(mode.ordinal)?.second as? PracticeRunStore.SavedRun.Typed)
            ?.takeIf { it.targetedTarget == null }
            ?.session
            ?.level
            ?: 1
        // A saved run can sit above the level the records unlock. Taking the maximum keeps that
        // level on offer, and the floor is 1 when neither gives more.
        return maxOf(PracticeProgression.unlockedLevel(records, player, mode), savedLevel)
    }

    private fun playGame(index: Int) {
        stopRound()
        selectedGame = index
        // These are reset before the saved-run check, so a fresh run never inherits the previous
        // run's timing or target.
        untimed = false
        targetedTarget = null
        // Games 0 to 3 are typed modes looked up by position in TrainingMode.entries, so that
        // order must match gameTitles. Games 4 and 5 are puzzles and leave mode and level as they
        // were.
        if (index < 4) {
            mode = TrainingMode.entries[index]
            level = availableLevel()
        }
        val saved = savedFor(index)
        if (saved != null) continueRun(saved) else startNewRun()
    }

    private fun gameHome(index: Int = selectedGame) {
        stopRound()
        selectedGame = index
        untimed = false
        if (index < 4) {
            mode = TrainingMode.entries[index]
            // The level carries over between games and is only ever lowered here, never raised.
            // For example, level 3 kept from Letter Drop becomes 1 when Word Drop has unlocked
            // only level 1.
            level = level.coerceAtMost(availableLevel())
        }
        screen = "home"
        base(gameTitles[index], false)
        metadata(
            *listOfNotNull(
                "Level $level".takeIf { index < 4 },
                if (french()) "French" else "English",
                if (index < 4 && !untimed) "Timed" else "Untimed"
            ).toTypedArray()
        )
        column.addView(
            LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(20), dp(21), dp(20), dp(21))
                background = card(paleBlue, false)
                addView(
                    LinearLayout(this@TrainingActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(
                            text(
                                when (index) {
                                    0 -> "Catch 20 letters."
                                    1 -> "Catch 20 words."
                                    2 -> if (untimed) "Practise at your pace." else "A focused 60 seconds."
                                    3 -> "Complete a phrase."
                                    4 -> "Build the word."
                                    else -> "Follow the trail."
                                },
                                22f, ink, true
                            )
                        )
                        addView(
                            text(
                                when (index) {
                                    0 -> if (untimed)
                                        "Type each letter at your own pace."
                                    else "Type each letter before it reaches the line."
                                    1 -> if (untimed)
                                        "Type each word at your own pace."
                                    else "Type each word before it reaches the line."
                                    2 -> "Follow the target. Accuracy comes first."
                                    3 -> "Type a real sentence, including spaces. Correct letters turn green; errors turn red."
                                    4 -> "Use the clue and reorder the letter tiles."
                                    else -> "Study a number trail, then recall it."
                                },
                                14f,
                                muted
                            ).apply { setPadding(0, dp(8), dp(12), 0) }
                        )
                    },
                    LinearLayout.LayoutParams(0, -2, 1f)
                )
                // The decorative symbol is dropped above 1.3× font scale so enlarged text keeps
                // the whole row width. It is hidden from screen readers because the title already
                // names the game.
                if (resources.configuration.fontScale <= 1.3f) addView(
                    text(gameSymbols[index], 44f, accent, true).apply {
                        gravity = Gravity.CENTER
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    },
                    LinearLayout.LayoutParams(dp(72), -2)
                )
            },
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(7)
                bottomMargin = dp(14)
            }
        )
        if (index < 4) {
            label(PracticeProgression.goal(mode, level, untimed) + " No minimum WPM.", 14f).apply {
                setTextColor(muted)
            }
        } else {
            label(
                "Pass score: 100 / 100. ${if (index == 4) "Put every letter in the right place." else "Recall the whole trail in order."} Take your time; retries have no penalty.",
                14f
            ).apply { setTextColor(muted) }
        }
        val saved = savedFor(index)
        if (saved != null) {
            // The drop games (0 and 1) report against the fixed 20-item goal. Other typed games
            // count code points, so a character outside the Basic Multilingual Plane counts once
            // rather than twice.
            val summary = when (val run = saved.second) {
                is PracticeRunStore.SavedRun.Typed -> if (index < 2) "${run.completed} / 20 caught · ${run.missed} missed" else "${run.elapsedMillis / 1000}s active · ${run.session.text.codePointCount(0, run.session.text.length)} characters"
                is PracticeRunStore.SavedRun.Puzzle -> "Round ${run.snapshot.round + 1} · Untimed"
                is PracticeRunStore.SavedRun.Arcade -> "${run.snapshot.score} points · ${run.snapshot.lives} lives"
            }
            // All percentages use integer division. Puzzle rounds are zero-based (shown as round +
            // 1), so they count finished rounds: round 2 of a 6-round game gives 33. Arcade
            // compares correct answers with the level goal, so 7 of 10 gives 70.
            val savedPercent = when (val run = saved.second) {
                is PracticeRunStore.SavedRun.Typed -> PracticeFeedback.progress(
                    run.session.mode,
                    run.session.text,
                    run.session.target,
                    run.completed + run.missed,
                    run.elapsedMillis,
                    saved.first.untimed
                )
                is PracticeRunStore.SavedRun.Puzzle -> run.snapshot.round * 100 /
                    if (run.snapshot.game == 0) 5 else 6
                is PracticeRunStore.SavedRun.Arcade -> run.snapshot.correct * 100 /
                    ArcadeSession.goalForLevel(run.snapshot.level)
            }
            column.addView(
                LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(18), dp(16), dp(18), dp(16))
                    background = card()
                    addView(text("Your saved run", 17f, ink, true))
                    addView(text(summary, 14f, muted).apply { setPadding(0, dp(6), 0, 0) })
                    addView(
                        ProgressBar(this@TrainingActivity, null, android.R.attr.progressBarStyleHorizontal)
                            .apply {
                                tag = "saved-run-progress"
                                max = 100
                                progressDrawable = progressTrack()
                                progress = savedPercent
                                contentDescription = "Saved run: $savedPercent percent complete"
                            },
                        LinearLayout.LayoutParams(-1, dp(5)).apply {
                            topMargin = dp(14)
                            bottomMargin = dp(4)
                        }
                    )
                    addView(text("Ready whenever you are.", 12f, muted).apply {
                        setPadding(0, dp(9), 0, 0)
                    })
                },
                LinearLayout.LayoutParams(-1, -2)
            )
            primary(button(frLabel(this, "Continue")) { continueRun(saved) }).contentDescription =
                frLabel(this, "Continue")
            button("Start new run") { startNewRun() }
        } else primary(button(frLabel(this, "Start")) { startNewRun() })
        spacer(14)
        secondaryPair("My progress", { history() }, "How to play", { howToPlay() })
        subtitle(
            if (settings.options.privateMode)
                "Private Mode: typing practice is disabled; puzzle runs are not saved."
            else if (saved != null)
                "Continue restores this run and its setup. Starting fresh asks before replacing it."
            else "Your run is saved on this device when you leave. Continue when you’re ready."
        )
    }
}
