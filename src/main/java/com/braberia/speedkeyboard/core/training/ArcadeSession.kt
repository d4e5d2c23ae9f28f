/*
 * Simulates one round of a letter-typing game in two modes: in BALLOON_DROP three lettered
 * balloons fall and must be typed before they reach the bottom, while in HOOK_JUMP typing the
 * target letter keeps a height from decaying to zero. The caller drives time with advance, sends
 * keystrokes through input and may end the round with finish. All three do nothing once the
 * outcome leaves ACTIVE. Every balloon or hook target takes the next number from one shared
 * sequence counter, and restore rebuilds a session only from a snapshot whose numbers agree with
 * each other.
 */
package com.braberia.speedkeyboard.core.training

class ArcadeSession(
    val game: ArcadeGame,
    val level: Int,
    val untimed: Boolean = false,
    val mixedCase: Boolean = true
) {
    /**
     * This runs before goal and letterPool are initialized, so a level outside 1..10 fails here
     * and never reaches the pool lookup.
     */
    init {
        require(level in 1..10)
    }

    data class Balloon(
        val id: Int,
        val letter: String,
        val x: Double,
        val y: Double
    )

    data class InputResult(
        val correct: Int,
        val mistakes: Int,
        val lostLives: Int
    )

    data class Snapshot(
        val game: ArcadeGame,
        val level: Int,
        val untimed: Boolean,
        val score: Int,
        val lives: Int,
        val streak: Int,
        val correct: Int,
        val missed: Int,
        val mistakes: Int,
        val elapsedMillis: Long,
        val target: String,
        val balloons: List<Balloon>,
        val height: Double,
        val outcome: ArcadeOutcome,
        val nextSequence: Int,
        val mixedCase: Boolean = false
    )

    val goal: Int = goalForLevel(level)
    val letterPool: String = letterPoolForLevel(level)
    var score = 0
        private set
    var lives = 3
        private set
    var streak = 0
        private set
    var correct = 0
        private set
    var missed = 0
        private set
    var mistakes = 0
        private set
    var elapsedMillis = 0L
        private set
    var height = 0.55
        private set
    var outcome = ArcadeOutcome.ACTIVE
        private set
    /**
     * Shared by both modes: each new balloon or hook target takes the current value, and a
     * balloon's id equals that value.
     */
    private var nextSequence = 0
    private var activeBalloons = emptyList<Balloon>()
    private var hookTarget = ""

    init {
        if (game == ArcadeGame.BALLOON_DROP) {
            // Spawns ids 0, 1 and 2 at heights 0.08, 0.27 and 0.46. With mixed case at level 1,
            // their letters are "a", "N" and "i".
            activeBalloons = (0..2).map { newBalloon(0.08 + it * 0.19) }
        } else {
            hookTarget = nextLetter()
        }
    }

    val balloons: List<Balloon> get() = activeBalloons.toList()
    /**
     * The balloon with the largest y is the closest to 1.0, where it would cost a life. With no
     * balloons this falls back to "".
     */
    val target: String
        get() = if (game == ArcadeGame.HOOK_JUMP) hookTarget else activeBalloons.maxByOrNull { it.y }?.letter.orEmpty()

    // In mixed case, every other letter of the sequence is lowercase.
    private fun letter(sequence: Int): String {
        val base = letterPool[sequence % letterPool.length]
        // The case depends on both the position and the pass through the pool. In the 9-letter
        // level-1 pool, sequence 0 gives "a" (shift 0) but sequence 9 gives "A" (shift 0 + 1).
        val shift = sequence % letterPool.length + sequence / letterPool.length
        return if (mixedCase && shift % 2 == 0) {
            base.lowercaseChar().toString()
        } else {
            base.toString()
        }
    }

    private fun nextLetter(): String = letter(nextSequence++)

    private fun newBalloon(y: Double = 0.03): Balloon {
        val id = nextSequence
        // id is read before nextLetter increments the counter, so the id and the letter use the
        // same sequence. x follows id % 3: 0.2, 0.5 or 0.8.
        return Balloon(id, nextLetter(), 0.2 + (id % 3) * 0.3, y)
    }

    fun advance(deltaMillis: Long) {
        if (outcome != ArcadeOutcome.ACTIVE || deltaMillis <= 0) {
            return
        }
        // One call moves at most 250 ms, so a long pause can't drop a balloon or drain the hook in
        // one step. Elapsed time saturates at 24 hours, which ends the round.
        val delta = deltaMillis.coerceAtMost(MAX_FRAME_MILLIS)
        elapsedMillis = (elapsedMillis + delta).coerceAtMost(MAX_ELAPSED)
        if (elapsedMillis == MAX_ELAPSED) {
            finish()
            return
        }
        // In untimed mode only the clock runs.
        if (untimed) {
            return
        }
        val seconds = delta / 1_000.0
        if (game == ArcadeGame.BALLOON_DROP) {
            // Fall speed in units per second is 0.027 + 0.003 × level. At level 1 that is 0.030,
            // so a fresh balloon at 0.03 takes about 32 s to reach 1.0.
            activeBalloons = activeBalloons.map { it.copy(y = it.y + (0.027 + level * 0.003) * seconds) }
            // A balloon that reaches 1.0 costs a life and is respawned while the round goes on.
            // Once that loss fails the round, this balloon and any later one in the same pass are
            // pinned at 1.0 without taking further lives.
            activeBalloons = activeBalloons.map { balloon ->
                if (balloon.y >= 1.0) {
                    if (outcome == ArcadeOutcome.ACTIVE) {
                        loseLife()
                    }
                    if (outcome == ArcadeOutcome.ACTIVE) newBalloon() else balloon.copy(y = 1.0)
                } else {
                    balloon
                }
            }
        } else {
            // At level 1 the height decays by 0.0085 per second, so 0.55 lasts about 65 s.
            // Reaching zero costs a life and resets the height.
            height = (height - (0.007 + level * 0.0015) * seconds).coerceAtLeast(0.0)
            if (height <= 0) {
                loseLife()
                height = 0.55
            }
        }
    }

    fun input(text: String): InputResult {
        val beforeCorrect = correct
        val beforeMistakes = mistakes
        val beforeLives = lives
        if (outcome != ArcadeOutcome.ACTIVE || text.isEmpty()) {
            return InputResult(0, 0, 0)
        }
        // -1 lies outside both letter ranges, so text of more than one code point maps to "" and
        // counts as a mistake.
        val codePoints = if (text.codePointCount(0, text.length) == 1) {
            intArrayOf(text.codePointAt(0))
        } else {
            intArrayOf(-1)
        }
        codePoints.forEach { codePoint ->
            if (outcome != ArcadeOutcome.ACTIVE) {
                return@forEach
            }
            // Without mixed case every pool letter is uppercase, so lowercase input is shifted up
            // by 32 and either case matches. With mixed case the typed case must match.
            val value = when (codePoint) {
                in 'a'.code..'z'.code -> (if (mixedCase) codePoint else codePoint - 32).toChar().toString()
                in 'A'.code..'Z'.code -> codePoint.toChar().toString()
                else -> ""
            }
            val matchedBalloon = if (game == ArcadeGame.BALLOON_DROP) {
                // Any balloon can be hit, not only the target. Among balloons with the same
                // letter, the one with the largest y is taken.
                activeBalloons.filter { it.letter == value }.maxByOrNull { it.y }
            } else {
                null
            }
            val matched = if (game == ArcadeGame.HOOK_JUMP) value == hookTarget else matchedBalloon != null
            if (matched) {
                correct++
                score += 10
                streak++
                if (game == ArcadeGame.HOOK_JUMP) {
                    height = (height + 0.12).coerceAtMost(0.92)
                }
                // The target is still replaced after PASSED, which keeps nextSequence at correct +
                // 1 in HOOK_JUMP, as restore requires.
                if (correct >= goal) {
                    outcome = ArcadeOutcome.PASSED
                }
                if (game == ArcadeGame.HOOK_JUMP) {
                    hookTarget = nextLetter()
                } else {
                    // The caught balloon is swapped in place for a new one at y 0.03, so three
                    // balloons always remain.
                    activeBalloons = activeBalloons.map { if (it.id == matchedBalloon!!.id) newBalloon() else it }
                }
            } else {
                mistakes = (mistakes + 1).coerceAtMost(MAX_MISTAKES)
                streak = 0
                if (game == ArcadeGame.HOOK_JUMP) {
                    // From 0.55, four wrong keys in a row give 0.37, 0.19, 0.01 and then 0, which
                    // costs a life.
                    height = (height - 0.18).coerceAtLeast(0.0)
                    if (height <= 0) {
                        loseLife()
                        height = 0.55
                    }
                }
            }
        }
        return InputResult(correct - beforeCorrect, mistakes - beforeMistakes, beforeLives - lives)
    }

    private fun loseLife() {
        // Each lost life also counts as a miss, which keeps missed equal to 3 - lives.
        missed++
        lives--
        streak = 0
        if (lives <= 0) {
            outcome = ArcadeOutcome.FAILED
        }
    }

    fun finish() {
        if (outcome == ArcadeOutcome.ACTIVE) {
            outcome = ArcadeOutcome.ENDED
        }
    }

    fun snapshot(): Snapshot = Snapshot(
        game, level, untimed, score, lives, streak, correct, missed, mistakes, elapsedMillis,
        target, balloons, height, outcome, nextSequence, mixedCase
    )

    companion object {
        const val MAX_FRAME_MILLIS = 250L
        private const val MAX_ELAPSED = 24L * 60 * 60 * 1_000
        private const val MAX_MISTAKES = 1_000_000

        private val pools = listOf(
            "ANIHORTES", "ANIHORTESVL", "ANIHORTESVLXK",
            "ANIHORTESVLXKMY", "ANIHORTESVLXKMYWZ", "ANIHORTESVLXKMYWZF",
            "ANIHORTESVLXKMYWZFUD", "ANIHORTESVLXKMYWZFUDCB", "ANIHORTESVLXKMYWZFUDCBGP",
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
        )

        fun goalForLevel(level: Int): Int {
            require(level in 1..10)
            // The goal is 8 letters at level 1 and 26 at level 10.
            return 8 + (level - 1) * 2
        }

        fun letterPoolForLevel(level: Int): String {
            require(level in 1..10)
            return pools[level - 1]
        }

        // Builds a fresh session from the snapshot's settings and checks the snapshot. Only then
        // does it overwrite the fresh state, so a failed require throws before anything is copied.
        fun restore(snapshot: Snapshot): ArcadeSession {
            val session = ArcadeSession(snapshot.game, snapshot.level, snapshot.untimed, snapshot.mixedCase)
            // These mirror input and loseLife: 10 points per correct letter and one miss per lost
            // life.
            require(snapshot.correct in 0..session.goal && snapshot.score == snapshot.correct * 10)
            require(snapshot.lives in 0..3 && snapshot.missed == 3 - snapshot.lives)
            require(snapshot.streak in 0..snapshot.correct && snapshot.mistakes in 0..MAX_MISTAKES)
            require(snapshot.elapsedMillis in 0..MAX_ELAPSED && snapshot.height.isFinite() && snapshot.height in 0.0..1.0)
            require(snapshot.nextSequence in 1..64)
            when (snapshot.outcome) {
                ArcadeOutcome.PASSED -> require(snapshot.correct == session.goal && snapshot.lives > 0)
                ArcadeOutcome.FAILED -> require(snapshot.lives == 0 && snapshot.correct < session.goal && snapshot.streak == 0)
                ArcadeOutcome.ACTIVE -> require(snapshot.lives > 0 && snapshot.correct < session.goal && snapshot.elapsedMillis < MAX_ELAPSED)
                ArcadeOutcome.ENDED -> require(snapshot.lives > 0 && snapshot.correct < session.goal)
            }
            if (snapshot.game == ArcadeGame.BALLOON_DROP) {
                require(snapshot.balloons.size == 3 && snapshot.balloons.map { it.id }.distinct().size == 3)
                // The three starting balloons use sequences 0 to 2. Each catch and each lost life
                // then spawns one more, except the loss that fails the round. For example, 5
                // caught and 1 missed while still active gives 9.
                val expectedSequence = snapshot.correct + 3 + snapshot.missed -
                    if (snapshot.outcome == ArcadeOutcome.FAILED) 1 else 0
                require(snapshot.nextSequence == expectedSequence)
                snapshot.balloons.forEach { balloon ->
                    require(balloon.id in 0 until snapshot.nextSequence && balloon.letter == session.letter(balloon.id))
                    // x is compared exactly against the expression newBalloon uses.
                    require(balloon.x.isFinite() && balloon.x == 0.2 + (balloon.id % 3) * 0.3)
                    require(balloon.y.isFinite() && balloon.y in 0.0..1.0)
                    require(snapshot.outcome != ArcadeOutcome.ACTIVE || balloon.y < 1.0)
                }
                require(snapshot.target == snapshot.balloons.maxByOrNull { it.y }?.letter)
            } else {
                // Lost lives spawn nothing here, so the sequences are the first target plus one
                // per correct letter.
                require(snapshot.balloons.isEmpty() && snapshot.nextSequence == snapshot.correct + 1)
                require(snapshot.target == session.letter(snapshot.nextSequence - 1) && snapshot.height > 0.0)
            }
            session.score = snapshot.score
            session.lives = snapshot.lives
            session.streak = snapshot.streak
            session.correct = snapshot.correct
            session.missed = snapshot.missed
            session.mistakes = snapshot.mistakes
            session.elapsedMillis = snapshot.elapsedMillis
            session.height = snapshot.height
            session.outcome = snapshot.outcome
            session.nextSequence = snapshot.nextSequence
            session.activeBalloons = snapshot.balloons.toList()
            session.hookTarget = snapshot.target
            return session
        }
    }
}
