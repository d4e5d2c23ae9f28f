/*
 * Robolectric tests that start each arcade game from its lobby card and play it through the
 * practice driver helpers. One test sends the shown target letter as a hardware key event eight
 * times. It then checks the result screen, the level list and the single record SettingsStore
 * saved. The other test scores once on the on-screen keyboard and exits through the help dialog,
 * then builds a second activity from the same intent to find the round restored, paused, with its
 * score.
 */
package com.braberia.speedkeyboard.training

import android.content.Intent
import android.view.KeyEvent
import android.widget.TextView
import com.braberia.speedkeyboard.settings.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ArcadeActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The arcade game as its lobby card opens it. */
    private fun open(game: String): Pair<Intent, ArcadeActivity> {
        val games = Robolectric.buildActivity(TrainingActivity::class.java).setup().get()
        await { games.tagged("arcade-card-$game") }.performClick()
        val intent = started(games)
        return intent to Robolectric.buildActivity(ArcadeActivity::class.java, intent).setup().get()
    }

    /**
     * The letter to type is read from the playfield's content description: it is the first
     * character after ". Type ", so a description ending ". Type q" gives "q". await idles until a
     * shown playfield has a description.
     */
    private fun target(arcade: ArcadeActivity) =
        await { arcade.window.decorView.all().filterIsInstance<ArcadePlayfield>().firstOrNull()?.contentDescription?.toString() }
            .substringAfter(". Type ").take(1)

    @Test
    fun balloonDropTypedOnAHardwareKeyboardSavesItsResultAndItsHomeOffersLevelTwo() {
        val (_, arcade) = open("BALLOON_DROP")
        repeat(8) {
            val letter = target(arcade)
            // KEYCODE_ names are upper case, so the letter is upper-cased to find the code, and
            // its case is sent in the shift meta state instead.
            val code = KeyEvent.keyCodeFromString("KEYCODE_" + letter.uppercase())
            arcade.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, if (letter[0].isUpperCase()) KeyEvent.META_SHIFT_ON else 0))
            idle()
        }
        assertTrue(arcade.shows("Level 1 complete!") && arcade.shows("80 points"))
        arcade.click("‹ Game levels")
        assertTrue(arcade.shows("Level 2 of 10") && arcade.view("Play") != null)
        val record = SettingsStore(app).load().practiceRecords.single()
        assertEquals(listOf("BALLOON_DROP", 1, 8, 1), listOf(record.mode, record.level, record.caught, record.unlockedLevelAtStart))
    }

    @Test
    fun hookJumpRoundIsSavedOnExitAndResumedPausedFromTheLobbyCard() {
        val (intent, arcade) = open("HOOK_JUMP")
        arcade.keyboard().type(target(arcade))
        assertTrue(arcade.shows("10 pts"))
        arcade.tagged("game-help")!!.performClick()
        ShadowDialog.getLatestDialog().window!!.decorView.all().filterIsInstance<TextView>().first { it.text == "Exit to games" }.performClick()
        until { arcade.isFinishing }
        assertEquals(10, (PracticeRunStore(app).latest("Local player", "HOOK_JUMP")!!.second as PracticeRunStore.SavedRun.Arcade).snapshot.score)

        val resumed = Robolectric.buildActivity(ArcadeActivity::class.java, intent).setup().get()
        await { resumed.view("Resume") }
        assertTrue(resumed.shows("Paused. Resume when ready.") && resumed.shows("10 pts"))
        resumed.click("Resume")
        assertTrue(resumed.shows("Type the letter to jump."))
    }
}
