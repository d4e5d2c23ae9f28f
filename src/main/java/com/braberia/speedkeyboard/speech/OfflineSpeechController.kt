/*
 * Records 16 kHz mono PCM on a shared background worker and decodes it with a locally installed
 * Vosk model only after the user stops. All public calls must be made on the main thread: start
 * schedules capture, stop or cancel flip per-capture flags, and accept hands the finished
 * transcript to onAccept. The worker reports back only through post, which drops any result whose
 * generation, editor session or permission check no longer matches. A new start or a cancel bumps
 * the generation, so results from earlier captures are silently dropped. CaptureResources collects
 * the recorder, microphone lease, model pack and Vosk objects so one finally block can release
 * them on every exit path.
 */
package com.braberia.speedkeyboard.speech

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.braberia.speedkeyboard.core.speech.PauseAwareDictation
import com.braberia.speedkeyboard.core.speech.StoppedVoiceTranscription
import com.braberia.speedkeyboard.core.speech.VoiceCaptureLimits
import com.braberia.speedkeyboard.core.speech.VoiceCaptureTelemetry
import com.braberia.speedkeyboard.core.speech.VoiceMicrophoneLease
import com.braberia.speedkeyboard.core.speech.VoiceWavBuffer
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.vosk.LibVosk
import org.vosk.Model
import org.vosk.Recognizer

/** Offline dictation: audio is recorded and recognized locally with Vosk. */
class OfflineSpeechController(
    context: Context,
    private val isSessionAllowed: (Long) -> Boolean,
    private val onState: (State) -> Unit,
    private val onAccept: (Long, String) -> Unit,
    private val onTelemetry: (VoiceCaptureTelemetry.Sample) -> Unit = {},
) : AutoCloseable {
    // packId is the identifier capture passes to OfflineModelStore.acquire and reports back as
    // missingPackId when that pack is absent.
    enum class Language(val asset: String, val folder: String, val packId: String) {
        ENGLISH("vosk-model-small-en-us-0.15.zip", "vosk-model-small-en-us-0.15", "en-US"),
        FRENCH("vosk-model-small-fr-0.22.zip", "vosk-model-small-fr-0.22", "fr-FR"),
    }

    // LOADING is emitted on start, LISTENING once a recorder runs, WAITING_STOP when the capture
    // limit is hit, STOPPING after stop, READY with the decoded text, and IDLE after every cancel.
    enum class Phase {
        IDLE,
        PERMISSION_REQUIRED,
        LOADING,
        LISTENING,
        WAITING_STOP,
        STOPPING,
        READY,
        ERROR,
    }

    // text carries the transcript or live preview; missingPackId is set only when the voice pack
    // for the chosen language is not installed.
    data class State(
        val phase: Phase,
        val text: String = "",
        val message: String = "",
        val missingPackId: String? = null,
    )

    // The application context is held rather than the passed context, so the controller does not
    // keep a shorter-lived context alive.
    private val app = context.applicationContext
    // Every state change coming from the worker is posted through this handler, so onState,
    // onAccept and onTelemetry always run on the main thread.
    private val main = Handler(Looper.getMainLooper())

    // Set once by close; afterwards start returns immediately and every pending post is dropped.
    private var closed = false
    // Incremented by each cancel, including the one inside start; each capture keeps the value it
    // started with and posts only while the two still match.
    private var generation = 0L
    // Session id of the current capture, or -1 when none is active.
    private var editor = -1L
    // result and ready hold the decoded transcript until accept or cancel; they are written only
    // on the main thread.
    private var result = ""
    private var ready = false
    // These three are replaced with fresh objects on each start, so stop and cancel reach only the
    // newest capture. Their initial values (already true, count zero) make stop and cancel
    // harmless before any start.
    private var stopped = AtomicBoolean(true)
    private var canceled = AtomicBoolean(true)
    private var finishSignal = CountDownLatch(0)
    // Counts captures from submission until their finally block has released everything;
    // hasReleasedCapture reads it.
    private val capturesInFlight = AtomicInteger(0)
    // Holds the newest capture's buffer so cancel can close it from the main thread while the
    // worker still owns the capture.
    private val pendingAudio = AtomicReference<VoiceWavBuffer?>()
    // phase and previewText mirror the last emitted state so stop can decide whether to act and
    // what preview to keep.
    private var phase = Phase.IDLE
    private var previewText = ""

    private fun assertMain() {
        // check throws IllegalStateException when called off the main looper.
        check(Looper.myLooper() == Looper.getMainLooper())
    }

    private fun emit(next: State) {
        // Recording phase and text before the callback means a callback that calls stop already
        // sees the new phase.
        phase = next.phase
        previewText = next.text
        onState(next)
    }

    // Fails fast on the main thread (no microphone, no permission), then hands the slow work to
    // capture on the worker.
    fun start(
        session: Long,
        language: Language,
        spokenPunctuation: Boolean = false,
        automaticProse: Boolean = false,
    ) {
        assertMain()
        if (closed) return
        // Cancelling first invalidates any earlier capture and emits IDLE, so every start emits
        // IDLE before anything else, even if the session is then refused.
        cancel()
        if (!isSessionAllowed(session)) return
        if (!app.hasMicrophone()) {
            emit(
                State(
                    Phase.ERROR,
                    message = "No microphone is available on this device. Ordinary typing is still available.",
                ),
            )
            return
        }
        if (app.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            emit(
                State(
                    Phase.PERMISSION_REQUIRED,
                    message = "Allow microphone access, then return to your text field and tap the mic again.",
                ),
            )
            return
        }
        editor = session
        // Read after cancel has incremented the generation, so this capture owns the current
        // value.
        val run = generation
        val stop = AtomicBoolean(false)
        val cancel = AtomicBoolean(false)
        val done = CountDownLatch(1)
        stopped = stop
        canceled = cancel
        finishSignal = done
        val audio = VoiceWavBuffer()
        pendingAudio.set(audio)
        emit(State(Phase.LOADING))
        // Incremented before scheduling so hasReleasedCapture turns false at once; capture's
        // finally block decrements it.
        capturesInFlight.incrementAndGet()
        try {
            worker.execute {
                capture(
                    run,
                    session,
                    language,
                    spokenPunctuation,
                    automaticProse,
                    stop,
                    cancel,
                    done,
                    audio,
                )
            }
        } catch (_: RejectedExecutionException) {
            // The single worker and its bounded queue are busy with earlier captures.
            cancel.set(true)
            // Setting both flags makes a queued copy of this task, if any ran, exit at its first
            // abort check.
            stop.set(true)
            capturesInFlight.decrementAndGet()
            // compareAndSet clears the slot only if it still holds this buffer.
            pendingAudio.compareAndSet(audio, null)
            audio.close()
            emit(
                State(
                    Phase.ERROR,
                    message = "Speech is still finishing an earlier request. Please try again shortly.",
                ),
            )
        }
    }

    // Runs on the worker thread. It acquires the model pack and microphone lease, opens a
    // recorder, reads until stop, cancel or a limit, releases the microphone, waits for stop if
    // the limit was reached, then decodes and posts READY. Every return and exception passes
    // through the finally block, which releases resources and decrements capturesInFlight.
    private fun capture(
        run: Long,
        session: Long,
        language: Language,
        spokenPunctuation: Boolean,
        automaticProse: Boolean,
        stop: AtomicBoolean,
        cancel: AtomicBoolean,
        done: CountDownLatch,
        audio: VoiceWavBuffer,
    ) {
        val cleanup = CaptureResources()
        val telemetryActive = AtomicBoolean(false)
        val captureGeneration = run
        // Merges telemetry samples so at most one main-thread post is pending: latest keeps only
        // the newest sample and scheduled guards against a second post. lastDelivery is touched
        // only on the main thread.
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
                // If the looper refuses the post, clearing resets scheduled so a later publish can
                // try again.
                if (!main.post(this)) clear()
            }

            override fun run() {
                // Uses the same checks as post, plus the capture's own flags, so no meter sample
                // arrives after stop, cancel or release.
                if (closed || captureGeneration != generation || editor != session ||
                    !isSessionAllowed(session) || !telemetryActive.get() ||
                    stop.get() || cancel.get()
                ) {
                    clear()
                    return
                }
                val now = SystemClock.elapsedRealtime()
                val previous = lastDelivery
                // Deliver at most one sample every 100 ms.
                val wait = previous?.let { 100L - (now - it) } ?: 0L
                // With a last delivery at 1000 ms and now at 1040 ms, wait is 60 and the runnable
                // reposts itself 60 ms later; scheduled stays true meanwhile, so new samples only
                // replace latest.
                if (wait > 0L) {
                    if (!main.postDelayed(this, wait)) clear()
                    return
                }
                // getAndSet takes the newest sample and leaves the slot empty for the next one.
                val next = latest.getAndSet(null)
                try {
                    next?.let {
                        lastDelivery = now
                        onTelemetry(it)
                    }
                } finally {
                    // The finally block runs even if onTelemetry throws; a sample published during
                    // delivery is scheduled again here.
                    scheduled.set(false)
                    if (latest.get() != null) schedule()
                }
            }
        }
        try {
            // Repeated before each slow step so a stop or cancel during LOADING ends the capture
            // without touching the microphone.
            if (abortBeforeCapture(cancel, stop, run, session)) return
            // A null lease means the pack for this language is not installed; the error names it
            // through missingPackId.
            val pack = OfflineModelStore(app).acquire(language.packId)
            if (pack == null) {
                val locale = if (language == Language.FRENCH) "French" else "English"
                post(run, session) {
                    emit(
                        State(
                            Phase.ERROR,
                            message = "Download the $locale offline voice pack in Settings, then tap the microphone again. " +
                                "Nothing was recorded or uploaded.",
                            missingPackId = language.packId,
                        ),
                    )
                }
                return
            }
            // Stored at once so the finally block closes the pack lease even if a later step
            // fails.
            cleanup.pack = pack
            if (abortBeforeCapture(cancel, stop, run, session)) return
            // The lease is keyed to this capture's leaseOwner object; failure means another holder
            // has not released the microphone yet.
            if (!VoiceMicrophoneLease.acquire(cleanup.leaseOwner)) {
                post(run, session) {
                    emit(
                        State(
                            Phase.ERROR,
                            message = "Another voice recorder is still finishing. Try again shortly.",
                        ),
                    )
                }
                return
            }
            cleanup.leased = true
            // getMinBufferSize returns a negative error code for unsupported settings; the check
            // then throws and the generic catch reports an error.
            val minimum = AudioRecord.getMinBufferSize(
                16000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            check(minimum > 0)
            // Permission is checked again just before opening the microphone, because it can be
            // revoked while the pack loads; the SecurityException is routed to reportBlocked.
            if (app.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
            ) {
                throw SecurityException()
            }
            // VOICE_RECOGNITION is tried first; MIC is the fallback when that source fails to
            // build, initialize or start.
            val mics = intArrayOf(MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC)
            var recorder: AudioRecord? = null
            var captureStarted = 0L
            for (source in mics) {
                if (abortBeforeCapture(cancel, stop, run, session)) return
                val candidate = try {
                    // The buffer is at least twice the minimum and never under 32000 bytes; a
                    // minimum of 1280 gives 2560, so 32000 is used.
                    AudioRecord(
                        source,
                        16000,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        maxOf(minimum * 2, 32000),
                    )
                } catch (_: SecurityException) {
                    reportBlocked(run, session)
                    return
                } catch (_: IllegalStateException) {
                    continue
                } catch (_: IllegalArgumentException) {
                    continue
                }
                // If releasing a failed candidate cannot be confirmed, check throws, which stops
                // the loop and leaves releaseUncertain set.
                if (candidate.state != AudioRecord.STATE_INITIALIZED) {
                    check(cleanup.releaseCapture(candidate)) { "Microphone release could not be confirmed" }
                    continue
                }
                if (abortBeforeCapture(cancel, stop, run, session)) {
                    check(cleanup.releaseCapture(candidate)) { "Microphone release could not be confirmed" }
                    return
                }
                try {
                    candidate.startRecording()
                    // This timestamp is the reference for the capture limit and for telemetry.
                    captureStarted = SystemClock.elapsedRealtime()
                } catch (_: SecurityException) {
                    check(cleanup.releaseCapture(candidate)) { "Microphone release could not be confirmed" }
                    reportBlocked(run, session)
                    return
                } catch (_: IllegalStateException) {
                    check(cleanup.releaseCapture(candidate)) { "Microphone release could not be confirmed" }
                    continue
                } catch (_: IllegalArgumentException) {
                    check(cleanup.releaseCapture(candidate)) { "Microphone release could not be confirmed" }
                    continue
                } catch (e: Throwable) {
                    check(cleanup.releaseCapture(candidate)) { "Microphone release could not be confirmed" }
                    throw e
                }
                // startRecording can return without the recorder actually recording, so the state
                // is checked and the next source is tried otherwise.
                if (candidate.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder = candidate
                    cleanup.recorder = candidate
                    break
                }
                check(cleanup.releaseCapture(candidate)) { "Microphone release could not be confirmed" }
            }
            // Reached when every source failed; the generic catch turns this into the
            // interrupted-speech error.
            val active = recorder ?: throw IllegalStateException("No supported microphone capture source")
            if (abortBeforeCapture(cancel, stop, run, session)) return
            val telemetry = VoiceCaptureTelemetry(captureStarted)
            telemetryActive.set(true)
            // The check runs on the main thread, so a stop that landed in between keeps its
            // STOPPING state rather than being overwritten.
            post(run, session) { if (!stop.get()) emit(State(Phase.LISTENING)) }
            telemetryDelivery.publish(telemetry.initialSample)
            // 2048 samples at 16000 Hz is 128 ms of audio per read; registering the array lets
            // cleanup zero it on any exit.
            val pcm = ShortArray(2048)
            cleanup.buffer = pcm
            var limitReached = false
            while (!stop.get() && !cancel.get()) {
                // Elapsed-time limits are checked first, then permission on every pass, since
                // revocation during recording must end capture.
                if (VoiceCaptureLimits.reached(captureStarted, SystemClock.elapsedRealtime())) {
                    limitReached = true
                    break
                }
                if (app.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    throw SecurityException()
                }
                // The non-blocking read returns 0 when no data is ready and a negative error code
                // when the recorder fails.
                val shortsRead = active.read(pcm, 0, pcm.size, AudioRecord.READ_NON_BLOCKING)
                if (shortsRead < 0) {
                    throw IllegalStateException("Microphone unavailable")
                }
                telemetry.sample(pcm, shortsRead, SystemClock.elapsedRealtime())?.let {
                    telemetryDelivery.publish(it)
                }
                // With no data yet, a 10 ms sleep keeps the loop from spinning.
                if (shortsRead == 0) {
                    Thread.sleep(10)
                    continue
                }
                // Checked before appending so nothing is added once cancel has begun; cancel
                // closes this buffer on the main thread.
                if (cancel.get()) return
                val read = audio.append(pcm, shortsRead)
                // The read array is zeroed once its data is in the buffer, so raw audio does not
                // stay in it.
                pcm.fill(0)
                // A short append means the buffer is full. At 32000 bytes per second, the rate
                // decodeStopped assumes, 9600000 is 300 seconds of audio.
                if (read < shortsRead || audio.size() == 9600000) {
                    limitReached = true
                    break
                }
            }
            telemetryActive.set(false)
            // The microphone and its lease are released before decoding, so other recorders can
            // use it while Vosk runs; the lease stays held if release could not be confirmed.
            check(cleanup.releaseCapture(active)) { "Microphone release could not be confirmed" }
            cleanup.recorder = null
            cleanup.releaseLease()
            pcm.fill(0)
            // At the limit the worker blocks on the latch until stop or cancel counts it down;
            // being single-threaded, the worker runs no other capture meanwhile.
            if (limitReached && !cancel.get() && !stop.get()) {
                post(run, session) {
                    if (!stop.get()) {
                        emit(State(Phase.WAITING_STOP, message = "Recording limit reached. Tap Stop to process, or Cancel."))
                    }
                }
                done.await()
            }
            // Only a user stop without cancel goes on to decoding.
            if (cancel.get() || !stop.get()) return
            // requireActive throws InterruptedException on cancel; the generic catch stays silent
            // because cancel is set.
            requireActive(cancel)
            if (audio.size() == 0) {
                post(run, session) {
                    result = ""; ready = false
                    emit(State(Phase.READY, message = "No audio was captured. Try again."))
                }
                return
            }
            val installed = checkNotNull(cleanup.pack).directory
            requireActive(cancel)
            // Vosk's native log output is turned down before the model loads.
            LibVosk.vosk_set_log_level(-1)
            // The model is opened only after recording ends, from the pack directory still held by
            // cleanup; the recognizer uses the same 16000 Hz rate as capture.
            val openedModel = Model(installed.absolutePath)
            cleanup.model = openedModel
            requireActive(cancel)
            val openedRecognizer = Recognizer(openedModel, 16000.0f)
            cleanup.recognizer = openedRecognizer
            val transcript = decodeStopped(
                openedRecognizer,
                audio,
                stop.get(),
                language,
                spokenPunctuation,
                automaticProse,
                CaptureActiveCheck(cancel),
            )
            requireActive(cancel)
            // Transcripts over 16000 characters produce an error and no text, the same outcome as
            // TextLimitExceeded.
            if (transcript.length > 16000) {
                post(run, session) {
                    emit(
                        State(
                            Phase.ERROR,
                            message = "Dictation reached the text limit. Nothing was inserted.",
                        ),
                    )
                }
                return
            }
            // Spoken punctuation is rewritten after decoding, with French rules chosen only for
            // the FRENCH language.
            val clean = if (spokenPunctuation) {
                SpokenPunctuation.apply(transcript, language == Language.FRENCH)
            } else {
                transcript
            }
            post(run, session) {
                result = clean
                // A blank transcript still reaches READY, but ready stays false, so accept cancels
                // instead of inserting.
                ready = clean.isNotBlank()
                emit(
                    State(
                        Phase.READY,
                        clean,
                        if (clean.isBlank()) "No speech recognized. Try again." else "Stopped transcript ready for processing.",
                    ),
                )
            }
        } catch (_: StoppedVoiceTranscription.TextLimitExceeded) {
            post(run, session) {
                emit(
                    State(
                        Phase.ERROR,
                        message = "Dictation reached the text limit. Nothing was inserted.",
                    ),
                )
            }
        } catch (_: SecurityException) {
            // Any later SecurityException, including the explicit permission rechecks, ends in
            // reportBlocked.
            reportBlocked(run, session)
        } catch (_: OutOfMemoryError) {
            post(run, session) {
                emit(
                    State(
                        Phase.ERROR,
                        message = "Not enough memory for speech. Ordinary typing is still available.",
                    ),
                )
            }
        } catch (_: LinkageError) {
            // Covers native library load failures of the speech engine.
            post(run, session) {
                emit(
                    State(
                        Phase.ERROR,
                        message = "The speech engine is unavailable on this device. Ordinary typing remains available.",
                    ),
                )
            }
        } catch (_: Exception) {
            // Cancellation, including the InterruptedException from requireActive, ends without an
            // error message.
            if (!cancel.get()) {
                post(run, session) {
                    emit(
                        State(
                            Phase.ERROR,
                            message = "Speech could not start or was interrupted. Check Android microphone access/privacy " +
                                "toggle, close another recorder, and check free storage. Then try the mic again.",
                        ),
                    )
                }
            }
        } finally {
            // Telemetry is turned off first so no sample is delivered after resources start to
            // close.
            telemetryActive.set(false)
            // The nested finally means a failing cleanup still closes the audio buffer and
            // decrements the counter.
            try {
                cleanup.close()
            } finally {
                // Completion is reported only after the native resources and
                // the audio buffer were released.
                audio.close()
                // compareAndSet leaves the slot alone if a newer start already replaced this
                // buffer.
                pendingAudio.compareAndSet(audio, null)
                capturesInFlight.decrementAndGet()
            }
        }
    }

    // The permission is checked on the main thread when the message runs, which tells a revoked
    // permission apart from a system-level block on capture.
    private fun reportBlocked(run: Long, session: Long) {
        post(run, session) {
            if (app.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
            ) {
                emit(
                    State(
                        Phase.PERMISSION_REQUIRED,
                        message = "Microphone permission was revoked. Allow it, then use the mic gesture again.",
                    ),
                )
            } else {
                emit(
                    State(
                        Phase.ERROR,
                        message = "Android blocked microphone capture. Check microphone privacy access or recording " +
                            "restrictions, then try again.",
                    ),
                )
            }
        }
    }

    // A device counts as having a microphone if it declares the feature or lists any audio input
    // device; an AudioManager failure counts as no microphone.
    private fun Context.hasMicrophone(): Boolean = packageManager.hasSystemFeature(
        android.content.pm.PackageManager.FEATURE_MICROPHONE,
    ) || runCatching {
        getSystemService(AudioManager::class.java)
            ?.getDevices(AudioManager.GET_DEVICES_INPUTS)
            ?.isNotEmpty() == true
    }.getOrDefault(false)

    // Returns true when the capture must end: silently on cancel, or after posting an empty READY
    // when the user stopped before recording began. Cancel wins when both are set.
    private fun abortBeforeCapture(
        cancel: AtomicBoolean,
        stop: AtomicBoolean,
        run: Long,
        session: Long,
    ): Boolean {
        if (cancel.get()) return true
        if (!stop.get()) return false
        post(run, session) {
            result = ""
            ready = false
            emit(State(Phase.READY, message = "Stopped before speech was recorded."))
        }
        return true
    }

    // When automaticProse is on and the recognizer accepts word timing, decoding keeps per-word
    // times and PauseAwareDictation formats the text; otherwise, or if setWords fails, plain
    // decoding is used.
    private fun decodeStopped(
        recognizer: Recognizer,
        audio: VoiceWavBuffer,
        stoppedByUser: Boolean,
        language: Language,
        spokenPunctuation: Boolean,
        automaticProse: Boolean,
        checkActive: () -> Unit,
    ): String {
        val wordTiming = automaticProse && try {
            recognizer.setWords(true)
            true
        } catch (_: LinkageError) {
            false
        } catch (_: RuntimeException) {
            false
        }
        return if (wordTiming) {
            val decoder = RecognizerTimedDecoder(recognizer, this)
            val utterances = StoppedVoiceTranscription.transcribeTimed(
                audio,
                stoppedByUser,
                decoder,
                checkActive,
            )
            val locale = if (language == Language.FRENCH) Locale.FRENCH else Locale.ENGLISH
            PauseAwareDictation.format(
                utterances,
                locale,
                spokenPunctuation,
                audio.size().toDouble() / 32000.0,
            )
        } else {
            val decoder = RecognizerDecoder(recognizer)
            StoppedVoiceTranscription.transcribe(
                audio,
                stoppedByUser,
                decoder,
                checkActive,
            )
        }
    }

    // Parses one Vosk JSON result into its text and word timings, for example
    // {"text":"hi","result":[{"word":"hi","start":0.1,"end":0.3}]}.
    internal fun timedUtterance(json: String): StoppedVoiceTranscription.Utterance {
        val root = JSONObject(json)
        val text = root.optString("text")
        // Checked before parsing words so an oversized result fails with TextLimitExceeded, which
        // capture reports as the text-limit error.
        if (text.length > 16000) {
            throw StoppedVoiceTranscription.TextLimitExceeded()
        }
        val array = root.optJSONArray("result")
        // The word list is dropped when absent or when it has more entries than the text has
        // characters, which no consistent result can have.
        val words = if (array == null || array.length() > text.length) {
            emptyList()
        } else {
            (0 until array.length()).map { index ->
                val item = array.optJSONObject(index)
                // Malformed entries still yield a word: a missing word becomes empty and missing
                // or non-numeric times become NaN.
                PauseAwareDictation.WordTime(
                    item?.optString("word").orEmpty(),
                    (item?.opt("start") as? Number)?.toDouble() ?: Double.NaN,
                    (item?.opt("end") as? Number)?.toDouble() ?: Double.NaN,
                )
            }
        }
        return StoppedVoiceTranscription.Utterance(text, words)
    }

    private fun post(run: Long, session: Long, block: () -> Unit) = main.post {
        // The block runs only if, when it reaches the main thread, the controller is open, no
        // cancel or new start has happened and the session is still allowed.
        if (!closed && run == generation && editor == session && isSessionAllowed(session)) block()
    }

    /** Ends recording so the captured audio can be recognized. */
    fun stop() {
        assertMain()
        // Ignored outside the three capturing phases, so a repeat tap or a stop after READY
        // changes nothing.
        if (phase !in setOf(Phase.LOADING, Phase.LISTENING, Phase.WAITING_STOP)) return
        stopped.set(true)
        // Releases a worker blocked at the recording limit.
        finishSignal.countDown()
        // The preview text is kept while STOPPING is shown.
        if (editor >= 0 && !ready) emit(State(Phase.STOPPING, previewText))
    }

    fun accept(): Boolean {
        assertMain()
        // Any failure to accept still cancels, leaving the controller IDLE.
        if (!ready || !isSessionAllowed(editor)) {
            cancel()
            return false
        }
        // Session and text are copied first because cancel clears editor and result; onAccept runs
        // after IDLE is emitted.
        val session = editor
        val text = result
        cancel()
        onAccept(session, text)
        return true
    }

    fun cancel() {
        assertMain()
        // Bumping the generation drops every pending post and telemetry delivery of the current
        // capture.
        generation += 1
        canceled.set(true)
        stopped.set(true)
        finishSignal.countDown()
        // getAndSet closes the buffer once, even if cancel is called repeatedly.
        pendingAudio.getAndSet(null)?.close()
        result = ""
        ready = false
        editor = -1L
        emit(State(Phase.IDLE))
    }

    /** Whether every started capture has finished releasing its resources. */
    fun hasReleasedCapture(): Boolean {
        assertMain()
        return capturesInFlight.get() == 0
    }

    override fun close() {
        assertMain()
        // Cancel runs before closed is set, so it still emits IDLE; later starts and posts are
        // ignored.
        cancel()
        closed = true
    }

    // Belongs to one capture and is used only on its worker thread; close can be called with any
    // subset of fields set.
    private class CaptureResources {
        var recorder: AudioRecord? = null
        var model: Model? = null
        var recognizer: Recognizer? = null
        var pack: OfflineModelStore.Lease? = null
        var buffer: ShortArray? = null
        var leased = false
        /**
         * Once any recorder release fails, the microphone lease is kept for good, so no other
         * capture can start while the microphone may still be held.
         */
        var releaseUncertain = false
        /**
         * Identity token used to acquire and release this capture's microphone lease.
         */
        val leaseOwner = Any()

        /**
         * Returns whether release succeeded and records any failure in releaseUncertain.
         */
        fun releaseCapture(candidate: AudioRecord?): Boolean =
            releaseRecorder(candidate).also { if (!it) releaseUncertain = true }

        fun releaseLease() {
            if (leased && !releaseUncertain) {
                VoiceMicrophoneLease.release(leaseOwner)
                leased = false
            }
        }

        fun close() {
            // Steps run in order: zero audio, free the microphone and lease, close the recognizer
            // before the model it was built from, then the pack. Each close is wrapped so one
            // failure does not skip the rest.
            buffer?.fill(0)
            buffer = null
            releaseCapture(recorder)
            recorder = null
            releaseLease()
            // With no recognizer the safe call yields null and counts as released.
            val recognizerReleased = runCatching { recognizer?.close() }.isSuccess
            recognizer = null
            val modelReleased = runCatching { model?.close() }.isSuccess
            model = null
            // Only the complete Vosk terminal-call set releases the install.
            if (modelReleased && recognizerReleased) {
                runCatching { pack?.close() }
                pack = null
            }
        }
    }

    companion object {
        /**
         * Cancellation is signalled with InterruptedException so it unwinds decoding and is
         * recognized by capture's generic catch.
         */
        internal fun requireActive(cancel: AtomicBoolean) {
            if (cancel.get()) throw InterruptedException("Voice canceled")
        }

        /**
         * Shared by all controller instances: at most one capture runs at a time and eight more
         * can wait; the next submission is rejected, which start handles. The single thread is a
         * daemon and exits after 30 idle seconds.
         */
        private val worker = ThreadPoolExecutor(
            0,
            1,
            30L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(8),
            ThreadFactory { Thread(it, "SpeedOfflineSpeech").apply { isDaemon = true } },
            ThreadPoolExecutor.AbortPolicy(),
        )

        // A failed stop is ignored; only the release outcome is reported.
        private fun releaseRecorder(candidate: AudioRecord?): Boolean {
            runCatching { candidate?.stop() }
            // A null candidate counts as released, since release is then never called.
            return runCatching { candidate?.release() }.isSuccess
        }
    }
}
