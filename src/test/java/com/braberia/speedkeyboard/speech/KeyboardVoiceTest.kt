/*
 * Runs the real input method service against an EditText in a Robolectric activity. Reflection
 * sets the private InputMethodService fields that hold the current connection and editor info.
 * Without entitlement, dispatching VOICE must open the account page before any microphone source
 * is requested. A CloudVoiceInput built directly must record fed audio, upload it and insert the
 * transcript exactly once. The inline insertion function must replace the starting selection and
 * refuse once used or once the field has changed. Teardown resets the audio source and the voice
 * preferences, which outlive a single test.
 */
package com.braberia.speedkeyboard.speech

import android.Manifest
import android.app.Activity
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.braberia.speedkeyboard.SpeedInputMethodService
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.ai.AiModelChoice
import com.braberia.speedkeyboard.core.ai.AiProvider
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.InputOptions
import com.braberia.speedkeyboard.core.speech.VoiceEngine
import com.braberia.speedkeyboard.core.speech.VoicePreferenceSnapshot
import com.braberia.speedkeyboard.preview.PreviewAccountActivity
import com.braberia.speedkeyboard.settings.SettingsStore
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Voice from the keyboard: cloud voice behind its access gate, and the transcript's inline insertion into the field. */
@RunWith(RobolectricTestRunner::class)
class KeyboardVoiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: SpeedInputMethodService
    private lateinit var editor: EditText

    @Before
    fun setUp() {
        // Saving spokenPunctuation as true lets the inline test's "comma" and "full stop" become
        // "," and ".".
        SettingsStore(app).save(AppSettings(options = InputOptions(spokenPunctuation = true)))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        editor = EditText(activity).also { activity.setContentView(it); it.requestFocus() }
        service = Robolectric.buildService(SpeedInputMethodService::class.java).create().get()
        val info = EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT; packageName = activity.packageName }
        // getDeclaredField is called on InputMethodService because these fields are declared
        // there, not on the subclass. Setting them makes currentInputConnection return this
        // editor's connection and marks input as started.
        mapOf("mStartedInputConnection" to editor.onCreateInputConnection(info), "mInputEditorInfo" to info, "mInputStarted" to true).forEach { (name, value) ->
            InputMethodService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(service, value)
        }
        // Follows the framework's order: start input, create the input view, then start the input
        // view.
        service.onStartInput(info, false)
        service.onCreateInputView()
        service.onStartInputView(info, false)
    }

    @After
    fun tearDown() {
        // The shadow audio source is static and the preferences are kept in the app's files, so
        // both are reset for the next test.
        ShadowAudioRecord.clearSource()
        VoicePreferences(app).useOffline()
    }

    /**
     * Same polling as the panel helper, but up to 400 rounds of 25 ms (about ten seconds) before
     * failing with "Timed out".
     */
    private fun await(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        error("Timed out")
    }

    @Test
    fun cloudVoiceFromTheMicWithoutEntitlementOpensTheUpgradePageAndRecordsNothing() {
        // The assertion makes sure the model was accepted, so the gate and not a refused setting
        // is what stops recording.
        assertTrue(VoicePreferences(app).enableCloud(AiProvider.GROQ, "whisper-large-v3-turbo"))
        val microphoneOpened = AtomicBoolean()
        // The flag flips if the shadow ever asks for a source to record from, so it stays false
        // only if no microphone was opened.
        ShadowAudioRecord.setSourceProvider { microphoneOpened.set(true); object : ShadowAudioRecord.AudioRecordSource {} }
        service.dispatch(Action.Control(Command.VOICE))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PreviewAccountActivity::class.java.name, started.component?.className)
        assertEquals("ai_voice_to_text", started.getStringExtra("customer_feature"))
        assertFalse(microphoneOpened.get())
    }

    @Test
    fun cloudVoiceBehindTheGateUploadsTheRecordingThroughTheVoiceRouteAndInsertsTheTranscriptOnce() {
        // One second of microphone audio, then silence until Stop.
        val fed = AtomicInteger()
        // Each read writes at most what remains of 16,000 samples, alternating +3000 and -3000,
        // and adds the count to fed. After that, reads return 0, which gives the silence until
        // Stop. For example, a read of 4,096 when fed is 14,000 writes 2,000 and brings fed to
        // 16,000.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audio: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                val count = minOf(size, 16_000 - fed.get())
                for (i in 0 until count) audio[offset + i] = if (i % 2 == 0) 3000 else -3000
                return count.also { fed.addAndGet(it) }
            }
        })
        val voice = VoicePreferenceSnapshot(VoiceEngine.CLOUD, AiProvider.GROQ, "whisper-large-v3-turbo", audioMaxSeconds = 300)
        // The key lookup gives a key only for OpenAI, so Groq has none. The post lambda queues
        // callbacks on the main looper, which await idles.
        val client = VoiceAudioClient({ true }, { if (it == AiProvider.OPENAI) "openai-key-123".toCharArray() else null }, { URL(it).openConnection() as HttpsURLConnection }, { Handler(Looper.getMainLooper()).post(it) }, true)
        // inlineSpeech is taken while the field is empty; !! asserts that an insert function was
        // returned.
        val insert = service.inlineSpeech(service.currentInputConnection, { true })!!
        val phases = mutableListOf<LocalVoicePhase>()
        // The chosen Groq model has no key, so the route's backup transcribes.
        val route = com.braberia.speedkeyboard.core.ai.AiRoute(listOf(AiModelChoice(AiProvider.GROQ, "whisper-large-v3-turbo"), AiModelChoice(AiProvider.OPENAI, "gpt-4o-mini-transcribe")), true)
        // use closes the input when the block ends, and each reported phase is appended so
        // INSERTED can be counted.
        CloudVoiceInput(CloudVoiceRecorder(app), client, voice, 1L, { true }, insert, route) { phase, _ -> phases += phase }.use { input ->
            input.start(true)
            // Stop is pressed only after all 16,000 samples were read, so the upload holds the
            // full second.
            await { fed.get() == 16_000 }
            input.stop()
            await { phases.last() == LocalVoicePhase.INSERTED }
            // The second stop comes after insertion, and the idle then drains anything it posts
            // before the assertions run.
            input.stop()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Unlike the client test's lowercase reply, the inserted transcript begins with a capital
        // letter.
        assertEquals("Spoken audio of 1.0 seconds", editor.text.toString())
        assertEquals(1, phases.count { it == LocalVoicePhase.INSERTED })
    }

    @Test
    fun inlineSpeechPutsTheSpokenCommandsOverTheStartingSelectionOnceAndOnlyIntoTheUnchangedField() {
        editor.setText("Hello world")
        // Characters 6 to 11 are "world", so "Hello " plus "there, friend." gives "Hello there,
        // friend.".
        editor.setSelection(6, 11)
        val insert = service.inlineSpeech(service.currentInputConnection, { true })!!
        assertTrue(insert("there comma friend full stop"))
        assertEquals("Hello there, friend.", editor.text.toString())
        // A used insert function returns false and writes nothing.
        assertFalse(insert("again"))

        // This function is taken before " Bye" is appended; after the edit it refuses and the text
        // stays as the edit left it.
        val late = service.inlineSpeech(service.currentInputConnection, { true })!!
        editor.append(" Bye")
        assertFalse(late("more"))
        assertEquals("Hello there, friend. Bye", editor.text.toString())
    }
}
