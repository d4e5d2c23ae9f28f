/*
 * Gates one voice capture at a time. start returns a generation token, beginRead and retainRead
 * admit one audio read at a time, finish ends the capture, and next drains LIMIT, FAILED or READY
 * events. Calls whose token no longer matches generation are ignored, so callbacks from a
 * cancelled capture cannot touch a newer one.
 */
package com.braberia.speedkeyboard.core.speech

/** Tracks one voice-capture lifecycle at a time and the audio buffer it owns. */
class VoiceCaptureGate<T : AutoCloseable> {
    /**
     * Both start and cancel increment this, so any token issued before either call stops matching.
     */
    private var generation = 0L
    private var readSerial = 0L
    private var active = false
    private var stopped = false
    private var finished = false
    private var limited = false
    private var limitDelivered = false
    private var failed = false
    private var audio: T? = null
    private var pendingRead: Long? = null

    @Synchronized
    fun busy(): Boolean = active

    @Synchronized
    fun start(buffer: T): Long? {
        if (active) return null
        val token = ++generation
        active = true
        this.audio = buffer
        stopped = false
        finished = false
        limited = false
        limitDelivered = false
        failed = false
        pendingRead = null
        return token
    }

    @Synchronized
    fun stop() {
        if (active) stopped = true
    }

    @Synchronized
    fun capturing(token: Long): Boolean =
        active && token == generation && !stopped && !finished

    @Synchronized
    fun beginRead(token: Long): Long? {
        // Only one read may be pending at a time; a second beginRead before retainRead or finish
        // returns null.
        if (!capturing(token) || pendingRead != null) return null
        readSerial += 1
        return readSerial.also { pendingRead = it }
    }

    /**
     * Runs [store] only if the capture is still active, not finished, and [read] is the read that
     * is currently pending.
     */
    @Synchronized
    fun retainRead(token: Long, read: Long, store: () -> Unit): Boolean {
        if (!active || token != generation || finished || pendingRead != read) return false
        // Cleared before store runs, so the same read serial cannot be retained twice.
        pendingRead = null
        store()
        return true
    }

    @Synchronized
    fun finish(token: Long, atLimit: Boolean, failure: Boolean = false) {
        if (!active || token != generation || finished) return
        finished = true
        limited = atLimit
        failed = failure
        pendingRead = null
        if (failure) {
            // A failure releases the buffer here, so the FAILED event carries no audio.
            audio?.close()
            audio = null
        }
    }

    @Synchronized
    fun next(token: Long): Event<T>? {
        if (!active || token != generation || !finished) return null
        // LIMIT is returned once, and only while not stopped. After that, a capture that has not
        // failed returns null until stop is called, and then returns READY with the buffer.
        if (limited && !limitDelivered && !stopped) {
            limitDelivered = true
            return Event(Kind.LIMIT)
        }
        if (failed) {
            active = false
            return Event(Kind.FAILED)
        }
        if (!stopped) return null
        val result = audio
        audio = null
        active = false
        return Event(Kind.READY, result)
    }

    @Synchronized
    fun cancel(token: Long? = null) {
        // A null token cancels whatever capture is current; a stale token is ignored.
        if (token != null && token != generation) return
        generation += 1
        active = false
        pendingRead = null
        audio?.close()
        audio = null
    }

    enum class Kind { LIMIT, READY, FAILED }
    data class Event<T>(val kind: Kind, val audio: T? = null)
}
