/*
 * Runs the offline typing games: four typed games played on an in-app keyboard, two puzzle games
 * hosted in a GamesPanel, and two arcade games started as a separate activity. Each screen is
 * rebuilt by base() into one LinearLayout column, and the screen string decides navigation,
 * colours and which loops may run. During a typed run, keyboard actions edit a TrainingSession,
 * the tick runnable drives timers and falling targets, and the checkpoints runnable snapshots the
 * run to PracticeRunStore. Disk work runs on one shared worker thread and returns through
 * runOnUiThread, where generation, revision and navigationEpoch checks drop stale answers.
 */
package com.braberia.speedkeyboard.training

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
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
import com.braberia.speedkeyboard.core.TextTools
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.PracticeRecord
import com.braberia.speedkeyboard.core.training.ArcadeSession
import com.braberia.speedkeyboard.core.training.DropInput
import com.braberia.speedkeyboard.core.training.PracticeComparison
import com.braberia.speedkeyboard.core.training.PracticeContent
import com.braberia.speedkeyboard.core.training.PracticeFeedback
import com.braberia.speedkeyboard.core.training.PracticeProgression
import com.braberia.speedkeyboard.core.training.TrainingMode
import com.braberia.speedkeyboard.core.training.TrainingSafeDeleteHost
import com.braberia.speedkeyboard.core.training.TrainingScore
import com.braberia.speedkeyboard.core.training.TrainingSession
import com.braberia.speedkeyboard.runtime.GamesPanel
import com.braberia.speedkeyboard.settings.SafeInsets
import com.braberia.speedkeyboard.settings.SettingsStore
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * All fields below are read and written on the main thread only; worker blocks hand their results
 * back through runOnUiThread before touching them.
 */
class TrainingActivity : Activity() {
    /**
     * Keyboard of the current typed run. It is null on every other screen because stopRound
     * cancels it and clears it before any new page is built.
     */
    private var surface: KeyboardSurface? = null

    /**
     * Holds defaults until the worker load in onCreate finishes. continueRun may swap in a copy
     * with a different configuration, and it restores the old copy if the saved language no longer
     * matches.
     */
    private var settings: AppSettings = AppSettings()
    private var session: TrainingSession? = null
    private var mode: TrainingMode = TrainingMode.LETTER_DROP
    private var display: DropCanvas? = null
    private var input: TextView? = null
    private var status: TextView? = null
    private var feedback: TextView? = null
    private var gameScore: TextView? = null
    private var progress: ProgressBar? = null
    private var pauseButton: Button? = null
    /**
     * Current typed-game level, starting at 1. It feeds target(), dropDuration(), the run key
     * variant and the score line.
     */
    private var level = 1
    private var untimed = false
    /**
     * started, dropStart, pausedAt and pauseTotal are all SystemClock.elapsedRealtime values in
     * milliseconds. Active time is (now, or pausedAt while paused) minus started minus pauseTotal.
     * For example, started at 10 000 with 2 000 ms of pauses, read at 25 000, gives 13 000 ms.
     */
    private var started = 0L
    /**
     * Start of the current falling target. togglePause moves it forward by each pause length, so
     * the fall fraction stays frozen while paused.
     */
    private var dropStart = 0L
    private var pauseTotal = 0L
    private var pausedAt = 0L
    private var paused = false
    /**
     * True once a run has finished or been stopped. The tick and checkpoints loops end when they
     * see it, and action, practiceMenu and togglePause ignore input while it is set.
     */
    private var done = false
    // Incremented every time base() rebuilds the page.
    private var navigationEpoch = 0L
    /**
     * One of "lobby", "home", "playing", "puzzle", "help", "history" or "result". It must be
     * assigned before base() runs, because the colour getters and the header layout read it while
     * the page is built.
     */
    private var screen = "lobby"
    /**
     * The screen that opened history. navigateBack uses it to return to the result page instead of
     * the game home.
     */
    private var historyFromScreen = "home"
    private var selectedGame = 0
    private var player = "Local player"
    /**
     * Count of misses for each expected character in the current run. It is bounded by refusing
     * new keys once 100 are stored, and it is copied into snapshots and into the finished record.
     */
    private val weakCharacters = linkedMapOf<String, Int>()
    private var helpFromLobby = false
    private var historyFromLobby = false
    private var historyKey: PracticeComparison.Key? = null
    private var completed = 0
    private var missed = 0
    private var sumCharacters = 0
    private var sumCorrected = 0
    private var sumErrors = 0
    /**
     * Caret position as a UTF-16 index into the session text. Edit commands move it in whole
     * graphemes or code points, and actionReplace clamps it to the new text length.
     */
    private var cursor = 0
    private var lastRecord: PracticeRecord? = null
    private var puzzle: GamesPanel? = null
    private var metricValues: List<TextView> = emptyList()
    /**
     * Level reachable when the run began. It is stored in the PracticeRecord so that later
     * progression can tell what was already unlocked.
     */
    private var unlockedAtRunStart = 1
    /**
     * Level that was available before a saved run was cleared for a new one, since clearing can
     * drop the saved run's level from availableLevel(). startRun consumes it and resets it to 1,
     * and so does a generation change.
     */
    private var pendingNewRunAccess = 1
    private var undoDeleteButton: Button? = null
    private var safeDelete: TrainingSafeDeleteHost? = null
    private var lastStatusAt = 0L
    /**
     * Key the current run saves under. Null means checkpoints have nothing to write, which is why
     * stopRound and finishRun clear it first.
     */
    private var runKey: PracticeRunStore.Key? = null
    /**
     * Points at the companion's single-thread executor, so checkpoint writes, clears, record saves
     * and exports from every instance run one at a time in submission order.
     */
    private val worker = practiceWorker
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Store generation captured when the run started or was restored. When the live generation
     * differs, checkpoint stops writing this run.
     */
    private var runGeneration = 0L
    private var assistedRun = false
    /**
     * Makes the save-failure toast appear only once per streak of failures; the next successful
     * save re-arms it.
     */
    private var saveFailureReported = false
    /**
     * Set while leaveAndSave waits for its checkpoint. During that time navigation, input,
     * finishing and resuming are refused.
     */
    private var leaving = false
    /**
     * Store generation the savedCache was filled under; refreshPracticeGeneration compares it with
     * the live value.
     */
    private var savedCacheGeneration = PracticeRunStore.generation()
    /**
     * Per (player, game) counter, bumped by each queued save or clear. A worker result may update
     * savedCache only if its counter value is still the latest.
     */
    private val saveRevisions = mutableMapOf<Pair<String, String>, Long>()
    /**
     * Latest saved run per (player, game). A key mapped to null means "known to have none", which
     * containsKey in savedFor tells apart from "not looked up yet".
     */
    private val savedCache = mutableMapOf<Pair<String, String>, Pair<PracticeRunStore.Key, PracticeRunStore.SavedRun>?>()
    /**
     * Periodic autosave, every 2 000 ms. It reposts itself only while a typed run is playing,
     * unpaused and unfinished, so leaving any of those states ends the chain.
     */
    private val checkpoints = object : Runnable {
        override fun run() {
            if (screen != "playing" || done || paused) return
            checkpoint()
            handler.postDelayed(this, 2_000)
        }
    }

    /**
     * Maps a card index to the game id used in run keys: 0 to 3 take TrainingMode entry names by
     * ordinal, 4 is WORD_SCRAMBLE, and anything else is MEMORY_TRAIL. For example, index 2 gives
     * TrainingMode.entries[2].name.
     */
    private fun gameId(index: Int = selectedGame) =
        if (index < 4) TrainingMode.entries[index].name else if (index == 4) "WORD_SCRAMBLE" else "MEMORY_TRAIL"

    /**
     * Key for the selected game. Puzzles (index 4 and above) are always keyed as untimed with the
     * variant "standard", while typed games carry "level:N". For example, Letter Drop at level 3
     * with a French profile gets language "fr" and variant "level:3".
     */
    private fun currentKey() = PracticeRunStore.Key(player, gameId(), settings.configuration.active.id, if (french()) "fr" else "en", selectedGame >= 4 || untimed, if (selectedGame < 4) "level:$level" else "standard")

    /**
     * Returns true only when the store generation moved since the last check. In that case every
     * cached saved run, the last record and any pending level access are dropped, because they may
     * describe data that no longer exists.
     */
    private fun refreshPracticeGeneration(): Boolean {
        val generation = PracticeRunStore.generation()
        if (savedCacheGeneration == generation) return false
        savedCache.clear()
        savedCacheGeneration = generation
        lastRecord = null
        pendingNewRunAccess = 1
        return true
    }

    /**
     * Saved run for a card, or null in Private Mode. The first lookup for a (player, game) runs
     * synchronously on the calling thread; later calls reuse the cached answer, including a cached
     * null.
     */
    private fun savedFor(index: Int = selectedGame): Pair<PracticeRunStore.Key, PracticeRunStore.SavedRun>? {
        if (settings.options.privateMode) return null
        refreshPracticeGeneration()
        val cacheKey = Pair(player, gameId(index))
        if (!savedCache.containsKey(cacheKey)) savedCache[cacheKey] = PracticeRunStore(this).latest(player, gameId(index))
        return savedCache[cacheKey]
    }

    /**
     * Builds the resumable state of a typed run, or null when there is no live run. Elapsed times
     * are measured against pausedAt while paused, so the saved times leave out the pause in
     * progress.
     */
    private fun typedSnapshot(): PracticeRunStore.SavedRun.Typed? {
        val active = session ?: return null
        if (done) return null
        val now = SystemClock.elapsedRealtime()
        return PracticeRunStore.SavedRun.Typed(active.snapshot(now), elapsed(now), ((if (paused) pausedAt else now) - dropStart).coerceAtLeast(0), completed, missed, sumCharacters, sumCorrected, sumErrors, cursor, assistedRun, weakCharacters.toMap(), targetedTarget, shift, caps)
    }

    /**
     * Queues one save. The revision is bumped before queuing so that only the newest save for a
     * game may update the cache. In Private Mode it writes nothing and reports false.
     */
    private fun writeSnapshot(key: PracticeRunStore.Key, run: PracticeRunStore.SavedRun, onSaved: ((Boolean) -> Unit)? = null) {
        if (settings.options.privateMode) { onSaved?.invoke(false); return }
        val cacheKey = Pair(key.player, key.game)
        val revision = (saveRevisions[cacheKey] ?: 0L) + 1L
        saveRevisions[cacheKey] = revision
        val generation = runGeneration
        worker.execute {
            // The run's own generation goes to the store with the snapshot, and any exception
            // thrown there counts as a failed save.
            val success = runCatching { PracticeRunStore(this).save(key, run, generation) }.getOrDefault(false)
            runOnUiThread {
                // Only the latest save for this game may update the cache.
                if (success && generation == PracticeRunStore.generation() && saveRevisions[cacheKey] == revision) savedCache[cacheKey] = Pair(key, run)
                // The cache is updated even after destroy, but toasts and callbacks are skipped
                // once the activity is gone.
                if (!isDestroyed) {
                    // Only background checkpoints (those without a callback) show a toast; callers
                    // that pass onSaved handle failure themselves.
                    if (!success && onSaved == null && !saveFailureReported) {
                        saveFailureReported = true
                        Toast.makeText(this, "Run could not be saved. Finish or discard an older saved run, or check device storage.", Toast.LENGTH_LONG).show()
                    }
                    if (success) saveFailureReported = false
                    onSaved?.invoke(success)
                }
            }
        }
    }

    /**
     * Saves the live run if there is one. In Private Mode, or when the run's generation is
     * outdated, it reports success without writing, so leaving is not blocked. A typed snapshot
     * takes priority; otherwise the puzzle panel's snapshot is used.
     */
    private fun checkpoint(onSaved: ((Boolean) -> Unit)? = null) {
        if (settings.options.privateMode || (runKey != null && runGeneration != PracticeRunStore.generation())) { onSaved?.invoke(true); return }
        val key = runKey
        val result = runCatching<PracticeRunStore.SavedRun?> {
            typedSnapshot() ?: puzzle?.snapshot()?.let { PracticeRunStore.SavedRun.Puzzle(it) }
        }
        // Building the snapshot itself threw. Callers with a callback get false; background calls
        // show a one-time toast instead.
        if (result.isFailure) {
            onSaved?.invoke(false)
            if (onSaved == null && !saveFailureReported) {
                saveFailureReported = true
                Toast.makeText(this, "This run is too large to save. Finish it before leaving.", Toast.LENGTH_LONG).show()
            }
            return
        }
        val run = result.getOrNull()
        // No key or no live run means there is nothing to save, which counts as success.
        if (key == null || run == null) onSaved?.invoke(true) else writeSnapshot(key, run, onSaved)
    }

    /**
     * Clears one saved run. The cache entry is set to null at once so the UI stops offering it.
     * After the store clear, the worker reads the store again and applies that result only if no
     * later save or clear, and no generation change, happened meanwhile.
     */
    private fun clearSaved(key: PracticeRunStore.Key, onCleared: ((Boolean) -> Unit)? = null) {
        val cacheKey = Pair(key.player, key.game)
        val revision = (saveRevisions[cacheKey] ?: 0L) + 1L
        saveRevisions[cacheKey] = revision
        savedCache[cacheKey] = null
        worker.execute {
            val store = PracticeRunStore(this)
            val cleared = store.clear(key)
            val generation = PracticeRunStore.generation()
            val actual = store.latest(key.player, key.game)
            runOnUiThread {
                if (generation == PracticeRunStore.generation() && saveRevisions[cacheKey] == revision) savedCache[cacheKey] = actual
                if (!isDestroyed) onCleared?.invoke(cleared)
            }
        }
    }

    /**
     * Pauses whatever is running, saves it, and then runs next. A second call while the first is
     * pending is ignored. If the page changed while saving (a different navigationEpoch), next is
     * dropped. If saving fails, a dialog lets the player stay paused or leave without saving.
     */
    private fun leaveAndSave(next: () -> Unit) {
        if (leaving) return
        leaving = true
        val epoch = navigationEpoch
        // Pausing first freezes the clocks, so the snapshot and the resumed run agree on elapsed
        // time.
        if (session != null && !done && !paused) togglePause()
        puzzle?.pauseForBackground()
        checkpoint { saved ->
            leaving = false
            // leaving is released before this check, so a stale callback still unblocks navigation
            // even when it does nothing else.
            if (navigationEpoch != epoch) return@checkpoint
            // Leaving without saving calls stopRound, which clears runKey so the onPause
            // checkpoint that follows writes nothing.
            if (saved) next() else AlertDialog.Builder(this).setTitle(frLabel(this, "Run could not be saved")).setMessage(frLabel(this, "Your run is still paused here. Finish or discard an older saved run, or free some device storage, then try again.")).setPositiveButton(frLabel(this, "Keep paused"), null).setNegativeButton(frLabel(this, "Leave without saving")) { _, _ -> stopRound(); next() }.show()
        }
    }

    /**
     * Starts a fresh run of the selected game, asking first when a saved run would be replaced.
     * The level available now is captured before clearing, because a saved typed run's level
     * counts towards availableLevel() and would vanish with it.
     */
    private fun startNewRun() {
        val saved = savedFor()
        val epoch = navigationEpoch
        val previousAccess = if (selectedGame < 4) availableLevel() else 1
        val accessGeneration = PracticeRunStore.generation()
        fun start() {
            untimed = false
            targetedTarget = null
            // The captured level survives only if no generation change happened in between. For
            // example, records unlock level 2 and the saved run is at level 4: previousAccess is
            // 4, so startRun still allows level 4.
            if (selectedGame < 4) { pendingNewRunAccess = if (accessGeneration == PracticeRunStore.generation()) previousAccess else 1; startRun() } else puzzleGame(selectedGame - 4)
        }
        if (saved == null) { start(); return }
        // The dialog names the game from gameTitles; clearing happens only after the player
        // confirms.
        AlertDialog.Builder(this).setTitle(frLabel(this, "Start a new run?")).setMessage("This replaces the saved ${gameTitles[selectedGame]} run. Completed progress stays unchanged.").setPositiveButton(frLabel(this, "Start new")) { _, _ ->
            clearSaved(saved.first) { cleared ->
                if (navigationEpoch != epoch) return@clearSaved
                // If the clear fails, the old saved run is left as it was and the new run is not
                // started.
                if (cleared) start() else AlertDialog.Builder(this).setMessage(frLabel(this, "The saved run could not be replaced. Your old run is still available.")).setPositiveButton(frLabel(this, "OK"), null).show()
            }
        }.setNegativeButton(frLabel(this, "Cancel"), null).show()
    }

    /**
     * Shared by every instance of the activity, so queued work keeps its order across recreation.
     * The two request codes identify the share-card and export-records document pickers in
     * onActivityResult.
     */
    companion object {
        private val practiceWorker: ExecutorService = Executors.newSingleThreadExecutor()
        private const val CREATE_CARD = 801
        private const val CREATE_RECORDS = 802
    }

    /**
     * gameTitles, gameSymbols and gameDescriptions are parallel lists indexed by card index 0 to
     * 5, with the same order as gameId().
     */
    private val gameTitles = listOf("Letter Drop", "Word Drop", "Speed Sprint", "Time Trial", "Word Scramble", "Memory Trail")
    private val gameSymbols = listOf("a", "ab", "60", "→", "AZ", "123")
    private val gameDescriptions = listOf("Catch a letter", "Catch a word", "60-second run", "Complete a phrase", "Reorder the tiles", "Remember a pattern")
    private lateinit var column: LinearLayout
    /**
     * shift uppercases only until the next letter is typed, while caps stays on until LOWERCASE or
     * another SHIFT press. Both are saved in snapshots.
     */
    private var shift = false
    private var caps = false
    /**
     * dropError, dropMessage and dropMessageUntil hold the transient feedback line. dropFeedback
     * sets it to last 1 600 ms, and updateStatus shows it only while now is before
     * dropMessageUntil.
     */
    private var dropError = false
    private var dropMessage = ""
    private var dropMessageUntil = 0L
    /**
     * When set, target() returns this string instead of level content, and the finished record is
     * marked as targeted.
     */
    private var targetedTarget: String? = null
    /**
     * Main-thread game clock. It reposts every 40 ms, or every 200 ms with reduced motion, until
     * the run is done or the session is gone. While paused it keeps running but changes nothing.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (session == null || done) return
            val now = SystemClock.elapsedRealtime()
            if (!paused) {
                val elapsed = elapsed(now)
                // A timed Speed Sprint ends itself after 60 000 ms of active time; untimed sprints
                // only end from the menu.
                if (mode == TrainingMode.SPEED_SPRINT && elapsed >= 60_000 && !untimed) finishRun()
                else if ((mode == TrainingMode.LETTER_DROP || mode == TrainingMode.WORD_DROP)) {
                    // Drop progress is the share of dropDuration() used so far. For example, 6 500
                    // ms into a 13 000 ms drop gives a fraction of 0.5. With reduced motion the
                    // canvas is always given 0.
                    val duration = dropDuration()
                    val fraction = if (untimed) 0f else ((now - dropStart).toFloat() / duration).coerceIn(0f, 1f)
                    display?.fraction = if (settings.options.reduceMotion) 0f else fraction
                    // An expired target counts as a miss before advanceDrop moves on, so
                    // advanceDrop(false) only records feedback.
                    if (!untimed && now - dropStart >= duration) { missed++; advanceDrop(false) }
                }
                // Text refreshes are limited to one every 200 ms; lastStatusAt is set inside
                // updateStatus.
                if (!done && now - lastStatusAt >= 200) updateStatus(now)
            }
            if (!done) handler.postDelayed(this, if (settings.options.reduceMotion) 200L else 40L)
        }
    }

    /**
     * Resumes a saved run. The full run is loaded synchronously; if it is gone, or the store
     * generation changed during the load, the cache entry is dropped and the game home is shown.
     * The saved profile must still exist and must still give the saved language.
     */
    private fun continueRun(saved: Pair<PracticeRunStore.Key, PracticeRunStore.SavedRun>) {
        val key = saved.first
        val generation = PracticeRunStore.generation()
        val available = PracticeRunStore(this).load(key)
        if (available == null) {
            savedCache.remove(key.player to key.game)
            gameHome()
            return
        }
        // The generation was read before the load, so a change here means the loaded data may
        // belong to an older store state.
        if (generation != PracticeRunStore.generation()) {
            savedCache.remove(key.player to key.game)
            gameHome()
            return
        }
        // Profiles are matched by id, so renaming a profile does not block resuming.
        val profile = settings.configuration.profiles.firstOrNull { it.id == key.profile }
        if (profile == null) {
            AlertDialog.Builder(this)
                .setTitle(frLabel("Saved profile unavailable"))
                .setMessage(frLabel("Restore the saved keyboard profile before continuing this run, or start a new run with your current profile."))
                .setPositiveButton(frLabel("OK"), null)
                .show()
            return
        }
        // Switch to the saved profile first, then roll back if its language no longer matches.
        val old = settings
        // The swap must happen before french() is checked, because french() reads the active
        // profile.
        settings = settings.copy(settings.configuration.copy(profile.id))
        if ((if (french()) "fr" else "en") != key.language) {
            settings = old
            AlertDialog.Builder(this)
                .setTitle(frLabel("Saved language changed"))
                .setMessage(frLabel("This profile\u2019s language has changed. Restore its saved language or start a new run."))
                .setPositiveButton(frLabel("OK"), null)
                .show()
            return
        }
        // Identity and timing fields are restored before dispatch, so the run keeps saving under
        // the same key and generation.
        player = key.player
        untimed = key.untimed
        runKey = key
        runGeneration = generation
        // available was null-checked above. Typed runs take their mode and level from the saved
        // session, so selectedGame follows the mode ordinal.
        when (val run = available!!) {
            is PracticeRunStore.SavedRun.Typed -> {
                level = run.session.level
                mode = run.session.mode
                selectedGame = mode.ordinal
                startRun(run)
            }
            is PracticeRunStore.SavedRun.Puzzle -> puzzleGame(selectedGame - 4, run.snapshot, generation)
            is PracticeRunStore.SavedRun.Arcade -> {
                // For arcade runs, the lobby is shown first and ArcadeActivity then opens on top
                // with the saved game's name.
                menu()
                openArcade(run.snapshot.game.name)
            }
        }
    }

    /**
     * Registers the API 33 back callback, shows a loading text, and then loads settings on the
     * worker. A failed load falls back to default AppSettings.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        if (Build.VERSION.SDK_INT >= 33) onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT) { navigateBack() }
        SafeInsets.configureWindow(this)
        setContentView(TextView(this).apply { text = frLabel("Loading practice…") })
        worker.execute {
            val loaded = runCatching {
                SettingsStore(this).load()
            }.getOrDefault(AppSettings())
            runOnUiThread {
                // The activity may have closed while settings were loading; in that case nothing
                // is built.
                if (isFinishing || isDestroyed) return@runOnUiThread
                settings = loaded
                // Outside Private Mode, the player name comes from the most recent saved run,
                // defaulting to "Local player".
                player = if (settings.options.privateMode) "Local player"
                else PracticeRunStore(this).latest()?.first?.player ?: "Local player"
                menu()
            }
        }
    }

    /**
     * Runs only after the first real page exists. If the store generation changed while away, and
     * there is no run or the run belongs to the old generation, the screen falls back to the
     * lobby.
     */
    override fun onResume() {
        super.onResume()
        if (
            ::column.isInitialized &&
            refreshPracticeGeneration() &&
            (runKey == null || runGeneration != PracticeRunStore.generation())
        ) {
            stopRound()
            menu()
        }
    }

    /**
     * Stops the autosave loop, pauses the puzzle and the typed run, then saves once more. The tick
     * loop needs no removal here: togglePause removes it when pausing, and an already paused run
     * keeps only the idle tick.
     */
    override fun onPause() {
        handler.removeCallbacks(checkpoints)
        puzzle?.pauseForBackground()
        if (session != null && !done && !paused) togglePause()
        checkpoint()
        super.onPause()
    }

    /**
     * Releases the panel, both loops and the keyboard. Queued worker jobs may still finish
     * afterwards and check isDestroyed.
     */
    override fun onDestroy() {
        puzzle?.dispose(); handler.removeCallbacks(tick); handler.removeCallbacks(checkpoints)
        surface?.cancelAll(); super.onDestroy()
    }
    /**
     * Converts dp to pixels, truncating. For example, at density 2.75, dp(18) is 49.5 and becomes
     * 49.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * Dark colours are used only on the lobby under system night mode; every other screen stays
     * light.
     */
    private val lobbyDark: Boolean
        get() =
            screen == "lobby" &&
                resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
    /**
     * ink, accent, muted, canvasColor and paleBlue are getters, so each call returns the palette
     * for the current screen value.
     */
    private val ink: Int get() = if (lobbyDark) Color.rgb(230, 239, 255)
    else if (screen == "lobby") Color.rgb(0, 50, 120) else Color.rgb(23, 44, 64)
    private val accent: Int get() = if (screen == "lobby") Color.rgb(23, 101, 209) else Color.rgb(40, 90, 197)
    private val muted: Int get() = if (lobbyDark) Color.rgb(180, 201, 226) else if (screen == "lobby")
        Color.rgb(65, 90, 122) else Color.rgb(83, 103, 123)
    private val canvasColor: Int get() = if (lobbyDark) Color.rgb(16, 28, 46) else if (screen == "lobby")
        Color.rgb(245, 247, 251) else Color.rgb(247, 249, 252)
    private val paleBlue: Int get() = if (lobbyDark) Color.rgb(32, 53, 82) else if (screen == "lobby")
        Color.rgb(230, 240, 255) else Color.rgb(234, 241, 255)
    /**
     * Rounded card background. The border is at least one pixel wide even when dp(1) rounds down
     * to 0.
     */
    private fun card(
        color: Int = if (lobbyDark) Color.rgb(26, 43, 65) else Color.WHITE,
        border: Boolean = true,
    ) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(18).toFloat()
        if (border) setStroke(dp(1).coerceAtLeast(1), Color.rgb(221, 229, 239))
    }

    /**
     * Starts a new page. It bumps navigationEpoch, disposes any puzzle panel, forgets the status
     * views and creates a fresh column. For "playing" it does not set the content view, because
     * startRun wraps the column in its keyboard host; other screens get the column, in a
     * ScrollView when scroll is true.
     */
    private fun base(title: String, scroll: Boolean = true) {
        // Invalidate the previous page and release its game panel.
        navigationEpoch += 1
        puzzle?.dispose()
        puzzle = null
        status = null
        gameScore = null
        metricValues = emptyList()
        // Keeps the system soft keyboard hidden; typed games use their own KeyboardSurface.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        window.setBackgroundDrawable(ColorDrawable(canvasColor))
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(8), dp(18), dp(16))
            setBackgroundColor(canvasColor)
        }
        // SafeInsets is applied to whichever view becomes the root, so padding follows the scroll
        // container when there is one.
        if (screen != "playing") {
            val root: View = if (scroll) {
                ScrollView(this).apply {
                    isFillViewport = true
                    setBackgroundColor(canvasColor)
                    addView(column)
                }
            } else {
                column
            }
            SafeInsets.apply(root)
            setContentView(root)
        }
        // The play page gets only the compact game header, whose actions are Back and the practice
        // menu.
        if (screen == "playing") {
            column.addView(
                GameChromeUi.header(this, title, ::navigateBack, ::practiceMenu),
                LinearLayout.LayoutParams(-1, -2)
            )
            return
        }
        val isGameScreen = screen == "home" || screen == "playing" || screen == "puzzle"
        // For game screens, the back chip takes the title's place and stretches across the header;
        // elsewhere the title fills that space. Exit is always the last item.
        val header = LinearLayout(this).apply {
            tag = "games-header"
            gravity = Gravity.CENTER_VERTICAL
            isBaselineAligned = false
            if (isGameScreen) {
                addView(
                    chip(
                        if (screen == "home") "‹ All games" else "‹ Back",
                        ::navigateBack,
                        if (screen == "home") "Back to all Games"
                        else "Back to ${gameTitles[selectedGame]}"
                    ).apply {
                        background = null
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        setPadding(0, 0, dp(8), 0)
                        setTextColor(accent)
                    },
                    LinearLayout.LayoutParams(0, -2, 1f)
                )
            } else {
                addView(
                    text(title, 24f, ink, true).apply {
                        if (Build.VERSION.SDK_INT >= 28) {
                            isAccessibilityHeading = true
                        }
                    },
                    LinearLayout.LayoutParams(0, -2, 1f)
                )
            }
            addView(
                chip("Exit", ::exitGames, "Exit Games and return to your previous app").apply {
                    background = null
                },
                LinearLayout.LayoutParams(-2, -2)
            )
        }
        column.addView(header, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        // Result and history pages get a second, text-only back chip under the header.
        if (screen == "result" || screen == "history") {
            column.addView(
                chip("‹ Back", ::navigateBack, "Back to previous game screen").apply {
                    background = null
                    gravity = Gravity.START
                }
            )
        }
        // Game screens show their title as a larger heading below the header.
        if (isGameScreen) {
            val heading = text(title, 28f, ink, true).apply {
                if (Build.VERSION.SDK_INT >= 28) {
                    isAccessibilityHeading = true
                }
                setPadding(0, 0, 0, dp(4))
            }
            // The level pill is shown only when the screen is at least 340 dp wide and the font
            // scale is 1.3 or less.
            if (screen == "playing" &&
                resources.configuration.screenWidthDp >= 340 &&
                resources.configuration.fontScale <= 1.3f
            ) {
                column.addView(
                    LinearLayout(this).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        isBaselineAligned = false
                        addView(heading, LinearLayout.LayoutParams(0, -2, 1f))
                        addView(
                            text("Level $level", 12f, accent, true).apply {
                                setPadding(dp(12), dp(8), dp(12), dp(8))
                                background = card(paleBlue, false)
                            }
                        )
                    },
                    LinearLayout.LayoutParams(-1, -2)
                )
            } else {
                column.addView(heading)
            }
        }
    }

    /**
     * Plain TextView factory; it does not add the view to the column.
     */
    private fun text(
        value: String,
        size: Float = 16f,
        color: Int = ink,
        bold: Boolean = false
    ) = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Adds the view to the column at once, so the order of calls is the order on screen.
     */
    private fun label(value: String, size: Float = 16f) = text(value, size).apply {
        setPadding(0, dp(6), 0, dp(6))
        column.addView(this)
    }

    /**
     * Full-width action button, appended to the column and returned so callers can restyle it or
     * set a tag.
     */
    private fun button(value: String, action: () -> Unit): Button {
        val b = chip(value, action).apply {
            gravity = Gravity.CENTER
            textSize = 15f
            setTextColor(accent)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            minHeight = dp(52)
            minimumHeight = dp(52)
        }
        column.addView(b, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(8)
            bottomMargin = dp(2)
        })
        return b
    }

    /**
     * Button with a ripple over a card background. Text is grey when disabled and muted otherwise.
     * The caller must add it to a layout.
     */
    private fun chip(title: String, action: () -> Unit, description: String = title): Button {
        return Button(this).apply {
            text = title
            contentDescription = description
            isAllCaps = false
            textSize = 14f
            minWidth = 0; minimumWidth = 0
            minHeight = dp(48); minimumHeight = dp(48)
            setPadding(dp(10), dp(9), dp(10), dp(9))
            // The disabled state is listed first because the empty state set matches every state.
            setTextColor(
                ColorStateList(
                    arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                    intArrayOf(Color.rgb(123, 141, 162), muted)
                )
            )
            background = RippleDrawable(
                ColorStateList.valueOf(Color.rgb(219, 230, 249)), card(), null)
            elevation = 0f
            stateListAnimator = null
            setOnClickListener { action() }
        }
    }

    /**
     * Row of pill labels; the last value gets the green emphasis. Narrow screens or font scales
     * above 1.3 stack them vertically.
     */
    private fun metadata(vararg values: String) {
        val compact = resources.configuration.screenWidthDp >= 340 &&
            resources.configuration.fontScale <= 1.3f
        column.addView(
            LinearLayout(this).apply {
                orientation = if (compact) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                values.forEachIndexed { index, value ->
                    val emphasized = index == values.lastIndex
                    addView(
                        text(
                            value,
                            12f,
                            if (emphasized) Color.rgb(21, 103, 83) else accent,
                            true
                        ).apply {
                            setPadding(dp(10), dp(6), dp(10), dp(6))
                            background = card(
                                if (emphasized) Color.rgb(231, 244, 240) else paleBlue,
                                false
                            )
                        },
                        LinearLayout.LayoutParams(-2, -2).apply {
                            rightMargin = dp(7)
                            bottomMargin = dp(6)
                        }
                    )
                }
            },
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(8); bottomMargin = dp(8)
            }
        )
    }

    /**
     * Builds three metric tiles (time, WPM, accuracy) and stores their value views in
     * metricValues, which updateStatus fills only when exactly three are present. Only the tile
     * container is exposed to accessibility; its description is set in updateStatus.
     */
    private fun metrics() {
        val configuration = resources.configuration
        // Narrow screens or large fonts get a single status line instead of the metric cards.
        if (configuration.screenWidthDp < 340 || configuration.fontScale > 1.3f) {
            // In this fallback metricValues stays empty, so updateStatus writes only the status
            // line.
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
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            }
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
                if (index > 0) leftMargin = dp(7)
            })
            values += value
        }
        metricValues = values
        column.addView(row, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(6); bottomMargin = dp(12)
        })
    }

    /**
     * Two-layer drawable for horizontal progress bars. The ids let ProgressBar find the track and
     * the clipped fill, and the fill is clipped from the start edge in proportion to progress.
     */
    private fun progressTrack(): LayerDrawable = LayerDrawable(arrayOf<Drawable>(
        GradientDrawable().apply { setColor(Color.rgb(220, 229, 240)); cornerRadius = dp(3).toFloat() },
        ClipDrawable(GradientDrawable().apply {
            setColor(accent)
            cornerRadius = dp(3).toFloat()
        }, Gravity.START, ClipDrawable.HORIZONTAL),
    )).apply {
        setId(0, android.R.id.background)
        setId(1, android.R.id.progress)
    }

    /**
     * Ends any typed or puzzle run in memory without touching saved data. Clearing runKey first
     * means later checkpoints write nothing, and done = true stops both loops if they were
     * reposted.
     */
    private fun stopRound() {
        handler.removeCallbacks(tick)
        handler.removeCallbacks(checkpoints)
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

    /**
     * Saves before finishing; a failed save shows the leave dialog instead.
     */
    private fun exitGames() = leaveAndSave {
        stopRound()
        finish()
    }

    private fun leaveToLobby() = leaveAndSave { menu() }

    @Deprecated("Platform Back keeps local Games navigation explicit")
    override fun onBackPressed() {
        navigateBack()
    }

    /**
     * Back handling for every screen. It is ignored while a save-and-leave is pending. Play and
     * puzzle screens save before going to the lobby.
     */
    private fun navigateBack() {
        if (leaving) return
        when (screen) {
            "lobby" -> exitGames()
            "home" -> menu()
            "playing", "puzzle" -> leaveToLobby()
            "history" -> {
                val saved = lastRecord
                // Returns to the result page only if history was opened from it and the last
                // record is still known; a generation change clears lastRecord.
                if (historyFromScreen == "result" && saved != null) results(saved)
                else if (historyFromLobby) menu()
                else gameHome()
            }
            "help" -> if (helpFromLobby) menu() else gameHome()
            else -> gameHome()
        }
    }

    /**
     * Opens puzzle game index (0 or 1) as card 4 plus index. The run key and generation are set
     * before the panel exists, so the panel's snapshot callback saves under them. A null snapshot
     * from the panel clears the saved run.
     */
    private fun puzzleGame(index: Int, restored: GamesPanel.Snapshot? = null, restoredGeneration: Long? = null) {
        stopRound()
        selectedGame = index + 4
        runKey = currentKey()
        // A restored run keeps the generation it was loaded under, so checkpoint treats it as
        // current only while that generation lasts.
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
        column.addView(panel, LinearLayout.LayoutParams(-1, 0, 1f))
        puzzle = panel
    }

    /**
     * Restyles a button as the filled primary action on the accent colour.
     */
    private fun primary(button: Button) = button.apply {
        setTextColor(Color.WHITE)
        background = RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), card(accent), null)
    }

    /**
     * Builds the six game cards. Each card's third line shows saved-run progress when there is a
     * saved run, otherwise a short description. Each card looks up its saved run through the
     * cache, so the lobby makes at most one store read per game.
     */
    private fun gameCards() {
        val configuration = resources.configuration
        val compact = configuration.screenWidthDp >= 340 && configuration.fontScale <= 1.3f
        // Entries 0 to 3 are the typed games and 4 and 5 the puzzle games.
        val cardIndexes = gameTitles.indices.toList()
        // In compact layout cards pair up by index: [0, 1], [2, 3], [4, 5]. Otherwise each card
        // gets a full row.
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
                // Drop games (index 0 or 1) show catches out of 20; the sprint and time trial show
                // whole seconds of active time.
                val detail = when (saved) {
                    is PracticeRunStore.SavedRun.Typed ->
                        if (index < 2) "Saved run · ${saved.completed} / 20"
                        else "Saved run · ${saved.elapsedMillis / 1_000}s"
                    is PracticeRunStore.SavedRun.Puzzle -> "Saved run · Round ${saved.snapshot.round + 1}"
                    is PracticeRunStore.SavedRun.Arcade -> "Saved run · ${saved.snapshot.score} points"
                    // French descriptions are picked by card index, in the same order as
                    // gameDescriptions.
                    null -> if (french()) {
                        // One entry per card index 0–5.
                        listOf("Attrapez une lettre", "Attrapez un mot", "Course de 60 secondes", "Complétez une phrase", "Remettez les tuiles en ordre", "Retenez une suite")[index]
                    } else gameDescriptions[index]
                }
                // Span offsets for Letter Drop: symbol "a↓" covers 0 to 2, the newline is at 2,
                // the bold title "Letter Drop" covers 3 to 14, and the smaller muted detail runs
                // from 15 to the end.
                val symbol = if (index == 0) "a↓" else gameSymbols[index]
                val line = "$symbol\n${gameTitles[index]}\n$detail"
                val description = SpannableString(line)
                val symbolEnd = symbol.length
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
                // Equal weights split each row evenly; a single card fills its row.
                cards.addView(button, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(4), dp(5), dp(4), dp(5)) })
            }
        }
    }

    /** Two equal-width chips side by side in one row. */
    private fun secondaryPair(
        first: String,
        firstAction: () -> Unit,
        second: String,
        secondAction: () -> Unit
    ) {
        column.addView(
            LinearLayout(this).apply {
                isBaselineAligned = false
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

    /**
     * Small muted label, added to the column.
     */
    private fun subtitle(value: String): TextView = label(value, 12f).apply { setTextColor(muted) }
    /**
     * Adds blank vertical space of the given dp height using a one-pixel-wide empty view.
     */
    private fun spacer(height: Int) = Unit.also {
        column.addView(
            View(this),
            LinearLayout.LayoutParams(1, dp(height))
        )
    }
    /**
     * Highest level the player may choose for the current mode. It takes unlockedLevel over stored
     * records plus the in-memory last record (deduplicated by id), and raises it to the level of a
     * saved run that is not targeted. The saved run is looked up under mode.ordinal, which is also
     * the card index for typed games.
     */
    private fun availableLevel(): Int {
        refreshPracticeGeneration()
        val records = (PracticeRecords(this).all() + listOfNotNull(lastRecord)).distinctBy { it.id }
        // A saved untargeted typed run counts towards the level that can be offered.
        val savedLevel = (savedFor(mode.ordinal)?.second as? PracticeRunStore.SavedRun.Typed)
            ?.takeIf { it.targetedTarget == null }
            ?.session
            ?.level
            ?: 1
        // Example: records unlock level 2 and an untargeted saved run sits at level 4, so the
        // result is 4.
        return maxOf(PracticeProgression.unlockedLevel(records, player, mode), savedLevel)
    }

    /**
     * Opening a card resumes its saved run directly without asking; only a new run over a saved
     * one asks first.
     */
    private fun playGame(index: Int) {
        stopRound()
        selectedGame = index
        untimed = false
        targetedTarget = null
        if (index < 4) {
            mode = TrainingMode.entries[index]
            // Entering a typed game starts at the highest available level.
            level = availableLevel()
        }
        val saved = savedFor(index)
        if (saved != null) continueRun(saved) else startNewRun()
    }

    /**
     * Game home page. Here level is only lowered to the available level, never raised, so an
     * earlier lower choice is kept.
     */
    private fun gameHome(index: Int = selectedGame) {
        stopRound()
        selectedGame = index
        untimed = false
        if (index < 4) {
            mode = TrainingMode.entries[index]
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
            // Typed games show the level goal; puzzle games have a fixed 100 / 100 pass score.
            label(PracticeProgression.goal(mode, level, untimed) + " No minimum WPM.", 14f).apply {
                setTextColor(muted)
            }
        } else {
            label(
                "Pass score: 100 / 100. ${if (index == 4) "Put every letter in the right place." else "Recall the whole trail in order."} Take your time; retries have no penalty.",
                14f
            ).apply { setTextColor(muted) }
        }
        // A saved run adds a summary card with a progress bar and buttons to continue it or start
        // over.
        val saved = savedFor(index)
        if (saved != null) {
            val summary = when (val run = saved.second) {
                is PracticeRunStore.SavedRun.Typed -> if (index < 2) "${run.completed} / 20 caught · ${run.missed} missed" else "${run.elapsedMillis / 1000}s active · ${run.session.text.codePointCount(0, run.session.text.length)} characters"
                is PracticeRunStore.SavedRun.Puzzle -> "Round ${run.snapshot.round + 1} · Untimed"
                is PracticeRunStore.SavedRun.Arcade -> "${run.snapshot.score} points · ${run.snapshot.lives} lives"
            }
            // Percent complete by run type. Typed runs use PracticeFeedback.progress. Puzzle runs
            // divide the round by 5 for game 0, else by 6, so round 2 of game 0 gives 40. Arcade
            // runs use correct answers over the level's goal.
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
            // Continue reuses the saved pair from when the page was built; continueRun loads it
            // again from the store.
            primary(button(frLabel(this, "Continue")) { continueRun(saved) }).contentDescription =
                frLabel(this, "Continue")
            button("Start new run") { startNewRun() }
        } else primary(button(frLabel(this, "Start")) { startNewRun() })
        spacer(14)
        secondaryPair("My progress", { history() }, "How to play", { howToPlay() })
        // Subtitle text depends on whether Private Mode is on and whether a saved run exists.
        subtitle(
            if (settings.options.privateMode)
                "Private Mode: typing practice is disabled; puzzle runs are not saved."
            else if (saved != null)
                "Continue restores this run and its setup. Starting fresh asks before replacing it."
            else "Your run is saved on this device when you leave. Continue when you’re ready."
        )
    }

    // Builds a run from the player's most frequent weak characters.
    private fun targetedPractice() {
        // Sums each character's miss counts across all of this player's records, keeps the 12 most
        // frequent, and repeats that list four times as a level 5 Time Trial target. For example,
        // letters e and s give "e s e s e s e s".
        val records = PracticeRecords(this).all().filter { it.player == player }
        val letters = records.flatMap { it.weakCharacters.entries }
            .groupBy { it.key }.mapValues { it.value.sumOf { entry -> entry.value } }
            .entries.sortedByDescending { it.value }.take(12).map { it.key }
        if (letters.isEmpty()) {
            AlertDialog.Builder(this)
                .setMessage(frLabel(this, "Finish a practice run with errors first. Targeted practice uses only expected exercise characters, never unrelated typed content."))
                .setPositiveButton(frLabel(this, "OK"), null)
                .show()
            return
        }
        targetedTarget = List(4) { letters.joinToString(" ") }.joinToString(" ")
        mode = TrainingMode.TIME_TRIAL
        selectedGame = 3
        level = 5
        startRun()
    }

    /**
     * Help page. helpFromLobby is recorded before screen changes, so Back returns to where help
     * was opened. Mode-specific rules appear only when help is opened from a typed game's home.
     */
    private fun howToPlay() {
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

    /**
     * Exhaustive over TrainingMode, so adding a mode requires a new branch here.
     */
    private fun modeTitle(): String = when (mode) {
        TrainingMode.LETTER_DROP -> "Letter Drop"
        TrainingMode.WORD_DROP -> "Word Drop"
        TrainingMode.SPEED_SPRINT -> "Speed Sprint"
        TrainingMode.TIME_TRIAL -> "Time Trial"
    }

    /**
     * Rules text per mode, also shown in practiceMenu. The sprint text depends on untimed.
     */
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

    /**
     * Starts the arcade game directly for the current player and active profile id.
     */
    private fun openArcade(game: String) = startActivity(
        Intent(this, ArcadeActivity::class.java)
            .putExtra("game", game).putExtra("direct_play", true).putExtra("player", player)
            .putExtra("profile", settings.configuration.active.id),
    )

    /**
     * Two arcade cards, stacked on narrow screens or at font scales above 1.3, side by side
     * otherwise.
     */
    private fun arcadeCards() {
        val row = LinearLayout(this).apply {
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
                // Illustration indexes 4 and 5 are passed to GameIllustrationSpan for these cards,
                // the same values the puzzle cards pass.
                setSpan(GameIllustrationSpan(this@TrainingActivity, if (id == "BALLOON_DROP") 4 else 5), 0, 1, 0)
                // Offsets assume the leading replacement character and newline take indexes 0 and
                // 1. For "Balloon Drop" (12 characters) the bold title spans 2 to 14, and the
                // subtitle starts at 15, after the second newline.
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

    /**
     * Lobby. It stops any run in memory first, so returning here never leaves loops running.
     */
    private fun menu() {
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
     * French is chosen if any dictionary tag starts with "fr" or the profile name contains "fr" in
     * any case; otherwise English is used.
     */
    private fun french() =
        settings.configuration.active.dictionaryTags.any { it.startsWith("fr") } ||
            settings.configuration.active.name.contains("fr", ignoreCase = true)

    /**
     * Current target. A targeted string always wins. Letter Drop cycles through the non-whitespace
     * code points of the level text by completed + missed; for example, with text "ab c" and three
     * targets done, index 3 mod 3 gives "a". Word Drop cycles its word list the same way. Speed
     * Sprint joins 30 sentenceTarget results with spaces.
     */
    private fun target(): String {
        targetedTarget?.let { return it }
        val source = PracticeContent.target(level, french())
        return when (mode) {
            TrainingMode.LETTER_DROP -> String(
                Character.toChars(
                    source.codePoints().filter { !Character.isWhitespace(it) }.toArray()
                        [(completed + missed) % source.codePoints().filter { !Character.isWhitespace(it) }.toArray().size],
                ),
            )

            TrainingMode.WORD_DROP -> PracticeContent.wordTargets(level, french())
                .let { it[(completed + missed) % it.size] }

            TrainingMode.SPEED_SPRINT -> List(30) {
                PracticeContent.sentenceTarget(level, french())
            }.joinToString(" ")

            TrainingMode.TIME_TRIAL -> PracticeContent.sentenceTarget(level, french())
        }
    }

    /**
     * Begins a practice run, or continues [restored] when given, then builds the play screen
     * and wires the keyboard and its controls.
     */
    private fun startRun(restored: PracticeRunStore.SavedRun.Typed? = null) {
        // Private Mode blocks typed practice and drops any pending level access.
        if (settings.options.privateMode) {
            pendingNewRunAccess = 1
            AlertDialog.Builder(this)
                .setTitle(frLabel(this, "Private Mode"))
                .setMessage(frLabel(this, "Practice previews and scoring are disabled in Private Mode. Turn it off in Privacy settings before starting a practice session."))
                .setPositiveButton(frLabel(this, "OK"), null)
                .show()
            return
        }
        // The requested level is the larger of the carried-over access and an untargeted restored
        // run's level. For example, pending 1 with a restored level 3 gives 3, and
        // unlockedAtRunStart becomes at least 3.
        val requestedLevel = maxOf(pendingNewRunAccess, if (restored != null && restored.targetedTarget == null) restored.session.level else 1)
        unlockedAtRunStart = maxOf(availableLevel(), requestedLevel)
        pendingNewRunAccess = 1
        // Only fresh untargeted runs are capped; restored and targeted runs keep the level they
        // carry.
        if (restored == null && targetedTarget == null) level = level.coerceAtMost(unlockedAtRunStart)
        dropMessage = ""
        dropMessageUntil = 0L
        dropError = false
        // Both loops are removed before state is reset, so an old tick cannot act on the new run.
        handler.removeCallbacks(tick)
        handler.removeCallbacks(checkpoints)
        done = false
        paused = false
        pauseTotal = 0L
        lastRecord = null
        lastStatusAt = 0L
        selectedGame = mode.ordinal
        val now = SystemClock.elapsedRealtime()
        // A fresh run resets counters and case state, gets a new key and generation, and gives its
        // session an empty input at the start time.
        if (restored == null) {
            assistedRun = false
            completed = 0
            missed = 0
            sumCharacters = 0
            sumCorrected = 0
            sumErrors = 0
            cursor = 0
            shift = false
            caps = false
            weakCharacters.clear()
            started = now
            dropStart = now
            runKey = currentKey()
            runGeneration = PracticeRunStore.generation()
            session = TrainingSession(target(), mode, level, false).apply { input("", now) }
        } else {
            assistedRun = restored.assistedRun
            completed = restored.completed
            missed = restored.missed
            sumCharacters = restored.sumCharacters
            sumCorrected = restored.sumCorrected
            sumErrors = restored.sumErrors
            cursor = restored.cursor
            shift = restored.shift
            caps = restored.caps
            targetedTarget = restored.targetedTarget
            weakCharacters.clear()
            weakCharacters.putAll(restored.weakCharacters)
            // Clocks are rebuilt from saved durations: with pauseTotal at 0, elapsed() immediately
            // returns the saved active time and the drop resumes at its saved fraction.
            started = now - restored.elapsedMillis
            dropStart = now - restored.dropElapsedMillis
            session = TrainingSession.restore(restored.session, now).apply { resume(now) }
            // For drops, the restored text is cut back to the prefix DropInput accepts with no new
            // input, and the caret moves to its end.
            if (isDrop()) {
                val active = session!!
                val validPrefix = DropInput.apply(active.target, active.text, "").text
                if (validPrefix != active.text) active.replace(validPrefix, now)
                cursor = validPrefix.length
            }
        }
        val target = session!!.target
        val compact = resources.configuration.screenHeightDp < 700 || resources.configuration.fontScale > 1.30f
        screen = "playing"
        base(modeTitle(), compact)
        column.setPadding(dp(16), dp(6), dp(16), dp(8))
        // status and gameScore were cleared by base() and are recreated here for updateStatus to
        // fill.
        status = label("", 15f).apply { setTextColor(muted); tag = "minimal-game-metrics" }
        gameScore = label("Level $level · Score 0 / 100", 16f).apply { setTextColor(accent); typeface = Typeface.DEFAULT_BOLD; tag = "practice-game-score" }
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        bar.max = 100
        bar.progressDrawable = progressTrack()
        column.addView(bar, LinearLayout.LayoutParams(-1, dp(5)))
        progress = bar
        feedback = label(frLabel(this, "Type this below"), 13f).apply { setPadding(0, dp(9), 0, dp(5)); typeface = Typeface.DEFAULT_BOLD }
        // Sprint and Time Trial show the canvas in its dynamic form; drops use the falling
        // presentation driven by fraction.
        display = DropCanvas(this).apply {
            this.target = target
            dynamic = mode == TrainingMode.SPEED_SPRINT || mode == TrainingMode.TIME_TRIAL
            this.untimed = this@TrainingActivity.untimed
        }
        column.addView(display, LinearLayout.LayoutParams(-1, -2, 1f).apply { topMargin = dp(8); bottomMargin = dp(6) })
        // No text input view is used during play; updateStatus skips it and the canvas shows the
        // typed text and caret instead.
        input = null
        feedback?.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        val bottomBar = LinearLayout(this).apply {
            isBaselineAligned = false
            setPadding(dp(16), dp(4), dp(16), dp(4))
            setBackgroundColor(canvasColor)
            tag = "pinned-practice-controls"
        }
        pauseButton = chip(frLabel(this, "Pause"), ::togglePause)
        bottomBar.addView(pauseButton, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(4) })
        undoDeleteButton = chip("Undo", { safeDelete?.undo(); updateStatus(SystemClock.elapsedRealtime()) }, "Undo last safe practice deletion").apply { isEnabled = false; visibility = View.GONE }
        bottomBar.addView(undoDeleteButton, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(4); rightMargin = dp(4) })
        // The safeDelete host reads and writes run state through these lambdas. It is enabled only
        // with the hold option on, outside Private Mode, and while the run is live. Its last
        // callback marks the run assisted and checks for completion the same way action() does.
        safeDelete = TrainingSafeDeleteHost(
            { session },
            { cursor },
            { cursor = it },
            { settings.configuration.active.id },
            { settings.options.safeDeleteHold && !settings.options.privateMode && !paused && !done },
            { SystemClock.elapsedRealtime() },
            { if (french()) Locale.FRENCH else Locale.ENGLISH },
            {
                assistedRun = true
                val active = session
                if (active != null && mode in setOf(TrainingMode.LETTER_DROP, TrainingMode.WORD_DROP) && active.text == active.target) {
                    advanceDrop(true)
                } else if (active != null && mode == TrainingMode.TIME_TRIAL && active.text == active.target) {
                    finishRun()
                } else {
                    updateStatus(SystemClock.elapsedRealtime())
                }
            }
        )
        // Keyboard actions go to action(). Exact-case text skips shift handling. A macro expands
        // only when exactly one macro has the trigger, and macros and phrase slots both mark the
        // run assisted. The hide gesture opens the practice menu.
        val keyboard = KeyboardSurface(this) { action(it) }.apply {
            onExactCaseText = { action(Action.Text(it), true) }
            onHideKeyboard = { practiceMenu() }
            safeDeleteHost = safeDelete
            applySettings(this@TrainingActivity.settings)
            resolveMacro = { trigger ->
                this@TrainingActivity.settings.macros.singleOrNull { it.trigger == trigger }?.let { macro ->
                    runCatching { this@TrainingActivity.settings.expandMacro(macro.id) }.getOrNull()?.also { assistedRun = true }
                }
            }
            onPhraseSlot = { slot ->
                if (!paused && !done) runCatching { this@TrainingActivity.settings.expandPhrase(slot) }.getOrNull()?.let {
                    assistedRun = true
                    action(Action.Text(it))
                }
            }
        }
        // The host holds the column, the keyboard and the pinned controls; base() left the content
        // view unset for this screen.
        setContentView(TrainingKeyboardHost(this, column, keyboard, bottomBar).apply { setBackgroundColor(canvasColor) })
        surface = keyboard
        // Key legends and the case label are restored from the shift and caps state, which may
        // come from a snapshot.
        surface?.uppercaseLegends = shift || caps
        val label = if (caps) "CAPS" else if (shift) "Shift" else ""
        surface?.caseLabel = label
        updateStatus(now)
        // The tick starts at once and autosave after 2 000 ms, and the immediate checkpoint saves
        // the run as soon as it begins.
        handler.post(tick)
        handler.postDelayed(checkpoints, 2_000)
        checkpoint()
    }

    /**
     * Pauses the run and shows rules with actions. Restart goes through leaveAndSave, so it saves
     * first, and startNewRun then asks before replacing that save. Undo is offered at position 1
     * only while something can be undone.
     */
    private fun practiceMenu() {
        if (done || leaving) return
        if (!paused) togglePause()
        val rules = instructions() + "\n\n" + PracticeProgression.goal(mode, level, untimed) +
            " No minimum WPM.\nPause stops the clock. Your progress is saved on this device."
        val actions = mutableListOf<Pair<String, () -> Unit>>(
            "Resume game" to { if (paused) togglePause() },
            "Restart game" to { leaveAndSave { startNewRun() } },
            "Finish game" to { finishRun() },
            "Exit to games" to { leaveToLobby() }
        )
        if (safeDelete?.canUndo() == true) {
            actions.add(1, "Undo last deletion" to {
                safeDelete?.undo()
                updateStatus(SystemClock.elapsedRealtime())
            })
        }
        GameChromeUi.showHelp(this, modeTitle(), rules, actions)
    }

    /**
     * Switches between paused and running. Nothing happens once done, and resuming is refused
     * while a save-and-leave is pending. Pausing saves once; resuming restarts both loops.
     */
    private fun togglePause() {
        if (done || (leaving && paused)) return
        val now = SystemClock.elapsedRealtime()
        paused = !paused
        surface?.cancelAll()
        if (paused) { pausedAt = now; session?.pause(now) }
        else { pauseTotal += now - pausedAt; dropStart += now - pausedAt; session?.resume(now) }
        pauseButton?.text = if (paused) frLabel("Resume") else frLabel("Pause")
        pauseButton?.contentDescription = if (paused) frLabel("Resume") else frLabel("Pause")
        display?.paused = paused
        surface?.isEnabled = !paused
        handler.removeCallbacks(tick)
        handler.removeCallbacks(checkpoints)
        if (paused) checkpoint() else {
            handler.post(tick)
            handler.postDelayed(checkpoints, 2000)
        }
    }

    /**
     * Never negative; while paused it stays fixed at the value it had at pausedAt.
     */
    private fun elapsed(now: Long): Long =
        ((if (paused) pausedAt else now) - started - pauseTotal).coerceAtLeast(0L)

    /**
     * Time for one target to fall, doubled for Word Drop. For example, level 3 gives 13 000 ms, or
     * 26 000 ms for a word. Levels outside 1 to 9 get 10 000 ms.
     */
    private fun dropDuration(): Long {
        val base = when (level) { 1, 6 -> 18000L; 2 -> 15000L; 3 -> 13000L; 4, 7 -> 16000L; 5 -> 20000L; 8 -> 14000L; 9 -> 12000L; else -> 10000L }
        return base * if (mode == TrainingMode.WORD_DROP) 2 else 1
    }

    private fun isDrop(): Boolean = mode == TrainingMode.LETTER_DROP || mode == TrainingMode.WORD_DROP

    /**
     * Shows a message for 1 600 ms. Errors also give a reject haptic on API 30 and above, or a key
     * tap on older versions, when haptics are enabled.
     */
    private fun dropFeedback(message: String, error: Boolean, now: Long) {
        dropMessage = message
        dropMessageUntil = now + 1600
        dropError = error
        if (error && settings.options.haptics) {
            display?.performHapticFeedback(if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.REJECT else HapticFeedbackConstants.KEYBOARD_TAP)
        }
    }

    /**
     * Updates every play readout from one score. Totals from earlier drop targets (the sum fields)
     * are added to the current session's score, so drop runs report the whole run. The sprint
     * clock counts down: 45 active seconds gives "15s left", and it never goes below 0.
     */
    private fun updateStatus(now: Long) {
        val s = session ?: return
        lastStatusAt = now
        val active = elapsed(now)
        val sec = active / 1000
        val current = s.score(now)
        val total = TrainingScore(
            sumCharacters + current.characters,
            sumCorrected + current.correctedErrors,
            sumErrors + current.uncorrectedErrors,
            active,
            assistedRun
        )
        gameScore?.text = "Level " + level + " · Score " +
            PracticeProgression.points(mode, level, total, completed) + " / 100"
        val clock = when {
            untimed -> "Untimed"
            mode == TrainingMode.SPEED_SPRINT -> (60 - sec).coerceAtLeast(0).toString() + "s left"
            else -> sec.toString() + "s"
        }
        status?.text = String.format(Locale.getDefault(), "%s · %.1f WPM · %.0f%% accuracy", clock, total.wpm, total.accuracy)
        // Only rewrite a tile's text when it changed; the tile's container gets a spoken description.
        if (metricValues.size == 3) {
            // Tile values are rewritten only when they differ, and each tile's container gets a
            // spoken description.
            val time = when {
                untimed -> "Untimed"
                mode == TrainingMode.SPEED_SPRINT -> (60 - sec).coerceAtLeast(0).toString() + "s"
                else -> sec.toString() + "s"
            }
            val values = listOf(time, String.format(Locale.getDefault(), "%.1f", total.wpm), String.format(Locale.getDefault(), "%.0f%%", total.accuracy))
            metricValues.forEachIndexed { i, view ->
                if (view.text.toString() != values[i]) view.text = values[i]
                (view.parent as View).contentDescription = when (i) {
                    0 -> if (untimed) frLabel("Untimed practice") else if (mode == TrainingMode.SPEED_SPRINT) values[i] + " remaining" else values[i] + " active time"
                    1 -> values[i] + " words per minute"
                    else -> values[i] + " accuracy"
                }
            }
        }
        // The bar shows how far the run is: drops count targets handled, and other modes use the
        // text and active time.
        progress?.progress = PracticeFeedback.progress(mode, s.text, s.target, completed + missed, active, untimed)
        val errors = current.uncorrectedErrors
        // An expired message counts as empty.
        val notice = if (now < dropMessageUntil) dropMessage else ""
        feedback?.text = when {
            isDrop() -> (if (notice.isNotEmpty()) "$notice · " else "") + completed + " / 20 caught · " + missed + " missed"
            notice.isNotEmpty() -> notice
            errors > 0 -> "Correct " + errors + " red error(s) with Delete or cursor gestures"
            s.text.isEmpty() -> "Type the sentence. Tap Space between words."
            else -> frLabel("Keep going")
        }
        // && binds before ||: the text turns red for a drop error message or for uncorrected
        // errors outside drops, and green otherwise.
        feedback?.setTextColor(if (isDrop() && notice.isNotEmpty() && dropError || !isDrop() && errors > 0) Color.rgb(170, 50, 40) else Color.rgb(27, 111, 87))
        display?.notice = notice
        display?.error = notice.isNotEmpty() && dropError || !isDrop() && errors > 0
        // Show up to 60 characters on each side of the cursor without splitting surrogate pairs.
        val start = (cursor - 60).coerceAtLeast(0)
        // Example: with the caret at 100, the window starts at 40, or at 39 if index 40 is the
        // second half of a surrogate pair.
        val safeStart = if (start > 0 && start < s.text.length && s.text[start].isLowSurrogate()) start - 1 else start
        val safeCursor = cursor.coerceIn(safeStart, s.text.length)
        val left = s.text.substring(safeStart, safeCursor)
        var right = s.text.substring(cursor.coerceIn(0, s.text.length)).take(60)
        // A trailing high surrogate is dropped so the right side never ends in half a character.
        if (right.isNotEmpty() && right.last().isHighSurrogate()) right = right.dropLast(1)
        input?.text = if (s.text.isEmpty()) frLabel("│ Type here") else (if (safeStart > 0) "…" else "") + left + "│" + right
        display?.entered = s.text
        display?.cursor = cursor
        // The Undo button is shown and enabled only while safeDelete can undo.
        undoDeleteButton?.isEnabled = safeDelete?.canUndo() == true
        undoDeleteButton?.visibility = if (safeDelete?.canUndo() == true) View.VISIBLE else View.GONE
    }

    /**
     * Applies one keyboard action to the live session. It is ignored while paused, finished or
     * leaving, and any pending hold-delete is cancelled first. After editing it refreshes the case
     * legend, then finishes a matched drop or time trial, or just updates the readouts.
     */
    private fun action(action: Action, exactCase: Boolean = false) {
        if (paused || done || leaving) return
        val s = session ?: return
        val now = SystemClock.elapsedRealtime()
        safeDelete?.cancel()
        when (action) {
            is Action.Text -> actionInsert(exactCase, s, now, action.value)

            is Action.Control -> when (action.command) {
                Command.SPACE -> actionInsert(exactCase, s, now, " ")
                Command.NEWLINE, Command.ENTER -> actionInsert(exactCase, s, now, "\n")
                Command.TAB -> actionInsert(exactCase, s, now, "\t")
                // Clearing all text moves the caret to the start.
                Command.DELETE_ALL -> {
                    actionReplace(s, now, "")
                    cursor = 0
                }

                Command.BACKSPACE -> {
                    // Deletion moves by whole graphemes, so an accented letter or an emoji is
                    // removed as one unit.
                    val previous = TextTools.previousGrapheme(s.text, cursor)
                    actionReplace(s, now, s.text.removeRange(previous, cursor))
                    cursor = previous
                }

                Command.DELETE_FORWARD -> {
                    val next = TextTools.nextGrapheme(s.text, cursor)
                    actionReplace(s, now, s.text.removeRange(cursor, next))
                }

                Command.DELETE_PREVIOUS_WORD -> {
                    val before = s.text.substring(0, cursor)
                    // Word boundaries are found in the text before the caret using the device
                    // locale, not the practice language.
                    val start = TextTools.previousWord(before, Locale.getDefault())
                    actionReplace(s, now, s.text.removeRange(start, cursor))
                    cursor = start
                }

                Command.DELETE_NEXT_WORD -> {
                    val after = s.text.substring(cursor)
                    val delete = PracticeFeedback.nextWordLength(after, Locale.getDefault())
                    // The end is clamped so an overlong word length cannot pass the end of the
                    // text.
                    val end = (cursor + delete).coerceAtMost(s.text.length)
                    actionReplace(s, now, s.text.removeRange(cursor, end))
                }

                Command.LEFT -> cursor = TextTools.previousGrapheme(s.text, cursor)
                Command.RIGHT -> cursor = TextTools.nextGrapheme(s.text, cursor)
                Command.DOCUMENT_START -> cursor = 0
                Command.DOCUMENT_END -> cursor = s.text.length
                // Toggles the numeric layer; the practice text does not change.
                Command.NUMERIC -> surface?.let { it.numeric = !it.numeric }
                // One key cycles case: off goes to shift, shift goes to caps, and caps goes back
                // to shift, because caps leaves shift false. Only LOWERCASE turns both off.
                Command.SHIFT -> if (shift) {
                    caps = true; shift = false
                } else {
                    shift = true; caps = false
                }

                Command.LOWERCASE -> {
                    shift = false; caps = false
                }

                Command.COMPOSE -> {
                    // Up to two characters before the caret are offered for composing; a match
                    // replaces them with the combined text at the same position.
                    val before = s.text.substring(0, cursor).takeLast(2)
                    TextTools.compose(before)?.let { combined ->
                        val start = cursor - before.length
                        actionReplace(s, now, s.text.removeRange(start, cursor))
                        cursor = start
                        actionInsert(exactCase, s, now, combined)
                    }
                }

                Command.MENU, Command.HIDE_KEYBOARD -> {
                    // Returning here skips the case and completion updates, since the menu has
                    // paused the run.
                    practiceMenu(); return
                }

                else -> Toast.makeText(this, "This command does not change practice text", Toast.LENGTH_SHORT).show()
            }
            Action.None -> Unit
        }
        surface?.uppercaseLegends = shift || caps
        surface?.caseLabel = when {
            caps -> "CAPS"
            shift -> "Shift"
            else -> ""
        }
        // Drops and Time Trial finish on an exact match; Speed Sprint never finishes on text, only
        // by time or from the menu.
        if (mode in setOf(TrainingMode.LETTER_DROP, TrainingMode.WORD_DROP) && s.text == s.target) advanceDrop(true)
        else if (mode == TrainingMode.TIME_TRIAL && s.text == s.target) finishRun() else updateStatus(now)
    }

    /**
     * Every text change goes through here. The caret is clamped to the new length, and a stale
     * error message is cleared once the error count falls.
     */
    private fun actionReplace(s: TrainingSession, now: Long, text: String) {
        val before = s.errors()
        s.replace(text, now)
        cursor = cursor.coerceIn(0, text.length)
        if (s.errors() < before) {
            dropMessage = ""
            dropMessageUntil = 0L
            dropError = false
        }
    }

    /**
     * Inserts typed text. Under shift or caps it is uppercased with French or English rules unless
     * the key sent exact-case text. Drop games let DropInput decide what text remains; other games
     * insert at the caret and report the first mismatch against the target.
     */
    private fun actionInsert(exactCase: Boolean, s: TrainingSession, now: Long, raw: String) {
        val typed = if (exactCase || (!shift && !caps)) raw
        else raw.uppercase(Locale.forLanguageTag(if (french()) "fr" else "en"))
        if (isDrop()) {
            val result = DropInput.apply(s.target, s.text, typed)
            // On rejection, the expected next character is counted as weak, unless it is blank or
            // 100 characters are already tracked.
            if (!result.accepted) {
                s.rejectedAttempt(now)
                if (result.next.isNotBlank() && weakCharacters.size < 100) {
                    weakCharacters[result.next] = (weakCharacters[result.next] ?: 0) + 1
                }
                dropFeedback(
                    if (mode == TrainingMode.WORD_DROP && typed.codePointCount(0, typed.length) > 1) "Wrong word. Match the target." else "Wrong letter. Next: ${result.next}",
                    true,
                    now,
                )
            } else {
                dropMessage = ""
                dropMessageUntil = 0L
                dropError = false
            }
            actionReplace(s, now, result.text)
            // In drop games the caret always sits at the end of the accepted text.
            cursor = result.text.length
            // Shift lasts for one letter only; caps stays on.
            if (typed.any { it.isLetter() }) shift = false
            return
        }
        // The text is inserted even when it does not match, so the error stays visible and counts
        // until corrected.
        if ((cursor < s.target.length && !s.target.startsWith(typed, cursor)) ||
            cursor >= s.target.length
        ) {
            // First target character that the typed text fails to match, or "" past the end
            val differing = run {
                // Example: target "cat", caret at 0, typed "cx". The first code points match, so
                // the offset becomes 1, and "a" is reported as the expected character. Past the
                // end of the target the result is "", shown as "no extra characters".
                var offset = 0
                while (offset < typed.length && cursor + offset < s.target.length && typed.codePointAt(
                        offset
                    ) == s.target.codePointAt(cursor + offset)
                ) offset += Character.charCount(typed.codePointAt(offset))
                if (cursor + offset < s.target.length) String(
                    Character.toChars(
                        s.target.codePointAt(
                            cursor + offset
                        )
                    )
                ) else ""
            }
            if (differing.isNotBlank() && weakCharacters.size < 100) weakCharacters[differing] =
                (weakCharacters[differing] ?: 0) + 1
            val shown =
                when (differing) {
                    " " -> "Space"
                    "" -> "no extra characters"
                    "\n" -> "Enter"
                    "\t" -> "Tab"
                    else -> differing
                }
            // Typing past the end of the target gets its own message.
            if (cursor >= s.target.length) {
                dropFeedback("The sentence is complete. Delete the extra text.", true, now)
            } else {
                dropFeedback("Wrong letter. Expected: $shown. Use Delete to correct it.", true, now)
            }
        } else {
            dropMessage = ""
            dropMessageUntil = 0L
            dropError = false
        }
        // Inserts at the caret, not at the end, so cursor gestures allow edits in the middle of
        // the text.
        val inserted = s.text.substring(0, cursor) + typed + s.text.substring(cursor)
        actionReplace(s, now, inserted)
        cursor += typed.length
        if (typed.any { it.isLetter() }) shift = false
    }

    /**
     * Closes the current drop target: its score is added to the run totals before the session is
     * replaced. Misses are counted by the tick before this is called. After 20 targets in total,
     * for example 15 caught and 5 missed, the run finishes without counting the current session
     * again.
     */
    private fun advanceDrop(caught: Boolean) {
        safeDelete?.cancel()
        val now = SystemClock.elapsedRealtime()
        val s = session ?: return
        val r = s.score(now) ?: return
        sumCharacters += r.characters; sumCorrected += r.correctedErrors; sumErrors += r.uncorrectedErrors
        if (caught) {
            completed++; dropFeedback(if (completed % 3 == 0) "Great catch!" else "Correct!", false, now)
        } else {
            dropFeedback("Missed this one. Keep going!", true, now)
        }
        if (completed + missed >= 20) {
            finishRun(false); return
        }
        val next = target()
        // Each target gets a new session, with the caret at 0 and a new fall start time.
        session = TrainingSession(next, mode, level, false).also { it.input("", now) }; cursor = 0; dropStart =
        now; display?.target = next; display?.fraction = 0f; updateStatus(now)
    }

    /**
     * Finalises a run once. runKey is cleared before the record is built, so no checkpoint can
     * save the finished run again. includeCurrent is false when advanceDrop already added the
     * current target. The record is saved on the worker unless Private Mode is on, and results are
     * shown immediately.
     */
    private fun finishRun(includeCurrent: Boolean = true) {
        if (done || leaving) return
        done = true
        handler.removeCallbacks(tick)
        handler.removeCallbacks(checkpoints)
        surface?.cancelAll()
        val savedKey = runKey
        runKey = null
        val now = SystemClock.elapsedRealtime()
        val s = session ?: return
        val current = s.score(now) ?: return
        val r = TrainingScore(
            sumCharacters + if (includeCurrent) current.characters else 0,
            sumCorrected + if (includeCurrent) current.correctedErrors else 0,
            sumErrors + if (includeCurrent) current.uncorrectedErrors else 0,
            elapsed(now),
            assistedRun,
        )
        // The record stores the target length in code points and the level unlocked when the run
        // began; progression is judged on these.
        val rec = PracticeRecord(
            UUID.randomUUID().toString(), System.currentTimeMillis(),
            player, mode.name, level,
            settings.configuration.active.name,
            if (french()) "fr" else "en", untimed, r.characters,
            r.correctedErrors, r.uncorrectedErrors, r.elapsedMillis,
            assistedRun, completed, missed,
            weakCharacters.toMap(), targetedTarget != null, 1,
            session!!.target.let { target -> target.codePointCount(0, target.length) },
            unlockedAtRunStart,
        )
        lastRecord = rec
        if (!settings.options.privateMode) saveCompletedRecord(rec, savedKey)
        results(rec)
    }

    /**
     * Stores the finished record and then clears the saved copy, all on the worker, so it runs
     * after any checkpoint queued earlier. The revision is read but not bumped, so any later save
     * or clear stops this job from overwriting the cache.
     */
    private fun saveCompletedRecord(
        record: PracticeRecord,
        key: PracticeRunStore.Key?,
        generation: Long = runGeneration,
    ) {
        val cacheKey = key?.let { it.player to it.game }
        val revision = cacheKey?.let { saveRevisions[it] }
        // Runs on the worker, after any checkpoint writes queued before it.
        worker.execute {
            val store = PracticeRunStore(this)
            var recorded = false
            var cleared = false
            // Writes only while the save generation is still current; a failure counts as current.
            val committed =
                runCatching {
                    // The record is added before the saved copy is cleared, so a failed clear
                    // leaves a duplicate rather than losing the result.
                    PracticeRunStore.runIfCurrent(generation) {
                        PracticeRecords(this).add(record)
                        recorded = true
                        cleared = key == null || store.clear(key)
                    }
                }
                    .getOrDefault(true)
            // The store is read again so the cache shows whatever save remains.
            val saved = key?.let { store.latest(it.player, it.game) }

            runOnUiThread {
                if (cacheKey != null && generation == PracticeRunStore.generation() && saveRevisions[cacheKey] == revision) {
                    savedCache[cacheKey] = saved
                }
                // A dialog appears only for a partial failure that is still relevant: the job
                // committed, the same result is on screen, and either the record or the clear
                // failed.
                if (!committed ||
                    screen != "result" ||
                    lastRecord?.id != record.id ||
                    isFinishing ||
                    isDestroyed ||
                    (recorded && cleared)
                ) {
                    return@runOnUiThread
                }
                AlertDialog.Builder(this)
                    .setTitle(
                        frLabel(
                            this,
                            if (recorded) {
                                "Result saved"
                            } else {
                                "Result not saved yet"
                            },
                        ),
                    )
                    .setMessage(
                        frLabel(
                            this,
                            when {
                                // Retry calls this method again with the same generation, so a
                                // changed store turns the retry into a quiet no-op.
                                !recorded -> "Your completed result could not be saved. The previous unfinished save is kept. Check device storage and retry."
                                else -> "The unfinished copy could not be removed. Retry to clean it up."
                            },
                        ),
                    )
                    .setPositiveButton(frLabel(this, "Retry")) { _, _ -> saveCompletedRecord(record, key, generation) }
                    .setNegativeButton(frLabel(this, "Close"), null)
                    .show()
            }
        }
    }

    /**
     * Result page. The epoch captured here makes every button act only while this exact page is
     * shown. The options offered depend on whether the run passed and whether a next level exists.
     */
    private fun results(record: PracticeRecord) {
        screen = "result"
        base("Session result")
        label(
            record.mode.replace('_', ' ') +
                " · Level " + record.level +
                " · " + record.player,
        )
        val promotion = PracticeProgression.evaluate(record)
        val epoch = navigationEpoch
        label(
            if (promotion.passed) {
                "Passed ${promotion.points}/100"
            } else {
                "Not passed yet ${promotion.points}/100"
            },
            24f,
        ).apply {
            tag = "practice-result-score"
            setTextColor(if (promotion.passed) accent else Color.rgb(154, 67, 32))
            setTypeface(Typeface.DEFAULT_BOLD)
            background = card(
                if (promotion.passed) Color.rgb(231, 240, 253) else Color.rgb(255, 241, 229),
            )
            setPadding(dp(14), dp(22), dp(14), dp(22))
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        if (!promotion.passed) {
            label("Pass score: ${promotion.required} / 100", 17f).apply {
                tag = "practice-result-goal"
                setTypeface(Typeface.DEFAULT_BOLD)
            }
        }
        label(PracticeProgression.feedback(record, promotion), 17f)
        if (record.targeted) {
            label("Targeted practice builds skill without changing your unlocked levels.", 14f)
        }
        if (promotion.passed) {
            val next = promotion.nextLevel
            if (next != null) {
                label("Level $next unlocked. Ready for the next challenge?", 14f)
            } else if (!record.targeted) {
                label(
                    "Game mastered! You completed the final challenge. Celebrate your progress and discover another game.",
                    18f,
                ).apply {
                    setTypeface(Typeface.DEFAULT_BOLD)
                    setTextColor(accent)
                }
            }
            primary(
                button(
                    next?.let { "Continue to level $it" } ?: "Play other games",
                ) {
                    // The guard rejects taps from a page that was replaced while the button was
                    // still on screen.
                    if (screen != "result" || navigationEpoch != epoch || !promotion.passed) return@button
                    next?.let {
                        level = it
                        targetedTarget = null
                        startRun()
                    } ?: menu()
                },
            ).tag = "practice-result-continue"
            button("Play again") {
                if (screen == "result" && navigationEpoch == epoch) startRun()
            }.tag = "practice-result-retry"
        } else {
            primary(button("Try again · Goal ${promotion.required} / 100") {
                if (screen != "result" || navigationEpoch != epoch) return@button
                // The retry keeps the record's level even if level changed meanwhile.
                level = record.level
                startRun()
            }).apply {
                tag = "practice-result-retry"
                contentDescription =
                    "Try again. Score at least ${promotion.required} out of 100 to pass level ${record.level}."
            }
        }
        label("%.1f WPM · %.1f%% accuracy".format(Locale.getDefault(), record.score.wpm, record.score.accuracy), 19f)
            .setTextColor(accent)
        label(
            "${record.characters} committed characters · ${record.corrected} corrected errors · " +
                "${record.errors} remaining errors\n" +
                "${record.caught} targets caught · ${record.missed} targets missed\n" +
                "${record.elapsed / 1000.0} active seconds · " +
                "${if (record.untimed) "Untimed practice" else "Timed"} · " +
                if (record.assisted) "Assisted" else "Unassisted",
            14f,
        )
        if (record.weakCharacters.isNotEmpty()) {
            label(
                "Practice focus: " +
                    record.weakCharacters.entries
                        .sortedByDescending { it.value }
                        .take(8)
                        .joinToString { "${it.key} (${it.value})" },
                14f,
            )
        }
        if (settings.options.privateMode) label("Private Mode: this result is not saved.")
        if (!promotion.passed) {
            button("Choose practice") { gameHome() }
        }
        if (promotion.nextLevel != null || !promotion.passed) {
            button("Play other games") { menu() }
        }
        button("Local records") { history() }
        if (record.weakCharacters.isNotEmpty()) {
            // Builds the same repeated-letters target as targetedPractice, but from this record's
            // misses alone.
            button("Practice these letters") {
                targetedTarget =
                    record.weakCharacters.entries
                        .sortedByDescending { it.value }
                        .take(12)
                        .map { it.key }
                        .let { letters -> List(4) { letters.joinToString(" ") }.joinToString(" ") }
                mode = TrainingMode.TIME_TRIAL
                level = 5
                startRun()
            }
        }
        // Request code 801 is the same value as CREATE_CARD, so onActivityResult renders the last
        // record into the chosen document.
        button("Save/share result JPG") {
            startActivityForResult(
                Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    type = "image/jpeg"
                    addCategory(Intent.CATEGORY_OPENABLE)
                    putExtra(Intent.EXTRA_TITLE, "speed-practice-result.jpg")
                },
                801,
            )
        }
    }

    /**
     * Deletes records synchronously and drops the in-memory last record too, so it cannot reappear
     * in history.
     */
    private fun deletePlayerRecords() {
        PracticeRecords(this).deletePlayer(player)
        if (lastRecord?.player == player) {
            lastRecord = null
        }
        history()
    }

    /**
     * Progress page for the current player, grouped so that only comparable runs are charted
     * together. The origin is recorded only when coming from another screen, so reopening after a
     * filter choice keeps the original Back target.
     */
    private fun history() {
        refreshPracticeGeneration()
        if (screen != "history") {
            historyFromLobby = screen == "lobby"
            historyFromScreen = screen
        }
        screen = "history"
        base("Your progress")
        val entries = (PracticeRecords(this).all() + listOfNotNull(lastRecord))
            .distinctBy { it.id }
            .filter { it.player == player }
        label("$player · ${entries.size} saved runs", 18f)
        label(
            "Compare like with like. Timed, untimed, assisted, targeted, profile and language groups stay separate.",
            13f
        )
        val groups = entries.groupBy { PracticeComparison.key(it) }
        val keys = groups.keys.toList()
        // The chosen group is kept while it still exists; otherwise the last group is chosen, or
        // null when there are none.
        if (historyKey !in keys) historyKey = keys.lastOrNull()
        if (keys.isNotEmpty()) {
            val current = historyKey!!
            button("Filter: ${current.label()}") {
                AlertDialog.Builder(this)
                    .setTitle(frLabel("Comparable practice group"))
                    .setSingleChoiceItems(keys.map { it.label() }.toTypedArray(), keys.indexOf(historyKey)) { dialog, position ->
                        historyKey = keys[position]
                        dialog.dismiss()
                        history()
                    }
                    .setNegativeButton(frLabel("Cancel"), null)
                    .show()
            }
        }
        // Runs are sorted oldest first. The chart uses the last 20, and the list shows the last 30
        // newest first.
        val selected = entries.filter { PracticeComparison.key(it) == historyKey }.sortedBy { it.at }
        if (selected.isEmpty()) {
            label("No completed runs yet. Choose a game to start your progress.", 16f)
        } else {
            // Best uses the highest WPM in the selected group only.
            val best = selected.maxOf { it.score.wpm }
            label(String.format(Locale.getDefault(), "Best %.1f WPM", best), 24f).setTextColor(accent)
            label("Last ${selected.size.coerceAtMost(20)} comparable runs · WPM", 12f)
            column.addView(ProgressChart(this, selected.takeLast(20)), LinearLayout.LayoutParams(-1, dp(180)))
            for (record in selected.takeLast(30).reversed()) {
                val time = DateFormat.getDateTimeInstance().format(Date(record.at))
                label(
                    "$time · ${String.format("%.1f", record.score.wpm)} WPM\n" +
                        "${String.format("%.1f", record.score.accuracy)}% accuracy · " +
                        "${record.errors} remaining errors",
                    13f
                )
            }
        }
        button("Export records JSON") {
            startActivityForResult(
                Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    type = "application/json"
                    addCategory(Intent.CATEGORY_OPENABLE)
                    putExtra(Intent.EXTRA_TITLE, "speed-practice-records.json")
                },
                CREATE_RECORDS
            )
        }
        button(frLabel("Delete this player's records")) {
            AlertDialog.Builder(this)
                .setMessage("Delete $player's local records?")
                .setPositiveButton(frLabel("Delete")) { _, _ -> deletePlayerRecords() }
                .setNegativeButton(frLabel("Cancel"), null)
                .show()
        }
    }

    /**
     * Writes the file picked by CREATE_CARD or CREATE_RECORDS. The bytes are produced on the main
     * thread, and the write then runs on the worker. A cancelled pick or a missing record does
     * nothing.
     */
    @Deprecated("Platform result API avoids an additional dependency")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data ?: return
        if (resultCode != Activity.RESULT_OK) return
        val bytes = when (requestCode) {
            CREATE_CARD -> lastRecord?.let { ResultCard.render(it) }
            CREATE_RECORDS -> PracticeRecords(this).export()
            else -> null
        } ?: return
        worker.execute {
            // A missing output stream is raised as an error so it reaches the same failure toast
            // as an I/O error.
            try {
                // "wt" truncates any existing content at the destination
                contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
                    ?: error("No destination")
                runOnUiThread {
                    // A saved card is then offered for sharing with a read grant on the same URI;
                    // an export only confirms with a toast.
                    if (requestCode == CREATE_CARD) {
                        startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).apply {
                                    type = "image/jpeg"
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    clipData = ClipData.newUri(contentResolver, "Practice result", uri)
                                },
                                "Share local result"
                            )
                        )
                    } else {
                        Toast.makeText(
                            this,
                            "Records exported",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, "Could not save file", Toast.LENGTH_LONG).show() }
            }
        }
    }

}
