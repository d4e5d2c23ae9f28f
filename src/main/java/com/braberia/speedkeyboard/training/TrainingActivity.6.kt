package com.braberia.speedkeyboard.training

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.RippleDrawable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.widget.LinearLayout
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.training.PracticeContent
import com.braberia.speedkeyboard.core.training.PracticeProgression
import com.braberia.speedkeyboard.core.training.TrainingMode

class TrainingActivity : Activity() {
    private lateinit var column: LinearLayout
    private var settings: AppSettings = AppSettings()
    private var player = "Local player"

    private var screen = "lobby"
    private var mode = TrainingMode.LETTER_DROP
    private var level = 1
    private var untimed = false
    private var selectedGame = 0
    private var helpFromLobby = false
    private var targetedTarget: String? = null
    private var completed = 0
    private var missed = 0

    // Builds a run from the player's most frequent weak characters.
    private fun targetedPractice() {
        // Only this player's records are counted, so weak characters from other local players
        // never shape the run.
        val records = PracticeRecords(this).all().filter { it.player == player }
        // This sums the miss counts per character across runs and keeps the 12 highest. For
        // example, e:3 in one run and e:2 in another rank e at 5.
        val letters = records.flatMap { it.weakCharacters.entries }
            .groupBy { it.key }.mapValues { it.value.sumOf { entry -> entry.value } }
            .entries.sortedByDescending { it.value }.take(12).map { it.key }
        // With no weak characters, the dialog shows and all run state is left unchanged.
        if (letters.isEmpty()) {
            AlertDialog.Builder(this)
                .setMessage(frLabel(this, "Finish a practice run with errors first. Targeted practice uses only expected exercise characters, never unrelated typed content."))
                .setPositiveButton(frLabel(this, "OK"), null)
                .show()
            return
        }
        // The character list is repeated four times with spaces, so [e, a] becomes "e a e a e a e
        // a".
        targetedTarget = List(4) { letters.joinToString(" ") }.joinToString(" ")
        // Mode, game and level must be set before startRun, which reads them.
        mode = TrainingMode.TIME_TRIAL
        selectedGame = 3
        level = 5
        startRun()
    }

    private fun howToPlay() {
        // This is captured before screen is overwritten, since Back needs to know where help was
        // opened from.
        helpFromLobby = screen == "lobby"
        screen = "help"
        base("How to play")
        column.addView(
            chip(
                "‹ Back",
                { if (helpFromLobby) menu() else gameHome() },
                "Back from help",
            ),
        )
        // Mode instructions appear only when help was opened from a game and selectedGame is below
        // 4.
        if (!helpFromLobby && selectedGame < 4) label(instructions())
        label(
            "Drag from a large key toward its small letter. Return along the same path for opposite-case secondary letters; a local circle reverses the tap letter’s case. " +
                "When uppercase is armed, these gestures type lowercase.",
        )
        label(
            "Pause at any time. TalkBack exposes each key and its action chooser.",
        )
        button("Gesture demonstrations") {
            startActivity(Intent(this, GestureTutorialActivity::class.java))
        }
        if (!helpFromLobby && selectedGame < 4) {
            label(PracticeProgression.goal(mode, level, untimed) + " No minimum WPM.", 14f)
        }
        label(
            "Scoring: committed Unicode characters ÷ 5 ÷ active minutes = WPM for English/French. " +
                "Corrections and remaining character-position errors are shown separately. " +
                "Pauses are excluded. Drop misses are counted separately. Results are " +
                "local practice records, not world records.",
            14f,
        )
    }

    private fun modeTitle(): String = when (mode) {
        TrainingMode.LETTER_DROP -> "Letter Drop"
        TrainingMode.WORD_DROP -> "Word Drop"
        TrainingMode.SPEED_SPRINT -> "Speed Sprint"
        TrainingMode.TIME_TRIAL -> "Time Trial"
    }

    private fun instructions(): String = when (mode) {
        TrainingMode.LETTER_DROP ->
            "Catch 20 letters. Type the falling letter. A wrong key gives immediate feedback; a correct key catches it."
        TrainingMode.WORD_DROP ->
            "Catch 20 words. Matched letters light up on the word. Wrong keys leave your correct letters in place. No trailing space is needed."
        TrainingMode.SPEED_SPRINT ->
            if (untimed) "Build accuracy at your own pace. Follow the target and tap Finish when ready."
            else "Type for 60 seconds. Follow the target, including spaces; accuracy matters more than rushing."
        TrainingMode.TIME_TRIAL ->
            "Type the sentence, including spaces. Green letters match; red letters need correction. " +
                "Use Delete or cursor gestures. The run ends when the sentence matches."
    }

    private fun openArcade(game: String) = startActivity(
        Intent(this, ArcadeActivity::class.java)
            .putExtra("game", game).putExtra("direct_play", true).putExtra("player", player)
            .putExtra("profile", settings.configuration.active.id),
    )

    private fun arcadeCards() {
        val row = LinearLayout(this).apply {
            // Cards stack on narrow screens or at large font scales, where two side by side would
            // be too cramped.
            orientation =
                if (resources.configuration.screenWidthDp < 340 || resources.configuration.fontScale > 1.3f)
                    LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            isBaselineAligned = false
        }
        listOf(
            "BALLOON_DROP" to "Balloon Drop\nPop falling letters",
            "HOOK_JUMP" to "Hook Jump\nType to stay in the air",
        ).forEach { (id, rawTitle) ->
            val title = if (french()) rawTitle.substringBefore('\n') + "\n" +
                if (id == "BALLOON_DROP") "Éclatez les lettres" else "Tapez pour rester en l’air" else rawTitle
            val heading = title.substringBefore('\n')
            // The leading object replacement character is drawn as the game illustration.
            val span = SpannableString("￼\n$title").apply {
                setSpan(GameIllustrationSpan(this@TrainingActivity, if (id == "BALLOON_DROP") 4 else 5), 0, 1, 0)
                setSpan(StyleSpan(Typeface.BOLD), 2, heading.length + 2, 0)
                setSpan(RelativeSizeSpan(.82f), heading.length + 3, length, 0)
                setSpan(ForegroundColorSpan(muted), heading.length + 3, length, 0)
            }
            row.addView(chip("", { openArcade(id) }, "Open $heading").apply {
                tag = "arcade-card-$id"
                text = span
                gravity = Gravity.CENTER
                setTextColor(ink)
                textSize = 15f
                setLineSpacing(dp(4).toFloat(), 1f)
                setPadding(dp(14), dp(14), dp(14), dp(14))
                minimumHeight = dp(146)
            }, if (row.orientation == LinearLayout.VERTICAL)
                LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(4), dp(5), dp(4), dp(5)) }
            else LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(4), dp(5), dp(4), dp(5)) })
        }
        column.addView(row)
    }

    private fun menu() {
        // Any running round is stopped before the lobby is rebuilt.
        stopRound()
        screen = "lobby"
        base("Games")
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(14), dp(18), dp(14))
            background = card(accent, border = false)
            addView(text("Speed Keyboard", 21f, Color.WHITE, true))
            addView(
                text(
                    (if (french()) "Entraînement hors ligne · " else "Offline practice · ") + player,
                    13f,
                    Color.WHITE,
                ).apply { setPadding(0, dp(5), 0, 0) },
            )
        }.also { column.addView(it, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) }) }
        spacer(6)
        label(if (french()) "Choisissez votre jeu" else "Choose your game", 19f).typeface = Typeface.DEFAULT_BOLD
        gameCards()
        arcadeCards()
        spacer(8)
        secondaryPair(frLabel(this, "Progress"), { history() }, frLabel(this, "How to play"), { howToPlay() })
        spacer(8)
        label(
            if (french()) "Reprenez où vous en étiez.\nLes parties sauvegardées sont dans chaque jeu."
            else "Pick up where you stopped.\nSaved runs appear inside each game.",
            14f,
        ).apply {
            background = card(paleBlue, false)
            setPadding(dp(16), dp(18), dp(16), dp(18))
            setTextColor(muted)
        }
        spacer(16)
        subtitle("Progress stays on this device.")
        spacer(8)
        button(frLabel(this, "New to Speed?\nLearn Speed · Guided lessons  ›")) {
            startActivity(Intent(this, LearnSpeedActivity::class.java))
        }.apply {
            background = RippleDrawable(ColorStateList.valueOf(0x180044AA), card(paleBlue), null)
            gravity = Gravity.START
            setTextColor(ink)
            contentDescription = frLabel(this, "Learn Speed · Guided lessons")
        }
    }

    /**
     * French is chosen when any dictionary tag starts with "fr" or the profile name contains "fr"
     * in any case.
     */
    private fun french() =
        settings.configuration.active.dictionaryTags.any { it.startsWith("fr") } ||
            settings.configuration.active.name.contains("fr", ignoreCase = true)

    /**
     * A targeted run's text takes precedence over every mode, so it must be cleared elsewhere
     * before a normal run can use level content.
     */
    private fun target(): String {
        targetedTarget?.let { return it }
        val source = PracticeContent.target(level, french())
        return when (mode) {
            // Letters are taken by code point with whitespace removed, so a character outside the
            // BMP stays whole. The index wraps: with 7 letters, the 9th target (completed + missed
            // = 8) is the second letter.
            TrainingMode.LETTER_DROP -> String(
                Character.toChars(
                    source.codePoints().filter { !Character.isWhitespace(it) }.toArray()
                        [(completed + missed) % source.codePoints().filter { !Character.isWhitespace(it) }.toArray().size],
                ),
            )

            // This cycles through the word list the same way, by the number of targets already
            // caught or missed.
            TrainingMode.WORD_DROP -> PracticeContent.wordTargets(level, french())
                .let { it[(completed + missed) % it.size] }

            // This repeats the sentence 30 times so a 60-second sprint cannot run out of text.
            TrainingMode.SPEED_SPRINT -> List(30) {
                PracticeContent.sentenceTarget(level, french())
            }.joinToString(" ")

            TrainingMode.TIME_TRIAL -> PracticeContent.sentenceTarget(level, french())
        }
    }
}
