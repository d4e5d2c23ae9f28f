/*
 * Drives the dictation panel under Robolectric, with an OfflineSpeechController whose render
 * callback feeds the panel and buttons that appear only after the main looper runs. The view
 * helpers search the tree for a visible button by label or for any text. The await helpers
 * alternate idling the looper with short sleeps until the wanted view shows up. The tests check
 * three outcomes: a missing voice pack leads to the downloads screen, a mic gesture without
 * permission opens the permission screen, and an installed pack whose engine cannot load ends in
 * an unavailable message.
 */
package com.braberia.speedkeyboard.speech

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import com.braberia.speedkeyboard.packs.PackDownloadsActivity
import android.widget.TextView
import com.braberia.speedkeyboard.packs.PackPhase
import com.braberia.speedkeyboard.packs.VoicePackManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DictationPanelTest {
    /**
     * Permissions, system features and started activities are set on this application and read
     * back from it through shadowOf(app).
     */
    private val app = RuntimeEnvironment.getApplication()

    // The pack manager is one per process; each test's app gets its own.
    @Before @After
    fun forgetManager() = VoicePackManager::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }

    /**
     * Depth-first search in child order: a Button matches only when its text equals the label
     * exactly and it is VISIBLE, so a hidden button with the same label is skipped and the first
     * visible match wins.
     */
    private fun View.button(label: String): Button? = when (this) {
        is Button -> takeIf { text == label && visibility == View.VISIBLE }
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).button(label) }
        else -> null
    }

    /**
     * Collects the text of every TextView in the subtree in child order; Button extends TextView,
     * so button labels are included.
     */
    private fun View.texts(): List<String> = when (this) {
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        is TextView -> listOf(text.toString())
        else -> emptyList()
    }

    /**
     * Tries up to 200 times. Each round idles the main looper so posted renders run, then sleeps
     * 25 ms so work off the main thread can advance, which is about five seconds in all before
     * failing with "No <what>". The return inside repeat leaves await itself, which Kotlin allows
     * because repeat is inline.
     */
    private fun <T> View.await(what: String, find: View.() -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            find()?.let { return it }
            Thread.sleep(25)
        }
        error("No $what")
    }

    private fun View.await(label: String): Button = await("$label button") { button(label) }

    /**
     * Matches by prefix, so "Listening" also finds a status line that goes on after that word.
     */
    private fun View.awaitText(start: String) = await(start) { texts().firstOrNull { it.startsWith(start) } }

    @Test
    fun recordingWithoutTheVoicePackOffersItsDownload() {
        // With the permission granted and a microphone reported, the voice pack is the only thing
        // this test leaves missing.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        // panel is lateinit because the controller's render lambda must name it before it is
        // built; the lambda reads panel only when invoked.
        lateinit var panel: DictationPanel
        val controller = OfflineSpeechController(app, { true }, { panel.render(it) }, { _, _ -> })
        panel = DictationPanel(app, controller, { 1L })
        panel.await("Record").performClick()
        panel.await("Download voice pack").performClick()
        // nextStartedActivity pops the oldest intent the shadow recorded, which here is the one
        // started by the download click.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PackDownloadsActivity::class.java.name, started.component?.className)
        assertEquals("en-US", started.getStringExtra(PackDownloadsActivity.EXTRA_LANGUAGE))
    }

    @Test
    fun micGestureWithoutPermissionOpensThePermissionScreen() {
        // RECORD_AUDIO is not granted here, only the microphone feature is set.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        val controller = OfflineSpeechController(app, { true }, {}, { _, _ -> })
        DictationPanel(app, controller, { 1L }).startFromMicrophoneGesture()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MicrophonePermissionActivity::class.java.name, started.component?.className)
        // setup() runs the recorded intent through the activity lifecycle, and the shadow's last
        // permission request must ask for RECORD_AUDIO alone.
        val screen = org.robolectric.Robolectric.buildActivity(MicrophonePermissionActivity::class.java, started).setup().get()
        assertEquals(
            listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(screen).lastRequestedPermission.requestedPermissions.toList(),
        )
    }

    @Test
    fun recognitionWithTheInstalledPackStopsAtTheModelLoadWhenTheEngineIsUnavailable() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        // The installed pack is put in place after the manager's start-up check, whose directory fsync Robolectric can't do.
        val manager = VoicePackManager.get(app)
        // Polls in 10 ms steps until the en-US pack leaves VERIFYING, and writes the files below
        // only after that.
        while (manager.state("en-US").phase == PackPhase.VERIFYING) Thread.sleep(10)
        // Fills the pack directory with a .complete marker naming the archive and two short text
        // files under am and conf, so the files are present but hold no real model data.
        val pack = File(app.noBackupFilesDir, "speech-models/vosk-model-small-en-us-0.15")
        mapOf(".complete" to "vosk-model-small-en-us-0.15.zip", "am/final.mdl" to "model", "conf/model.conf" to "conf").forEach { (name, text) ->
            File(pack, name).apply { parentFile!!.mkdirs() }.writeText(text)
        }
        // Without JNA's native support (as on a device without Vosk's library) the model's load fails, and no native
        // library is loaded.
        System.setProperty("jna.nounpack", "true")
        // The finally block clears jna.nounpack even when an assertion fails, so later tests in
        // the same JVM do not inherit it.
        try {
            lateinit var panel: DictationPanel
            val controller = OfflineSpeechController(app, { true }, { panel.render(it) }, { _, _ -> })
            panel = DictationPanel(app, controller, { 1L })
            panel.await("Record").performClick()
            // Waiting for the Listening text before pressing Stop makes the test act on a
            // recording that has started.
            panel.awaitText("Listening")
            panel.await("Stop").performClick()
            panel.awaitText("The speech engine is unavailable")
            // JNA sets jna.loaded once its native library loads, so the property being unset shows
            // the failure came without that load.
            assertNull(System.getProperty("jna.loaded"))
        } finally {
            System.clearProperty("jna.nounpack")
        }
    }
}
