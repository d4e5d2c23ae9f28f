/*
 * Builds SetupActivity through its full setup lifecycle for each test and finds views by tag on
 * the decor view. Keyboard state is changed through Robolectric's InputMethodManager shadow and
 * through secure settings. Pause followed by resume then makes the screen show the new state.
 * click returns the class name of the activity started next, its action if it names no component,
 * or null if nothing started.
 */
package com.braberia.speedkeyboard

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.braberia.speedkeyboard.core.training.GuidedCourse
import com.braberia.speedkeyboard.settings.SettingsActivity
import com.braberia.speedkeyboard.settings.SettingsStore
import com.braberia.speedkeyboard.training.LearnProgressStore
import com.braberia.speedkeyboard.training.LearnSpeedActivity
import com.braberia.speedkeyboard.training.TrainingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    private val controller = Robolectric.buildActivity(SetupActivity::class.java).setup()
    private val activity = controller.get()

    /**
     * findViewWithTag returns null for an unknown tag, and the non-null return type makes that
     * fail here.
     */
    private fun view(tag: String): View = activity.window.decorView.findViewWithTag(tag)
    private fun click(tag: String): String? {
        view(tag).performClick()
        // nextStartedActivity removes the intent it returns, so each click sees only its own.
        return shadowOf(activity).nextStartedActivity?.let { it.component?.className ?: it.action }
    }

    @Test
    fun launcherFollowsTheKeyboardState() {
        // On a fresh start no input method is enabled, so the enable step shows and choosing is
        // disabled.
        assertEquals(View.VISIBLE, view("home-enable").visibility)
        assertEquals(false, view("home-choose").isEnabled)
        val imm = activity.getSystemService(InputMethodManager::class.java)
        // Registers this package's service as an enabled input method.
        shadowOf(imm).setEnabledInputMethodInfoList(listOf(InputMethodInfo(activity.packageName, SpeedInputMethodService::class.java.name, "Speed", null)))
        controller.pause().resume()
        assertEquals(View.GONE, view("home-enable").visibility)
        assertEquals(true, view("home-choose").isEnabled)
        assertEquals(View.GONE, view("home-ready-status").visibility)
        // Making this service the default shows the ready status and hides the setup card.
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "${activity.packageName}/.SpeedInputMethodService")
        controller.pause().resume()
        assertEquals(View.VISIBLE, view("home-ready-status").visibility)
        assertEquals(View.GONE, view("home-setup-card").visibility)
    }

    @Test
    fun launcherButtonsOpenTheirScreens() {
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, click("home-enable"))
        // Choosing the keyboard starts no activity, so click returns null.
        assertNull(click("home-choose"))
        assertEquals(SettingsActivity::class.java.name, click("home-settings"))
        assertEquals(SettingsActivity::class.java.name, click("home-header-settings"))
        assertEquals(LearnSpeedActivity::class.java.name, click("home-learn"))
        assertEquals(TrainingActivity::class.java.name, click("home-games"))
        view("home-about").performClick()
        assertEquals("about", shadowOf(activity).nextStartedActivity.getStringExtra("open_section"))
        view("home-free-tools").performClick()
        // Item 2 of the free-tools dialog should open settings at the macros section.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        assertEquals("macros", shadowOf(activity).nextStartedActivity.getStringExtra("open_section"))
        view("home-manage").performClick()
        // Item 0 of the manage dialog should open the system input method settings.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun progressBadgeShowsCompletedLessonsOrPrivateMode() {
        val settings = SettingsStore(activity).load()
        val store = LearnProgressStore(activity)
        // Progress is saved under the fingerprint of the course built from the current settings.
        // The mask 0b1011 has three bits set, and the badge is expected to read 3 of 9.
        store.save(GuidedCourse(settings).fingerprint, LearnProgressStore.Progress(completed = 0b1011), LearnProgressStore.generation())
        val badge = view("home-learning-status") as TextView
        fun resumed(): String {
            controller.pause().resume()
            // The badge fills in asynchronously. This idles the looper and sleeps 20 ms, up to 100
            // times, and returns an empty string if no text ever appears.
            repeat(100) { shadowOf(Looper.getMainLooper()).idle(); if (badge.text.isNotEmpty()) return badge.text.toString(); Thread.sleep(20) }
            return ""
        }
        assertEquals("3 / 9 complete", resumed())
        // With private mode on, the badge is expected to read "Private Mode" instead of a count.
        SettingsStore(activity).update { it.copy(options = it.options.copy(privateMode = true)) }
        assertEquals("Private Mode", resumed())
    }
}
