package com.braberia.speedkeyboard.training

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.core.config.PracticeRecord
import com.braberia.speedkeyboard.core.training.TrainingMode
import com.braberia.speedkeyboard.core.training.TrainingSafeDeleteHost
import com.braberia.speedkeyboard.core.training.TrainingSession
import com.braberia.speedkeyboard.runtime.GamesPanel
import java.util.Locale

class TrainingActivity : Activity() {
    private lateinit var column: LinearLayout
    private var done = false
    private var helpFromLobby = false
    private var historyFromLobby = false
    private var lastRecord: PracticeRecord? = null
    private var leaving = false
    private var runGeneration = 0L
    private var runKey: PracticeRunStore.Key? = null
    private var safeDelete: TrainingSafeDeleteHost? = null
    private var session: TrainingSession? = null
    private var surface: KeyboardSurface? = null
    private var untimed = false
    private val handler = Handler(Looper.getMainLooper())
    private var screen = "lobby"
    private var historyFromScreen = "home"
    private var mode = TrainingMode.LETTER_DROP
    private lateinit var status: TextView
    private var metricValues: List<TextView> = emptyList()
    private val gameTitles = listOf("Letter Drop", "Word Drop", "Speed Sprint", "Time Trial", "Word Scramble", "Memory Trail")
    private val gameSymbols = listOf("a", "ab", "60", "→", "AZ", "123")
    private val gameDescriptions = listOf(
        "Catch a letter",
        "Catch a word",
        "60-second run",
        "Complete a phrase",
        "Reorder the tiles",
        "Remember a pattern",
    )
    private var selectedGame = 0
    private var puzzle: GamesPanel? = null

    companion object

    private fun metrics() {
        val configuration = resources.configuration
        // Narrow screens or large fonts get a single status line instead of the metric cards.
        if (configuration.screenWidthDp < 340 || configuration.fontScale > 1.3f) {
            status = label("Ready", 14f).apply { setTextColor(muted) }
            return
        }
        val row = LinearLayout(this).apply { isBaselineAligned = false }
        val captions = listOf(
            if (untimed) frLabel(this, "Practice") else if (mode == TrainingMode.SPEED_SPRINT) "Remaining" else "Active time",
            "WPM",
            "Accuracy",
        )
        val values = mutableListOf<TextView>()
        captions.forEachIndexed { index, caption ->
            val box = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(8), dp(11), dp(8), dp(11))
                background = card()
                // The card is the accessibility item. Its value and caption below are hidden so
                // they are not read separately.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            }
            // The dash stays until metricValues is updated.
            val value = text("—", 23f, ink, true).apply {
                gravity = Gravity.CENTER
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            box.addView(value)
            box.addView(text(caption, 11f, muted).apply {
                gravity = Gravity.CENTER
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            })
            row.addView(box, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                // Cards share the width equally, with a gap only between neighbours.
                if (index > 0) leftMargin = dp(7)
            })
            values += value
        }
        metricValues = values
        column.addView(row, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(6); bottomMargin = dp(12)
        })
    }

    private fun progressTrack(): LayerDrawable = LayerDrawable(arrayOf<Drawable>(
        GradientDrawable().apply { setColor(Color.rgb(220, 229, 240)); cornerRadius = dp(3).toFloat() },
        ClipDrawable(GradientDrawable().apply {
            setColor(accent)
            cornerRadius = dp(3).toFloat()
        }, Gravity.START, ClipDrawable.HORIZONTAL),
    )).apply {
        // These ids let a ProgressBar find its track and drive the ClipDrawable's level for the
        // filled part.
        setId(0, android.R.id.background)
        setId(1, android.R.id.progress)
    }

    private fun stopRound() {
        // Both callbacks are removed first so neither can fire against the session being cleared
        // below.
        handler.removeCallbacks(tick)
        handler.removeCallbacks(checkpoints)
        // Clearing runKey before disposing the panel makes the panel's snapshot callback a no-op,
        // so nothing is written for a stopped run.
        runKey = null
        surface?.cancelAll()
        safeDelete?.cancel()
        safeDelete = null
        surface = null
        session = null
        done = true
        puzzle?.dispose()
        puzzle = null
    }

    private fun exitGames() = leaveAndSave {
        stopRound()
        finish()
    }

    private fun leaveToLobby() = leaveAndSave { menu() }

    @Deprecated("Platform Back keeps local Games navigation explicit")
    override fun onBackPressed() {
        navigateBack()
    }

    private fun navigateBack() {
        // Back is ignored while leaving is set, so repeated presses cannot start a second leave.
        if (leaving) return
        when (screen) {
            "lobby" -> exitGames()
            "home" -> menu()
            "playing", "puzzle" -> leaveToLobby()
            "history" -> {
                // Returns to the results screen only when history was opened from it and a record
                // is still held. Otherwise it falls back to the lobby or the game home.
                val saved = lastRecord
                if (historyFromScreen == "result" && saved != null) results(saved)
                else if (historyFromLobby) menu()
                else gameHome()
            }
            "help" -> if (helpFromLobby) menu() else gameHome()
            else -> gameHome()
        }
    }

    private fun puzzleGame(index: Int, restored: GamesPanel.Snapshot? = null, restoredGeneration: Long? = null) {
        stopRound()
        // Puzzle index 0 maps to gameTitles[4] ("Word Scramble") and index 1 to gameTitles[5].
        selectedGame = index + 4
        runKey = currentKey()
        // A restored run keeps its stored generation. Only a fresh run takes a new one.
        runGeneration = restoredGeneration ?: PracticeRunStore.generation()
        screen = "puzzle"
        base(gameTitles[selectedGame], false)
        val panel = GamesPanel(
            this, if (french()) Locale.FRENCH else Locale.ENGLISH, index, { leaveAndSave(::menu) }, "Back to Games",
            restored,
            { snapshot: GamesPanel.Snapshot? ->
                runKey?.let { key ->
                    if (snapshot == null) clearSaved(key)
                    else writeSnapshot(key, PracticeRunStore.SavedRun.Puzzle(snapshot))
                }
            },
            ::leaveToLobby,
        )
        // Zero height with weight 1 gives the panel all space left below the header.
        column.addView(panel, LinearLayout.LayoutParams(-1, 0, 1f))
        puzzle = panel
    }

    private fun primary(button: Button) = button.apply {
        setTextColor(Color.WHITE)
        background = RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), card(accent), null)
    }

    private fun gameCards() {
        val configuration = resources.configuration
        // This is the inverse of the narrow check in metrics(). Two cards share a row here, and
        // one card per row on narrow screens or large fonts.
        val compact = configuration.screenWidthDp >= 340 && configuration.fontScale <= 1.3f
        // Only the first four titles get cards here. Entries 4 and 5 are the puzzle games.
        val cardIndexes = gameTitles.indices.filter { it < 4 }
        val rows = if (compact) {
            cardIndexes.chunked(2)
        } else {
            cardIndexes.map { listOf(it) }
        }
        rows.forEach { pair ->
            val cards = LinearLayout(this).apply { isBaselineAligned = false }
            column.addView(cards)
            pair.forEach { index ->
                val saved = savedFor(index)?.second
                // Typed runs show progress out of 20 for the first two games and elapsed seconds
                // for the rest (65_400 ms shows as "65s"). The puzzle round is zero-based, so 1 is
                // added for display.
                val detail = when (saved) {
                    is PracticeRunStore.SavedRun.Typed ->
                        if (index < 2) "Saved run · ${saved.completed} / 20"
                        else "Saved run · ${saved.elapsedMillis / 1_000}s"
                    is PracticeRunStore.SavedRun.Puzzle -> "Saved run · Round ${saved.snapshot.round + 1}"
                    is PracticeRunStore.SavedRun.Arcade -> "Saved run · ${saved.snapshot.score} points"
                    null -> if (french()) {
                        // This list has only four entries, matching the card indexes 0–3.
                        listOf("Attrapez une lettre", "Attrapez un mot", "Course de 60 secondes", "Complétez une phrase")[index]
                    } else gameDescriptions[index]
                }
                val symbol = if (index == 0) "a↓" else gameSymbols[index]
                val line = "$symbol\n${gameTitles[index]}\n$detail"
                val description = SpannableString(line)
                val symbolEnd = symbol.length
                // Spans skip the two newlines. With "a↓" and "Letter Drop", symbolEnd is 2, the
                // title spans 3..14 (titleEnd 14), and the detail starts at 15.
                val titleEnd = symbolEnd + 1 + gameTitles[index].length
                description.setSpan(GameIllustrationSpan(this, index), 0, symbolEnd, 0)
                description.setSpan(StyleSpan(Typeface.BOLD), symbolEnd + 1, titleEnd, 0)
                description.setSpan(RelativeSizeSpan(0.82f), titleEnd + 1, description.length, 0)
                description.setSpan(ForegroundColorSpan(muted), titleEnd + 1, description.length, 0)
                val button = chip("", { playGame(index) }, "Open ${gameTitles[index]}").apply {
                    text = description
                    gravity = Gravity.CENTER
                    textSize = 16f
                    tag = "game-card-$index"
                    setLineSpacing(dp(4).toFloat(), 1f)
                    setPadding(dp(14), dp(14), dp(14), dp(14))
                    setTextColor(ink)
                    minimumHeight = dp(146)
                }
                cards.addView(button, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(4), dp(5), dp(4), dp(5)) })
            }
        }
    }

}
