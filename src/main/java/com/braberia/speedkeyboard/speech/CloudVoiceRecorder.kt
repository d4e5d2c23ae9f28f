/*
 * Records 16 kHz mono 16-bit audio on a single worker thread into a VoiceWavBuffer and hands the
 * result back on the main thread. The public methods must be called on the main thread. start
 * checks permission, takes the microphone lease and opens a gate token, then queues the capture
 * loop. The loop reads 20 ms chunks until the gate stops capturing, a limit is hit or a read
 * fails, storing any error in the shared Session. It then posts drain, which turns gate events
 * into onReady, onLimit or onError. Telemetry samples are coalesced so the main thread gets the
 * newest one at most once per 100 ms.
 */
package com.braberia.speedkeyboard.speech

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.braberia.speedkeyboard.core.speech.VoiceCaptureGate
import com.braberia.speedkeyboard.core.speech.VoiceCaptureLimits
import com.braberia.speedkeyboard.core.speech.VoiceCaptureTelemetry
import com.braberia.speedkeyboard.core.speech.VoiceMicrophoneLease
import com.braberia.speedkeyboard.core.speech.VoiceWavBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max

class CloudVoiceRecorder(context: Context) : AutoCloseable {
    enum class Error {
        PERMISSION,
        BUSY,
        MICROPHONE,
        EMPTY,
    }

    enum class End { STOP }

    /**
     * One Session per start call; main-thread code compares it by identity with the current
     * session, so work posted for an older or cancelled session is ignored.
     */
    private class Session(
        val token: Long,
        val onReady: (VoiceWavBuffer, End) -> Unit,
        val onError: (Error) -> Unit,
        val onLimit: () -> Unit,
    ) {
        /**
         * Volatile because the worker writes it and drain reads it on the main thread.
         */
        @Volatile var error: Error? = null
    }

    private val context = context.applicationContext
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val gate = VoiceCaptureGate<VoiceWavBuffer>()
    /**
     * True from a successful start until the worker's finally block has released the recorder, so
     * hasReleasedCapture stays false while the hardware may still be in use.
     */
    private val running = AtomicBoolean()
    private var session: Session? = null

    private fun mainThread() = check(Looper.myLooper() == Looper.getMainLooper())

    fun start(
        offlineEngineReleased: Boolean,
        onReady: (VoiceWavBuffer, End) -> Unit,
        onError: (Error) -> Unit,
        onLimit: () -> Unit,
        onStarted: () -> Unit = {},
        onTelemetry: (VoiceCaptureTelemetry.Sample) -> Unit = {},
    ) {
        mainThread()
        // Any overlapping capture, closed state, or an offline engine still holding the microphone
        // is reported as BUSY before permission is checked.
        if (closed || running.get() || gate.busy() || !offlineEngineReleased) return onError(Error.BUSY)
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return onError(Error.PERMISSION)
        }
        // A fresh owner object ties the lease to this call, so only this session's cleanup can
        // release it.
        val owner = Any()
        if (!VoiceMicrophoneLease.acquire(owner)) return onError(Error.BUSY)
        // If the buffer cannot be created, the lease is released before the failure propagates, so
        // the microphone is not left locked.
        val audio = try {
            VoiceWavBuffer()
        } catch (failure: Throwable) {
            VoiceMicrophoneLease.release(owner)
            throw failure
        }
        // A null token means the gate refused a new capture; the buffer and lease taken above are
        // undone before reporting BUSY.
        val token = gate.start(audio) ?: run {
            audio.close()
            VoiceMicrophoneLease.release(owner)
            return onError(Error.BUSY)
        }
        val s = Session(token, onReady, onError, onLimit)
        session = s
        running.set(true)

        // Coalesces samples: latest keeps only the newest and scheduled allows at most one pending
        // main-thread post.
        val telemetryDelivery = object : Runnable {
            private val latest = AtomicReference<VoiceCaptureTelemetry.Sample?>(null)
            private val scheduled = AtomicBoolean(false)
            private var lastDelivery: Long? = null

            fun publish(sample: VoiceCaptureTelemetry.Sample) {
                latest.set(sample)
                schedule()
            }

            private fun clear() {
                latest.set(null)
                scheduled.set(false)
            }

            private fun schedule() {
                if (!scheduled.compareAndSet(false, true)) return
                if (!main.post(this)) clear()
            }

            override fun run() {
                if (closed || session !== s || !gate.capturing(token)) return clear()
                val now = SystemClock.elapsedRealtime()
                // Example: last delivery at 1000 ms and now 1040 ms gives a delay of 60 ms, so the
                // runnable reposts itself; the first delivery has no delay.
                val delay = lastDelivery?.let { max(0L, 100L - (now - it)) } ?: 0L
                if (delay > 0L) {
                    if (!main.postDelayed(this, delay)) clear()
                    return
                }
                // After resetting scheduled, latest is checked again so a sample published between
                // these steps still gets a post.
                val sample = latest.getAndSet(null) ?: run {
                    scheduled.set(false)
                    if (latest.get() != null) schedule()
                    return
                }
                try {
                    lastDelivery = now
                    onTelemetry(sample)
                } finally {
                    // The reset runs even if onTelemetry throws, so later samples can still be
                    // scheduled.
                    scheduled.set(false)
                    if (latest.get() != null) schedule()
                }
            }
        }

        try {
            worker.execute {
                var recorder: AudioRecord? = null
                var buffer: ShortArray? = null
                var limit = false
                var fatal: Throwable? = null
                try {
                    run capture@{
                        // 320 samples: 20 ms of 16 kHz mono audio
                        val data = ShortArray(320).also { buffer = it }
                        // The gate is checked before and after the recorder is built, so a stop or
                        // cancel during setup skips recording entirely.
                        if (!gate.capturing(token)) return@capture
                        val min = AudioRecord.getMinBufferSize(
                            16000,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                        )
                        check(min > 0)
                        // The buffer is at least 32000 bytes, one second of 16-bit 16 kHz mono
                        // audio, or twice the platform minimum if that is larger.
                        recorder = AudioRecord(
                            MediaRecorder.AudioSource.VOICE_RECOGNITION,
                            16000,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            max(min * 2, 32000),
                        )
                        check(recorder!!.state == AudioRecord.STATE_INITIALIZED)
                        if (!gate.capturing(token)) return@capture
                        recorder!!.startRecording()
                        val started = SystemClock.elapsedRealtime()
                        check(recorder!!.recordingState == AudioRecord.RECORDSTATE_RECORDING)
                        val telemetry = VoiceCaptureTelemetry(started)
                        // onStarted is posted with the same stale-session guard, so it never fires
                        // after cancel or close.
                        main.post { if (!closed && session === s && gate.capturing(token)) onStarted() }
                        telemetryDelivery.publish(telemetry.initialSample)
                        while (gate.capturing(token)) {
                            if (VoiceCaptureLimits.reached(started, SystemClock.elapsedRealtime())) {
                                limit = true
                                break
                            }
                            val read = gate.beginRead(token) ?: break
                            // Non-blocking read: a count of 0 still closes the read with the gate,
                            // then sleeps 10 ms instead of spinning.
                            val count = recorder!!.read(data, 0, data.size, AudioRecord.READ_NON_BLOCKING)
                            if (count < 0) throw IllegalStateException("Microphone read failed")
                            telemetry.sample(data, count, SystemClock.elapsedRealtime())?.let(telemetryDelivery::publish)
                            if (count == 0) {
                                gate.retainRead(token, read) {}
                                Thread.sleep(10)
                                continue
                            }
                            var stored = 0
                            val active = gate.retainRead(token, read) {
                                stored = audio.append(data, count)
                            }
                            // The chunk is zeroed once copied, so raw audio does not stay in the
                            // reusable array.
                            data.fill(0)
                            if (!active) break
                            // A short append means the buffer is full; either that or reaching the
                            // fixed size ends capture as a limit, not a failure.
                            if (stored < count || audio.size() == 9600000) {
                                limit = true
                                break
                            }
                        }
                    }
                } catch (_: SecurityException) {
                    s.error = Error.PERMISSION
                } catch (_: Exception) {
                    s.error = Error.MICROPHONE
                } catch (_: OutOfMemoryError) {
                    s.error = Error.MICROPHONE
                } catch (_: LinkageError) {
                    s.error = Error.MICROPHONE
                } catch (failure: Throwable) {
                    fatal = failure
                } finally {
                    // Cleanup order matters: stop and release the recorder, report the outcome to
                    // the gate, and only then free the lease. If release fails, the lease stays
                    // held and the session is marked as a microphone failure.
                    buffer?.fill(0)
                    runCatching { recorder?.stop() }
                    val releaseSucceeded = runCatching { recorder?.release() }.isSuccess
                    if (!releaseSucceeded) s.error = Error.MICROPHONE
                    gate.finish(token, limit, s.error != null)
                    if (releaseSucceeded) VoiceMicrophoneLease.release(owner)
                    running.set(false)
                }
                // An unclassified Throwable is rethrown after cleanup, so no drain is posted for
                // it.
                fatal?.let { throw it }
                // If the main looper no longer accepts posts, the gate is cancelled so the
                // buffered result is not left waiting.
                if (!main.post { drain(s) }) gate.cancel(token)
            }
        } catch (_: RejectedExecutionException) {
            // The worker is shut down, so the start is undone step by step and reported as BUSY.
            running.set(false)
            VoiceMicrophoneLease.release(owner)
            gate.cancel()
            session = null
            onError(Error.BUSY)
        }
    }

    /**
     * Drains all queued gate events. READY and FAILED clear session and so end the loop. LIMIT
     * leaves the session in place, so a later READY or FAILED can still be delivered.
     */
    private fun drain(s: Session) {
        mainThread()
        if (closed || session !== s) return
        while (session === s && !closed) {
            val event = gate.next(s.token) ?: return
            when (event.kind) {
                VoiceCaptureGate.Kind.READY -> {
                    session = null
                    val audio = checkNotNull(event.audio)
                    // A capture that stored no samples closes its buffer and reports EMPTY instead
                    // of calling onReady.
                    if (audio.size() == 0) {
                        audio.close()
                        s.onError(Error.EMPTY)
                    } else try {
                        s.onReady(audio, End.STOP)
                    } catch (failure: Exception) {
                        audio.close()
                        throw failure
                    }
                }
                VoiceCaptureGate.Kind.LIMIT -> s.onLimit()
                VoiceCaptureGate.Kind.FAILED -> {
                    session = null
                    s.onError(s.error ?: Error.MICROPHONE)
                }
            }
        }
    }

    fun hasReleasedCapture(): Boolean {
        mainThread()
        return !running.get()
    }
    /**
     * Drains right away so any event the gate queued on stop is delivered without waiting for the
     * worker's post.
     */
    fun stop() {
        mainThread()
        gate.stop()
        session?.let(::drain)
    }
    /**
     * Clearing session first makes any pending drain, telemetry or onStarted post a no-op, so no
     * callback fires after cancel.
     */
    fun cancel() {
        mainThread()
        session = null
        gate.cancel()
    }
    private var closed = false
    /**
     * shutdown lets a queued or running capture finish its cleanup, but start rejects new work
     * from now on.
     */
    override fun close() {
        mainThread()
        closed = true
        cancel()
        worker.shutdown()
    }
}
