package com.braberia.speedkeyboard.packs

import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PackDownloadsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun <T> await(value: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(25)
        }
        error("timed out")
    }

    @Test
    fun downloadWaitsWhileTheNetworkIsNotValidated() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        val activity = Robolectric.buildActivity(PackDownloadsActivity::class.java, PackDownloadsActivity.intent(app, "en-US")).setup().get()
        val root = activity.window.decorView
        await { root.findViewWithTag<View>("settings-action:Download English voice") }.performClick()
        await { root.findViewWithTag<View>("settings-action:Resume download") }
        val manager = VoicePackManager.get(app)
        assertEquals(PackPhase.PAUSED, manager.state("en-US").phase)
        assertEquals(listOf("en-US", "fr-FR"), manager.states().map { it.pack.id })
    }
}
