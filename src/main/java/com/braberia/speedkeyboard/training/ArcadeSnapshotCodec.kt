/*
 * Converts an arcade session snapshot to and from a JSON object. encode writes the snapshot's
 * fields under fixed keys, with enums by name and balloons as an array of small objects. decode
 * reads the same keys back through strict typed readers that throw on a missing key or a value of
 * the wrong JSON type. It then passes the finished snapshot to ArcadeSession.restore before
 * returning it.
 */
package com.braberia.speedkeyboard.training

import com.braberia.speedkeyboard.core.training.ArcadeGame
import com.braberia.speedkeyboard.core.training.ArcadeOutcome
import com.braberia.speedkeyboard.core.training.ArcadeSession
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

internal object ArcadeSnapshotCodec {
    /** Strict read of an Int or Long entry that must fit in the Int range. */
    fun integer(j: JSONObject, key: String): Int {
        // JSONObject.get throws JSONException when the key is absent, so every field read through
        // these readers is required.
        val value = j.get(key)
        // Only integral JSON values pass, so a stored 3.0 is rejected even though it is a whole
        // number.
        require(value is Int || value is Long)
        val longValue = (value as Number).toLong()
        // A Long such as 3000000000 passes the type check but fails here, because it is outside
        // the Int range.
        require(longValue in Int.MIN_VALUE..Int.MAX_VALUE)
        return longValue.toInt()
    }

    /** Strict read of an entry stored as Int or Long. */
    private fun JSONObject.longValue(key: String): Long {
        val value = get(key)
        require(value is Int || value is Long)
        return (value as Number).toLong()
    }

    private fun JSONObject.decimal(key: String): Double {
        val value = get(key)
        require(value is Number)
        // NaN fails this comparison and infinities exceed MAX_VALUE, so only finite numbers are
        // accepted.
        return value.toDouble().also { require(abs(it) <= Double.MAX_VALUE) }
    }

    /**
     * The string "true" is rejected; the stored value must be a JSON boolean.
     */
    private fun JSONObject.booleanValue(key: String): Boolean = get(key).also { require(it is Boolean) } as Boolean
    private fun JSONObject.stringValue(key: String): String = get(key).also { require(it is String) } as String

    fun encode(s: ArcadeSession.Snapshot): JSONObject =
        JSONObject()
            .put("game", s.game.name)
            .put("level", s.level)
            .put("untimed", s.untimed)
            .put("mixedCase", s.mixedCase)
            .put("score", s.score)
            .put("lives", s.lives)
            .put("streak", s.streak)
            .put("correct", s.correct)
            .put("missed", s.missed)
            .put("mistakes", s.mistakes)
            .put("elapsedMillis", s.elapsedMillis)
            .put("target", s.target)
            .put("height", s.height)
            .put("outcome", s.outcome.name)
            .put("nextSequence", s.nextSequence)
            .put(
                "balloons",
                JSONArray().apply {
                    for (b in s.balloons) {
                        // decode reads back exactly these four keys, with id as an Int and x and y
                        // as finite numbers.
                        put(JSONObject().put("id", b.id).put("letter", b.letter).put("x", b.x).put("y", b.y))
                    }
                },
            )

    /** A missing mixedCase entry defaults to false; the decoded snapshot is then checked by restore. */
    fun decode(j: JSONObject): ArcadeSession.Snapshot {
        val balloons = j.getJSONArray("balloons")
        // An array of more than three balloons is rejected before any other field is read.
        require(balloons.length() <= 3)
        val snapshot =
            ArcadeSession.Snapshot(
                game = ArcadeGame.valueOf(j.stringValue("game")),
                level = integer(j, "level"),
                untimed = j.booleanValue("untimed"),
                score = integer(j, "score"),
                lives = integer(j, "lives"),
                streak = integer(j, "streak"),
                correct = integer(j, "correct"),
                missed = integer(j, "missed"),
                mistakes = integer(j, "mistakes"),
                elapsedMillis = j.longValue("elapsedMillis"),
                target = j.stringValue("target"),
                balloons =
                    (0 until balloons.length()).map { index ->
                        val b = balloons.getJSONObject(index)
                        ArcadeSession.Balloon(integer(b, "id"), b.stringValue("letter"), b.decimal("x"), b.decimal("y"))
                    },
                height = j.decimal("height"),
                outcome = ArcadeOutcome.valueOf(j.stringValue("outcome")),
                nextSequence = integer(j, "nextSequence"),
                mixedCase = if (j.has("mixedCase")) j.booleanValue("mixedCase") else false,
            )
        // The result of restore is discarded, so only an exception it throws stops decode from
        // returning the snapshot.
        ArcadeSession.restore(snapshot)
        return snapshot
    }
}
