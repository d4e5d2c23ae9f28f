/*
 * Tests the AI client end to end in a Robolectric run. Each test sends one request or one model
 * listing through the shared client, spins the main looper until the callback fires, and then
 * checks the text, the error code, the cached models or the stored file. The client's key lambda
 * reads the mutable key field on every call, so a test can change the key after the client is
 * built. Two tests skip the client and check the credential store and the notes store directly.
 */
package com.braberia.speedkeyboard.ai

import android.os.Looper
import com.braberia.speedkeyboard.core.ai.AiAction
import com.braberia.speedkeyboard.core.ai.AiError
import com.braberia.speedkeyboard.core.ai.AiModelListResult
import com.braberia.speedkeyboard.core.ai.AiProvider
import com.braberia.speedkeyboard.core.ai.AiReplyDrafts
import com.braberia.speedkeyboard.core.ai.AiRequest
import com.braberia.speedkeyboard.core.ai.AiResult
import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Sending begins behind the access gate: each client is built with its access flag set, and its requests go to
 * the provider stand-in of stubs/ (stubs/start) at the app's own URLs.
 */
@RunWith(RobolectricTestRunner::class)
class AiJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private var key = "test-key-123"
    /**
     * The connection factory opens whatever URL the client builds as an HttpsURLConnection. The
     * key lambda reads key lazily, which is what lets the empty-key test work on an existing
     * client.
     */
    private val client = AiClient(app, { true }, { URL(it).openConnection() as HttpsURLConnection }, { key.toCharArray() }, true)

    /**
     * Runs after each test, so no test's client lives on into the next one.
     */
    @After
    fun close() = client.close()

    /**
     * Makes up to 400 rounds, each idling the main looper and then sleeping 25 ms, so it waits
     * about ten seconds plus looper time. It returns the first non-null value, so a callback whose
     * result is null cannot be awaited.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(25)
        }
        error("timed out")
    }

    /**
     * Passes true as the second argument to sendReviewed and returns the first reply the callback
     * delivers.
     */
    private fun send(request: AiRequest): AiResult {
        var reply: AiResult? = null
        client.sendReviewed(request, true) { reply = it }
        return await { reply }
    }

    @Test
    fun aiWriteReturnsTheProvidersText() {
        val reply = send(AiRequest(AiProvider.GROQ, "llama-3.1-8b-instant", AiAction.POLISH, "hello   world", editorSession = 1))
        assertEquals("Hello world.", (reply as AiResult.Success).text)
    }

    @Test
    fun replyDraftsAreThree() {
        val reply = send(AiRequest(AiProvider.OPENAI, "gpt-4o-mini", AiAction.REPLY_DRAFTS, "see you at noon", editorSession = 1))
        assertEquals(
            listOf("Thanks: See you at noon.", "Sure, See you at noon.", "Noted. See you at noon."),
            AiReplyDrafts.parse((reply as AiResult.Success).text),
        )
    }

    @Test
    fun translateSendsTheTextWithItsTargetLanguage() {
        val reply = send(AiRequest(AiProvider.GEMINI, "gemini-2.0-flash", AiAction.TRANSLATE, "good morning", "French", 1))
        assertEquals("Good morning.", (reply as AiResult.Success).text)
    }

    @Test
    fun aRequestWithoutAKeyIsRefusedAsAuthentication() {
        // The key is set after the client exists, so the key lambda sees the empty value on this
        // send. The reply must be a Failure carrying AUTHENTICATION.
        key = ""
        val reply = send(AiRequest(AiProvider.CLAUDE, "claude-3-5-haiku-latest", AiAction.POLISH, "hello", editorSession = 1))
        assertEquals(AiError.AUTHENTICATION, (reply as AiResult.Failure).code)
    }

    @Test
    fun modelListIsFetchedWithTheSavedKeyAndCached() {
        // The key goes into the store instead of through the client's key lambda. The listing must
        // also write the same models to AiModelCache.
        AiCredentialStore(app).save(AiProvider.GROQ, "groq-key-123".toCharArray())
        var result: AiModelListResult? = null
        client.listModelsReviewed(AiProvider.GROQ, true) { result = it }
        val snapshot = (await { result } as AiModelListResult.Success).snapshot
        assertEquals(listOf("llama-3.1-8b-instant", "openai/gpt-oss-20b", "whisper-large-v3-turbo"), snapshot.models.map { it.id })
        assertEquals(snapshot.models, AiModelCache(app).load(AiProvider.GROQ)!!.models)
    }

    @Test
    fun apiKeyIsSavedEncryptedAndDeleted() {
        val store = AiCredentialStore(app)
        store.save(AiProvider.OPENAI, "sk-secret-key-42".toCharArray())
        // Decoding the raw bytes as ISO-8859-1 maps each byte to one char, so an unencrypted key
        // would show up as a substring.
        val saved = File(app.noBackupFilesDir, "ai-credentials/OPENAI.enc").readBytes()
        assertFalse(String(saved, Charsets.ISO_8859_1).contains("sk-secret-key-42"))
        assertEquals("sk-secret-key-42", String(store.read(AiProvider.OPENAI)!!))
        store.delete(AiProvider.OPENAI)
        assertFalse(store.hasKey(AiProvider.OPENAI))
        assertNull(store.read(AiProvider.OPENAI))
    }

    @Test
    fun aResultIsSavedToNotes() {
        var saved: Boolean? = null
        // The callback fires with true once the save finishes, and await spins the looper until
        // then.
        AndroidAiResultNotesStore(app).save("ai-result-1", "Hello world.", { true }) { saved = it }
        assertEquals(true, await { saved })
        val repository = com.braberia.speedkeyboard.notepad.NotepadRepository(app)
        var texts: List<String>? = null
        // load must finish before page is asked for, so page is called from inside load's
        // callback.
        repository.load { repository.page { page -> texts = page.getOrThrow().rows.map { it.label } } }
        assertEquals(true, await { texts }.contains("Hello world."))
    }
}
