/*
 * Tests local crash diagnostics through the real screens. crash runs the app's startup so its
 * uncaught-exception handler is in place, then throws errors on worker threads. The first test
 * opens the diagnostics screen from the settings About section and checks that the report names
 * only the first exception's class, has no message text, includes the app version, and can be
 * cleared. The second saves a report directly, reads it on the recovery screen, and confirms that
 * reopening starts SetupActivity.
 */
package com.braberia.speedkeyboard.diagnostics

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.braberia.speedkeyboard.SetupActivity
import com.braberia.speedkeyboard.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DiagnosticsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Same search as a plain depth-first click, but it also idles the main looper so work posted
     * by the click runs before the next check.
     */
    private fun click(root: View, label: String) {
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == label -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(root)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The app's own uncaught handler records the first crash only, then hands it on. */
    private fun crash(vararg errors: Throwable) {
        // The runner's own handler is saved and restored in finally, so later tests are not
        // affected.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        try {
            // The recording handler is installed before app.onCreate, so the app's handler has it
            // as the next handler. The final assert expects every error to reach it, in order.
            Thread.setDefaultUncaughtExceptionHandler { _, error -> handedOn += error }
            app.onCreate()
            // Each thread is joined before the next one starts, so the crashes arrive one after
            // the other.
            errors.forEach { error -> Thread { throw error }.apply { start(); join() } }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
        assertEquals(errors.toList(), handedOn)
    }

    @Test
    fun firstCrashIsRecordedShownAndCleared() {
        // The message text and the second exception are both checked for absence in the report.
        crash(IllegalStateException("secret typed text"), UnsupportedOperationException())
        // The extra opens the About section, where the diagnostics action is found by its tag.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java).putExtra("open_section", "about")).setup().get()
        settings.window.decorView.findViewWithTag<View>("settings-action:Local diagnostics").performClick()
        // nextStartedActivity is the intent that the settings click started.
        val activity = Robolectric.buildActivity(DiagnosticsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val root = activity.window.decorView
        val detail = root.findViewWithTag<TextView>("diagnostics-detail:Latest sanitized crash")
        assertTrue(detail.text.contains("java.lang.IllegalStateException"))
        assertTrue(detail.text.contains("App: 1.0"))
        assertTrue(!detail.text.contains("UnsupportedOperationException") && !detail.text.contains("secret"))
        click(root, "Clear local crash record")
        // read() gives null once the record is cleared, and the screen shows its empty text.
        assertNull(LocalDiagnostics(app).read())
        assertTrue(activity.window.decorView.findViewWithTag<TextView>("diagnostics-detail:Latest sanitized crash").text.startsWith("No diagnostic report"))
    }

    @Test
    fun recoveryShowsTheReportAndReopensSetup() {
        // Saves a report directly, without going through the crash handler.
        LocalDiagnostics(app).record(IllegalArgumentException())
        val activity = Robolectric.buildActivity(RecoveryActivity::class.java).setup().get()
        val root = activity.window.decorView
        click(root, "Saved diagnostic report")
        // Collects the text of every TextView in the tree, depth first.
        fun texts(view: View): List<String> = when (view) {
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            is TextView -> listOf(view.text.toString())
            else -> emptyList()
        }
        assertTrue(texts(root).any { it.contains("java.lang.IllegalArgumentException") })
        click(root, "Reopen Speed Keyboard…")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(SetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
