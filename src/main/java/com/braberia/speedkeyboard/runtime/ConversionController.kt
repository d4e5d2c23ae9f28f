/*
 * Runs candidate conversion on one background thread and hands results back to deliver on the main
 * thread. Each query bumps a shared generation counter, drops any waiting task and submits a new
 * one. Both the task and its posted delivery recheck generation and closed, so only the newest
 * request reaches deliver. The engine is built lazily on the worker, and it is released on the
 * same thread when the variant changes, on failure, or after cancel or close.
 */
package com.braberia.speedkeyboard.runtime

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.braberia.speedkeyboard.core.conversion.ConversionEngine
import com.braberia.speedkeyboard.core.conversion.ConversionVariant
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class ConversionController(
    private val context: Context,
    private val onPackRequired: (sessionSerial: Long, raw: String, profileId: String, contextToken: RequestContext) -> Unit = { _, _, _, _ -> },
    private val deliver: (sessionSerial: Long, raw: String, candidates: List<String>) -> Unit
) {
    data class RequestContext(val profileId: String, val conversionId: String)

    // One thread with a one-slot queue: if a task is running and another is queued, execute throws
    // RejectedExecutionException, which callers swallow, so that request is dropped.
    private val worker = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(1), ThreadPoolExecutor.AbortPolicy())
    private var engine: ConversionEngine? = null
    private var active: ConversionVariant? = null
    // Each new request bumps the generation; work and results for older generations are dropped.
    @Volatile private var generation = 0L
    @Volatile private var closed = false
    private val main = Handler(Looper.getMainLooper())
    private val lifecycle = Any()

    // Invalidates pending and in-flight results by bumping the generation, then queues a release
    // so the engine is freed on the thread that uses it.
    fun cancel() = synchronized(lifecycle) {
        generation += 1
        if (!closed) {
            worker.queue.clear()
            try {
                worker.execute { runCatching { releaseHeavyState() } }
            } catch (_: RejectedExecutionException) {
            }
        }
    }

    fun query(session: Long, raw: String, id: String, contextToken: RequestContext? = null) {
        val request = ++generation
        synchronized(lifecycle) {
            if (closed) return
            worker.queue.clear()
            try {
                worker.execute {
                    // Rechecked on the worker, since a newer query, cancel or close after
                    // submission makes this task a no-op.
                    if (closed || request != generation) return@execute
                    try {
                        // An id outside the two known ones frees the engine and delivers an empty
                        // list.
                        val variant = when (id) {
                            "jamo-hangul" -> ConversionVariant.KOREAN_JAMO
                            "romanization-hangul" -> ConversionVariant.KOREAN_ROMANIZATION
                            else -> null
                        } ?: run { releaseHeavyState(); main.post { if (!closed && request == generation) deliver(session, raw, emptyList()) }; return@execute }
                        if (active != variant) { releaseHeavyState(); engine = ConversionEngine(variant); active = variant }
                        if (closed || request != generation) return@execute
                        val result = engine!!.candidates(raw)
                        main.post { if (!closed && request == generation) deliver(session, raw, result) }
                    } catch (_: OutOfMemoryError) { runCatching { releaseHeavyState() }; main.post { if (!closed && request == generation) deliver(session, raw, emptyList()) } }
                    catch (_: Exception) { runCatching { releaseHeavyState() }; main.post { if (!closed && request == generation) deliver(session, raw, emptyList()) } }
                }
            } catch (_: RejectedExecutionException) {
            }
        }
    }

    // Setting closed and bumping the generation makes already-posted results ignored; the final
    // release is queued before shutdown, so it runs after the current task.
    fun close() { synchronized(lifecycle) { if (!closed) { closed = true; generation += 1; worker.queue.clear(); try { worker.execute { runCatching { releaseHeavyState() } } } catch (_: RejectedExecutionException) {}; worker.shutdown() } } }

    private fun releaseHeavyState() { engine = null; active = null }
}
