/*
 * Checks that usage events are written to usage-v1.json only after the user opts in from Settings,
 * and that they are wiped when the user opts out. Each round opens the upgrade page from a gated
 * feature, waits on the analytics worker, and then reads the JSON state from disk. The singleton
 * is reset before each test so every test starts from a new instance.
 */
package com.braberia.speedkeyboard.analytics

import android.app.Activity
import android.view.View
import com.braberia.speedkeyboard.preview.CustomerAccess
import com.braberia.speedkeyboard.preview.PreviewAccountActivity
import com.braberia.speedkeyboard.settings.SettingsActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.ThreadPoolExecutor

@RunWith(RobolectricTestRunner::class)
class UsageAnalyticsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val file = File(app.noBackupFilesDir, "usage-v1.json")

    @Before
    fun forgetTheInstanceOfAnEarlierTest() {
        // Clears the static instance field by reflection; otherwise a UsageAnalytics built by an
        // earlier test in the same JVM would carry over.
        UsageAnalytics::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun state() = JSONObject(file.readText())

    /**
     * Collects the event names from every entry in days, in array order.
     */
    private fun recordedEvents(): List<String> {
        val days = state().getJSONArray("days")
        return (0 until days.length()).flatMap { day -> days.getJSONObject(day).getJSONArray("events").let { e -> (0 until e.length()).map(e::getString) } }
    }

    /** A gated feature opens the upgrade page, which records PLANS_VIEWED on the usage worker. */
    private fun openUpgradeFromGatedFeature() {
        val feature = Robolectric.buildActivity(Activity::class.java).setup().get()
        // require returns false for a feature the user lacks, and it starts the upgrade activity
        // from the activity it is given.
        assertFalse(CustomerAccess.require(feature, "ai_write"))
        val intent = shadowOf(feature).nextStartedActivity
        assertEquals(PreviewAccountActivity::class.java.name, intent.component!!.className)
        // Starting the upgrade activity with the captured intent is the step that records the
        // view.
        Robolectric.buildActivity(PreviewAccountActivity::class.java, intent).setup()
        val worker = UsageAnalytics::class.java.getDeclaredField("worker").apply { isAccessible = true }
        (worker.get(UsageAnalytics.get(app)) as ThreadPoolExecutor).submit {}.get()
    }

    /** Settings › Privacy › Share usage statistics. */
    private fun Activity.flipUsageSwitch() =
        window.decorView.findViewWithTag<View>("settings-toggle:Share usage statistics")!!.performClick()

    @Test
    fun usageFlagsAreKeptOnlyAfterOptInAndDeletedOnOptOut() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Opening the Privacy section first puts the usage switch in the window, where
        // flipUsageSwitch can find it.
        settings.window.decorView.findViewWithTag<View>("settings-action:Privacy")!!.performClick()
        openUpgradeFromGatedFeature()
        // Before opt-in, the file may be missing or may hold no events; either way the check
        // passes.
        assertFalse(file.exists() && recordedEvents().isNotEmpty())

        settings.flipUsageSwitch()
        openUpgradeFromGatedFeature()
        assertEquals(listOf("PLANS_VIEWED"), recordedEvents())

        // The second flip opts out: consent becomes false, every event is gone and one deletion
        // stays queued.
        settings.flipUsageSwitch()
        assertFalse(state().getBoolean("consent"))
        assertEquals(emptyList<String>(), recordedEvents())
        // The deletion request for the old installation stays queued here: the transport is off.
        assertEquals(1, state().getJSONArray("deletions").length())
    }
}
