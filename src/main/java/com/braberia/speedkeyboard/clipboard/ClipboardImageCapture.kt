/*
 * Copies an image behind a content URI into clipboard history on a background worker and reports
 * each request through the finished callback, posted to the main thread when a job ends. Each
 * instance runs one job at a time and keeps one pending request. A newer request replaces the
 * pending one, which is finished as failed. A busy flag shared by every instance on the same lane
 * rejects overlapping jobs. A main-thread deadline disables the whole lane if the source stalls,
 * and cancellation runs on a separate canceller thread so a blocked read cannot hold it up.
 */
package com.braberia.speedkeyboard.clipboard

import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import com.braberia.speedkeyboard.core.ForegroundClipboardCapture
import com.braberia.speedkeyboard.settings.ClipboardHistory
import com.braberia.speedkeyboard.settings.ClipboardImageStore
import com.braberia.speedkeyboard.settings.SettingsStore
import java.io.FileNotFoundException
import java.io.FilterInputStream
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * sourceType and openSource are injected so the worker never touches the content resolver
 * directly. The lane selects the shared worker and flags, and sanitizeShare switches staging to
 * stageShared.
 */
class ClipboardImageCapture internal constructor(
    context: Context,
    private val finished: (ForegroundClipboardCapture.Ticket, Boolean, String?) -> Unit,
    private val sourceType: (Uri) -> String?,
    private val openSource: (Uri, CancellationSignal) -> InputStream,
    private val lane: Lane = manualLane,
    private val sanitizeShare: Boolean = false
) {
    /**
     * With screenshots true the instance uses the screenshot lane; otherwise it uses the manual
     * lane.
     */
    @JvmOverloads
    constructor(
        context: Context,
        finished: (ForegroundClipboardCapture.Ticket, Boolean, String?) -> Unit,
        screenshots: Boolean = false
    ) : this(context, finished, screenshots, false)

    /**
     * Wires both source functions to the application content resolver. When share is true the
     * share lane is used, whatever screenshots says.
     */
    private constructor(
        context: Context,
        finished: (ForegroundClipboardCapture.Ticket, Boolean, String?) -> Unit,
        screenshots: Boolean,
        share: Boolean
    ) : this(
        context,
        finished,
        { uri -> context.applicationContext.contentResolver.getType(uri) },
        { uri, signal ->
            val asset = context.applicationContext.contentResolver.openAssetFileDescriptor(uri, "r", signal)
                ?: error("Source unavailable")
            // If creating the stream throws, the descriptor is closed before rethrowing so it is
            // not left open.
            val stream = try {
                asset.createInputStream()
            } catch (error: Throwable) {
                asset.close()
                throw error
            }
            // Closing the stream also releases the descriptor.
            object : FilterInputStream(stream) {
                override fun close() {
                    try {
                        super.close()
                    } finally {
                        asset.close()
                    }
                }
            }
        },
        if (share) shareLane else if (screenshots) screenshotLane else manualLane,
        share
    )

    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private var active: Active? = null
    private var pending: Request? = null
    private var timeout: Runnable? = null
    /**
     * Volatile because the worker thread reads it inside valid().
     */
    @Volatile private var closed = false

    fun offer(request: Request) {
        if (closed || lane.disabled.get()) return finished(
            request.ticket,
            false,
            "Image capture is unavailable until Speed Keyboard restarts."
        )
        // While a job runs, the newest request becomes pending. If A is active, B is pending and C
        // arrives, B is finished as failed with no message and C waits.
        active?.let {
            pending?.ticket?.let { ticket -> finished(ticket, false, null) }
            pending = request
            return
        }
        // busy belongs to the lane, not the instance, so a job started by another instance on the
        // same lane causes this rejection.
        if (!lane.busy.compareAndSet(false, true)) {
            return finished(request.ticket, false, "Image capture is busy. Copy the image again shortly.")
        }
        val job = Active(request)
        active = job
        // A provider that doesn't finish in time disables the whole lane.
        val deadline = Runnable {
            // The identity check makes a deadline that fires after its job was replaced or
            // finished do nothing.
            if (active === job) {
                lane.disabled.set(true)
                job.canceled.set(true)
                // The pending request is dropped too, because offer refuses new work once the lane
                // is disabled.
                pending?.ticket?.let { ticket -> finished(ticket, false, null) }
                pending = null
                finished(
                    job.request.ticket,
                    false,
                    "Image source timed out. Image capture is disabled until Speed Keyboard restarts."
                )
                cancelProvider(job)
            }
        }
        timeout = deadline
        // TIMEOUT is 10 000 ms, counted from the moment the job is accepted.
        main.postDelayed(deadline, TIMEOUT)
        lane.worker.execute {
            val store = ClipboardImageStore(context)
            var staged: ClipboardImageStore.Staged? = null
            var success = false
            var message: String? = null
            // Rechecked between steps so closing, cancelling, a timeout or the caller's own
            // condition stops the work at the next check.
            fun valid() = !closed && !job.canceled.get() && !lane.disabled.get() && request.valid()
            // Closes any stream still registered for cancellation, passes any staged value to
            // store.discard and releases the lane's busy flag.
            fun cleanup() {
                job.stream.getAndSet(null)?.runCatching { close() }
                staged?.let { runCatching { store.discard(it) } }
                lane.busy.set(false)
            }
            // Cancels this job's deadline, clears active, reports the result and then starts the
            // pending request, if any.
            val done = Runnable {
                main.removeCallbacks(deadline)
                if (timeout === deadline) timeout = null
                if (active === job) active = null
                // Nothing is reported here once the instance is closed or the lane is disabled.
                if (!closed && !lane.disabled.get()) {
                    this.finished(request.ticket, success, message)
                }
                // pending is cleared before offer runs, so the restarted request is not treated as
                // a replacement.
                val next = pending.also { pending = null }
                if (next != null && !closed && !lane.disabled.get()) offer(next)
            }
            try {
                // A failed check throws IllegalStateException, which the final catch handles.
                // Because valid() is then false, the ticket is finished as failed with a null
                // message.
                check(valid())
                val settings = SettingsStore(context).load()
                check(settings.options.clipboardHistory && !settings.options.privateMode && valid())
                // The lock and the flag are in the companion, so reconciliation runs across all
                // instances and lanes until one call completes without throwing.
                synchronized(reconciliationLock) {
                    if (!reconciled) {
                        ClipboardHistory(context).reconcileImages(true)
                        reconciled = true
                    }
                }
                check(valid())
                val providerMime = runCatching { sourceType(request.uri) }.getOrNull()
                // A null result means the declared and provider types are unsupported or disagree.
                val mime = ClipboardImageSource.resolveMime(request.mime, providerMime)
                if (mime == null) {
                    message = "Image format is unsupported or conflicts with its source. Copy a static PNG, JPEG or WebP image."
                } else {
                    check(valid())
                    check(request.verifySource() && valid())
                    openSource(request.uri, job.signal).use { input ->
                        job.stream.set(input)
                        check(valid())
                        staged = if (sanitizeShare) {
                            store.stageShared(input, mime) { valid() }
                        } else {
                            store.stage(input, mime) { valid() }
                        }
                        job.stream.set(null)
                    }
                    // The source is verified both before opening and after staging.
                    check(valid() && request.verifySource() && valid())
                    val history = ClipboardHistory(context)
                    // staged is non-null here, because reaching this line means the staging call
                    // returned.
                    success = history.captureImage(staged!!) { valid() }
                    if (!success && valid()) {
                        message =
                            "Image was not saved. Free clipboard space or unpin an item, then copy again."
                    }
                }
            } catch (e: OutOfMemoryError) {
                message = "Image is too large to decode safely."
            } catch (e: SecurityException) {
                if (valid()) {
                    message = "Image source access expired or was denied. Copy the image again and reopen Speed Clipboard."
                }
            } catch (e: FileNotFoundException) {
                if (valid()) {
                    message = "Image source is no longer available. Copy the image again."
                }
            } catch (e: Exception) {
                if (valid()) {
                    message = "Image was not saved: invalid/animated image, over 8 MiB or 24 million pixels, or clipboard storage is full."
                }
            } finally {
                cleanup()
                main.post(done)
            }
        }
    }

    /**
     * Drops the pending request as failed. The active job is only marked canceled; its ticket is
     * still finished later by done.
     */
    fun cancel() {
        pending?.ticket?.let { finished(it, false, null) }
        pending = null
        active?.let {
            it.canceled.set(true)
            cancelProvider(it)
        }
    }

    /**
     * closed is set first, so done skips reporting and the worker's next valid() check fails.
     */
    fun close() {
        closed = true
        cancel()
    }

    /**
     * cancelQueued allows only one cancel task per lane to wait at a time. A call made while one
     * is queued does nothing.
     */
    private fun cancelProvider(job: Active) {
        if (lane.cancelQueued.compareAndSet(false, true)) {
            lane.canceller.execute {
                try {
                    job.signal.runCatching { cancel() }
                    job.stream.getAndSet(null)?.runCatching { close() }
                } finally {
                    lane.cancelQueued.set(false)
                }
            }
        }
    }

    /**
     * valid is polled throughout the job. verifySource runs before the source is opened and again
     * after staging, and defaults to always passing.
     */
    class Request @JvmOverloads constructor(
        val uri: Uri,
        val mime: String,
        val ticket: ForegroundClipboardCapture.Ticket,
        val valid: () -> Boolean,
        val verifySource: () -> Boolean = { true }
    ) {
        // Keeps the URI and ticket out of logs and string output.
        override fun toString() = "ImageCaptureRequest([redacted])"
    }

    /**
     * Per-job state shared between the main thread, the worker and the canceller.
     */
    private class Active(val request: Request) {
        val canceled = AtomicBoolean()
        val signal = CancellationSignal()
        val stream = AtomicReference<InputStream?>()
    }

    // Each capture source runs on its own lane with its own worker and state.
    class Lane {
        /**
         * A single worker thread runs this lane's jobs one after another. The separate canceller
         * thread keeps cancellation from waiting behind a stuck job.
         */
        val worker = Executors.newSingleThreadExecutor()
        val canceller = Executors.newSingleThreadExecutor()
        val busy = AtomicBoolean()
        val disabled = AtomicBoolean()
        val cancelQueued = AtomicBoolean()
    }

    companion object {
        private const val TIMEOUT = 10_000L
        private val reconciliationLock = Any()
        /**
         * This flag is process-wide and is read and written only while holding reconciliationLock.
         */
        private var reconciled = false

        /**
         * The lanes are static, so every instance of the same kind shares one worker, one busy
         * flag and one disabled flag.
         */
        private val manualLane = Lane()
        private val screenshotLane = Lane()
        private val shareLane = Lane()

        /**
         * Creates an instance on the share lane that stages images with stageShared.
         */
        internal fun forShares(
            context: Context,
            finished: (ForegroundClipboardCapture.Ticket, Boolean, String?) -> Unit
        ) = ClipboardImageCapture(context, finished, false, true)
    }
}
