/*
 * Tracks one typing exercise against a fixed target string. input appends text, replace swaps in a
 * whole new text and counts any drop in errors as corrections, and rejectedAttempt only counts a
 * correction. The clock starts on the first of these calls made while not paused, and time spent
 * paused is left out of elapsed. snapshot captures the state; restore rebuilds a session that
 * starts out paused, so resume must be called before edits are accepted again.
 */
package com.braberia.speedkeyboard.core.training

class TrainingSession(
    val target: String,
    val mode: TrainingMode,
    val level: Int,
    val assisted: Boolean = false
) {
    init {
        require(level in 1..10)
        require(target.isNotEmpty())
    }

    var text = ""; private set
    var finished = false; private set
    /**
     * A non-null pausedAt means paused, and all three edit methods then return without effect.
     */
    private var start: Long? = null; private var pausedAt: Long? = null; private var pausedMillis = 0L
    private var corrected = 0
    /**
     * Time carried over from a snapshot, because restore restarts start at the restore time.
     */
    private var restoredElapsed = 0L

    data class Snapshot(
        val target: String,
        val mode: TrainingMode,
        val level: Int,
        val assisted: Boolean,
        val text: String,
        val correctedErrors: Int,
        val elapsedMillis: Long,
        val started: Boolean,
        val finished: Boolean
    ) {
        init {
            require(target.isNotEmpty() && target.toByteArray(Charsets.UTF_8).size <= 32768)
            require(text.toByteArray(Charsets.UTF_8).size <= 32768)
            require(level in 1..10 && correctedErrors in 0..1_000_000)
            require(elapsedMillis in 0..604_800_000L)
        }
    }

    private val targetScalars = target.scalars()

    companion object {
        fun restore(snapshot: Snapshot, now: Long): TrainingSession = TrainingSession(snapshot.target, snapshot.mode, snapshot.level, snapshot.assisted).apply {
            text = snapshot.text; corrected = snapshot.correctedErrors; restoredElapsed = snapshot.elapsedMillis
            start = if (snapshot.started) now else null; pausedAt = now; finished = snapshot.finished
        }
    }

    fun input(value: String, now: Long) {
        if (finished || pausedAt != null) return
        if (start == null) start = now
        text += value
        if (mode == TrainingMode.TIME_TRIAL && text == target) finished = true
        // This 60-second limit is checked only here in input, so replace never ends a sprint.
        if (mode == TrainingMode.SPEED_SPRINT && elapsed(now) >= 60_000L) finished = true
    }

    fun replace(value: String, now: Long) {
        if (finished || pausedAt != null) return
        val before = errors()
        text = value
        // If errors fall from 5 to 2, corrected grows by 3; a rise in errors adds nothing.
        corrected += (before - errors()).coerceAtLeast(0)
        if (start == null) start = now
        if (mode == TrainingMode.TIME_TRIAL && text == target) finished = true
    }

    /** Records an explicit rejected attempt without storing the rejected text. */
    fun rejectedAttempt(now: Long) {
        if (finished || pausedAt != null) return
        if (start == null) start = now
        corrected = (corrected + 1).coerceAtMost(1_000_000)
    }

    fun pause(now: Long) { if (pausedAt == null) pausedAt = now }
    /**
     * Gaps are clamped at zero, and no paused time is added before the clock has started.
     */
    fun resume(now: Long) { if (pausedAt != null && start != null) pausedMillis += (now - pausedAt!!).coerceAtLeast(0); pausedAt = null }
    /**
     * With start 1000, 500 ms paused and now 4000, this gives 2500 plus restoredElapsed; while
     * paused, pausedAt stands in for now, so the value stays fixed.
     */
    fun elapsed(now: Long) = restoredElapsed + if (start == null) 0L else ((pausedAt ?: now) - start!! - pausedMillis).coerceAtLeast(0)

    /** Counts typed code points that differ from the target or run past its end. */
    fun errors(): Int {
        val typed = text.scalars()
        // For target "abc" and text "abxd", index 2 differs and index 3 runs past the end, giving
        // 2; untyped target characters are not counted.
        return typed.indices.count { it >= targetScalars.size || typed[it] != targetScalars[it] }
    }

    fun snapshot(now: Long) = Snapshot(target, mode, level, assisted, text, corrected, elapsed(now), start != null, finished)
    fun score(now: Long) = TrainingScore(text.scalars().size, corrected, errors(), elapsed(now), assisted)

    private fun String.scalars() = codePoints().toArray()
}
