/*
 * Sends one reviewed text request at a time to a personal AI provider over HTTPS, delivers the
 * result on the main thread, and passes model-list requests to a fetcher. Calls arrive on the UI
 * thread and are gated by the provider flag, consent, authorization and session checks. A single
 * worker thread then tries each candidate model from the route in order. A shared epoch counter
 * ties each run to the latest call: a newer send, cancel() or close() bumps it, and every worker
 * step and the final main-thread delivery recheck it, so stale work is dropped without a callback.
 * One 45-second deadline covers all attempts of a run.
 */
package com.braberia.speedkeyboard.ai

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.braberia.speedkeyboard.core.ai.AiAction
import com.braberia.speedkeyboard.core.ai.AiError
import com.braberia.speedkeyboard.core.ai.AiModelChoice
import com.braberia.speedkeyboard.core.ai.AiModelListResult
import com.braberia.speedkeyboard.core.ai.AiModelUse
import com.braberia.speedkeyboard.core.ai.AiProtocolException
import com.braberia.speedkeyboard.core.ai.AiProvider
import com.braberia.speedkeyboard.core.ai.AiProviderContracts
import com.braberia.speedkeyboard.core.ai.AiRequest
import com.braberia.speedkeyboard.core.ai.AiRequestOrigin
import com.braberia.speedkeyboard.core.ai.AiResult
import com.braberia.speedkeyboard.core.ai.AiRoute
import com.braberia.speedkeyboard.core.ai.AiRoutePlanner
import com.braberia.speedkeyboard.preview.PrivateProviderAccess
import java.io.ByteArrayOutputStream
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

/**
 * Dependencies are passed in as functions: isSessionAllowed takes an editor session id,
 * openConnection turns a URL string into a connection, and readSecret returns a provider key or
 * null. When personalProviderAllowed is false, every send and model-list call fails with DISABLED.
 */
class AiClient(
    context: Context,
    private val isSessionAllowed: (Long) -> Boolean,
    private val openConnection: (String) -> HttpsURLConnection,
    private val readSecret: (AiProvider) -> CharArray?,
    private val personalProviderAllowed: Boolean = false
) {

    /**
     * Wires real URL connections, the credential store on the application context, and
     * PrivateProviderAccess.enabled as the provider flag.
     */
    constructor(
        context: Context,
        isSessionAllowed: (Long) -> Boolean
    ) : this(
        context,
        isSessionAllowed,
        { url ->
            URL(url).openConnection() as HttpsURLConnection
        },
        { provider ->
            AiCredentialStore(context.applicationContext).read(provider)
        },
        PrivateProviderAccess.enabled(context)
    )

    /**
     * The fetcher gets the same provider flag, and cancel() and close() are forwarded to it.
     */
    private val modelFetcher = AiModelFetcher(context.applicationContext, personalProviderAllowed)
    /**
     * With one thread, runs execute strictly one after another, and a queued run that has been
     * superseded exits at its epoch check.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Runs only the per-run deadline task that forces a timeout by disconnecting.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Generation number: cancel() increments it, and each run captures it at submission and
     * compares it before every step.
     */
    private val epoch = AtomicLong()
    /**
     * Holds the connection in use so that cancel() and the deadline task can disconnect it from
     * other threads.
     */
    private val active = AtomicReference<HttpsURLConnection?>()
    private val closed = AtomicBoolean(false)
    /**
     * Touched only from the main thread, which sendInternal asserts; insertion order makes first()
     * the oldest id.
     */
    private val usedRequests = LinkedHashSet<String>()

    /**
     * Same as the full overload, with authorization treated as always valid.
     */
    fun sendReviewed(
        request: AiRequest,
        consent: Boolean,
        callback: (AiResult) -> Unit
    ) {
        sendReviewed(request, consent, { true }, callback)
    }

    fun sendReviewed(
        request: AiRequest,
        consent: Boolean,
        authorizationStillValid: () -> Boolean = { true },
        callback: (AiResult) -> Unit
    ) {
        sendInternal(
            request = request,
            consent = consent,
            authorizationStillValid = authorizationStillValid,
            route = null,
            onModelUsed = {},
            callback = callback
        )
    }

    /**
     * Rejects any non-TEXT origin with DISABLED and any non-empty writeHistory with
     * INVALID_REQUEST before the shared path, calling back synchronously.
     */
    fun sendReviewedRouted(
        request: AiRequest,
        consent: Boolean,
        route: AiRoute,
        authorizationStillValid: () -> Boolean,
        onModelUsed: (AiModelChoice) -> Unit = {},
        callback: (AiResult) -> Unit
    ) {
        if (request.origin != AiRequestOrigin.TEXT ||
                request.writeHistory.isNotEmpty()) {
            callback(
                AiResult.Failure(
                    request.requestId,
                    request.editorSession,
                    if (request.origin != AiRequestOrigin.TEXT) AiError.DISABLED else AiError.INVALID_REQUEST
                )
            )
            return
        }
        sendInternal(
            request = request,
            consent = consent,
            authorizationStillValid = authorizationStillValid,
            route = route,
            onModelUsed = onModelUsed,
            callback = callback
        )
    }

    /**
     * Every gate failure is reported synchronously on the calling thread; only a worker result is
     * posted back through the main handler.
     */
    private fun sendInternal(
        request: AiRequest,
        consent: Boolean,
        authorizationStillValid: () -> Boolean,
        route: AiRoute?,
        onModelUsed: (AiModelChoice) -> Unit,
        callback: (AiResult) -> Unit
    ) {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "Call reviewed Send from UI thread"
        }
        // CHAT actions never go through this path, even when the provider flag is on.
        if (!personalProviderAllowed ||
                request.action == AiAction.CHAT ||
                request.origin != AiRequestOrigin.TEXT) {
            sendFailure(callback, request, AiError.DISABLED)
            return
        }
        if (!consent) {
            sendFailure(callback, request, AiError.CONSENT_REQUIRED)
            return
        }
        if (closed.get() || !authorizationStillValid() ||
            !isSessionAllowed(request.editorSession)
        ) {
            sendFailure(callback, request, AiError.DISABLED)
            return
        }
        val primary = AiModelChoice(request.provider, request.model)
        // build is called only as validation and its result is discarded; any exception from it or
        // from route planning becomes INVALID_REQUEST. Without a route the only candidate is the
        // primary choice.
        val candidates = try {
            AiProviderContracts.build(request)
            route?.let {
                AiRoutePlanner.candidates(it, primary, AiModelUse.TEXT)
            } ?: listOf(primary)
        } catch (ignored: Exception) {
            sendFailure(callback, request, AiError.INVALID_REQUEST)
            return
        }
        // A request id may only be sent once.
        if (!usedRequests.add(request.requestId)) {
            sendFailure(callback, request, AiError.INVALID_REQUEST)
            return
        }
        // Keep only the most recent request ids.
        if (usedRequests.size > 256) {
            usedRequests.remove(usedRequests.first())
        }
        // cancel() bumps the epoch and aborts any earlier connection, and id then reads the new
        // value, so only this run matches.
        cancel()
        val id = epoch.get()
        // The deadline is fixed at submission, so time spent waiting in the worker queue counts
        // against the 45 seconds.
        val expiresAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(45)

        try {
            worker.execute {
                // A run superseded or closed before it starts ends with no callback at all.
                if (id != epoch.get() || closed.get()) {
                    return@execute
                }
                val finalTimeout = AtomicBoolean(false)
                var future: ScheduledFuture<*>? = null
                var usedModel = primary
                val result = try {
                    ensureActive(
                        id,
                        authorizationStillValid,
                        finalTimeout,
                        expiresAt
                    )
                    // The delay is the time left, clamped to zero. The task acts only if the epoch
                    // still matches; the disconnect makes blocking I/O fail, and attempt then sees
                    // the flag and reports TIMEOUT.
                    future = timer.schedule(
                        {
                            if (id == epoch.get()) {
                                finalTimeout.set(true)
                                runCatching { active.get()?.disconnect() }
                            }
                        },
                        (expiresAt - System.nanoTime()).coerceAtLeast(0L),
                        TimeUnit.NANOSECONDS
                    )
                    // This default survives only when the candidate list is empty.
                    var outcome: AiResult = AiResult.Failure(
                        request.requestId,
                        request.editorSession,
                        AiError.INVALID_REQUEST
                    )
                    // Try each candidate until one succeeds or a failure allows no fallback.
                    for (choice in candidates) {
                        ensureActive(
                            id,
                            authorizationStillValid,
                            finalTimeout,
                            expiresAt
                        )
                        usedModel = choice
                        val attempted = attempt(
                            request = request,
                            timeout = finalTimeout,
                            expiresAt = expiresAt,
                            id = id,
                            authorizationStillValid =
                                authorizationStillValid,
                            choice = choice
                        )
                        outcome = attempted.first
                        // second says whether fallback is allowed. For example, a 503 on the first
                        // model can move to the next candidate, while a 400 stops the loop.
                        if (outcome is AiResult.Success ||
                                !attempted.second) {
                            break
                        }
                    }
                    // A result that finishes after the deadline or after cancellation is replaced
                    // by a TIMEOUT failure or dropped.
                    ensureActive(
                        id,
                        authorizationStillValid,
                        finalTimeout,
                        expiresAt
                    )
                    future?.cancel(false)
                    outcome
                } catch (ignored: CancellationException) {
                    future?.cancel(false)
                    return@execute
                } catch (ignored: RejectedExecutionException) {
                    future?.cancel(false)
                    return@execute
                } catch (error: AiProtocolException) {
                    future?.cancel(false)
                    AiResult.Failure(
                        request.requestId,
                        request.editorSession,
                        error.code
                    )
                } catch (error: Throwable) {
                    future?.cancel(false)
                    throw error
                }

                // The state is rechecked on the main thread because cancel, close or revoked
                // authorization can happen after the worker finishes. onModelUsed runs only for a
                // success and before the callback.
                main.post {
                    if (id != epoch.get() ||
                            closed.get() ||
                            !authorizationStillValid() ||
                            !isSessionAllowed(request.editorSession)) {
                        return@post
                    }
                    if (result is AiResult.Success) {
                        onModelUsed(usedModel)
                    }
                    if (id == epoch.get() &&
                            !closed.get() &&
                            authorizationStillValid() &&
                            isSessionAllowed(request.editorSession)) {
                        callback(result)
                    }
                }
            }
        } catch (ignored: RejectedExecutionException) {
            sendFailure(callback, request, AiError.DISABLED)
        }
    }

    private fun sendFailure(
        callback: (AiResult) -> Unit,
        request: AiRequest,
        code: AiError
    ) {
        callback(
            AiResult.Failure(
                request.requestId,
                request.editorSession,
                code
            )
        )
    }

    /**
     * Cancellation (stale epoch, closed, lost authorization) is checked first and ends the run
     * silently; an expired deadline instead yields a TIMEOUT result.
     */
    private fun ensureActive(
        id: Long,
        authorizationStillValid: () -> Boolean,
        timeout: AtomicBoolean,
        expiresAt: Long
    ) {
        if (id != epoch.get() ||
            closed.get() ||
            !authorizationStillValid()) {
            throw CancellationException()
        }
        if (timeout.get() ||
            System.nanoTime() >= expiresAt) {
            throw AiProtocolException(AiError.TIMEOUT)
        }
    }

    /**
     * Returns the result plus a fallback flag. The flag is true only for a failure marked eligible
     * here whose code AiRoutePlanner.canFallback accepts. A missing key and statuses 401, 403, 429
     * and 5xx are marked eligible; network errors, parse errors and KEY_UNAVAILABLE are not.
     */
    private fun attempt(
        request: AiRequest,
        timeout: AtomicBoolean,
        expiresAt: Long,
        id: Long,
        authorizationStillValid: () -> Boolean,
        choice: AiModelChoice
    ): Pair<AiResult, Boolean> {
        var secret: CharArray? = null
        var connection: HttpsURLConnection? = null
        var body: ByteArray? = null
        var confirmedEligibleFailure = false
        val result = try {
            ensureActive(id, authorizationStillValid, timeout, expiresAt)
            // Copies the request with only the provider and model taken from the candidate.
            val selected = AiRequest(
                choice.provider,
                choice.model,
                request.action,
                request.text,
                request.targetLanguage,
                request.editorSession,
                request.requestId,
                request.sourceLanguage,
                request.options,
                request.chatHistory,
                request.origin,
                request.writeHistory
            )
            val plan = AiProviderContracts.build(selected)
            // An exception while reading gives KEY_UNAVAILABLE, which is not eligible for
            // fallback, while a null key gives MISSING_KEY, which is.
            secret = try {
                readSecret(choice.provider)
            } catch (ignored: Exception) {
                throw AiProtocolException(AiError.KEY_UNAVAILABLE)
            }
            ensureActive(id, authorizationStillValid, timeout, expiresAt)
            if (secret == null) {
                confirmedEligibleFailure = true
                throw AiProtocolException(AiError.MISSING_KEY)
            }
            val currentConnection = openConnection(plan.url)
            connection = currentConnection
            // Published before configuration, so cancel() or the deadline task can abort the
            // connection at any later step.
            active.set(currentConnection)
            ensureActive(id, authorizationStillValid, timeout, expiresAt)
            // The connection must point exactly at the planned endpoint.
            require(currentConnection.url.toString() == plan.url)
            currentConnection.instanceFollowRedirects = false
            // These per-operation socket limits can each fire within the 45-second run deadline.
            currentConnection.connectTimeout = 10_000
            currentConnection.readTimeout = 30_000
            currentConnection.requestMethod = "POST"
            currentConnection.doOutput = true
            currentConnection.useCaches = false
            for ((name, value) in plan.headers) {
                currentConnection.setRequestProperty(name, value)
            }
            currentConnection.setRequestProperty(
                "User-Agent",
                "SpeedKeyboard/1.0"
            )
            // Each provider takes the key in its own header; the plan headers are set first.
            when (choice.provider) {
                AiProvider.OPENAI, AiProvider.GROQ ->
                    currentConnection.setRequestProperty(
                        "Authorization",
                        "Bearer ${String(secret)}"
                    )
                AiProvider.CLAUDE -> currentConnection.setRequestProperty(
                    "x-api-key",
                    String(secret)
                )
                AiProvider.GEMINI -> currentConnection.setRequestProperty(
                    "x-goog-api-key",
                    String(secret)
                )
            }
            // Wipe the key as soon as it has been placed in the headers.
            secret.fill('\u0000')
            secret = null
            val encoded = plan.body.toByteArray(Charsets.UTF_8)
            body = encoded
            // The length is the UTF-8 byte count, not the character count; for example, "é" is one
            // character but two bytes.
            currentConnection.setFixedLengthStreamingMode(encoded.size)
            ensureActive(id, authorizationStillValid, timeout, expiresAt)
            currentConnection.connect()
            ensureActive(id, authorizationStillValid, timeout, expiresAt)
            currentConnection.outputStream.use { output ->
                ensureActive(id, authorizationStillValid, timeout, expiresAt)
                output.write(encoded)
                ensureActive(id, authorizationStillValid, timeout, expiresAt)
            }
            // The body is wiped after the write, and setting it to null stops the finally block
            // from wiping it again.
            encoded.fill(0)
            body = null

            ensureActive(id, authorizationStillValid, timeout, expiresAt)
            // Blocks until the status line arrives, so the checks around it catch cancellation
            // during the wait.
            val status = currentConnection.responseCode
            ensureActive(id, authorizationStillValid, timeout, expiresAt)
            if (status !in 200..299) {
                // Server errors, auth failures and rate limits may fall back to another model.
                confirmedEligibleFailure = status in 500..599 ||
                    status in setOf(401, 403, 429)
                // errorForStatus picks the code; statuses outside the eligible set, such as 404,
                // fail without fallback.
                throw AiProtocolException(
                    AiProviderContracts.errorForStatus(status)
                )
            }
            // Reads in 4096-byte chunks with a check around each blocking read. The cap is 262,144
            // bytes: with 262,000 bytes already stored, a further 4096-byte read gives 266,096 and
            // fails with INVALID_RESPONSE.
            val bytes = currentConnection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    ensureActive(
                        id,
                        authorizationStillValid,
                        timeout,
                        expiresAt
                    )
                    val read = input.read(buffer)
                    ensureActive(
                        id,
                        authorizationStillValid,
                        timeout,
                        expiresAt
                    )
                    if (read < 0) {
                        break
                    }
                    if (output.size() + read > 262_144) {
                        throw AiProtocolException(AiError.INVALID_RESPONSE)
                    }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            // The strict decoder throws CharacterCodingException on malformed UTF-8, an
            // IOException that the generic handler reports as NETWORK or TIMEOUT. The raw bytes
            // are zeroed whether parsing succeeds or not.
            val text = try {
                val responseText = Charsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes))
                    .toString()
                AiProviderContracts.parse(choice.provider, responseText)
            } finally {
                bytes.fill(0)
            }
            ensureActive(id, authorizationStillValid, timeout, expiresAt)
            AiResult.Success(
                request.requestId,
                request.editorSession,
                text
            )
        } catch (error: CancellationException) {
            // Rethrown so that sendInternal drops the run instead of reporting it.
            throw error
        } catch (error: AiProtocolException) {
            AiResult.Failure(
                request.requestId,
                request.editorSession,
                error.code
            )
        } catch (ignored: SocketTimeoutException) {
            AiResult.Failure(
                request.requestId,
                request.editorSession,
                AiError.TIMEOUT
            )
        } catch (ignored: Exception) {
            AiResult.Failure(
                request.requestId,
                request.editorSession,
                if (timeout.get() ||
                    System.nanoTime() >= expiresAt) {
                    AiError.TIMEOUT
                } else {
                    AiError.NETWORK
                }
            )
        } finally {
            // These wipe the key and body only when an exception skipped the earlier wipes.
            secret?.fill('\u0000')
            body?.fill(0)
            runCatching { connection?.disconnect() }
            // Clears the slot only if it still holds this connection, so a slot that cancel()
            // already reset is not touched.
            active.compareAndSet(connection, null)
        }
        return Pair(
            result,
            confirmedEligibleFailure &&
                result is AiResult.Failure &&
                AiRoutePlanner.canFallback(result.code)
        )
    }

    /**
     * cancel() also aborts any in-flight send, because the epoch is bumped.
     */
    fun listModelsReviewed(
        provider: AiProvider,
        consent: Boolean,
        callback: (AiModelListResult) -> Unit
    ) {
        if (!personalProviderAllowed) {
            callback(
                AiModelListResult.Failure(AiError.DISABLED)
            )
            return
        }
        cancel()
        modelFetcher.fetch(provider, consent, callback)
    }

    /**
     * The epoch is bumped before the disconnect. When the aborted I/O surfaces as a NETWORK
     * failure, the loop's next ensureActive sees the new epoch, and the run ends without a
     * callback.
     */
    fun cancel() {
        modelFetcher.cancel()
        epoch.incrementAndGet()
        runCatching { active.getAndSet(null)?.disconnect() }
    }

    /**
     * closed is set first, so queued runs and pending deliveries see it. shutdownNow then
     * interrupts the worker and stops the timer, and later sends are refused with DISABLED.
     */
    fun close() {
        closed.set(true)
        modelFetcher.close()
        cancel()
        worker.shutdownNow()
        timer.shutdownNow()
    }
}
