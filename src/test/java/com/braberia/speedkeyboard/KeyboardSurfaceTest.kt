/*
 * Runs KeyboardSurface under Robolectric at 1080 by 700 and collects every Action it emits into a
 * list. Synthetic touches land at the centre of a key's bounds. Hold and repeat timers are driven
 * by advancing the paused main looper's clock rather than by waiting. The tests cover a tap,
 * backspace repeat, two long presses, loading the key sounds and loading the bundled emoji
 * catalogue.
 */
package com.braberia.speedkeyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View.MeasureSpec
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.emoji.EmojiAssets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeyboardSurfaceTest {
    /**
     * JUnit creates a new instance for each test, so emitted and surface start fresh every time.
     */
    private val emitted = mutableListOf<Action>()
    private val surface = KeyboardSurface(RuntimeEnvironment.getApplication()) { emitted += it }.apply {
        applySettings(AppSettings())
        // Measuring and laying out first fills bounds with key rectangles; touch depends on it.
        measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(700, MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 700)
    }

    private fun touch(action: Int, key: Int) {
        // getValue throws if the key index has no bounds.
        val r = surface.bounds.getValue(key)
        val now = SystemClock.uptimeMillis()
        surface.onTouchEvent(MotionEvent.obtain(now, now, action, r.centerX(), r.centerY(), 0))
    }

    /**
     * idleFor moves the looper clock forward and runs every task that falls due in that time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun tapTypesTheKeyLetterAndTheKeyboardDraws() {
        touch(MotionEvent.ACTION_DOWN, 0)
        touch(MotionEvent.ACTION_UP, 0)
        idle(10)
        assertEquals(listOf(Action.Text("a")), emitted)
        // Passes as long as drawing completes without throwing.
        surface.draw(Canvas(Bitmap.createBitmap(1080, 700, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun holdingBackspaceRepeatsUntilRelease() {
        touch(MotionEvent.ACTION_DOWN, 11)
        // One second of holding should produce at least three backspaces. The later second checks
        // that no repeats arrive after release.
        idle(1000)
        touch(MotionEvent.ACTION_UP, 11)
        val count = emitted.size
        idle(1000)
        assertTrue(count >= 3)
        assertEquals(count, emitted.size)
        assertTrue(emitted.all { it == Action.Control(Command.BACKSPACE) })
    }

    @Test
    fun holdingMenuOpensTheInputMethodPickerAndHoldingKey10OpensThePhraseGrid() {
        touch(MotionEvent.ACTION_DOWN, 9)
        // After 600 ms on key 9, only the picker command should have been emitted.
        idle(600)
        assertEquals(listOf(Action.Control(Command.INPUT_METHOD_PICKER)), emitted)
        touch(MotionEvent.ACTION_UP, 9)
        touch(MotionEvent.ACTION_DOWN, 10)
        idle(600)
        assertEquals(0, surface.phrasePointer)
    }

    @Test
    fun soundFeedbackLoadsTheThreeKeySoundsFromTheApp() {
        val activity = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val settings = AppSettings()
        activity.setContentView(KeyboardSurface(activity) {}.apply { applySettings(settings.copy(options = settings.options.copy(sound = true))) })
        // get(null) reads a static field, so the sound map is shared by every surface in the
        // process.
        val ids = KeyboardSurface::class.java.getDeclaredField("soundIds").apply { isAccessible = true }.get(null) as Map<*, *>
        // Sounds load asynchronously. This polls up to 100 times with 20 ms sleeps, about two
        // seconds, until three are present.
        repeat(100) { if (ids.size < 3) { Thread.sleep(20); idle(10) } }
        assertEquals(setOf("click", "navigation", "return"), ids.keys)
    }

    @Test
    fun bundledEmojiCatalogLoads() {
        val catalog = EmojiAssets.load(RuntimeEnvironment.getApplication()).catalog
        assertEquals("😀", catalog.search("grinning face").first().sequence)
        // The same entry must give its French name through name("fr").
        assertEquals("visage rieur", catalog.find("😀")!!.name("fr"))
    }
}
