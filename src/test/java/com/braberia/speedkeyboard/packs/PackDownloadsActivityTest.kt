/*
 * Checks the voice pack download screen against two network states set through the
 * ConnectivityManager shadow. When the capabilities lack validation, starting a download leaves
 * the English pack paused and offers a resume button. On a network with internet and validation,
 * the pack reaches the installed phase and its model folder gets a completion marker.
 * VoicePackManager keeps a static instance, so the instance is cleared around each test. A shadow
 * of Os lets the installer open and fsync a directory.
 */
package com.braberia.speedkeyboard.packs

import android.app.Application
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import android.net.NetworkCapabilities
import android.system.Os
import java.io.File
import java.io.FileDescriptor
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PackDownloadsActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    // The manager is one per process; each test's app gets its own.
    @Before @After
    fun forgetManager() = VoicePackManager::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }

    /**
     * Polls up to 200 times. Each try runs the ready main-looper tasks, then sleeps 25 ms so
     * worker threads can post results, which gives about 5 s of real time before the failure.
     */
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
        // An empty capabilities object marks the active network as neither internet-capable nor
        // validated.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        val activity = Robolectric.buildActivity(PackDownloadsActivity::class.java, PackDownloadsActivity.intent(app, "en-US")).setup().get()
        val root = activity.window.decorView
        await { root.findViewWithTag<View>("settings-action:Download English voice") }.performClick()
        // The resume button shows that the download stopped and is waiting, rather than ending in
        // an error.
        await { root.findViewWithTag<View>("settings-action:Resume download") }
        val manager = VoicePackManager.get(app)
        assertEquals(PackPhase.PAUSED, manager.state("en-US").phase)
        // The state list covers both packs in this order, even though the screen was opened for
        // en-US only.
        assertEquals(listOf("en-US", "fr-FR"), manager.states().map { it.pack.id })
    }

    /** Robolectric's Os opens files only; a device opens a directory too, so that the installer can fsync it. */
    @Implements(Os::class)
    class DirectorySyncOs {
        companion object {
            @JvmStatic @Implementation
            fun open(path: String, flags: Int, mode: Int): FileDescriptor = FileDescriptor().also { check(File(path).isDirectory) }

            @JvmStatic @Implementation
            fun fsync(fd: FileDescriptor) = Unit

            @JvmStatic @Implementation
            fun close(fd: FileDescriptor) = Unit
        }
    }

    @Test
    @Config(shadows = [DirectorySyncOs::class])
    fun downloadOnAValidatedNetworkInstallsThePack() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val validated = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        val activity = Robolectric.buildActivity(PackDownloadsActivity::class.java, PackDownloadsActivity.intent(app, "en-US")).setup().get()
        await { activity.window.decorView.findViewWithTag<View>("settings-action:Download English voice") }.performClick()
        val manager = VoicePackManager.get(app)
        // The install finishes asynchronously, so the phase is polled rather than asserted at
        // once.
        await { manager.state("en-US").takeIf { it.phase == PackPhase.INSTALLED } }
        // The check looks for the .complete marker inside the unpacked model folder under
        // noBackupFilesDir.
        assertTrue(File(app.noBackupFilesDir, "speech-models/vosk-model-small-en-us-0.15/.complete").isFile)
    }
}
