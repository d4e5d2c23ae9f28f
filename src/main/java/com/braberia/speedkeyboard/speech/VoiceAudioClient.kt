/*
 * Uploads a recorded WAV buffer to a speech-to-text provider over HTTPS and returns either the
 * transcript or an error code through a dispatched callback. Each transcribe call first cancels
 * any earlier request and checks the gates, consent, route and sizes. It then runs the upload on
 * one worker thread, trying route candidates in turn until one succeeds or a failure is not
 * retryable. An epoch counter, shared by the worker, the deadline timer, cancel and deliver, ties
 * each result to the request that started it, so results from superseded or cancelled requests are
 * dropped. The audio buffer is closed by the worker when it finishes, by failure on early exits,
 * or by cancel through the pending slot.
 */
package com.braberia.speedkeyboard.speech

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.braberia.speedkeyboard.ai.AiCredentialStore
import com.braberia.speedkeyboard.core.ai.AiError
import com.braberia.speedkeyboard.core.ai.AiModelChoice
import com.braberia.speedkeyboard.core.ai.AiModelUse
import com.braberia.speedkeyboard.core.ai.AiProtocolException
import com.braberia.speedkeyboard.core.ai.AiProvider
import com.braberia.speedkeyboard.core.ai.AiProviderContracts
import com.braberia.speedkeyboard.core.ai.AiResult
import com.braberia.speedkeyboard.core.ai.AiRoute
import com.braberia.speedkeyboard.core.ai.AiRoutePlanner
import com.braberia.speedkeyboard.core.speech.VoiceAudioConsent
import com.braberia.speedkeyboard.core.speech.VoiceAudioContracts
import com.braberia.speedkeyboard.core.speech.VoiceWavBuffer
import com.braberia.speedkeyboard.preview.PrivateProviderAccess
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

class VoiceAudioClient(
    private val allowedSession: (Long) -> Boolean,
    private val readSecret: (AiProvider) -> CharArray?,
    private val open: (String) -> HttpsURLConnection,
    private val dispatch: (() -> Unit) -> Unit,
    private val personalProviderAllowed: Boolean = false
) : AutoCloseable {
    /**
     * A single thread runs uploads one at a time, so a new job queued behind a cancelled one
     * starts only after that job has unwound.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Runs the per-request deadline task that disconnects a stalled connection.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor()
    /**
     * Generation counter: each job captures the value current at submission, and cancel increments
     * it, so any older job sees a mismatch and stops.
     */
    private val epoch = AtomicLong()
    private val closed = AtomicBoolean()
    /**
     * The connection currently in use, published so that cancel and the deadline task can
     * disconnect it from another thread.
     */
    private val active = AtomicReference<HttpsURLConnection?>()
    /**
     * Holds the buffer of a queued or running job so that cancel can close it even before the
     * worker has started.
     */
    private val pending = AtomicReference<VoiceWavBuffer?>()

    /**
     * Production wiring: keys come from the credential store via the application context, URLs are
     * opened and cast to HttpsURLConnection, and results are posted to the main looper.
     */
    constructor(context: Context, allowedSession: (Long) -> Boolean) : this(
        allowedSession = allowedSession,
        readSecret = { AiCredentialStore(context.applicationContext).read(it) },
        open = { URL(it).openConnection() as HttpsURLConnection },
        dispatch = { work -> Handler(Looper.getMainLooper()).post { work() } },
        personalProviderAllowed = PrivateProviderAccess.enabled(context)
    )

    /**
     * Single-model form: there is no route, the route check always passes, and no model-used
     * notice is sent.
     */
    fun transcribe(
        audio: VoiceWavBuffer,
        provider: AiProvider,
        model: String,
        consent: VoiceAudioConsent?,
        session: Long,
        callback: (AiResult) -> Unit
    ) = transcribe(audio, provider, model, consent, session, null, { true }, {}, callback)

    /**
     * Route form: the provider and model must match the first model of the route, and later route
     * models act as fallbacks.
     */
    fun transcribeRouted(
        audio: VoiceWavBuffer,
        provider: AiProvider,
        model: String,
        consent: VoiceAudioConsent?,
        session: Long,
        route: AiRoute,
        routeStillAuthorized: () -> Boolean,
        onModelUsed: (AiModelChoice) -> Unit = {},
        callback: (AiResult) -> Unit
    ) = transcribe(
        audio,
        provider,
        model,
        consent,
        session,
        route,
        routeStillAuthorized,
        onModelUsed,
        callback
    )

    /**
     * Synchronized with cancel so that the epoch bump and the epoch read below cannot interleave
     * with another caller's request.
     */
    @Synchronized
    private fun transcribe(
        audio: VoiceWavBuffer,
        provider: AiProvider,
        model: String,
        consent: VoiceAudioConsent?,
        session: Long,
        route: AiRoute?,
        routeStillAuthorized: () -> Boolean,
        onModelUsed: (AiModelChoice) -> Unit,
        callback: (AiResult) -> Unit
    ) {
        // Supersedes any in-flight request before this one captures the new epoch in id.
        cancel()
        val id = epoch.get()
        val requestId = UUID.randomUUID().toString()
        // Every early exit goes through failure, which closes the audio and still delivers a
        // Failure through the dispatcher.
        if (!personalProviderAllowed) {
            return failure(
                audio,
                requestId,
                session,
                id,
                callback,
                routeStillAuthorized,
                onModelUsed,
                AiError.DISABLED
            )
        }
        if (closed.get() || !authorized(session, routeStillAuthorized)) return failure(
            audio,
            requestId,
            session,
            id,
            callback,
            routeStillAuthorized,
            onModelUsed,
            AiError.DISABLED
        )
        if (!VoiceAudioContracts.supported(provider, model)) return failure(
            audio,
            requestId,
            session,
            id,
            callback,
            routeStillAuthorized,
            onModelUsed,
            AiError.INVALID_REQUEST
        )
        if (!VoiceAudioContracts.allowed(provider, model, consent)) return failure(
            audio,
            requestId,
            session,
            id,
            callback,
            routeStillAuthorized,
            onModelUsed,
            AiError.CONSENT_REQUIRED
        )
        val currentChoice = AiModelChoice(provider, model)
        val routeCandidates = try {
            if (route == null) listOf(currentChoice) else {
                // A failed require throws IllegalArgumentException, which the catch below turns
                // into INVALID_REQUEST, as it does any error from the planner.
                require(route.models.firstOrNull() == currentChoice)
                require(route.models.all { VoiceAudioContracts.supported(it.provider, it.model) })
                AiRoutePlanner.candidates(route, currentChoice, AiModelUse.VOICE)
            }
        } catch (e: Exception) {
            return failure(
                audio,
                requestId,
                session,
                id,
                callback,
                routeStillAuthorized,
                onModelUsed,
                AiError.INVALID_REQUEST
            )
        }
        // A wavSize failure means the buffer cannot be serialized, so the request is refused
        // before anything is queued.
        val wavSize = try {
            audio.wavSize()
        } catch (e: Exception) {
            return failure(
                audio,
                requestId,
                session,
                id,
                callback,
                routeStillAuthorized,
                onModelUsed,
                AiError.INVALID_REQUEST
            )
        }
        // The byte limit is checked against audio.size(), not against the WAV size that includes
        // the header.
        if (!VoiceAudioContracts.allowsBytes(
                provider,
                model,
                consent,
                audio.size()
            )
        ) return failure(
            audio,
            requestId,
            session,
            id,
            callback,
            routeStillAuthorized,
            onModelUsed,
            AiError.CONSENT_REQUIRED
        )
        // Published before the job is queued, so a cancel that arrives while the job is still
        // waiting closes this buffer.
        pending.set(audio)
        // Deadline is based on the audio payload without the 44-byte WAV header.
        val expires = System.nanoTime() + TimeUnit.SECONDS.toNanos(
            VoiceAudioContracts.requestDeadlineSeconds(wavSize - 44)
        )
        try {
            worker.execute {
                val timedOut = AtomicBoolean()
                var deadline: ScheduledFuture<*>? = null
                // This stays INVALID_REQUEST if the route planner returns no candidates and the
                // loop never runs.
                var outcome: AiResult =
                    AiResult.Failure(requestId, session, AiError.INVALID_REQUEST)
                var usedChoice: AiModelChoice? = null
                // The same check object is passed to writeWav, so the audio copy can be
                // interrupted between chunks, not only between the steps here.
                val activeCheck = TranscribeActiveCheck(id, this, timedOut, expires, session, routeStillAuthorized)
                fun checkActive() = activeCheck()
                try {
                    checkActive()
                    // If the deadline passed before scheduling, the delay is clamped to zero. The
                    // task only acts while the epoch still matches, setting timedOut before it
                    // disconnects so that the I/O error that follows maps to TIMEOUT.
                    deadline = timer.schedule(
                        {
                            if (id == epoch.get()) {
                                timedOut.set(true); runCatching { active.get()?.disconnect() }
                            }
                        },
                        (expires - System.nanoTime()).coerceAtLeast(0), TimeUnit.NANOSECONDS
                    )
                    // eligibleFailure marks failures that may fall back: a missing key, or HTTP
                    // 401, 403, 429 or 5xx.
                    for ((index, choice) in routeCandidates.withIndex()) {
                        var connection: HttpsURLConnection? = null
                        var secret: CharArray? = null
                        var eligibleFailure = false
                        outcome = try {
                            checkActive()
                            require(VoiceAudioContracts.supported(choice.provider, choice.model))
                            secret = try {
                                // Any exception from the key store becomes KEY_UNAVAILABLE, which
                                // never sets eligibleFailure, so it never falls back.
                                readSecret(choice.provider)
                            } catch (e: Exception) {
                                throw AiProtocolException(AiError.KEY_UNAVAILABLE)
                            }
                            checkActive()
                            (secret ?: run {
                                eligibleFailure = true; throw AiProtocolException(
                                AiError.MISSING_KEY
                            )
                            }).let { candidate ->
                                // Keys must be 8..4096 printable ASCII characters without spaces.
                                require(
                                    candidate.size in 8..4096 && candidate.all {
                                        it in '!'..'~'
                                    }
                                ) {
                                    // The lazy message lambda runs only when the check fails, so
                                    // it throws AiProtocolException in place of require's
                                    // IllegalArgumentException.
                                    throw AiProtocolException(AiError.KEY_UNAVAILABLE)
                                }
                            }
                            checkActive()
                            val endpoint = VoiceAudioContracts.endpoint(choice.provider)
                            connection = open(endpoint)
                            // The connection is published before the URL check and any I/O, so a
                            // cancel or timeout from now on can break a blocking call.
                            active.set(connection)
                            checkActive()
                            // A connection whose URL differs from the contract endpoint yields a
                            // failure without configuring or sending anything.
                            if (connection.url.toString() != endpoint) {
                                AiResult.Failure(
                                    requestId,
                                    session,
                                    if (timedOut.get()) AiError.TIMEOUT else AiError.NETWORK
                                )
                            } else {
                                // The boundary is the literal prefix plus a random UUID with its
                                // dashes removed, so it is unlikely to appear inside the audio
                                // bytes.
                                val boundary =
                                    "SpeedVoice${UUID.randomUUID().toString().replace("-", "")}"
                                val prompt =
                                    VoiceAudioContracts.transcriptionPrompt(choice.provider)
                                val promptField = prompt?.let {
                                    "--$boundary\r\nContent-Disposition: form-data; name=\"prompt\"\r\n\r\n$it\r\n"
                                }.orEmpty()
                                // The parts go in this order: model, response_format=json, the
                                // optional prompt, and then the file header. The WAV bytes and
                                // tail follow, written separately.
                                val head = ("--$boundary\r\nContent-Disposition: form-data; name=\"model\"\r\n\r\n${choice.model}\r\n" +
                                        "--$boundary\r\nContent-Disposition: form-data; name=\"response_format\"\r\n\r\njson\r\n$promptField" +
                                        "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"voice.wav\"\r\nContent-Type: audio/wav\r\n\r\n")
                                        .toByteArray(Charsets.UTF_8)
                                val tail = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
                                // Redirects are off, so a 3xx response comes back as a non-2xx
                                // status rather than being followed.
                                connection.instanceFollowRedirects = false
                                connection.connectTimeout = 10_000
                                // The read timeout grows with the payload size, using the same
                                // 44-byte header deduction as the deadline.
                                connection.readTimeout =
                                    VoiceAudioContracts.responseTimeoutMillis(wavSize - 44)
                                connection.requestMethod = "POST"
                                connection.doOutput = true
                                connection.useCaches = false
                                connection.setRequestProperty(
                                    "Content-Type",
                                    "multipart/form-data; boundary=$boundary"
                                )
                                connection.setRequestProperty("Accept", "application/json")
                                // Identity encoding asks for an uncompressed body, so the
                                // content-length and byte limits below apply to the raw JSON.
                                connection.setRequestProperty("Accept-Encoding", "identity")
                                connection.setRequestProperty(
                                    "Authorization",
                                    "Bearer ${String(secret!!)}"
                                )
                                // The key array is wiped as soon as the header is set. Nulling it
                                // stops the finally block from wiping it a second time.
                                secret!!.fill('\u0000'); secret = null
                                // Fixed-length mode needs the exact byte count, so writeWav must
                                // emit exactly wavSize bytes. For example, head 400, wavSize 32044
                                // and tail 50 give 32494.
                                connection.setFixedLengthStreamingMode(
                                    head.size + wavSize + tail.size
                                )
                                checkActive()
                                connection.connect()
                                checkActive()
                                connection.outputStream.use { stream ->
                                    checkActive()
                                    stream.write(head)
                                    audio.writeWav(stream, activeCheck)
                                    checkActive()
                                    stream.write(tail)
                                }
                                checkActive()
                                val status = connection.responseCode
                                checkActive()
                                if (status !in 200..299) {
                                    val code = AiProviderContracts.errorForStatus(status)
                                    // Only these statuses may fall back to the next candidate.
                                    // Other non-2xx codes end the loop with the mapped error.
                                    eligibleFailure =
                                        status == 429 || status == 401 || status == 403 || status in 500..599
                                    throw AiProtocolException(code)
                                }
                                // The media type is compared without parameters or case, so
                                // "Application/JSON; charset=utf-8" passes.
                                if (connection.contentType?.substringBefore(';')?.trim()
                                        ?.lowercase(Locale.ROOT) != "application/json"
                                ) throw AiProtocolException(AiError.INVALID_RESPONSE)
                                // An unknown length reads as -1 and passes this check, and the
                                // read loop below then enforces the same 64 KiB cap.
                                if (connection.contentLengthLong > 64 * 1024) throw AiProtocolException(
                                    AiError.INVALID_RESPONSE
                                )
                                // One spare byte lets an oversized body be detected. At length
                                // 65536 only one more byte can be read, and reading it throws.
                                val storage = ByteArray(64 * 1024 + 1)
                                var length = 0
                                val transcript = try {
                                    connection.inputStream.use { stream ->
                                        while (true) {
                                            checkActive()
                                            val read = stream.read(
                                                storage,
                                                length,
                                                minOf(4096, storage.size - length)
                                            )
                                            checkActive()
                                            if (read < 0) break
                                            length += read
                                            if (length > 64 * 1024) throw AiProtocolException(
                                                AiError.INVALID_RESPONSE
                                            )
                                        }
                                        // Both the exact-size copy and the storage buffer are
                                        // zeroed after parsing, even when parsing throws.
                                        val response = storage.copyOf(length)
                                        try {
                                            VoiceAudioContracts.parse(response)
                                        } finally {
                                            response.fill(0)
                                        }
                                    }
                                } finally {
                                    storage.fill(0)
                                }
                                checkActive()
                                usedChoice = choice
                                AiResult.Success(requestId, session, transcript)
                            }
                        } catch (e: CancellationException) {
                            // CancellationException extends Exception, so without this clause the
                            // generic handler would turn it into a NETWORK failure. It is rethrown
                            // so the outer handler drops the result.
                            throw CancellationException()
                        } catch (ex: AiProtocolException) {
                            // Protocol errors, including TIMEOUT from checkActive, keep their own
                            // code.
                            AiResult.Failure(requestId, session, ex.code)
                        } catch (e: SocketTimeoutException) {
                            AiResult.Failure(
                                requestId,
                                session,
                                AiError.TIMEOUT
                            )
                        } catch (e: Exception) {
                            // An I/O error caused by the deadline task's disconnect is reported as
                            // TIMEOUT, because timedOut was set first.
                            AiResult.Failure(
                                requestId,
                                session,
                                if (timedOut.get()) AiError.TIMEOUT else AiError.NETWORK
                            )
                        } finally {
                            // This wipes the key when an exception happened before the wipe above,
                            // then tears down the connection.
                            secret?.fill('\u0000')
                            runCatching { connection?.disconnect() }
                            // The slot is cleared only if it still holds this connection, since
                            // cancel may already have taken it.
                            active.compareAndSet(connection, null)
                        }
                        // Only retryable failures move on to the next candidate model.
                        val failure = outcome as? AiResult.Failure
                        // The loop stops on success, on a non-eligible failure, on a code the
                        // planner will not fall back on, or at the last candidate.
                        if (failure == null || !eligibleFailure || !AiRoutePlanner.canFallback(failure.code) || index == routeCandidates.lastIndex) {
                            break
                        }
                        // A timeout detected here ends the job with TIMEOUT, replacing the
                        // retryable failure.
                        checkActive()
                    }
                } catch (e: CancellationException) {
                    // On cancellation the job cleans up but delivers nothing, because a newer
                    // request or close owns the outcome.
                    audio.close(); pending.compareAndSet(audio, null); deadline?.cancel(false)
                    return@execute
                } catch (ex: AiProtocolException) {
                    // This is reached when checkActive outside the per-candidate try reports a
                    // timeout, for example at the first check.
                    outcome = AiResult.Failure(requestId, session, ex.code)
                } catch (e: Exception) {
                    outcome = AiResult.Failure(
                        requestId, session,
                        if (timedOut.get()) AiError.TIMEOUT else AiError.NETWORK
                    )
                } catch (t: Throwable) {
                    // Errors are rethrown after cleanup, so the buffer and timer are not left
                    // behind.
                    audio.close(); pending.compareAndSet(audio, null); deadline?.cancel(false)
                    throw t
                }
                // The pending slot is cleared only if it still holds this buffer. A newer request
                // may already have replaced it.
                audio.close(); pending.compareAndSet(audio, null); deadline?.cancel(false)
                deliver(id, callback, session, routeStillAuthorized, onModelUsed, outcome, usedChoice)
            }
        } catch (e: RejectedExecutionException) {
            // The executor is shut down once close has run, so the request fails as DISABLED and
            // its buffer is released.
            pending.compareAndSet(audio, null)
            failure(audio, requestId, session, id, callback, routeStillAuthorized, onModelUsed, AiError.DISABLED)
        }
    }

    /**
     * A route check that throws counts as not authorized.
     */
    private fun authorized(session: Long, routeStillAuthorized: () -> Boolean): Boolean =
        allowedSession(session) && runCatching(routeStillAuthorized).getOrDefault(false)
    /**
     * The dispatcher runs the result on its own thread, normally main, and the gates are checked
     * again there because state can change while the post is queued.
     */
    private fun deliver(
        id: Long,
        callback: (AiResult) -> Unit,
        session: Long,
        routeStillAuthorized: () -> Boolean,
        onModelUsed: (AiModelChoice) -> Unit,
        result: AiResult,
        used: AiModelChoice? = null
    ) = dispatch {
        if (id != epoch.get() || closed.get() || !authorized(session, routeStillAuthorized)) return@dispatch
        // The model-used notice fires only on success with a known choice, and any exception it
        // throws is swallowed.
        if (result is AiResult.Success && used != null) {
            runCatching { onModelUsed(used) }
        }
        // Checked again because onModelUsed may itself cancel, close or revoke authorization
        // before the callback runs.
        if (id != epoch.get() || closed.get() || !authorized(session, routeStillAuthorized)) return@dispatch
        callback(result)
    }

    private fun failure(
        audio: VoiceWavBuffer,
        requestId: String,
        session: Long,
        id: Long,
        callback: (AiResult) -> Unit,
        routeStillAuthorized: () -> Boolean,
        onModelUsed: (AiModelChoice) -> Unit,
        code: AiError
    ) {
        // The buffer is closed at once, while the failure result goes through deliver's gates like
        // any other result.
        audio.close(); deliver(
            id,
            callback,
            session,
            routeStillAuthorized,
            onModelUsed,
            AiResult.Failure(requestId, session, code)
        )
    }

    @Synchronized
    fun cancel() {
        // Bumping the epoch makes every check in the running job fail, and disconnecting breaks
        // any blocking connect, write or read.
        epoch.incrementAndGet(); runCatching { active.getAndSet(null)?.disconnect() }
        // Closing the pending buffer also covers a job that is queued but not yet started.
        pending.getAndSet(null)?.close()
    }

    override fun close() {
        // The flag is set first so that any check racing with shutdown fails. shutdownNow then
        // interrupts the worker and discards queued tasks.
        closed.set(true); cancel(); worker.shutdownNow(); timer.shutdownNow()
    }

    companion object {
        internal fun transcribeInternalCheckActive(
            id: Long,
            client: VoiceAudioClient,
            timedOut: AtomicBoolean,
            expires: Long,
            session: Long,
            routeStillAuthorized: () -> Boolean,
        ) {
            // Cancellation has priority over timeout: a stale epoch, a closed client or lost
            // authorization throws CancellationException, which drops the result silently.
            if (id != client.epoch.get() || client.closed.get() || !client.authorized(
                    session,
                    routeStillAuthorized
                )
            ) throw CancellationException()
            // This covers both the flag set by the deadline task and a deadline passed without the
            // task having fired yet.
            if (timedOut.get() || System.nanoTime() >= expires) {
                throw AiProtocolException(AiError.TIMEOUT)
            }
        }
    }
}
