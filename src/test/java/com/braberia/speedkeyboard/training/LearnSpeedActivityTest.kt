/*
 * Robolectric tests that walk Learn Speed screen by screen: the home list, a guided lesson with
 * hints and directions, the numbers drill, the tool tour with progress clearing, the reference and
 * its French switch, the free-typing field's editor options, a calculator shortcut and the
 * everyday skills screen. Each test opens the activity from a fresh intent and finds views by tag
 * or label through the practice driver helpers. Text is typed with the gestures the course
 * teaches, on the activity's own keyboard surface. Saved progress is read back from
 * LearnProgressStore under the default course's fingerprint.
 */
package com.braberia.speedkeyboard.training

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.training.GuidedCourse
import com.braberia.speedkeyboard.core.training.PracticeEditorPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LearnSpeedActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each read reloads the store and sees whatever the activity has written
     * since. Progress is looked up under the fingerprint of a course built from default
     * AppSettings.
     */
    private val progress get() = LearnProgressStore(app).read(GuidedCourse(AppSettings()).fingerprint)

    /** Learn Speed as the keyboard's LEARN_SPEED command opens it, with its home [row] tapped. */
    private fun open(row: String): LearnSpeedActivity {
        val learn = Robolectric.buildActivity(
            LearnSpeedActivity::class.java,
            Intent(app, LearnSpeedActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        ).setup().get()
        await { learn.tagged(row) }.performClick()
        return learn
    }

    /** Types the shown target of the current exercise, then checks it is accepted. */
    private fun solve(learn: LearnSpeedActivity) {
        learn.keyboard().type((learn.tagged("practice-example") as TextView).text.toString())
        assertTrue(learn.shows("Nice work!"))
    }

    @Test
    fun homeFromTheLauncherListsLessonsToolsAndGames() {
        val learn = fromLauncher("home-learn", LearnSpeedActivity::class.java)
        // await idles until the ninth lesson row, index 8, is shown. The tool and game rows are
        // then checked without waiting.
        await { learn.tagged("learn-lesson:8") }
        listOf("learn-free-typing", "learn-progress", "learn-optional", "learn-shortcuts", "learn-reference").forEach {
            assertTrue(it, learn.tagged(it) != null)
        }
        learn.tagged("learn-games")!!.performClick()
        // The games tile only fires an intent; started() reads that intent off the shadow, and
        // TrainingActivity is never launched here.
        assertEquals(TrainingActivity::class.java.name, started(learn).component!!.className)
    }

    @Test
    fun guidedLessonGoesFromDemoThroughThreeExercisesWithHintsToItsSavedCompletion() {
        val learn = open("learn-lesson:0")
        assertTrue(learn.window.decorView.all().any { it is LearnGestureView })
        learn.click("Try it myself")
        assertTrue(learn.shows("Tap "))
        solve(learn)
        learn.click("Continue")
        learn.click("Hint")
        assertTrue(learn.shows("Tap "))
        learn.click("Directions")
        // Item 0 of the directions list opens a dialog with its own LearnGestureView, and idle
        // lets that dialog appear before the next check.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        idle()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView.all().any { it is LearnGestureView })
        solve(learn)
        learn.click("Continue")
        solve(learn)
        learn.click("Finish lesson")
        assertTrue(learn.shows("Lesson complete"))
        // Progress is polled because the write is not assumed to be finished when the completion
        // screen shows. After the three exercises, one completed lesson at stage 4 is expected.
        await { progress.takeIf { it.completed == 1 && it.stage == 4 } }
    }

    @Test
    fun numbersLessonStartsWithTheNumbersLettersSwitchDrill() {
        val learn = open("learn-lesson:3")
        val course = GuidedCourse(AppSettings())
        assertTrue(!learn.view("Continue")!!.isEnabled)
        // routeFor gives the NUMERIC command's key and gesture for the layer named by the flag. It
        // is asked for the letters layer (false) and then the numbers layer (true), so the switch
        // is made to numbers and back.
        listOf(false, true).forEach { numeric -> course.routeFor(Command.NUMERIC, numeric)!!.let { learn.keyboard().perform(it.key, it.gesture) } }
        assertTrue(learn.shows("You switched both ways."))
        learn.click("Continue")
        assertTrue(learn.shows("Numbers and punctuation"))
    }

    @Test
    fun toolTourWalksEveryCommandThenProgressCanBeCleared() {
        val learn = open("learn-lesson:6")
        learn.click("Start lesson")
        // The test pages on until Finish appears. Each page must show either the keyboard or the
        // command's result, so a page with neither fails the loop.
        while (learn.view("Finish lesson") == null) {
            assertTrue(learn.tagged("tour-keyboard") != null || learn.tagged("tour-result") != null)
            learn.click("Continue")
        }
        learn.click("Finish lesson")
        assertTrue(learn.shows("✓ Completed"))
        // Finishing lesson 6 alone stores 64, while finishing lesson 0 alone stored 1 in the
        // guided-lesson test. So completed records which lessons are done, not how many, and the
        // progress screen below still reads 1 of 9.
        await { progress.takeIf { it.completed == 64 } }

        learn.onBackPressed()
        learn.tagged("learn-progress")!!.performClick()
        assertTrue(learn.shows("1 of 9 lessons complete"))
        learn.tagged("progress-clear")!!.performClick()
        confirm()
        await { learn.tagged("learn-lesson-list") }
        assertEquals(LearnProgressStore.Progress(), progress)
    }

    @Test
    fun referenceOpensTopicsAndSwitchesToFrench() {
        val learn = open("learn-reference")
        // The test takes the first topic row. The part of its tag after the colon names the body
        // tag, which must be absent until the row is tapped.
        val topic = learn.window.decorView.all().first { (it.tag as? String)?.startsWith("reference-topic:") == true }
        val body = "reference-body:" + (topic.tag as String).substringAfter(':')
        assertTrue(learn.tagged(body) == null)
        topic.performClick()
        assertTrue(learn.tagged(body) != null)
        learn.tagged("reference-language")!!.performClick()
        assertTrue(learn.shows("Raccourcis et plus"))
    }

    @Test
    fun freeTypingFieldIsOneTheKeyboardTreatsAsDisposable() {
        val learn = open("learn-free-typing")
        val editor = learn.tagged("free-practice-input") as EditText
        // As InputMethodManager starts input: the view fills in its options, the framework its package and id.
        val info = EditorInfo().apply { packageName = app.packageName; fieldId = editor.id }
        // This lets the field write its own imeOptions and privateImeOptions into info, which
        // PracticeEditorPolicy then judges together with the package and field id.
        editor.onCreateInputConnection(info)
        val noLearning = info.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0
        assertTrue(PracticeEditorPolicy.matches(app.packageName, info.packageName, info.fieldId, info.privateImeOptions, noLearning))
        editor.setText("temporary")
        learn.onBackPressed()
        assertEquals("", editor.text.toString())
    }

    @Test
    fun toolShortcutPracticeOpensTheCalculatorInsideTheLessonAndPreviewsItsResult() {
        val learn = open("learn-shortcuts")
        learn.tagged("shortcut:CALCULATOR")!!.performClick()
        val keyboard = learn.keyboard()
        // The calculator is opened with the gesture the keyboard cues as practiceCue. Its keys are
        // then found by content description, each awaited until shown.
        keyboard.practiceCue!!.let { keyboard.perform(it.key, it.gesture) }
        listOf("2", "Add", "3", "Calculate result").forEach { key ->
            await { learn.window.decorView.all().firstOrNull { it.isShown && it.contentDescription == key } }.performClick()
        }
        learn.click("Insert")
        assertTrue(learn.shows("Preview: 5"))
    }

    @Test
    fun everydaySkillsPracticeAccentsAndTypedMessages() {
        val learn = open("learn-optional")
        // The optional lessons run in their own activity, built from the intent that the learn
        // screen fired.
        val skills = Robolectric.buildActivity(OptionalLessonsActivity::class.java, started(learn)).setup().get()
        skills.click("Accents")
        skills.click("é  Accents")
        ShadowDialog.getLatestDialog().window!!.decorView.findViewWithTag<View>("accents:letter:é").performClick()
        idle()
        assertTrue(skills.shows("That matches."))
        skills.click("‹ Optional lessons")
        skills.click("Everyday messages")
        skills.keyboard().type("c'est bon, oui?")
        assertTrue(skills.shows("That matches."))
        skills.click("Continue")
        assertTrue(skills.shows("ami@example.com"))
    }
}
