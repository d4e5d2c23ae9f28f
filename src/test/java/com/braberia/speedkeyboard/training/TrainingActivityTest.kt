/*
 * Robolectric tests for the games lobby. They cover a Letter Drop run that is paused, saved on
 * back, finished, recorded, exported as a JPEG card and reset; the progress screen's list, JSON
 * export and deletion of a player's records; the path from how-to-play into the gesture tutorial;
 * and the rounds the two puzzle games keep. Runs are checked in PracticeRunStore and records in
 * PracticeRecords. File exports are answered by standing in for the system document picker.
 */
package com.braberia.speedkeyboard.training

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.braberia.speedkeyboard.core.config.PracticeRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.json.JSONArray
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class TrainingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each access builds a new store over the app's saved runs.
     */
    private val store get() = PracticeRunStore(app)

    /** The games lobby as the keyboard's GAMES command opens it. */
    private fun lobby(): TrainingActivity {
        val games = Robolectric.buildActivity(
            TrainingActivity::class.java,
            Intent(app, TrainingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        ).setup().get()
        await { games.tagged("game-card-0") }
        return games
    }

    /**
     * Each catch reads the target from the first DropCanvas at that moment, so every type call
     * answers the letter currently falling.
     */
    private fun catchLetters(games: TrainingActivity, count: Int) = repeat(count) {
        games.keyboard().type(games.window.decorView.all().filterIsInstance<DropCanvas>().first().target)
    }

    /** Answers a document picker the activity opened with [uri], as the system would. */
    private fun pick(activity: Activity, uri: Uri): ByteArrayOutputStream {
        val out = ByteArrayOutputStream()
        // The stream is registered before the result is delivered, so whatever the activity writes
        // to uri lands in out.
        shadowOf(app.contentResolver).registerOutputStream(uri, out)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // This replies RESULT_OK, with uri as the data, to the very intent the activity asked
        // with, as a picker would after the user chose a place.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        return out
    }

    @Test
    fun lobbyRunIsCheckpointedPausedResumedAndItsResultUnlocksTheNextLevel() {
        val games = fromLauncher("home-games", TrainingActivity::class.java)
        await { games.tagged("game-card-5") }
        (0..5).forEach { assertTrue(games.tagged("game-card-$it") != null) }
        assertTrue(games.tagged("arcade-card-BALLOON_DROP") != null && games.tagged("arcade-card-HOOK_JUMP") != null)
        assertTrue(games.shows("Word Scramble") && games.shows("Memory Trail") && games.shows("Learn Speed · Guided lessons"))

        games.tagged("game-card-0")!!.performClick()
        catchLetters(games, 2)
        games.click("Pause")
        // This letter is typed while paused and must not count: the two caught before pausing stay
        // at 2 / 20.
        catchLetters(games, 1)
        assertTrue(games.shows("2 / 20 caught"))
        games.click("Resume")
        catchLetters(games, 1)
        games.onBackPressed()
        // Back saves the run: 2 caught before the pause plus 1 after resuming gives 3 of 20,
        // stored as a typed run for the local player.
        until { games.shows("Saved run · 3 / 20") }
        assertEquals(3, (store.latest("Local player", "LETTER_DROP")!!.second as PracticeRunStore.SavedRun.Typed).completed)

        games.tagged("game-card-0")!!.performClick()
        // The card resumes from the saved 3, so 17 more catches reach the 20 the record reports.
        catchLetters(games, 17)
        assertTrue(games.shows("Passed") && games.view("Continue to level 2") != null)
        val record = await { PracticeRecords(app).all().singleOrNull() }
        assertEquals(listOf("LETTER_DROP", 1, 20), listOf(record.mode, record.level, record.caught))
        // Once the run has passed, its saved run is removed, so the card no longer resumes it.
        until { store.latest("Local player", "LETTER_DROP") == null }

        games.click("Save/share result JPG")
        val card = pick(games, Uri.parse("content://test/speed-practice-result.jpg"))
        await { shadowOf(games).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER } }
        // FF D8 is the JPEG start-of-image marker. Masking with 0xFF turns the signed bytes -1 and
        // -40 into 255 and 216.
        assertEquals(listOf(0xFF, 0xD8), card.toByteArray().take(2).map { it.toInt() and 0xFF })

        games.onBackPressed()
        assertTrue(games.shows("Catch 20 letters.") && games.view("Start") != null && games.view("My progress") != null)
    }

    @Test
    fun progressListsRecordsExportsThemAndDeletesThePlayersRecords() {
        PracticeRecords(app).add(PracticeRecord("r1", System.currentTimeMillis(), "Local player", "TIME_TRIAL", 1, "Default", "en", false, 12, 0, 0, 6_000, false, 0, 0))
        val games = lobby()
        games.click("Progress")
        assertTrue(games.shows("Local player · 1 saved runs") && games.shows("Best 24.0 WPM"))

        games.click("Export records JSON")
        val json = pick(games, Uri.parse("content://test/records.json"))
        // The export is not assumed to be written when the picker answers, so the stream is polled
        // until it holds bytes.
        await { json.size().takeIf { it > 0 } }
        assertEquals("r1", JSONArray(json.toString()).getJSONObject(0).getString("id"))

        games.click("Delete this player's records")
        confirm()
        assertTrue(PracticeRecords(app).all().isEmpty() && games.shows("Local player · 0 saved runs"))
    }

    @Test
    fun howToPlayLeadsToGestureDemonstrationsWithATryItKeyboard() {
        val games = lobby()
        games.click("How to play")
        assertTrue(games.shows("Pause at any time."))
        games.click("Gesture demonstrations")
        // The tutorial runs in its own activity, built from the intent that the lobby fired.
        val tutorial = Robolectric.buildActivity(GestureTutorialActivity::class.java, started(games)).setup().get()
        tutorial.click("Key 1: all taps, directions, returns and circles")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idle()
        assertTrue(tutorial.window.decorView.all().any { it is DemoView })
        tutorial.click("Pause / resume animation")
        tutorial.keyboard().type("hi")
        assertTrue(tutorial.view("hi") != null)
        tutorial.click("‹ All demonstrations")
        tutorial.click("Zoom: long gestures and large circles")
        tutorial.click("Space: left → right")
        assertTrue(tutorial.window.decorView.all().any { it is DemoView })
    }

    @Test
    fun puzzleGamesKeepTheirRoundsInTheLobby() {
        val games = lobby()
        games.tagged("game-card-4")!!.performClick()
        val scramble = await { (store.latest("Local player", "WORD_SCRAMBLE")?.second as? PracticeRunStore.SavedRun.Puzzle)?.snapshot?.scramble }
        val used = mutableSetOf<Int>()
        scramble.word.text.forEach { letter ->
            val index = scramble.tiles.indices.first { it !in used && scramble.tiles[it] == letter.toString() }
            used += index
            games.window.decorView.all().first { it.isShown && it.contentDescription == "Letter $letter, tile ${index + 1}" }.performClick()
        }
        assertTrue(games.shows("Correct!"))
        games.click("Next word")
        games.onBackPressed()
        until { games.shows("Saved run · Round 2") }

        games.tagged("game-card-5")!!.performClick()
        games.click("Ready — hide trail")
        // The test polls the saved snapshot until its phase is RECALL, after the trail was hidden,
        // then taps the numbers in the saved order.
        val memory = await { (store.latest("Local player", "MEMORY_TRAIL")?.second as? PracticeRunStore.SavedRun.Puzzle)?.snapshot?.memory?.takeIf { it.phase.name == "RECALL" } }
        memory.sequence.forEach { number ->
            games.window.decorView.all().first { it.isShown && it.contentDescription == "Recall number $number" }.performClick()
        }
        assertTrue(games.shows("Trail complete!"))
    }
}
