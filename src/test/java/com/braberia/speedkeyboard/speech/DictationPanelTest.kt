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
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DictationPanelTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun View.button(label: String): Button? = when (this) {
        is Button -> takeIf { text == label && visibility == View.VISIBLE }
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).button(label) }
        else -> null
    }

    private fun View.await(label: String): Button {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            button(label)?.let { return it }
            Thread.sleep(25)
        }
        error("No $label button")
    }

    @Test
    fun recordingWithoutTheVoicePackOffersItsDownload() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        lateinit var panel: DictationPanel
        val controller = OfflineSpeechController(app, { true }, { panel.render(it) }, { _, _ -> })
        panel = DictationPanel(app, controller, { 1L })
        panel.await("Record").performClick()
        panel.await("Download voice pack").performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PackDownloadsActivity::class.java.name, started.component?.className)
        assertEquals("en-US", started.getStringExtra(PackDownloadsActivity.EXTRA_LANGUAGE))
    }

    @Test
    fun micGestureWithoutPermissionOpensThePermissionScreen() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true)
        val controller = OfflineSpeechController(app, { true }, {}, { _, _ -> })
        DictationPanel(app, controller, { 1L }).startFromMicrophoneGesture()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MicrophonePermissionActivity::class.java.name, started.component?.className)
        val screen = org.robolectric.Robolectric.buildActivity(MicrophonePermissionActivity::class.java, started).setup().get()
        assertEquals(
            listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(screen).lastRequestedPermission.requestedPermissions.toList(),
        )
    }
}
