package com.braberia.speedkeyboard.training

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.PracticeRecord
import com.braberia.speedkeyboard.core.training.PracticeComparison
import com.braberia.speedkeyboard.core.training.TrainingMode
import com.braberia.speedkeyboard.core.training.TrainingSafeDeleteHost
import com.braberia.speedkeyboard.core.training.TrainingSession
import com.braberia.speedkeyboard.runtime.GamesPanel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TrainingActivity : Activity() {
    private var surface: KeyboardSurface? = null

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
    private var level = 1
    private var untimed = false
    private var started = 0L
    private var dropStart = 0L
    private var pauseTotal = 0L
    private var pausedAt = 0L
    private var paused = false
    private var done = false
    private var navigationEpoch = 0L
    private var screen = "lobby"
    private var historyFromScreen = "home"
    private var selectedGame = 0
    private var player = "Local player"
    private val weakCharacters = linkedMapOf<String, Int>()
    private var helpFromLobby = false
    private var historyFromLobby = false
    private var historyKey: PracticeComparison.Key? = null
    private var completed = 0
    private var missed = 0
    private var sumCharacters = 0
    private var sumCorrected = 0
    private var sumErrors = 0
    private var cursor = 0
    private var lastRecord: PracticeRecord? = null
    private var puzzle: GamesPanel? = null
    private var metricValues: List<TextView> = emptyList()
    private var unlockedAtRunStart = 1
    private var pendingNewRunAccess = 1
    private var undoDeleteButton: Button? = null
    private var safeDelete: TrainingSafeDeleteHost? = null
    private var lastStatusAt = 0L
    private var runKey: PracticeRunStore.Key? = null
    private val worker = practiceWorker
    private val handler = Handler(Looper.getMainLooper())
    private var runGeneration = 0L
    private var assistedRun = false
    private var saveFailureReported = false
    private var leaving = false
    private var savedCacheGeneration = PracticeRunStore.generation()
    private val saveRevisions = mutableMapOf<Pair<String, String>, Long>()
    private val savedCache = mutableMapOf<Pair<String, String>, Pair<PracticeRunStore.Key, PracticeRunStore.SavedRun>?>()
    private val checkpoints = object : Runnable {
        override fun run() {
            // Stops rescheduling once the run leaves play, ends or pauses; whatever resumes it
            // must post it again.
            if (screen != "playing" || done || paused) return
            checkpoint()
            handler.postDelayed(this, 2_000)
        }
    }

    /**
     * Indexes 0 to 3 follow TrainingMode order, 4 and 5 are the puzzle games.
     */
    private fun gameId(index: Int = selectedGame) =
        if (index < 4) TrainingMode.entries[index].name else if (index == 4) "WORD_SCRAMBLE" else "MEMORY_TRAIL"

    /**
     * Puzzle games always count as untimed and carry no level in their key.
     */
    private fun currentKey() = PracticeRunStore.Key(player, gameId(), settings.configuration.active.id, if (french()) "fr" else "en", selectedGame >= 4 || untimed, if (selectedGame < 4) "level:$level" else "standard")

    /**
     * A new store generation invalidates cached runs, the last record and new-run access; returns
     * true when that reset happened.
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

    private fun savedFor(index: Int = selectedGame): Pair<PracticeRunStore.Key, PracticeRunStore.SavedRun>? {
        if (settings.options.privateMode) return null
        refreshPracticeGeneration()
        val cacheKey = Pair(player, gameId(index))
        // A missing run is cached as null too, so the store is not read again until the generation
        // changes.
        if (!savedCache.containsKey(cacheKey)) savedCache[cacheKey] = PracticeRunStore(this).latest(player, gameId(index))
        return savedCache[cacheKey]
    }

    private fun typedSnapshot(): PracticeRunStore.SavedRun.Typed? {
        val active = session ?: return null
        if (done) return null
        val now = SystemClock.elapsedRealtime()
        // While paused, drop time is measured to pausedAt so the paused span is not counted.
        return PracticeRunStore.SavedRun.Typed(active.snapshot(now), elapsed(now), ((if (paused) pausedAt else now) - dropStart).coerceAtLeast(0), completed, missed, sumCharacters, sumCorrected, sumErrors, cursor, assistedRun, weakCharacters.toMap(), targetedTarget, shift, caps)
    }

    private fun writeSnapshot(key: PracticeRunStore.Key, run: PracticeRunStore.SavedRun, onSaved: ((Boolean) -> Unit)? = null) {
        if (settings.options.privateMode) { onSaved?.invoke(false); return }
        val cacheKey = Pair(key.player, key.game)
        // Each save or clear for a player and game bumps this revision, so an older write that
        // finishes late cannot overwrite the cache with a stale run.
        val revision = (saveRevisions[cacheKey] ?: 0L) + 1L
        saveRevisions[cacheKey] = revision
        // The generation is captured now and passed to the store, so the write is tied to the run
        // that was active when it was queued.
        val generation = runGeneration
        worker.execute {
            val success = runCatching { PracticeRunStore(this).save(key, run, generation) }.getOrDefault(false)
            runOnUiThread {
                // Only the latest save for this game may update the cache.
                if (success && generation == PracticeRunStore.generation() && saveRevisions[cacheKey] == revision) savedCache[cacheKey] = Pair(key, run)
                if (!isDestroyed) {
                    // Only fire-and-forget saves raise the toast, and only once until a later save
                    // succeeds; callers with a callback handle failure themselves.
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

    private fun checkpoint(onSaved: ((Boolean) -> Unit)? = null) {
        // A run whose key belongs to an older store generation is not written, and reports success
        // so leaving is not blocked.
        if (settings.options.privateMode || (runKey != null && runGeneration != PracticeRunStore.generation())) { onSaved?.invoke(true); return }
        val key = runKey
        val result = runCatching<PracticeRunStore.SavedRun?> {
            typedSnapshot() ?: puzzle?.snapshot()?.let { PracticeRunStore.SavedRun.Puzzle(it) }
        }
        // A snapshot that throws is treated as too large to save; nothing is written, and the
        // caller is told it failed.
        if (result.isFailure) {
            onSaved?.invoke(false)
            if (onSaved == null && !saveFailureReported) {
                saveFailureReported = true
                Toast.makeText(this, "This run is too large to save. Finish it before leaving.", Toast.LENGTH_LONG).show()
            }
            return
        }
        val run = result.getOrNull()
        if (key == null || run == null) onSaved?.invoke(true) else writeSnapshot(key, run, onSaved)
    }

    private fun clearSaved(key: PracticeRunStore.Key, onCleared: ((Boolean) -> Unit)? = null) {
        val cacheKey = Pair(key.player, key.game)
        val revision = (saveRevisions[cacheKey] ?: 0L) + 1L
        saveRevisions[cacheKey] = revision
        // The cache is emptied at once so the UI stops offering the old run, then corrected from
        // disk once the clear has finished.
        savedCache[cacheKey] = null
        worker.execute {
            val store = PracticeRunStore(this)
            val cleared = store.clear(key)
            val generation = PracticeRunStore.generation()
            // Reading back after the clear records what actually remains, which may still be a run
            // if the clear failed.
            val actual = store.latest(key.player, key.game)
            runOnUiThread {
                if (generation == PracticeRunStore.generation() && saveRevisions[cacheKey] == revision) savedCache[cacheKey] = actual
                if (!isDestroyed) onCleared?.invoke(cleared)
            }
        }
    }

    private fun leaveAndSave(next: () -> Unit) {
        // Blocks a second leave request while the first save is still pending.
        if (leaving) return
        leaving = true
        val epoch = navigationEpoch
        // Pausing first freezes elapsed and drop time, so the saved snapshot matches what the
        // player sees on return.
        if (session != null && !done && !paused) togglePause()
        puzzle?.pauseForBackground()
        checkpoint { saved ->
            leaving = false
            // If the player navigated elsewhere while the save ran, this stale result is dropped.
            if (navigationEpoch != epoch) return@checkpoint
            if (saved) next() else AlertDialog.Builder(this).setTitle(frLabel(this, "Run could not be saved")).setMessage(frLabel(this, "Your run is still paused here. Finish or discard an older saved run, or free some device storage, then try again.")).setPositiveButton(frLabel(this, "Keep paused"), null).setNegativeButton(frLabel(this, "Leave without saving")) { _, _ -> stopRound(); next() }.show()
        }
    }

    private fun startNewRun() {
        val saved = savedFor()
        val epoch = navigationEpoch
        // Access is read before the saved run is cleared; if the store generation changes
        // meanwhile, the new run falls back to level 1.
        val previousAccess = if (selectedGame < 4) availableLevel() else 1
        val accessGeneration = PracticeRunStore.generation()
        fun start() {
            untimed = false
            targetedTarget = null
            if (selectedGame < 4) { pendingNewRunAccess = if (accessGeneration == PracticeRunStore.generation()) previousAccess else 1; startRun() } else puzzleGame(selectedGame - 4)
        }
        if (saved == null) { start(); return }
        AlertDialog.Builder(this).setTitle(frLabel(this, "Start a new run?")).setMessage("This replaces the saved ${gameTitles[selectedGame]} run. Completed progress stays unchanged.").setPositiveButton(frLabel(this, "Start new")) { _, _ ->
            clearSaved(saved.first) { cleared ->
                if (navigationEpoch != epoch) return@clearSaved
                if (cleared) start() else AlertDialog.Builder(this).setMessage(frLabel(this, "The saved run could not be replaced. Your old run is still available.")).setPositiveButton(frLabel(this, "OK"), null).show()
            }
        }.setNegativeButton(frLabel(this, "Cancel"), null).show()
    }

    /**
     * A single thread runs saves and clears in the order they were queued.
     */
    companion object { private val practiceWorker: ExecutorService = Executors.newSingleThreadExecutor() }

    private val gameTitles = listOf("Letter Drop", "Word Drop", "Speed Sprint", "Time Trial", "Word Scramble", "Memory Trail")
    private val gameSymbols = listOf("a", "ab", "60", "→", "AZ", "123")
    private val gameDescriptions = listOf("Catch a letter", "Catch a word", "60-second run", "Complete a phrase", "Reorder the tiles", "Remember a pattern")
    private var column: LinearLayout? = null
    private var shift = false
    private var caps = false
    private var dropError = false
    private var dropMessage = ""
    private var dropMessageUntil = 0L
    private var targetedTarget: String? = null
    private val tick = object : Runnable {
        override fun run() {
            if (session == null || done) return
            val now = SystemClock.elapsedRealtime()
            if (!paused) {
                val elapsed = elapsed(now)
                if (mode == TrainingMode.SPEED_SPRINT && elapsed >= 60_000 && !untimed) finishRun()
                else if ((mode == TrainingMode.LETTER_DROP || mode == TrainingMode.WORD_DROP)) {
                    val duration = dropDuration()
                    // For example, 1500 ms into a 3000 ms drop gives 0.5; untimed runs keep the
                    // item at the top.
                    val fraction = if (untimed) 0f else ((now - dropStart).toFloat() / duration).coerceIn(0f, 1f)
                    display?.setFraction(if (settings.options.reduceMotion) 0f else fraction)
                    // A drop that reaches the bottom counts as missed before the next item is
                    // picked.
                    if (!untimed && now - dropStart >= duration) { missed++; advanceDrop(false) }
                }
                // Status text refreshes at most every 200 ms, even though ticks come every 40 ms.
                if (!done && now - lastStatusAt >= 200) updateStatus(now)
            }
            // Reduce motion slows ticking to 200 ms, since the drop no longer animates.
            if (!done) handler.postDelayed(this, if (settings.options.reduceMotion) 200L else 40L)
        }
    }
}
