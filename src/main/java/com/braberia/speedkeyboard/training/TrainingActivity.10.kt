package com.braberia.speedkeyboard.training

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.PracticeRecord
import com.braberia.speedkeyboard.core.training.PracticeProgression
import com.braberia.speedkeyboard.core.training.TrainingMode
import java.util.Locale

class TrainingActivity : Activity() {
    private var feedback: TextView? = null
    private var lastRecord: PracticeRecord? = null
    private var navigationEpoch = 0L
    private var targetedTarget: String? = null
    private var settings = AppSettings()
    private var screen = "lobby"
    private val saveRevisions = mutableMapOf<Pair<String, String>, Long>()
    private val savedCache = mutableMapOf<Pair<String, String>, Pair<PracticeRunStore.Key, PracticeRunStore.SavedRun>?>()
    private var mode = TrainingMode.LETTER_DROP
    private var level = 1
    private var player = "Local player"

    private fun saveCompletedRecord(
        record: PracticeRecord,
        key: PracticeRunStore.Key?,
        generation: Long,
    ) {
        val cacheKey = key?.let { it.player to it.game }
        val revision = cacheKey?.let { saveRevisions[it] }
        Thread {
            val store = PracticeRunStore(this)
            var recorded = false
            var cleared = false
            // Writes only while the save generation is still current; a failure counts as current.
            val committed =
                runCatching {
                    PracticeRunStore.runIfCurrent(generation) {
                        PracticeRecords(this).add(record)
                        recorded = true
                        // With no key there is no unfinished copy, so it counts as cleared.
                        cleared = key == null || store.clear(key)
                    }
                }
                    .getOrDefault(true)
            // Reads after the write, off the UI thread, so the cache reflects whatever the store
            // now holds for this player and game.
            val saved = key?.let { store.latest(it.player, it.game) }

            runOnUiThread {
                // Cache the fresh read only if no newer save generation or revision for this
                // player and game arrived in the meantime. Otherwise a slower thread could
                // overwrite a newer cached entry with stale data.
                if (cacheKey != null && generation == PracticeRunStore.generation() && saveRevisions[cacheKey] == revision) {
                    savedCache[cacheKey] = saved
                }
                // The dialog appears only when a write was attempted and something failed, and
                // only while this record's result screen is still showing. A fully saved and
                // cleared run needs no prompt.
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
                                !recorded -> "Your completed result could not be saved. The previous unfinished save is kept. Check device storage and retry."
                                else -> "The unfinished copy could not be removed. Retry to clean it up."
                            },
                        ),
                    )
                    .setPositiveButton(frLabel(this, "Retry")) { _, _ -> saveCompletedRecord(record, key, generation) }
                    .setNegativeButton(frLabel(this, "Close"), null)
                    .show()
            }
        }.start()
    }

    private fun results(record: PracticeRecord) {
        screen = "result"
        base("Session result")
        label(
            record.mode.replace('_', ' ') +
                " · Level " + record.level +
                " · " + record.player,
        )
        val promotion = PracticeProgression.evaluate(record)
        // The buttons below compare against this epoch, so a click that lands after navigating
        // away is ignored.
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
                    // A result that did not pass never offers Continue, even if this handler fires
                    // late.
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
                level = record.level
                startRun()
            }).apply {
                tag = "practice-result-retry"
                contentDescription =
                    "Try again. Score at least ${promotion.required} out of 100 to pass level ${record.level}."
            }
        }
        // Formats with the device locale, so the decimal separator follows the user's language.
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
        // After passing the final level, the primary button already leads to other games, so it is
        // not repeated here.
        if (promotion.nextLevel != null || !promotion.passed) {
            button("Play other games") { menu() }
        }
        button("Local records") { history() }
        if (record.weakCharacters.isNotEmpty()) {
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

    private fun deletePlayerRecords() {
        PracticeRecords(this).deletePlayer(player)
        // The last record is dropped only if it belonged to the deleted player, so their result is
        // not shown again.
        if (lastRecord?.player == player) {
            lastRecord = null
        }
        history()
    }

    companion object
}
