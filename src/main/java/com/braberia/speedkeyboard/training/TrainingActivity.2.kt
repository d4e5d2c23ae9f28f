package com.braberia.speedkeyboard.training

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.training.TrainingMode
import com.braberia.speedkeyboard.core.training.TrainingSession
import com.braberia.speedkeyboard.runtime.GamesPanel
import com.braberia.speedkeyboard.settings.SafeInsets
import com.braberia.speedkeyboard.settings.SettingsStore

class TrainingActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private val worker = practiceWorker
    private var settings = AppSettings()
    private var screen = "lobby"
    private val savedCache = mutableMapOf<Pair<String, String>, Pair<PracticeRunStore.Key, PracticeRunStore.SavedRun>>()

    private var mode = TrainingMode.LETTER_DROP
    private var level = 1
    private var untimed = false
    private var selectedGame = 0
    private var player = "Local player"
    private var session: TrainingSession? = null
    private var paused = false
    private var done = false
    private var surface: KeyboardSurface? = null
    private var puzzle: GamesPanel? = null
    private var runKey: PracticeRunStore.Key? = null
    private var runGeneration = 0L
    private lateinit var column: LinearLayout

    /**
     * The generation is read before the load and checked again after it, so a run whose store
     * changed during the load is dropped, not resumed.
     */
    private fun continueRun(saved: Pair<PracticeRunStore.Key, PracticeRunStore.SavedRun>) {
        val key = saved.first
        val generation = PracticeRunStore.generation()
        val available = PracticeRunStore(this).load(key)
        // A missing run also clears its (player, game) cache entry, so the stale entry is not
        // offered again.
        if (available == null) {
            savedCache.remove(key.player to key.game)
            gameHome()
            return
        }
        if (generation != PracticeRunStore.generation()) {
            savedCache.remove(key.player to key.game)
            gameHome()
            return
        }
        val profile = settings.configuration.profiles.firstOrNull { it.id == key.profile }
        if (profile == null) {
            // The current settings stay untouched, so the player remains on this screen.
            AlertDialog.Builder(this)
                .setTitle(frLabel("Saved profile unavailable"))
                .setMessage(frLabel("Restore the saved keyboard profile before continuing this run, or start a new run with your current profile."))
                .setPositiveButton(frLabel("OK"), null)
                .show()
            return
        }
        // Switch to the saved profile first, then roll back if its language no longer matches.
        val old = settings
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
        player = key.player
        untimed = key.untimed
        runKey = key
        // onResume compares this with the store's current generation and returns to the menu once
        // they differ.
        runGeneration = generation
        when (val run = available) {
            is PracticeRunStore.SavedRun.Typed -> {
                level = run.session.level
                mode = run.session.mode
                // Typed games use the mode's ordinal as their game index.
                selectedGame = mode.ordinal
                startRun(run)
            }
            is PracticeRunStore.SavedRun.Puzzle -> puzzleGame(selectedGame - 4, run.snapshot, generation)
            is PracticeRunStore.SavedRun.Arcade -> {
                // The menu is rebuilt first so the arcade opens over a fresh layout.
                menu()
                openArcade(run.snapshot.game.name)
            }
        }
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        if (Build.VERSION.SDK_INT >= 33) onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT) { navigateBack() }
        SafeInsets.configureWindow(this)
        // Settings load off the main thread, so this placeholder shows until then.
        setContentView(TextView(this).apply { text = frLabel("Loading practice…") })
        worker.execute {
            // A failed load falls back to default settings rather than leaving the screen stuck.
            val loaded = runCatching {
                SettingsStore(this).load()
            }.getOrDefault(AppSettings())
            runOnUiThread {
                // The activity may be gone by the time the load returns.
                if (isFinishing || isDestroyed) return@runOnUiThread
                settings = loaded
                // In private mode, the last saved player's name is not shown.
                player = if (settings.options.privateMode) "Local player"
                else PracticeRunStore(this).latest()?.first?.player ?: "Local player"
                menu()
            }
        }
    }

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

    override fun onPause() {
        // Timed checkpoints stop first, and the session is paused before the final checkpoint, so
        // the paused state is what gets saved.
        handler.removeCallbacks(checkpoints)
        puzzle?.pauseForBackground()
        if (session != null && !done && !paused) togglePause()
        checkpoint()
        super.onPause()
    }

    override fun onDestroy() {
        // Removing posted callbacks keeps them from firing after destruction.
        puzzle?.dispose(); handler.removeCallbacks(tick); handler.removeCallbacks(checkpoints)
        surface?.cancelAll(); super.onDestroy()
    }
    /**
     * The result is truncated. At density 2.625, dp(18) is 47.25, which becomes 47.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * Only the lobby follows night mode. Other screens always use the light palette.
     */
    private val lobbyDark: Boolean
        get() =
            screen == "lobby" &&
                resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
    private val ink: Int get() = if (lobbyDark) Color.rgb(230, 239, 255)
    else if (screen == "lobby") Color.rgb(0, 50, 120) else Color.rgb(23, 44, 64)
    private val accent: Int get() = if (screen == "lobby") Color.rgb(23, 101, 209) else Color.rgb(40, 90, 197)
    private val muted: Int get() = if (lobbyDark) Color.rgb(180, 201, 226) else if (screen == "lobby")
        Color.rgb(65, 90, 122) else Color.rgb(83, 103, 123)
    private val canvasColor: Int get() = if (lobbyDark) Color.rgb(16, 28, 46) else if (screen == "lobby")
        Color.rgb(245, 247, 251) else Color.rgb(247, 249, 252)
    private val paleBlue: Int get() = if (lobbyDark) Color.rgb(32, 53, 82) else if (screen == "lobby")
        Color.rgb(230, 240, 255) else Color.rgb(234, 241, 255)
    private fun card(
        color: Int = if (lobbyDark) Color.rgb(26, 43, 65) else Color.WHITE,
        border: Boolean = true,
    ) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(18).toFloat()
        // At density 0.75, dp(1) is 0, so the width is clamped to 1 to keep the border visible.
        if (border) setStroke(dp(1).coerceAtLeast(1), Color.rgb(221, 229, 239))
    }

}
