/*
 * Hosts two offline mini-games, Word Scramble and Memory Trail, in a scrolling layout that
 * render() clears and rebuilds after every state change. The panel holds at most one of the
 * scramble or memory models at a time, plus a zero-based round index. Which model is non-null
 * decides what render() draws and what snapshot() records. Every button remembers the render
 * generation (epoch) it was built in, so taps on views from an earlier render, or after dispose(),
 * are ignored. A restored Snapshot brings back the word order, round and model and opens paused,
 * and each render with an active game reports a fresh snapshot through onSnapshotChanged.
 */
package com.braberia.speedkeyboard.runtime

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import com.braberia.speedkeyboard.core.games.GameWords
import com.braberia.speedkeyboard.core.games.MemoryTrail
import com.braberia.speedkeyboard.core.games.WordScramble
import com.braberia.speedkeyboard.i18n.InterfaceText

import java.util.Locale

/**
 * Offline Word Scramble and Memory Trail games. The running round can be
 * captured as a [Snapshot] and restored later in a paused state.
 */
class GamesPanel(
    context: Context,
    locale: Locale = Locale.ENGLISH,
    private val initialGame: Int? = null,
    private val onChooseGame: (() -> Unit)? = null,
    private val closeLabel: String = InterfaceText.text(context, "Back to typing"),
    private val restoredSnapshot: Snapshot? = null,
    private val onSnapshotChanged: ((Snapshot?) -> Unit)? = null,
    private val onClose: () -> Unit,
) : LinearLayout(context) {

    /**
     * Game 0 is Word Scramble with rounds 0..4 and game 1 is Memory Trail with rounds 0..5. The
     * init block rejects any combination that startScramble and startMemory could not have
     * produced.
     */
    data class Snapshot(
        val game: Int,
        val round: Int,
        val words: List<GameWords.Word>,
        val scramble: WordScramble.Snapshot?,
        val memory: MemoryTrail.Snapshot?,
    ) {
        init {
            require(game in 0..1)
            require(round in 0..if (game == 0) 4 else 5)
            require(words.size in 5..16 && words.all { it.text.length <= 64 && it.clue.length <= 256 })
            words.forEach { GameWords.graphemes(it.text) }
            // Exactly one model must be present, and it must belong to the game named by game.
            require(if (game == 0) scramble != null && memory == null else memory != null && scramble == null)
            // The scramble word must be the one startScramble picks for this round; for example,
            // round 2 with 7 words requires words[2].
            require(scramble == null || scramble.word == words[round % words.size])
            // The trail length must follow startMemory: round 0 needs 3 entries, round 4 needs 7
            // and round 5 needs 8.
            require(memory == null || memory.sequence.size == (round + 3).coerceAtMost(8))
        }
        /**
         * True only on the last round once it is done. For scramble, the selected tiles joined in
         * order must spell the word; for memory, the phase must be WON. snapshot() returns null in
         * that case, so a finished game is never restored.
         */
        val finished: Boolean get() = when (game) {
            0 -> round == 4 && scramble?.let { it.selection.joinToString("") { tile -> it.tiles[tile] } == it.word.text } == true
            else -> round == 5 && memory?.phase == MemoryTrail.Phase.WON
        }
    }

    /**
     * Restoring reuses the stored order, so round % words.size still points at the same word; a
     * fresh panel shuffles the locale's list.
     */
    private val words = restoredSnapshot?.words ?: GameWords.forLocale(locale).shuffled()
    private val scroll = ScrollView(context).apply { isFillViewport = true }
    private val body = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(dp(2), dp(2), dp(2), dp(14))
    }
    private var round = 0
    private var scramble: WordScramble? = null
    private var memory: MemoryTrail? = null
    /**
     * While true, render() shows a paused panel in place of the game controls; pause() flips it
     * and tells the active model.
     */
    private var paused = false
    private var closed = false
    /**
     * Bumped by every render() and by dispose(); button() compares its captured copy against this
     * before running an action.
     */
    private var epoch = 0

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.rgb(247, 249, 252))
        scroll.addView(body, LayoutParams(-1, -2))
        addView(scroll, LayoutParams(-1, -1))
        if (restoredSnapshot != null) {
            round = restoredSnapshot.round
            scramble = restoredSnapshot.scramble?.let(WordScramble::restore)
            memory = restoredSnapshot.memory?.let(MemoryTrail::restore)
            // A restored round always opens behind the paused panel; Resume goes through pause(),
            // which flips the flag and unpauses the model.
            paused = true
            render()
        } else when (initialGame) {
            // initialGame 0 opens Word Scramble and 1 opens Memory Trail at round 0; any other
            // value, including null, renders the menu.
            0 -> startScramble()
            1 -> startMemory()
            else -> render()
        }
    }

    /**
     * Returns null when no game is active or when the final round is finished. The word list is
     * passed as a new list.
     */
    fun snapshot(): Snapshot? = if (scramble == null && memory == null) null
    else Snapshot(
        game = if (scramble != null) 0 else 1,
        round = round,
        words = words.toList(),
        scramble = scramble?.snapshot(),
        memory = memory?.snapshot(),
    ).takeUnless(Snapshot::finished)

    /**
     * Runs once: later calls and close() return early. Raising epoch disables every button already
     * on screen, and once closed is set, render() draws nothing.
     */
    fun dispose() {
        if (closed) return
        closed = true
        epoch++
        scramble = null
        memory = null
        body.removeAllViews()
    }

    /**
     * Without an external chooser the panel disposes itself before handing control back through
     * onClose.
     */
    private fun close() {
        if (closed) return
        if (onChooseGame == null) dispose()
        onClose()
    }

    /**
     * Rounds to the nearest pixel; for example, 18 dp at density 2.75 gives 49.5 + 0.5 = 50 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()
    private val ink get() = Color.rgb(23, 44, 64)
    private val blue get() = Color.rgb(40, 90, 197)
    private val muted get() = Color.rgb(83, 103, 123)
    private val pale get() = Color.rgb(234, 241, 255)

    /**
     * Rounded 18 dp card whose stroke is kept at least one pixel wide even when dp(1) rounds down
     * to zero on low densities.
     */
    private fun card(color: Int = Color.WHITE) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(18).toFloat()
        setStroke(dp(1).coerceAtLeast(1), Color.rgb(216, 227, 242))
    }

    /**
     * Adds the text to parent p (body by default) and returns it, so callers can restyle it. The
     * polite live region makes accessibility services announce text that changes after a
     * re-render.
     */
    private fun label(text: String, size: Float = 16f, bold: Boolean = false, p: LinearLayout = body) = TextView(context).apply {
        this.text = text; textSize = size; setTextColor(ink); setPadding(0, dp(5), 0, dp(7))
        if (bold) setTypeface(typeface, Typeface.BOLD)
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        p.addView(this, LayoutParams(-1, -2))
    }

    /**
     * Card-styled vertical container appended to body; callers pass it as the parent of labels
     * that belong inside the card.
     */
    private fun panel(color: Int = Color.WHITE) = LinearLayout(context).apply {
        orientation = VERTICAL; setPadding(dp(17), dp(15), dp(17), dp(15)); background = card(color)
        body.addView(this, LayoutParams(-1, -2).apply { topMargin = dp(12); bottomMargin = dp(10) })
    }

    /**
     * Builds a styled button, appends it to parent and returns it, so callers can override size or
     * background.
     */
    private fun button(
        text: String,
        description: String = text,
        enabled: Boolean = true,
        parent: LinearLayout = body,
        primary: Boolean = false,
        action: () -> Unit,
    ) = Button(context).apply {
        // Captured at build time; since render() raises epoch before building, all buttons of one
        // render share this value.
        val generation = epoch
        this.text = text
        contentDescription = description
        textSize = 15f
        isAllCaps = false
        isEnabled = enabled
        // Disabled buttons use grey text; enabled ones use white on primary buttons and blue
        // otherwise.
        setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(Color.rgb(139, 153, 172), if (primary) Color.WHITE else blue),
            ),
        )
        setPadding(dp(12), dp(11), dp(12), dp(11))
        minHeight = dp(48)
        minimumHeight = dp(48)
        // Clearing the platform minimum widths lets weighted buttons in a horizontal row shrink to
        // equal shares.
        minWidth = 0
        minimumWidth = 0
        val states = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled), card(Color.rgb(237, 241, 246)))
            addState(intArrayOf(), card(if (primary) blue else Color.WHITE))
        }
        background = RippleDrawable(ColorStateList.valueOf(0x22315FC5), states, null)
        elevation = 0f
        stateListAnimator = null
        // Ignores taps once the panel is closed or after any later render, so an action always
        // acts on the state it was drawn for.
        setOnClickListener { if (!closed && generation == epoch) action() }
        // Buttons fill the width in body or in a vertical parent, and share the width equally in a
        // horizontal row.
        val p = if (parent == body || parent.orientation == VERTICAL) LayoutParams(-1, -2)
        else LayoutParams(0, -2, 1f)
        p.topMargin = dp(4); p.bottomMargin = dp(5)
        // Side margins are only added inside rows, to separate neighbouring buttons.
        if (parent != body) { p.leftMargin = dp(3); p.rightMargin = dp(3) }
        parent.addView(this, p)
    }

    /**
     * Two buttons in one row, each with its own enabled flag and action.
     */
    private fun pair(a: String, ae: Boolean = true, al: () -> Unit, b: String, be: Boolean = true, bl: () -> Unit) {
        val row = LinearLayout(context).apply {
            // The row stacks its buttons when text is scaled above 130% or the screen is narrower
            // than 340 dp.
            orientation = if (resources.configuration.fontScale > 1.3f ||
                resources.configuration.screenWidthDp < 340
            ) VERTICAL else HORIZONTAL
            isBaselineAligned = false
        }
        body.addView(row, LayoutParams(-1, -2).apply { topMargin = dp(9); bottomMargin = dp(10) })
        button(a, enabled = ae, parent = row, action = al); button(b, enabled = be, parent = row, action = bl)
    }

    /**
     * An external chooser takes over entirely. Otherwise all game state is cleared and the menu is
     * drawn scrolled to the top.
     */
    private fun chooser() {
        onChooseGame?.let { it(); return }
        scramble = null; memory = null; paused = false; round = 0; render(true)
    }

    /**
     * The modulo keeps the index in range whatever the list size; round 3 with 5 words uses
     * words[3].
     */
    private fun startScramble() { scramble = WordScramble(words[round % words.size]); memory = null; paused = false; render(true) }
    /**
     * The trail grows by one per round, capped at 8: round 0 gives 3 numbers and round 5 gives 8.
     */
    private fun startMemory() { memory = MemoryTrail(length = (round + 3).coerceAtMost(8)); scramble = null; paused = false; render(true) }
    /**
     * Only ever pauses: the !paused guard stops pause() from toggling an already paused round back
     * on.
     */
    fun pauseForBackground() { if (!closed && !paused && (scramble != null || memory != null)) pause() }

    /**
     * Toggles the pause state, so the same call backs both the Pause and Resume button.
     */
    private fun pause() {
        paused = !paused; scramble?.pause(paused); memory?.pause(paused); render()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Hiding the window pauses an active game directly instead of toggling, so a paused round
        // stays paused.
        if (visibility != VISIBLE && !closed && (scramble != null || memory != null) && !paused) {
            paused = true
            scramble?.pause(true); memory?.pause(true); render()
        }
    }

    /**
     * Rebuilds the whole view tree from current state. The top flag resets scrolling when a new
     * round or screen starts.
     */
    private fun render(top: Boolean = false) {
        if (closed) return
        // Raising epoch first retires every button from the previous render before the new ones
        // capture the new value.
        epoch++
        body.removeAllViews()
        // The close button appears only when there is no external chooser; close() relies on this
        // to decide whether to dispose.
        if (onChooseGame == null) {
            val defaultClose = InterfaceText.text(context, "Back to typing")
            // With the default label the spoken description is made more explicit; a custom label
            // is reused as its own description.
            val concreteCloseDescription = if (closeLabel == defaultClose) {
                InterfaceText.text(context, "Close games and return to typing")
            } else closeLabel
            button(
                closeLabel,
                concreteCloseDescription,
            ) { close() }
        }
        val s = scramble; val m = memory
        // No active model means the menu is shown.
        if (s == null && m == null) {
            label(InterfaceText.text(context, "Games"), 25f, true)
            label(
                InterfaceText.text(context, "A small offline break. No timer, animation, ads or saved scores."),
                14f,
                false,
            )
            // Both menu choices reset round to 0 before starting, so a game from the menu always
            // begins at round 1.
            button(
                InterfaceText.text(context, "Word Scramble\nArrange letter tiles using a clue."),
                description = InterfaceText.text(context, "Play Word Scramble"),
            ) { round = 0; startScramble() }
            button(
                InterfaceText.text(context, "Memory Trail\nStudy a number trail, then recall it."),
                description = InterfaceText.text(context, "Play Memory Trail"),
            ) { round = 0; startMemory() }
            label(
                InterfaceText.text(context, "More typing practice: Setup → Training games."),
                14f,
                false,
            )
        } else {
            // The game title is skipped when an external chooser exists.
            if (onChooseGame == null) label(InterfaceText.text(context, if (s != null) "Word Scramble" else "Memory Trail"), 25f, true)
            val meta = LinearLayout(context).apply {
                orientation = if (resources.configuration.fontScale > 1.3f) VERTICAL else HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isBaselineAligned = false
                body.addView(this, LayoutParams(-1, -2))
            }
            meta.addView(TextView(context).apply {
                // Shown one-based: round index 0 reads "Round 1 of 5" for scramble, of 6 for
                // memory.
                text = InterfaceText.format(context, "Round %d of %d", round + 1, if (s != null) 5 else 6)
                textSize = 13f; setTextColor(blue); setPadding(dp(10), dp(8), dp(10), dp(8))
                background = card(pale)
            }, LayoutParams(-2, -2).apply { rightMargin = dp(7); bottomMargin = if (meta.orientation == VERTICAL) dp(6) else 0 })
            meta.addView(TextView(context).apply {
                text = InterfaceText.text(context, "Untimed"); textSize = 13f; setTextColor(Color.rgb(21, 103, 83))
                setPadding(dp(10), dp(8), dp(10), dp(8)); background = card(Color.rgb(231, 244, 240))
            }, LayoutParams(-2, -2))
            // The label follows paused; clearing the background makes it look like a text link.
            button(
                InterfaceText.text(context, if (paused) "Resume" else "Pause"),
                parent = meta,
            ) { pause() }.background = null
            val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = if (s != null) 5 else 6
                // Setting these layer ids lets the ProgressBar find the track and the fill; the
                // ClipDrawable reveals the fill by level from the start edge.
                progressDrawable = LayerDrawable(arrayOf(
                    GradientDrawable().apply { setColor(Color.rgb(220, 229, 240)); cornerRadius = dp(3).toFloat() },
                    ClipDrawable(GradientDrawable().apply { setColor(blue); cornerRadius = dp(3).toFloat() }, Gravity.START, ClipDrawable.HORIZONTAL),
                )).apply { setId(0, android.R.id.background); setId(1, android.R.id.progress) }
                // Progress counts completed rounds: at index 2 the bar shows 2 of 5 while the
                // label reads Round 3.
                this.progress = round
                contentDescription = InterfaceText.format(context, "%d of %d rounds complete", round, max)
            }
            body.addView(bar, LayoutParams(-1, dp(5)).apply { topMargin = dp(8); bottomMargin = dp(7) })
            // A paused round shows only a notice, so tiles and numbers can't be played until
            // Resume.
            if (paused) label(InterfaceText.text(context, "Paused. Your round is kept here."), 18f, true, panel(pale))
            else if (s != null) renderScramble(s) else if (m != null) renderMemory(m)
            // Flexible spacer that pushes the round controls below it to the bottom.
            body.addView(View(context), LayoutParams(1, 0, 1f))
            // Replaces the model with a new one for the same round number; the round index is left
            // unchanged.
            button(InterfaceText.text(context, "Restart round")) { if (s != null) startScramble() else startMemory() }.background = null
            button(InterfaceText.text(context, "Choose another game")) { chooser() }
        }
        // Runs after the new views are added, so it resets the new content.
        if (top) scroll.scrollTo(0, 0)
        // Called only while a game is active; for a finished final round the value passed is null.
        if (scramble != null || memory != null) onSnapshotChanged?.invoke(snapshot())
    }

    /**
     * Draws the clue, the built word, one slot per tile and, depending on state, the tile buttons
     * or the result.
     */
    private fun renderScramble(game: WordScramble) {
        val clue = panel(pale)
        label(InterfaceText.text(context, "YOUR CLUE"), 11f, true, clue).setTextColor(blue)
        label(InterfaceText.format(context, "Clue: %s", game.word.clue), 23f, true, clue)
        label(
            InterfaceText.text(context, "Tap letters to build the word."),
            14f,
            false,
            clue,
        ).setTextColor(muted)
        label(
            if (game.guess.isEmpty()) InterfaceText.text(context, "Your word")
            else InterfaceText.format(context, "Your word: %s", game.guess),
            14f,
            true,
        )
        // Letters of the selected tiles, in tap order; slot i shows the i-th letter tapped.
        val used = game.selection.map { game.tiles[it] }
        // Large text halves the slot count per row, from 8 to 4.
        val columns = if (resources.configuration.fontScale > 1.3f) 4 else 8
        game.tiles.indices.chunked(columns).forEach { indices ->
            val row = LinearLayout(context).apply { importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS }
            body.addView(row, LayoutParams(-1, -2).apply { topMargin = dp(4); bottomMargin = dp(4) })
            indices.forEach { i ->
                row.addView(TextView(context).apply {
                    // Slots past the letters chosen so far show an underscore.
                    text = used.getOrNull(i) ?: "_"
                    textSize = 23f; typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
                    minHeight = dp(48); setPadding(dp(3), dp(8), dp(3), dp(8))
                    setTextColor(if (i < used.size) blue else Color.rgb(145, 162, 184))
                    background = card(if (i < used.size) Color.WHITE else Color.rgb(240, 244, 250))
                }, LayoutParams(0, -2, 1f).apply { leftMargin = dp(3); rightMargin = dp(3) })
            }
        }
        // A solved round shows its result in place of the tile buttons and the undo and clear
        // controls.
        if (game.solved) {
            label(InterfaceText.text(context, "Correct!"), 20f, true).setTextColor(Color.rgb(20, 117, 92))
            // Round index 4 is the fifth and last word; Play again restarts at round 0.
            if (round == 4) {
                label(InterfaceText.text(context, "Five words complete. Nicely done!"))
                button(InterfaceText.text(context, "Play again"), primary = true) { round = 0; startScramble() }
            } else button(InterfaceText.text(context, "Next word"), primary = true) { round++; startScramble() }
        } else {
            // Every slot is filled but the word is wrong; the player must undo or clear, since all
            // tiles are then disabled.
            if (game.complete) label(
                InterfaceText.text(context, "Not quite. Undo a letter or clear and try again."),
                14f,
                false,
            ).setTextColor(Color.rgb(170, 50, 40))
            // Tile buttons come in rows of three, each button spoken with its letter and one-based
            // position.
            game.tiles.indices.chunked(3).forEach { indices ->
                val choices = LinearLayout(context).apply { isBaselineAligned = false }
                body.addView(choices, LayoutParams(-1, -2))
                indices.forEach { index ->
                    val tile = game.tiles[index]
                    button(
                        text = tile,
                        description = InterfaceText.format(
                            context,
                            "Letter %s, tile %d",
                            tile,
                            index + 1,
                        ),
                        enabled = index !in game.selection,
                        parent = choices,
                    ) { if (game.choose(index)) render() }.apply {
                        textSize = 29f; minHeight = dp(72); minimumHeight = dp(72)
                    }
                }
            }
            // Undo and clear are enabled only when at least one tile has been picked.
            pair(
                InterfaceText.text(context, "Undo letter"),
                game.selection.isNotEmpty(),
                { game.undo(); render() },
                InterfaceText.text(context, "Clear word"),
                game.selection.isNotEmpty(),
                { game.clear(); render() },
            )
            label(
                InterfaceText.text(context, "No timer. Take as long as you need."),
                13f,
                false,
                panel(Color.rgb(237, 242, 248)),
            ).setTextColor(muted)
        }
    }

    /**
     * Draws a phase header, then the content for STUDY, RECALL, RETRY or WON.
     */
    private fun renderMemory(game: MemoryTrail) {
        // During STUDY and RECALL a two-step indicator is shown, spoken as a single description on
        // the row.
        if (game.phase == MemoryTrail.Phase.STUDY || game.phase == MemoryTrail.Phase.RECALL) {
            val steps = LinearLayout(context).apply {
                orientation = if (resources.configuration.fontScale > 1.3f) VERTICAL else HORIZONTAL
                isBaselineAligned = false
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
                contentDescription = InterfaceText.text(
                    context,
                    if (game.phase == MemoryTrail.Phase.STUDY) {
                        "Memory Trail: Study, step 1 of 2"
                    } else {
                        "Memory Trail: Recall, step 2 of 2"
                    },
                )
                body.addView(this, LayoutParams(-1, -2).apply { topMargin = dp(7); bottomMargin = dp(8) })
            }
            listOf(
                InterfaceText.text(context, "1 · Study"),
                InterfaceText.text(context, "2 · Recall"),
            ).forEachIndexed { index, text ->
                val active = index == 0 == (game.phase == MemoryTrail.Phase.STUDY)
                steps.addView(TextView(context).apply {
                    tag = if (index == 0) "memory-phase-study" else "memory-phase-recall"
                    this.text = text
                    textSize = 14f
                    typeface = Typeface.DEFAULT_BOLD
                    gravity = Gravity.CENTER
                    isSelected = active
                    // The steps themselves are excluded from accessibility, so only the row's
                    // description is announced.
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                    setTextColor(if (active) blue else muted)
                    setPadding(dp(12), dp(12), dp(12), dp(12))
                    background = card(
                        if (active) Color.rgb(220, 232, 255) else Color.rgb(233, 238, 246),
                    )
                }, if (steps.orientation == VERTICAL) LayoutParams(-1, -2) else LayoutParams(0, -2, 1f).apply {
                    // In a horizontal row the second step is spaced by a left margin; in a
                    // vertical one, the block below adds a top margin instead.
                    if (index > 0) leftMargin = dp(10)
                })
                // The layout params are changed after adding, on the step just appended as the
                // last child.
                if (index > 0 && steps.orientation == VERTICAL) {
                    (steps.getChildAt(steps.childCount - 1).layoutParams as LayoutParams).topMargin = dp(7)
                }
            }
        } else label(
            if (game.phase == MemoryTrail.Phase.RETRY) {
                InterfaceText.text(context, "Study and try again")
            } else {
                InterfaceText.text(context, "Trail complete")
            },
            14f,
            true,
        ).apply {
            setTextColor(blue)
            // The spoken form adds the game name to whichever status text was chosen.
            contentDescription = InterfaceText.format(
                context,
                "Memory Trail: %s",
                text,
            )
        }
        when (game.phase) {
            MemoryTrail.Phase.STUDY -> {
                val study = panel(pale)
                label(InterfaceText.text(context, "REMEMBER THIS ORDER"), 11f, true, study).apply {
                    setTextColor(blue); gravity = Gravity.CENTER
                }
                label(InterfaceText.text(context, "Follow the trail"), 22f, true, study).gravity = Gravity.CENTER
                // The trail is only visible in this phase; RECALL shows the number pad instead.
                study.addView(MemoryStudySequence(context, game.sequence), LayoutParams(-1, -2))
                label(
                    InterfaceText.text(
                        context,
                        "Take as long as you need.\nHide the trail when you are ready.",
                    ),
                    14f,
                    false,
                    study,
                ).apply { setTextColor(muted); gravity = Gravity.CENTER }
                // Moves the model out of STUDY, which hides the trail on the next render.
                button(
                    InterfaceText.text(context, "Ready — hide trail"),
                    primary = true,
                ) { game.ready(); render() }
                val next = panel()
                label(InterfaceText.text(context, "WHAT HAPPENS NEXT"), 11f, true, next).setTextColor(muted)
                label(
                    InterfaceText.text(
                        context,
                        "1   The trail is hidden.\n2   Tap the numbers in the same order.",
                    ),
                    14f,
                    false,
                    next,
                ).setTextColor(muted)
            }
            MemoryTrail.Phase.RECALL -> {
                label(
                    InterfaceText.text(context, "Repeat the trail in order."),
                    20f,
                    true,
                    panel(pale),
                )
                // Live progress: recalled entries so far against the trail length.
                label(
                    InterfaceText.format(
                        context,
                        "%d of %d recalled",
                        game.recalled.size,
                        game.length,
                    ),
                    16f,
                    true)
                (1..6).toList().chunked(3).forEach { numbers ->
                    val row = LinearLayout(context).apply { isBaselineAligned = false }; body.addView(row)
                    // The pad always offers the numbers 1 to 6, in two rows of three.
                    numbers.forEach {
                        // Every tap re-renders, so a wrong or final entry shows the phase the
                        // model moves to.
                        button(
                            it.toString(),
                            InterfaceText.format(context, "Recall number %d", it),
                            parent = row,
                        ) { game.choose(it); render() }.apply { textSize = 29f; minHeight = dp(72); minimumHeight = dp(72) }
                    }
                }
            }

            MemoryTrail.Phase.RETRY -> {
                label(
                    InterfaceText.text(context, "Not quite. Study the same trail and try again."),
                    18f,
                    true,
                    panel(pale),
                )
                // Goes back to studying the same trail, keeping the round unchanged.
                button(
                    InterfaceText.text(context, "Study again"),
                    primary = true,
                ) { game.retry(); render() }
            }

            MemoryTrail.Phase.WON -> {
                label(InterfaceText.text(context, "Trail complete!"), 22f, true, panel(pale))
                // Round index 5 is the sixth and last trail.
                if (round == 5) {
                    label(
                        InterfaceText.text(context, "All six trails complete. Nicely done!"),
                    )
                }
                // On the last trail the button restarts from round 0; otherwise it advances one
                // round, which lengthens the next trail by one.
                button(
                    text = if (round == 5) {
                        InterfaceText.text(context, "Play again")
                    } else {
                        InterfaceText.text(context, "Next trail")
                    },
                    primary = true,
                ) { if (round == 5) { round = 0; startMemory() } else { round++; startMemory() } }
            }
        }
    }
}
