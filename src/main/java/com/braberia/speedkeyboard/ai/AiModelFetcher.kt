/*
 * Fetches a provider's model list over HTTPS on one background thread and hands the outcome to a
 * callback on the main thread. fetch checks permission, consent and the closed flag on the
 * caller's thread and cancels any earlier request. It then reads the key from AiCredentialStore,
 * pulls up to five result pages and saves the merged snapshot through AiModelCache. An epoch
 * counter ties each request to the generation it started in: cancel and close bump it, and
 * checkActive aborts any worker whose captured epoch no longer matches. A scheduled task
 * disconnects the live connection when the 45-second deadline passes, so a blocked read fails
 * instead of hanging.
 */
package com.braberia.speedkeyboard.ai

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.braberia.speedkeyboard.core.ai.AiError
import com.braberia.speedkeyboard.core.ai.AiModelContracts
import com.braberia.speedkeyboard.core.ai.AiModelListResult
import com.braberia.speedkeyboard.core.ai.AiModelOption
import com.braberia.speedkeyboard.core.ai.AiModelSnapshot
import com.braberia.speedkeyboard.core.ai.AiProtocolException
import com.braberia.speedkeyboard.core.ai.AiProvider
import com.braberia.speedkeyboard.core.ai.AiProviderContracts
import com.braberia.speedkeyboard.preview.PrivateProviderAccess
import java.io.ByteArrayOutputStream
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.HashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

class AiModelFetcher(
    private val context: Context,
    private val personalProviderAllowed: Boolean = PrivateProviderAccess.enabled(context),
) {
    private val store = AiCredentialStore(context)
    private val cache = AiModelCache(context)
    /**
     * A single thread runs fetches one at a time, so a new request waits in line behind an older
     * one that is still unwinding.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val timer = Executors.newSingleThreadScheduledExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Guards the epoch bump together with taking the active connection, and the last check before
     * saving to the cache, so a cancel cannot slip between them.
     */
    private val lifecycleLock = Any()
    private val epoch = AtomicLong()
    private val closed = AtomicBoolean()
    /**
     * Holds the connection in flight so that cancel and the deadline task can disconnect it from
     * another thread.
     */
    private val active = AtomicReference<HttpsURLConnection?>()

    fun fetch(provider: AiProvider, consent: Boolean, callback: (AiModelListResult) -> Unit) {
        // Must be called on the main thread, and the early failures below invoke the callback
        // synchronously.
        check(Looper.myLooper() == Looper.getMainLooper())
        if (!personalProviderAllowed) {
            callback(AiModelListResult.Failure(AiError.DISABLED))
            return
        }
        if (!consent) {
            callback(AiModelListResult.Failure(AiError.CONSENT_REQUIRED))
            return
        }
        if (closed.get()) {
            callback(AiModelListResult.Failure(AiError.DISABLED))
            return
        }
        // Bumps the epoch first, so any earlier worker fails its next check and its posted result
        // is dropped. The id read next is this request's own generation.
        cancel()
        val id = epoch.get()
        // Read before any work starts and passed to save along with the snapshot.
        val cacheRevision = cache.revision(provider)
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(45)
        try {
            worker.execute {
                var key: CharArray? = null
                var deadline: ScheduledFuture<*>? = null
                val result = try {
                    checkActive(id, end)
                    // Drops the open connection once the overall deadline passes
                    deadline = timer.schedule({
                        // The epoch test stops a leftover timer from disconnecting a newer
                        // request's connection.
                        if (id == epoch.get()) runCatching { active.get()?.disconnect() }
                    }, (end - System.nanoTime()).coerceAtLeast(0), TimeUnit.NANOSECONDS)
                    key = try {
                        store.read(provider)
                    } catch (_: Exception) {
                        throw AiProtocolException(AiError.KEY_UNAVAILABLE)
                    }
                    checkActive(id, end)
                    val secret = key ?: throw AiProtocolException(AiError.MISSING_KEY)
                    // Deduplicates by id and keeps first-seen order. A later page with the same id
                    // replaces the value, but only while the map holds fewer than 1000 entries.
                    val models = linkedMapOf<String, AiModelOption>()
                    val cursors = HashSet<String>()
                    var token: String? = null
                    var page = 0
                    do {
                        checkActive(id, end)
                        // token is null for the first page and holds the previous page's cursor
                        // after that.
                        val connection = URL(AiModelContracts.url(provider, token)).openConnection() as HttpsURLConnection
                        // Published before connecting, so cancel can break a blocked connect or
                        // read.
                        active.set(connection)
                        try {
                            // Redirects are not followed, so a 3xx status falls into the non-2xx
                            // error branch below.
                            connection.instanceFollowRedirects = false
                            connection.connectTimeout = 10_000
                            connection.readTimeout = 30_000
                            connection.requestMethod = "GET"
                            connection.useCaches = false
                            when (provider) {
                                AiProvider.OPENAI, AiProvider.GROQ ->
                                    connection.setRequestProperty("Authorization", "Bearer ${String(secret)}")
                                AiProvider.CLAUDE -> {
                                    connection.setRequestProperty("x-api-key", String(secret))
                                    connection.setRequestProperty("anthropic-version", "2026-10-21")
                                }
                                AiProvider.GEMINI ->
                                    connection.setRequestProperty("x-goog-api-key", String(secret))
                            }
                            // Each blocking step is bracketed by checks, so a cancel or timeout is
                            // noticed as soon as the call returns.
                            checkActive(id, end)
                            connection.connect()
                            checkActive(id, end)
                            val status = connection.responseCode
                            checkActive(id, end)
                            if (status !in 200..299) throw AiProtocolException(
                                AiProviderContracts.errorForStatus(status))
                            val bytes = connection.inputStream.use { input ->
                                val output = ByteArrayOutputStream()
                                val buffer = ByteArray(4096)
                                while (true) {
                                    checkActive(id, end)
                                    val read = input.read(buffer)
                                    checkActive(id, end)
                                    if (read < 0) break
                                    // Response body is capped at 256 KiB
                                    if (output.size() + read > 262144) {
                                        throw AiProtocolException(AiError.INVALID_RESPONSE)
                                    }
                                    output.write(buffer, 0, read)
                                }
                                output.toByteArray()
                            }
                            val page0 = try {
                                // Strict decoding makes malformed UTF-8 throw. That error reaches
                                // the generic handler and is reported as NETWORK, or as TIMEOUT if
                                // the deadline has already passed.
                                AiModelContracts.parse(provider, Charsets.UTF_8.newDecoder()
                                    .onMalformedInput(CodingErrorAction.REPORT)
                                    .decode(ByteBuffer.wrap(bytes)).toString())
                            } finally { bytes.fill(0) }
                            for (model in page0.models) {
                                if (models.size < 1000) models[model.id] = model
                            }
                            token = page0.nextToken
                            page++
                            // A repeated page cursor would loop forever
                            if (token != null && !cursors.add(token)) {
                                throw AiProtocolException(AiError.INVALID_RESPONSE)
                            }
                        } finally {
                            runCatching { connection.disconnect() }
                            // Clears the slot only if it still holds this connection, since cancel
                            // may already have taken it.
                            active.compareAndSet(connection, null)
                        }
                    } while (token != null && page < 5 &&
                        models.size < 1000)
                    checkActive(id, end)
                    val snapshot = AiModelSnapshot(
                        provider, System.currentTimeMillis(), models.values.toList(), token != null)
                    // Holding the lock means cancel cannot bump the epoch between this check and
                    // the save.
                    synchronized(lifecycleLock) {
                        checkActive(id, end)
                        cache.save(snapshot, cacheRevision)
                    }
                    checkActive(id, end)
                    AiModelListResult.Success(snapshot)
                } catch (_: CancellationException) {
                    return@execute
                } catch (_: RejectedExecutionException) {
                    return@execute
                } catch (exception: AiProtocolException) {
                    AiModelListResult.Failure(exception.code)
                } catch (_: SocketTimeoutException) {
                    AiModelListResult.Failure(AiError.TIMEOUT)
                } catch (_: Exception) {
                    // Covers IOExceptions, including those caused by the deadline task's
                    // disconnect. These are labelled by whether the deadline has passed.
                    AiModelListResult.Failure(
                        if (System.nanoTime() >= end) AiError.TIMEOUT else AiError.NETWORK)
                } finally {
                    // Zeroes the key copy and stops a pending deadline task on every path.
                    key?.fill('\u0000')
                    deadline?.cancel(false)
                }
                main.post {
                    // Checked again on the main thread, because cancel or close may run after the
                    // worker has finished.
                    if (id == epoch.get() && !closed.get()) callback(result)
                }
            }
        } catch (_: RejectedExecutionException) {
            // Thrown by execute once close has shut the worker down.
            callback(AiModelListResult.Failure(AiError.DISABLED))
        }
    }

    /**
     * Separates being superseded, which ends silently, from running out of time, which reports
     * TIMEOUT.
     */
    private fun checkActive(id: Long, end: Long) {
        if (id != epoch.get() || closed.get()) throw CancellationException()
        if (System.nanoTime() >= end) throw AiProtocolException(AiError.TIMEOUT)
    }

    fun cancel() {
        val current = synchronized(lifecycleLock) {
            epoch.incrementAndGet()
            active.getAndSet(null)
        }
        // The disconnect happens outside the lock and unblocks a worker stuck in I/O on that
        // connection.
        runCatching { current?.disconnect() }
    }

    fun close() {
        // The flag is set before cancelling, so every later check and post sees the fetcher as
        // closed. shutdownNow then interrupts any running worker and deadline task.
        closed.set(true)
        cancel()
        worker.shutdownNow()
        timer.shutdownNow()
    }
}
