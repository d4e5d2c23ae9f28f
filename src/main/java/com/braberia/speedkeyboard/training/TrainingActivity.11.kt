package com.braberia.speedkeyboard.training

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.widget.LinearLayout
import android.widget.Toast
import com.braberia.speedkeyboard.core.config.PracticeRecord
import com.braberia.speedkeyboard.core.training.PracticeComparison
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService

class TrainingActivity : Activity() {
    private val worker: ExecutorService = practiceWorker
    private lateinit var column: LinearLayout

    private var screen = "lobby"
    private var historyFromLobby = false
    private var historyFromScreen = "home"
    private var historyKey: PracticeComparison.Key? = null
    private var player = "Local player"
    private var lastRecord: PracticeRecord? = null

    private fun history() {
        refreshPracticeGeneration()
        // Record where history was opened from only on entry, so re-rendering after a filter
        // change never overwrites the origin with "history".
        if (screen != "history") {
            historyFromLobby = screen == "lobby"
            historyFromScreen = screen
        }
        screen = "history"
        base("Your progress")
        // The in-memory last run is merged in case it is not yet among saved records; distinctBy
        // keeps the first copy, so a saved record with the same id wins.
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
        // A missing or stale filter falls back to the last group key; groupBy keeps encounter
        // order. With no runs the filter becomes null.
        if (historyKey !in keys) historyKey = keys.lastOrNull()
        if (keys.isNotEmpty()) {
            // Non-null here because the fallback above always picks a key when keys is non-empty.
            val current = historyKey!!
            button("Filter: ${current.label()}") {
                AlertDialog.Builder(this)
                    .setTitle(frLabel("Comparable practice group"))
                    .setSingleChoiceItems(keys.map { it.label() }.toTypedArray(), keys.indexOf(historyKey)) { dialog, position ->
                        historyKey = keys[position]
                        dialog.dismiss()
                        // Redraw with the new filter; the origin is kept because screen is already
                        // "history".
                        history()
                    }
                    .setNegativeButton(frLabel("Cancel"), null)
                    .show()
            }
        }
        // Oldest first, so takeLast below yields the newest runs.
        val selected = entries.filter { PracticeComparison.key(it) == historyKey }.sortedBy { it.at }
        if (selected.isEmpty()) {
            label("No completed runs yet. Choose a game to start your progress.", 16f)
        } else {
            val best = selected.maxOf { it.score.wpm }
            label(String.format(Locale.getDefault(), "Best %.1f WPM", best), 24f).setTextColor(getAccent())
            // The count matches the chart's takeLast(20) cap.
            label("Last ${selected.size.coerceAtMost(20)} comparable runs · WPM", 12f)
            column.addView(ProgressChart(this, selected.takeLast(20)), LinearLayout.LayoutParams(-1, dp(180)))
            // The list shows up to 30 runs, newest first.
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

    @Deprecated("Platform result API avoids an additional dependency")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns no Uri, so nothing is written.
        val uri = data?.data ?: return
        if (resultCode != Activity.RESULT_OK) return
        val bytes = when (requestCode) {
            // With no last run there is no card to render, and the result is ignored.
            CREATE_CARD -> lastRecord?.let { ResultCard.render(it) }
            CREATE_RECORDS -> PracticeRecords(this).export()
            else -> null
        } ?: return
        // The file is written off the main thread; UI feedback is posted back with runOnUiThread.
        worker.execute {
            try {
                // "wt" truncates any existing content at the destination
                contentResolver.openOutputStream(uri, "wt")?.use { it.write(bytes) }
                    ?: error("No destination")
                runOnUiThread {
                    if (requestCode == CREATE_CARD) {
                        startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).apply {
                                    type = "image/jpeg"
                                    putExtra(Intent.EXTRA_STREAM, uri)
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    // The Uri is also set as clip data so the read grant reaches
                                    // the app chosen in the chooser.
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

    companion object {
        private const val CREATE_CARD = 801
        private const val CREATE_RECORDS = 802
    }
}
