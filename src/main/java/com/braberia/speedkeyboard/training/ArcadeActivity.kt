/*
 * Runs one arcade typing game, picked from the intent, as a single activity that moves between
 * loading, home, playing and result screens, tracked by the `screen` string. Settings, course,
 * history and the saved run are loaded by reload on a shared single-thread worker. Results are
 * applied on the UI thread only while the refresh epoch and the store generation still match.
 * During play the ticker advances the ArcadeSession on the main handler, typed input flows through
 * handle, keyboardText and accept, and render pushes session state into the views. Rounds are
 * checkpointed to PracticeRunStore every two seconds and on pause or exit, and finishRound builds
 * a PracticeRecord that saveResult appends to settings before clearing the saved run.
 */
package com.braberia.speedkeyboard.training

import android.app.Activity
import android.app.AlertDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.ShiftIndicatorMode
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.PracticeRecord
import com.braberia.speedkeyboard.core.training.ArcadeCaseInput
import com.braberia.speedkeyboard.core.training.ArcadeGame
import com.braberia.speedkeyboard.core.training.ArcadeOutcome
import com.braberia.speedkeyboard.core.training.ArcadeProgression
import com.braberia.speedkeyboard.core.training.ArcadeSession
import com.braberia.speedkeyboard.core.training.GuidedCourse
import com.braberia.speedkeyboard.settings.SafeInsets
import com.braberia.speedkeyboard.settings.SettingsStore
import java.util.UUID
import java.util.concurrent.Executors

class ArcadeActivity : Activity() {
    companion object {
        /**
         * The executor lives in the companion, so every instance of this activity shares one
         * background thread. Loads, checkpoints and result saves therefore run one at a time, in
         * the order they were submitted.
         */
        private val worker = Executors.newSingleThreadExecutor()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var settings = AppSettings()
    private lateinit var course: GuidedCourse
    private var record: PracticeRecord? = null
    private var loaded = false
    private var savedResult = false
    /**
     * Latest saved run for this player and game, kept only when it belongs to the active profile.
     * Home offers it as the saved game to continue, and refreshUnlocked lets its unlockedLevel
     * raise `unlocked`.
     */
    private var saved: Pair<PracticeRunStore.Key, PracticeRunStore.SavedRun.Arcade>? = null
    /**
     * Store generation seen by the last applied reload. The ticker, accept, startRound and
     * resumeSaved compare it with PracticeRunStore.generation() and reload or refuse when the two
     * differ.
     */
    private var generation = 0L
    private var error = false
    private var message = ""
    private var run = ArcadeGame.BALLOON_DROP
    private var playerName = "Player"
    private var profileId = ""
    /**
     * One of "loading", "home", "playing" or "result"; most input and navigation checks branch on
     * this string.
     */
    private var screen = "loading"
    private var level = 1
    private var unlocked = 1
    /**
     * Unlock level captured when a round starts, or taken from the saved run on resume. It is
     * written into every checkpoint and into the finished record.
     */
    private var runAccess = 1
    private var endless = false
    private var hints = true
    private var session: ArcadeSession? = null
    private var recordKey: PracticeRunStore.Key? = null
    private var records = emptyList<PracticeRecord>()
    /**
     * True from the start of each reload until its result is applied. Buttons, handle, accept and
     * the ticker ignore input meanwhile, and a failed load leaves it true.
     */
    private var refreshing = true
    private var navigating = false
    private var saving = false
    private var saveWarning = false
    /**
     * Bumped by every checkpoint, so only the newest completed save may set `saved`; an older save
     * that finishes later is ignored.
     */
    private var saveRevision = 0L
    /**
     * Bumped by each reload; a load result whose epoch is no longer current is dropped.
     */
    private var refreshEpoch = 0L
    /**
     * Bumped by base() whenever a page is rebuilt. Buttons and the navigateBack callback capture
     * it to notice that their page has been replaced.
     */
    private var uiEpoch = 0L
    /**
     * Set only on a fresh launch with direct_play, and cleared once the first non-private home()
     * has started or resumed a round.
     */
    private var directPlayPending = false
    private var backgrounded = false
    /**
     * The ticker compares elapsedRealtime against this, and starting at 0 makes the first tick
     * normally checkpoint straight away.
     */
    private var lastCheckpoint = 0L
    /**
     * Starts true, so the ticker does nothing until setPaused(false) posts it.
     */
    private var paused = true
    private var caseInput: ArcadeCaseInput? = null

    private lateinit var column: LinearLayout
    private var field: ArcadePlayfield? = null
    private var status: TextView? = null
    private var progress: ProgressBar? = null
    private var feedback: TextView? = null
    private var cue: TextView? = null
    private var keyboard: KeyboardSurface? = null
    private var pauseButton: Button? = null
    private var caseButton: Button? = null

    /**
     * setPaused resets this when play resumes, so time spent paused is never passed to advance.
     */
    private var lastTick = 0L
    /**
     * Re-posts itself only while the round stays active. Each run hands advance the milliseconds
     * since the previous tick.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val active = session ?: return
            // Any of these conditions ends the loop without re-posting; only setPaused(false)
            // starts it again.
            if (screen != "playing" || refreshing || navigating || paused || backgrounded || active.outcome != ArcadeOutcome.ACTIVE) return
            // The store changed underneath the round, so reload with forceHome, which drops the
            // session and shows home.
            if (generation != PracticeRunStore.generation()) {
                reload(true)
                return
            }
            val now = SystemClock.elapsedRealtime()
            // Lives are compared before and after advance so that a hook hit caused by time
            // passing, not by typing, is still announced.
            val oldLives = active.lives
            active.advance(now - lastTick)
            lastTick = now
            if (active.lives < oldLives) showFeedback("A hook caught you. ${active.lives} lives left. Keep going!", true)
            render()
            if (active.outcome != ArcadeOutcome.ACTIVE) finishRound()
            else {
                // Checkpoint at most every 2 seconds; with 33 ms ticks that is roughly every 61st
                // tick (2000 / 33 ≈ 60.6).
                if (now - lastCheckpoint >= 2_000L) { checkpoint(); lastCheckpoint = now }
                // Reduced motion drops the frame rate from about 30 per second (33 ms) to 10 per
                // second (100 ms).
                handler.postDelayed(this, if (settings.options.reduceMotion) 100L else 33L)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SafeInsets.configureWindow(this)
        // A missing or unknown game name makes valueOf throw, and runCatching then falls back to
        // BALLOON_DROP.
        run = runCatching { ArcadeGame.valueOf(intent.getStringExtra("game").orEmpty()) }.getOrDefault(ArcadeGame.BALLOON_DROP)
        // A blank name or one longer than 40 characters falls back to "Player".
        playerName = intent.getStringExtra("player")?.takeIf { it.isNotBlank() && it.length <= 40 } ?: "Player"
        profileId = intent.getStringExtra("profile").orEmpty()
        // Level, the untimed flag and hints survive recreation through the bundle. Level is
        // clamped to 1..10 here and later to 1..unlocked by refreshUnlocked.
        level = savedInstanceState?.getInt("level", 1)?.coerceIn(1, 10) ?: 1
        endless = savedInstanceState?.getBoolean("untimed", false) ?: false
        hints = savedInstanceState?.getBoolean("hints", true) ?: true
        setContentView(TextView(this).apply { text = "Loading game…"; textSize = 18f })
        // On API 33 and later, back gestures arrive through the dispatcher, while older versions
        // use onBackPressed; both end in navigateBack.
        if (Build.VERSION.SDK_INT >= 33) onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT) { navigateBack() }
        // Only a fresh launch can auto-start; a recreated activity does not start a round again.
        directPlayPending = savedInstanceState == null && intent.getBooleanExtra("direct_play", false)
        reload(true)
    }
    /**
     * Reloads only after the first load has finished. forceHome is false, so an active round stays
     * on screen unless settingsChanged forces home.
     */
    override fun onResume() { super.onResume(); backgrounded = false; if (loaded) reload(false) }
    /**
     * backgrounded is set first so every input path ignores keys until onResume. The checkpoint
     * then stores the paused round.
     */
    override fun onPause() { backgrounded = true; setPaused(true); checkpoint(); super.onPause() }
    /**
     * Clears the ticker and any other posts; worker results that arrive later check isDestroyed
     * themselves.
     */
    override fun onDestroy() { handler.removeCallbacksAndMessages(null); keyboard?.cancelAll(); super.onDestroy() }

    /**
     * The round itself is kept in the store through checkpoint; the bundle carries only level, the
     * untimed flag and hints.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        checkpoint()
        outState.putInt("level", level)
        outState.putBoolean("untimed", endless)
        outState.putBoolean("hints", hints)
        super.onSaveInstanceState(outState)
    }
    /**
     * Pre-33 back handling, sharing navigateBack with the dispatcher callback.
     */
    @Deprecated("Android compatibility")
    override fun onBackPressed() = navigateBack()
    /**
     * Hardware keys that produce a character during play are consumed. Whitespace becomes SPACE,
     * which only shows a hint, and any other character goes straight to accept without passing
     * through caseInput.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (screen == "playing" && keyCode != KeyEvent.KEYCODE_BACK && event.unicodeChar != 0) {
            if (Character.isWhitespace(event.unicodeChar)) handle(Action.Control(Command.SPACE))
            else accept(String(Character.toChars(event.unicodeChar)))
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Reads the generation before loading. On the UI thread the result is dropped if the activity
     * is finishing or a newer reload began, and the load is repeated if the generation moved
     * during it.
     */
    private fun reload(forceHome: Boolean) {
        refreshing = true
        refreshEpoch += 1
        val epoch = refreshEpoch
        keyboard?.isEnabled = false
        worker.execute {
            val observed = PracticeRunStore.generation()
            val result = runCatching {
                val stored = SettingsStore(this).load()
                // A profile id not found in the configuration falls back to the active profile,
                // and the copy below makes the chosen one active for the course.
                val rememberedProfile = stored.configuration.profiles.firstOrNull { it.id == profileId }
                val activeProfile = rememberedProfile ?: stored.configuration.active
                val selectedSettings = stored.copy(configuration = stored.configuration.copy(activeProfileId = activeProfile.id))
                Triple(
                    GuidedCourse(selectedSettings),
                    selectedSettings.practiceRecords,
                    if (selectedSettings.options.privateMode) null else PracticeRunStore(this).latest(playerName, run.name)
                )
            }
            runOnUiThread {
                if (isDestroyed || isFinishing || epoch != refreshEpoch) return@runOnUiThread
                // The store changed during the load, so load again with the same forceHome instead
                // of applying stale data.
                if (observed != PracticeRunStore.generation()) {
                    reload(forceHome)
                    return@runOnUiThread
                }
                result.onSuccess { (next, history, recoveredRun) ->
                    val settingsChanged =
                        !loaded ||
                            (
                                course.fingerprint != next.fingerprint ||
                                    observed != generation ||
                                    settings.options.privateMode != next.settings.options.privateMode
                                )
                    // Assigned only after settingsChanged is computed, because that check compares
                    // the new course, generation and private flag against the old ones.
                    course = next
                    settings = next.settings
                    // profileId becomes the profile actually used, so an unknown id from the
                    // intent stops mattering after the first load.
                    profileId = settings.configuration.active.id
                    generation = observed
                    caseInput?.updateCourse(next)
                    records = history
                    loaded = true
                    refreshing = false
                    // A recovered run is kept only when its key's profile matches and it is an
                    // arcade run; anything else leaves `saved` null.
                    saved = recoveredRun
                        ?.takeIf { it.first.profile == profileId && it.second is PracticeRunStore.SavedRun.Arcade }
                        ?.let { it.first to it.second as PracticeRunStore.SavedRun.Arcade }
                    // Must follow the updates to records and saved, since both feed the unlock
                    // level.
                    refreshUnlocked()
                    // Going home drops the session and key without a new checkpoint; the last
                    // stored checkpoint remains available as `saved`.
                    if (forceHome || settingsChanged || screen == "home") {
                        session = null
                        recordKey = null
                        home()
                        if (directPlayPending && !settings.options.privateMode) {
                            directPlayPending = false
                            // Direct play resumes the saved run if there is one, otherwise it
                            // starts the highest unlocked level. home() has just set screen to
                            // "home", which startRound requires.
                            saved?.let { resumeSaved(it.first, it.second) } ?: startRound(unlocked)
                        }
                    } else {
                        // Otherwise the current page stays, the keyboard gets the new settings,
                        // and it is re-enabled only when not paused.
                        keyboard?.applySettings(settings)
                        keyboard?.isEnabled = !paused
                        render()
                    }
                }.onFailure {
                    // On failure, refreshing stays true, so input remains blocked until the dialog
                    // closes the activity.
                    AlertDialog.Builder(this)
                        .setTitle("Game could not be opened")
                        .setMessage("Your settings could not be read. No progress was changed. Please reopen the game.")
                        .setPositiveButton("Close") { _, _ -> finish() }
                        .show()
                }
            }
        }
    }

    private fun refreshUnlocked() {
        // Records give the base unlock level and a saved run can raise it, after which level is
        // clamped. For example, records unlocking 3 plus a saved run with unlockedLevel 4 give 4,
        // and a level of 7 becomes 4.
        unlocked = ArcadeProgression.unlocked(records, playerName, run, profileId)
        saved?.let { unlocked = maxOf(unlocked, it.second.unlockedLevel) }
        level = level.coerceIn(1, unlocked)
    }
    private fun title() = if (run == ArcadeGame.BALLOON_DROP) "Balloon Drop" else "Hook Jump"
    /**
     * Converts dp to whole pixels by truncation; for example, 16 at density 2.0 gives 32.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Adds the text view to the current column and returns it so callers can style it.
     */
    private fun text(value: String, size: Float = 16f, color: Int = LearnLessonUi.ink) =
        LearnLessonUi.text(this, value, size, color).also { column.addView(it) }

    /**
     * Adds a full-width button with a 6 dp top margin to the current column. Taps are also dropped
     * while navigating or refreshing.
     */
    private fun button(value: String, primary: Boolean = false, action: () -> Unit): Button {
        // Taps from a page that has since been replaced are ignored.
        val epoch = uiEpoch
        return LearnLessonUi.button(this, value, primary) { if (!navigating && !refreshing && epoch == uiEpoch) action() }
            .also { column.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) }) }
    }

    /**
     * Prepares a new page. It bumps uiEpoch, stops the ticker and keyboard, and drops every view
     * reference so render touches nothing that is off screen. It then creates a fresh column,
     * which the caller must still show with scrollPage or setContentView.
     */
    private fun base() {
        uiEpoch += 1
        // A new page ends any pending navigation, so the lock is released here.
        navigating = false
        handler.removeCallbacks(ticker)
        keyboard?.cancelAll()
        keyboard?.practiceCue = null
        keyboard = null
        field = null
        progress = null
        status = null
        cue = null
        feedback = null
        pauseButton = null
        caseButton = null
        column = ArcadeViewportColumn(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(16))
            setBackgroundColor(LearnLessonUi.canvas)
        }
    }
    /**
     * Used by home and result; playPage instead shows the column inside TrainingKeyboardHost.
     */
    private fun scrollPage() {
        val scroll = ScrollView(this)
        scroll.addView(column)
        scroll.isFillViewport = true
        SafeInsets.apply(scroll)
        setContentView(scroll)
    }

    /**
     * Builds the level page. paused stays true there, so the ticker cannot run on this screen.
     */
    private fun home() {
        screen = "home"
        paused = true
        base()
        button("‹ All games") { finish() }
        text(title(), 30f).apply { typeface = Typeface.DEFAULT_BOLD; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true }
        if (settings.options.privateMode) {
            text("Games are unavailable in Private mode. Turn Private mode off in Settings to keep local game progress.")
            // In private mode the page ends after this notice, leaving only the back button.
            return scrollPage()
        }
        text(if (run == ArcadeGame.BALLOON_DROP) "Type a balloon’s letter to pop it. Each pop earns 10 points. Catch letters before they reach the upward hooks. You have 3 lives." else "Type the shown letter to help your robot jump. Each correct letter earns 10 points. Wrong letters lower it; touching the upward hooks costs a life. You have 3 lives.")
        text("Learn your real Speed Keyboard: center taps first, then slides and more letters over 10 levels. No Space or Enter is needed.")
        text("New rounds mix lowercase and uppercase. Match the letter exactly: a and A are different. Use Shift for one letter or your usual case gestures. Gesture hints guide you while you play.")
        saved?.let { (key, prior) ->
            text("Saved level ${prior.snapshot.level} · ${prior.snapshot.score} points · ${prior.snapshot.lives} lives")
            if (!prior.snapshot.mixedCase) {
                text("This saved round keeps its original rules: either letter case counts. New rounds use mixed case.", 14f)
            }
            button("Continue saved game", true) { resumeSaved(key, prior) }
        }
        // Home always selects the highest unlocked level, which Play then starts.
        level = unlocked
        // goalForLevel counts letters worth 10 points each, so a goal of 20 letters shows 200
        // points.
        text("Level $level of 10 · ${ArcadeSession.goalForLevel(level) * 10} points to pass", 20f).typeface = Typeface.DEFAULT_BOLD
        text("Passing opens the next level. Key and gesture hints are on.", 14f)
        button(if (saved == null) "Play" else "Start selected level", primary = saved == null) {
            val action = { startRound(level) }
            // Starting over a saved round asks first, because startRound replaces it.
            if (saved == null) action() else AlertDialog.Builder(this)
                .setTitle("Start a new round?")
                .setMessage("Your saved round in this game will be replaced. Completed scores and unlocked levels are kept.")
                .setNegativeButton("Keep saved game", null)
                .setPositiveButton("Start new round") { _, _ -> action() }
                .show()
        }
        text("Error vibration follows your keyboard and device settings. Reduced motion follows keyboard settings. Everything stays on this device.", 14f)
        scrollPage()
    }

    /**
     * Checks that every letter the level can show is typable with the current course. For mixed
     * case, the pool's lowercase form plus the pool itself is checked, so a pool "Ab" checks
     * "abAb" and each character must be typable exactly. Old single-case rounds pass if either
     * case works. Unreachable characters are listed in a dialog and false is returned.
     */
    private fun compatible(atLevel: Int, mixedCase: Boolean = true): Boolean {
        val helper = ArcadeCaseInput(course)
        val needed = ArcadeSession.letterPoolForLevel(atLevel).let { if (mixedCase) it.lowercase() + it else it }.filterNot {
            if (mixedCase) helper.canType(it.toString())
            else helper.canType(it.toString()) || helper.canType(it.lowercaseChar().toString())
        }
        if (needed.isEmpty()) return true
        AlertDialog.Builder(this)
            .setTitle("Some letters are unavailable")
            .setMessage("This keyboard profile or Zoom view cannot reach: $needed. Use a full letter layout in keyboard settings, then reopen the game. Your progress is safe.")
            .setPositiveButton("OK", null)
            .show()
        return false
    }

    /**
     * A language other than en or fr is stored as en. The level is part of the key, so a new level
     * gives a different key, which is why startRound clears the previous one.
     */
    private fun key(atLevel: Int, noTimer: Boolean) = PracticeRunStore.Key(
        playerName,
        run.name,
        profileId,
        course.locale.language.takeIf { it == "en" || it == "fr" } ?: "en",
        noTimer,
        "level:$atLevel"
    )

    /**
     * Refuses unless on home or result, loaded, not refreshing or backgrounded, not private, on
     * the current generation, with the level in 1..unlocked, and with every letter typable. New
     * rounds are always timed with hints on.
     */
    private fun startRound(atLevel: Int) {
        if (screen !in setOf("home", "result") || !loaded || refreshing || backgrounded || settings.options.privateMode) return
        if (generation != PracticeRunStore.generation() || atLevel !in 1..unlocked) return
        if (!compatible(atLevel)) return
        endless = false
        hints = true
        level = atLevel
        // The unlock level at start is frozen here for checkpoints and the final record.
        runAccess = unlocked
        val previousKey = saved?.first
        session = ArcadeSession(run, level, endless)
        recordKey = key(level, endless)
        // `saved` is cleared, but previousKey is kept so the old run can be deleted once the new
        // one is stored.
        saved = null
        record = null
        savedResult = false
        saving = false
        val observed = generation
        val activeKey = recordKey
        // The replaced saved round is removed only once the new round has been stored.
        checkpoint { saved ->
            if (saved && previousKey != null && previousKey != activeKey) worker.execute {
                // The old run is deleted only when the first checkpoint succeeded and the key
                // differs; a matching key was simply overwritten.
                PracticeRunStore.runIfCurrent(observed) { PracticeRunStore(this).clear(previousKey) }
            }
        }
        // Order matters: setPaused only posts the ticker when screen is "playing", which playPage
        // sets.
        playPage()
        setPaused(false)
    }

    /**
     * If the store changed, or the saved letters are no longer typable, this returns home through
     * reload. Otherwise it restores the snapshot under its original key, so checkpoints overwrite
     * the same saved run, and it starts paused.
     */
    private fun resumeSaved(key: PracticeRunStore.Key, previous: PracticeRunStore.SavedRun.Arcade) {
        if (generation != PracticeRunStore.generation() || !compatible(previous.snapshot.level, previous.snapshot.mixedCase)) {
            reload(true)
            return
        }
        session = ArcadeSession.restore(previous.snapshot)
        recordKey = key
        level = previous.snapshot.level
        // The untimed flag comes from the saved key, not from the current setting.
        endless = key.untimed
        // Keeps the higher of the current unlock level and the one saved with the run.
        runAccess = maxOf(unlocked, previous.unlockedLevel)
        record = null
        savedResult = false
        saving = false
        playPage()
        setPaused(true)
        showFeedback("Your game is safe. Tap Resume when you are ready.", false)
    }

    /**
     * Builds the game page and a new ArcadeCaseInput for it, then hands the column and keyboard to
     * TrainingKeyboardHost.
     */
    private fun playPage() {
        screen = "playing"
        base()
        caseInput = ArcadeCaseInput(course)
        message = ""
        error = false
        column.setBackgroundColor(Color.WHITE)
        column.addView(GameChromeUi.header(this, title(), { navigateBack() }) { showGameHelp() })
        status = text("", 16f).apply { typeface = Typeface.DEFAULT_BOLD; setPadding(0, dp(8), 0, dp(4)) }
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 1000
            progressTintList = ColorStateList.valueOf(Color.rgb(42, 91, 202))
            column.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(8)).apply { bottomMargin = dp(8) })
        }
        field = ArcadePlayfield(this).also { column.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        cue = text("", 15f).apply { gravity = Gravity.CENTER }
        feedback = text("", 14f).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE; visibility = View.GONE }
        pauseButton = button("Resume") { setPaused(false) }.apply { visibility = View.GONE }
        caseButton = button("Shift for one letter") {
            handle(Action.Control(if (caseInput?.uppercase == true) Command.LOWERCASE else Command.SHIFT))
        }
        // button() already added both to the column; they are moved into one side-by-side action
        // row.
        column.removeView(pauseButton)
        column.removeView(caseButton)
        column.addView(LearnLessonUi.actionRow(this, pauseButton!!, caseButton!!))
        keyboard = KeyboardSurface(this) { handle(it) }.apply {
            onExactCaseText = { text -> keyboardText(text, true) }
            onHideKeyboard = { navigateBack() }
            // Mid-round changes that would alter the course fingerprint are reverted on the
            // keyboard with a notice. Changes that keep the fingerprint are adopted into settings,
            // course and caseInput.
            onSettingsChanged = {
                val provisional = GuidedCourse(it)
                if (provisional.fingerprint != course.fingerprint) {
                    applySettings(this@ArcadeActivity.settings)
                    showFeedback("Keep these key assignments for this round. Return to Games to change the layout.", false)
                } else {
                    val next = provisional
                    this@ArcadeActivity.settings = next.settings
                    course = next
                    caseInput?.updateCourse(next)
                    render()
                }
            }
            applySettings(this@ArcadeActivity.settings)
            // Each round opens on the letter keys.
            numeric = false
        }
        setContentView(TrainingKeyboardHost(this, column, keyboard!!))
        render()
    }

    /**
     * Pauses before showing help; its actions resume, restart through confirmation, or leave
     * through navigateBack.
     */
    private fun showGameHelp() {
        if (screen != "playing" || navigating || refreshing) return
        setPaused(true)
        val gameHelp = if (run == ArcadeGame.HOOK_JUMP)
            "Type the letter on the robot.\nCorrect letters earn 10 points.\nAvoid the hooks. You have 3 lives."
        else
            "Match the letter on a balloon.\nEach pop earns 10 points.\nPop balloons before they reach the hooks. You have 3 lives."
        // Sessions restored from older single-case snapshots accept either case.
        val caseHelp = session?.takeIf { it.mixedCase }?.let { "Match uppercase and lowercase exactly. Use Shift for one letter." }
            ?: "This saved round accepts either letter case."
        GameChromeUi.showHelp(
            this,
            title(),
            "$gameHelp\n\n$caseHelp No Space or Enter is needed. Gesture hints stay on your keyboard.",
            listOf(
                "Resume" to { setPaused(false) },
                "Restart game" to { confirmRestart() },
                "Exit to games" to { navigateBack() }
            )
        ) { }
    }

    /**
     * State is re-checked when the user confirms, because it may have changed while the dialog was
     * open. screen is set to "home" because startRound only runs from home or result.
     */
    private fun confirmRestart() {
        AlertDialog.Builder(this)
            .setTitle("Restart this game?")
            .setMessage("This unfinished round will be replaced. Completed scores and unlocked levels are kept.")
            .setNegativeButton("Keep game", null)
            .setPositiveButton("Restart") { _, _ ->
                if (screen == "playing" && !refreshing && !backgrounded && !navigating) {
                    screen = "home"
                    startRound(level)
                }
            }
            .show()
    }

    /**
     * Menu, hide and escape navigate back even when paused. Everything else needs the playing
     * screen, no pause, the foreground and an active round.
     */
    private fun handle(action: Action) {
        if (navigating || refreshing) return
        if (action is Action.Control && action.command in setOf(Command.MENU, Command.HIDE_KEYBOARD, Command.ESCAPE)) return navigateBack()
        if (screen !in setOf("playing") || paused || backgrounded || session?.outcome != ArcadeOutcome.ACTIVE) return
        when (action) {
            is Action.Text -> keyboardText(action.value)
            is Action.Control -> when (action.command) {
                Command.SPACE, Command.ENTER, Command.NEWLINE -> showFeedback("Type a letter directly. No Space or Enter is needed.", false)
                // Toggles caseInput between shift, caps and lowercase, reports the new state and
                // redraws the legends.
                Command.SHIFT, Command.LOWERCASE -> { caseInput?.control(action.command); val status = when { caseInput?.caps == true -> "Caps Lock on. Use Reset to lowercase when needed."; caseInput?.shift == true -> "Shift on for one letter."; else -> "Lowercase ready." }; showFeedback(status, false); render() }
                // Flips the keyboard between letters and numbers; render then updates the switch
                // instruction.
                Command.NUMERIC -> { if (!paused) keyboard?.let { it.numeric = !it.numeric }; render() }
                Command.MENU, Command.HIDE_KEYBOARD, Command.ESCAPE -> navigateBack()
                else -> showFeedback("Use the letter keys for this game. Other actions stay outside your apps.", false)
            }
            else -> showFeedback("Type one letter using the keyboard.", false)
        }
    }
    /**
     * Applies the case state through caseInput before accept. exactCase is true for text that
     * arrives through onExactCaseText.
     */
    private fun keyboardText(value: String, exactCase: Boolean = false) {
        if (screen == "playing" && !refreshing && !navigating && !paused && !backgrounded && session?.outcome == ArcadeOutcome.ACTIVE) {
            accept(caseInput?.text(value, exactCase) ?: value)
        }
    }
    /**
     * Scores one typed string against the session and reports the result. wrongCase is computed
     * before input because input changes the target and balloons. For example, target "a" with "A"
     * typed in a mixed-case round counts as a case mistake.
     */
    private fun accept(value: String) {
        val active = session ?: return
        if (screen != "playing" || refreshing || navigating || paused || backgrounded || active.outcome != ArcadeOutcome.ACTIVE) return
        if (generation != PracticeRunStore.generation()) return reload(true)
        val expected = active.target
        // For balloons, any balloon on screen whose letter matches only when case is ignored makes
        // this a case mistake.
        val wrongCase = active.mixedCase && value.length == 1 && (if (run == ArcadeGame.HOOK_JUMP) listOf(expected) else active.balloons.map { it.letter }).any { it != value && it.equals(value, ignoreCase = true) }
        val result = active.input(value)
        // The streak message appears at 5, 10, 15 and so on; other hits name the next target.
        if (result.correct > 0) showFeedback(if (active.streak >= 5 && active.streak % 5 == 0) "${active.streak} in a row! Great control. +10. Next: ${active.target}." else if (run == ArcadeGame.HOOK_JUMP) "Good jump! +10. Next: ${active.target}." else "Nice pop! +10. Next: ${active.target}.", false)
        else if (result.mistakes > 0) showFeedback(if (wrongCase) "Check letter case. Match uppercase and lowercase exactly. Try ${ArcadeCaseInput.describe(expected)}." else if (result.lostLives > 0) "Hook touched. ${active.lives} lives left. Try $expected." else "Wrong letter. Try $expected. You can do it.", true)
        render()
        // Input can end the round directly, without waiting for the ticker.
        if (active.outcome != ArcadeOutcome.ACTIVE) finishRound()
    }
    /**
     * Stores the message and error flag for the playfield scene. The text line is shown only for
     * mistakes, and the haptic uses REJECT on API 30 and later.
     */
    private fun showFeedback(value: String, wrong: Boolean) {
        message = value
        error = wrong
        feedback?.apply { visibility = if (wrong) View.VISIBLE else View.GONE; text = value; setTextColor(if (wrong) Color.rgb(155, 38, 48) else Color.rgb(20, 106, 69)) }
        if (wrong && settings.options.haptics) field?.performHapticFeedback(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.KEYBOARD_TAP)
    }
    /**
     * Does nothing without a session. Texts are assigned only when they change, avoiding needless
     * relayout on every tick.
     */
    private fun render() {
        val active = session ?: return
        val statusValue = "Level ${active.level}   ·   ${active.score} pts   ·   ${"♥".repeat(active.lives.coerceAtLeast(0))}"
        status?.apply {
            if (text.toString() != statusValue) text = statusValue
            contentDescription = "Level ${active.level} of 10. ${active.score} of ${active.goal * 10} points. ${active.lives} lives. Streak ${active.streak}.${if (active.untimed) " Untimed." else ""}"
        }
        // Progress is scaled to 0..1000; for example, 150 points with a goal of 20 letters gives
        // 150 × 1000 / 200 = 750.
        progress?.progress = (active.score * 1000 / (active.goal * 10).coerceAtLeast(1)).coerceIn(0, 1000)
        val target = active.target
        val caseInput = caseInput
        // Single-case rounds ask first for the lowercase route, then fall back to the exact
        // target.
        val guide = caseInput?.hint(if (active.mixedCase) target else target.lowercase()) ?: caseInput?.hint(target)
        val caseText = if (active.mixedCase) ArcadeCaseInput.describe(target) else "$target (either case)"
        // A mode-switch tip appears only when the hint's route is on the other mode and the
        // arrangement is "normal" or zoom is on.
        val switchText = guide?.route?.takeIf { it.numeric != (keyboard?.numeric == true) && (settings.options.arrangement == "normal" || settings.options.zoom) }?.let { "Switch to ${if (it.numeric) "numbers" else "letters"} with ${if (it.numeric) "123" else "ABC"}. " }.orEmpty()
        // The plain prompt is used when no switch and no case change are needed; otherwise the
        // switch tip and the guide's instruction are shown.
        val instruction = if (paused) "Paused. Resume when ready."
        else if (switchText.isEmpty() && guide?.changeCase != true) {
            if (run == ArcadeGame.HOOK_JUMP) "Type the letter to jump." else "Type a letter to pop its balloon."
        } else "$switchText${guide?.instruction ?: ""}"
        val cueValue = instruction
        cue?.apply { if (text.toString() != cueValue) text = cueValue }
        // A key cue is drawn only with hints on, while not paused, and when the hint needs no case
        // change.
        val surfaceCue = if (hints && !paused) guide?.takeIf { !it.changeCase }?.let {
            KeyboardSurface.PracticeCue(it.route!!.key, it.route!!.gesture, it.route!!.numeric)
        } else null
        keyboard?.apply {
            if (practiceCue != surfaceCue) practiceCue = surfaceCue
            uppercaseLegends = caseInput?.uppercase == true
            shiftIndicatorMode = when { caseInput?.caps == true -> ShiftIndicatorMode.LOCKED; caseInput?.shift == true -> ShiftIndicatorMode.ONE_SHOT; else -> ShiftIndicatorMode.OFF }
            caseLabel = when { caseInput?.caps == true -> "CAPS"; caseInput?.shift == true -> "Shift"; else -> "" }
        }
        caseButton?.apply {
            val value = when { caseInput?.caps == true -> "Caps Lock on · Reset to lowercase"; caseInput?.shift == true -> "Shift on · Reset to lowercase"; else -> "Shift for one letter" }
            if (text.toString() != value) text = value
            isEnabled = !paused && !refreshing && !backgrounded
        }
        // The balloon with the largest y is flagged in the scene; message and error carry the
        // latest feedback.
        field?.show(ArcadePlayfield.Scene(
            run == ArcadeGame.HOOK_JUMP,
            active.balloons.map { ArcadePlayfield.Balloon(it.id, it.letter, it.y.toFloat(), it.x.toFloat(), active.balloons.maxByOrNull { item -> item.y }?.id == it.id) },
            target,
            active.height.toFloat(),
            paused,
            settings.options.reduceMotion,
            message,
            error,
            active.mixedCase
        ))
    }
    /**
     * Always stops the ticker and cancels keyboard touches. The keyboard is enabled only when
     * neither paused nor refreshing, and the ticker is re-posted with a fresh lastTick only when
     * unpausing on the playing screen in the foreground.
     */
    private fun setPaused(value: Boolean) {
        paused = value
        handler.removeCallbacks(ticker)
        keyboard?.cancelAll()
        keyboard?.isEnabled = !(value || refreshing)
        pauseButton?.apply { text = "Resume"; visibility = if (value) View.VISIBLE else View.GONE }
        if (!value && !backgrounded && screen == "playing") {
            lastTick = SystemClock.elapsedRealtime()
            handler.postDelayed(ticker, 33L)
        }
        render()
    }
    // Stores the active round in the background; `after` learns whether it was stored.
    private fun checkpoint(after: ((Boolean) -> Unit)? = null) {
        val active = session
        val key = recordKey
        // Nothing to store (no session or key, a finished round, or private mode) reports success,
        // so callers such as navigateBack can proceed.
        if (active == null || key == null || active.outcome != ArcadeOutcome.ACTIVE || settings.options.privateMode) return after?.invoke(true) ?: Unit
        val observed = generation
        // Captures this save's revision so a slower, older save cannot overwrite `saved`.
        saveRevision += 1
        val revision = saveRevision
        val checkpoint = PracticeRunStore.SavedRun.Arcade(active.snapshot(), runAccess)
        worker.execute {
            // Private mode is re-read from storage before writing; any exception counts as a
            // failed save.
            val ok = runCatching { var stored = false; PracticeRunStore.runIfCurrent(observed) { if (!SettingsStore(this).load().options.privateMode) stored = PracticeRunStore(this).save(key, checkpoint, observed) }; stored }.getOrDefault(false)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                // `saved` is updated only if the generation, revision, session and key are all
                // still the same as when the save began.
                if (ok && observed == PracticeRunStore.generation() && revision == saveRevision && session === active && recordKey == key) saved = key to checkpoint
                // The failure toast appears once, then not again until a save succeeds.
                if (!ok && !saveWarning) { saveWarning = true; Toast.makeText(this, "Game could not be saved. Check device storage or finish an older saved game.", Toast.LENGTH_LONG).show() }
                if (ok) saveWarning = false
                after?.invoke(ok)
            }
        }
    }
    /**
     * Loading and home finish the activity, and the result screen leaves only after its result is
     * saved. During play, the round is paused and checkpointed and the screen is left only if that
     * save succeeded; otherwise the game stays paused.
     */
    private fun navigateBack() {
        if (navigating) return
        if (screen == "loading" || screen == "home") return finish()
        if (screen == "result") {
            if (saving) return
            if (!savedResult) return Toast.makeText(this, "Save your result before leaving.", Toast.LENGTH_SHORT).show()
            session = null
            recordKey = null
            return home()
        }
        setPaused(true)
        navigating = true
        val activeSession = session
        val activeEpoch = uiEpoch
        checkpoint {
            // The callback does nothing if the page or session changed meanwhile; base() has
            // already released navigating in that case.
            if (uiEpoch != activeEpoch || session !== activeSession || screen != "playing") return@checkpoint
            navigating = false
            if (!it) return@checkpoint
            session = null
            recordKey = null
            // A direct-play launch returns to its caller instead of showing the level page.
            if (intent.getBooleanExtra("direct_play", false)) finish() else home()
        }
    }

    /**
     * Builds the record once the round ends. resultPage is drawn first, then saveResult redraws it
     * with the saving state.
     */
    private fun finishRound() {
        val active = session ?: return
        if (screen != "playing") return
        setPaused(true)
        screen = "result"
        // The random id lets the distinctBy in saveResult drop a record that is appended twice.
        record = PracticeRecord(
            UUID.randomUUID().toString(),
            System.currentTimeMillis(),
            playerName,
            run.name,
            active.level,
            profileId,
            recordKey?.language ?: "en",
            active.untimed,
            active.correct,
            active.mistakes,
            0,
            active.elapsedMillis,
            hints,
            active.correct,
            active.missed,
            progressionVersion = 1,
            targetCharacters = active.goal,
            unlockedLevelAtStart = runAccess
        )
        resultPage()
        saveResult()
    }
    /**
     * Runs once per record. In the background, it appends the record to settings and clears the
     * saved run; check throws when private mode is on or clearing fails, which makes ok false. If
     * private mode turned on or the generation moved, the record is dropped and the activity
     * reloads home.
     */
    private fun saveResult() {
        val result = record ?: return
        val key = recordKey ?: return
        if (saving || savedResult) return
        saving = true
        resultPage()
        val observed = generation
        worker.execute {
            var privateChanged = false
            val ok = runCatching {
                PracticeRunStore.runIfCurrent(observed) {
                    result.validate()
                    SettingsStore(this).update(false) {
                        privateChanged = it.options.privateMode
                        check(!privateChanged)
                        // Keeps the newest 1,000 records by id; for example, 1,000 stored plus
                        // this one drops the oldest.
                        it.copy(practiceRecords = (it.practiceRecords + result).distinctBy { item -> item.id }.takeLast(1_000))
                    }
                    check(PracticeRunStore(this).clear(key))
                }
            }.getOrDefault(false)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                saving = false
                if (privateChanged || observed != PracticeRunStore.generation()) {
                    record = null
                    session = null
                    return@runOnUiThread reload(true)
                }
                savedResult = ok
                // Local records are updated too, so unlocked reflects a pass without waiting for a
                // reload.
                if (ok) { records = (records + result).distinctBy { it.id }; saved = null; refreshUnlocked() }
                resultPage()
            }
        }
    }
    /**
     * Shows the outcome and stats. Navigation buttons appear only after the result is saved;
     * before that, a failed save offers a retry.
     */
    private fun resultPage() {
        val active = session ?: return
        screen = "result"
        base()
        val completedLevel = active.outcome == ArcadeOutcome.PASSED
        text(
            when {
                completedLevel && active.level == 10 -> "You mastered all 10 levels!"
                completedLevel -> "Level ${active.level} complete!"
                else -> "Keep going. You are learning!"
            },
            28f
        ).apply { typeface = Typeface.DEFAULT_BOLD; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true }
        text("${active.score} points", 36f, if (completedLevel) LearnLessonUi.blue else LearnLessonUi.ink).typeface = Typeface.DEFAULT_BOLD
        text(if (completedLevel) {
            if (active.mistakes == 0) "Every letter was right. Fantastic focus!" else "You reached the goal. Your practice paid off!"
        } else "You got ${active.correct} letters right. Reach ${active.goal * 10} points to pass this level. Follow the key and gesture hints.")
        text("${title()} · Level ${active.level}/10\n${active.correct}/${active.goal} letters · ${active.mistakes} wrong letters · ${active.missed} hook contacts\n${if (active.untimed) "Untimed practice" else "Timed practice"} · ${if (hints) "Hints on" else "Hints off"}")
        if (saving) text("Saving your result…")
        else if (!savedResult) {
            text("Your result could not be saved. It is still here. Check storage and try again.")
            button("Save result", true) { saveResult() }
        }
        if (savedResult) {
            // startRound needs the next level to be within unlocked, which refreshUnlocked raised
            // after the save if the records allow it.
            if (completedLevel && active.level < 10) button("Continue to level ${active.level + 1}", true) { startRound(active.level + 1) }
            else if (completedLevel) button("Play other games", true) { finish() }
            else button("Try again · Goal ${active.goal * 10} points", true) { startRound(active.level) }
            if (completedLevel) button("Play again") { startRound(active.level) }
            if (!completedLevel || active.level < 10) button("Play other games") { finish() }
            // Drops the finished session before returning to the level page.
            button("‹ Game levels") { session = null; recordKey = null; home() }
        }
        scrollPage()
    }
}
