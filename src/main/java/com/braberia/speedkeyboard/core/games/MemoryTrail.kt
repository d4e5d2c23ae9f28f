package com.braberia.speedkeyboard.core.games

import kotlin.random.Random

/**
 * State machine for a memory game: watch a trail over numbered tiles, then
 * reproduce it. The random source is passed in.
 */
class MemoryTrail(
    random: Random = Random.Default,
    val length: Int = 3,
) {
    data class Snapshot(
        val sequence: List<Int>,
        val recalled: List<Int>,
        val phase: Phase,
    ) {
        init {
            // A snapshot must be internally consistent with its phase.
            require(sequence.size in 3..8 && sequence.all { it in 1..6 })
            require(recalled.size <= sequence.size && recalled.all { it in 1..6 })
            val prefix = recalled == sequence.take(recalled.size)
            val consistent = when (phase) {
                Phase.STUDY -> recalled.isEmpty()
                Phase.RECALL -> prefix && recalled.size < sequence.size
                Phase.WON -> recalled == sequence
                // Every entry but the last matches; the last is the wrong pick that ended recall,
                // as choose() leaves it.
                Phase.RETRY -> recalled.isNotEmpty() &&
                    recalled.dropLast(1) == sequence.take(recalled.size - 1) &&
                    recalled.last() != sequence[recalled.lastIndex]
            }
            require(consistent)
        }
    }

    enum class Phase { STUDY, RECALL, WON, RETRY }

    init {
        require(length in 3..8)
    }

    /**
     * The upper bound is exclusive, so tiles run from 1 to 6.
     */
    var sequence: List<Int> = List(length) { random.nextInt(1, 7) }
        private set
    private val entered = mutableListOf<Int>()
    var paused: Boolean = false
        private set

    var phase: Phase = Phase.STUDY
        private set
    val recalled: List<Int> get() = entered.toList()

    fun snapshot(): Snapshot = Snapshot(sequence.toList(), recalled, phase)

    /** Ends the study phase and starts recall. */
    fun ready(): Boolean {
        if (paused || phase != Phase.STUDY) return false
        phase = Phase.RECALL
        return true
    }

    fun choose(value: Int): Boolean {
        if (paused || phase != Phase.RECALL || value !in 1..6) return false
        entered += value
        when {
            // A wrong pick is tested first, so a wrong final pick gives RETRY, not WON.
            value != sequence[entered.lastIndex] -> phase = Phase.RETRY
            entered.size == sequence.size -> phase = Phase.WON
        }
        return true
    }

    /** Replays the same trail. */
    fun retry() {
        // Keeps the sequence, so the same trail is studied again, whatever the current phase.
        if (paused) return
        entered.clear()
        phase = Phase.STUDY
    }

    /** While paused, no move changes the state. */
    fun pause(value: Boolean) { paused = value }

    companion object {
        /** Rebuilds a trail from saved state; the restored trail starts paused. */
        fun restore(snapshot: Snapshot): MemoryTrail {
            val saved = snapshot
            return MemoryTrail(length = saved.sequence.size).apply {
                sequence = saved.sequence.toList()
                entered += saved.recalled
                phase = saved.phase
                // No move applies until the caller calls pause(false).
                paused = true
            }
        }
    }
}
