package com.braberia.speedkeyboard.training

import android.content.Context
import com.braberia.speedkeyboard.core.training.ToolTours
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores learning progress as JSON, one entry per course fingerprint, in a preferences file of
 * its own. A new key is only added while the file holds fewer than 64 entries.
 */
class LearnProgressStore(context: Context) {
    data class Progress(
        val lesson: Int = 0,
        val stage: Int = 0,
        val completed: Int = 0,
        val independent: Int = 0,
        val practise: Int = 0,
        val guides: List<Int> = listOf(0, 0, 0),
    ) {
        /**
         * Out-of-range values throw IllegalArgumentException, which read() turns into fresh
         * progress through getOrElse.
         */
        init {
            require(lesson in 0..8 && stage in 0..4)
            require(listOf(completed, independent, practise).all { it in 0..511 })
            require(guides.size == 3 && guides[0] in 0..7 && guides[1] in 0..10 && guides[2] in 0..8)
        }
    }

    private val prefs = context.applicationContext.getSharedPreferences(
        FILE,
        Context.MODE_PRIVATE,
    )

    fun read(key: String): Progress = synchronized(lock) {
        require(SIGNATURE.matches(key))
        val raw = prefs.getString(key, null) ?: return Progress()
        if (raw.length > MAX_STATE_BYTES) return Progress()
        return runCatching {
            val json = JSONObject(raw)
            // A missing "version" field counts as version 1.
            if (json.optInt("version", 1) < 2) {
                // Version-1 state carries no guide levels: its completed mask is migrated and
                // only the low bits of independent/practise are kept.
                val screen = json.getInt("lesson")
                val stage = json.getInt("stage")
                val bitsValid = listOf("completed", "independent", "practise").all {
                    json.getInt(it) in 0..127
                }
                val known = screen in 0..6 && stage in 0..4 && bitsValid
                // Anything out of range is rejected, then read as fresh progress.
                require(known)
                return@runCatching Progress(
                    lesson = screen,
                    stage = if (screen == 6) 0 else stage,
                    completed = ToolTours.migrateMask(json.getInt("completed")),
                    independent = json.getInt("independent") and 63,
                    practise = json.getInt("practise") and 63,
                )
            }
            Progress(
                lesson = json.getInt("lesson"),
                stage = json.getInt("stage"),
                completed = json.getInt("completed"),
                independent = json.getInt("independent"),
                practise = json.getInt("practise"),
                guides = (0..2).map { json.getJSONArray("guides").getInt(it) },
            )
        }.getOrElse { Progress() }
    }

    /**
     * Writes only while [expectedGeneration] still matches the current generation, so a reset
     * cannot be overtaken by an older write.
     */
    fun save(key: String, value: Progress, expectedGeneration: Long): Boolean = synchronized(lock) {
        // A stale generation is rejected before the key is even validated.
        if (expectedGeneration != generationCounter) return false
        require(SIGNATURE.matches(key))
        // Existing keys can always be overwritten; the cap only blocks new keys, and prefs.all
        // counts every key in the file.
        if (!prefs.contains(key) && prefs.all.size >= 64) return false
        // commit() writes synchronously, and its result is what save returns.
        prefs.edit().putString(
            key,
            JSONObject()
                .put("version", 2)
                .put("guides", JSONArray(value.guides))
                .put("lesson", value.lesson)
                .put("stage", value.stage)
                .put("completed", value.completed)
                .put("independent", value.independent)
                .put("practise", value.practise)
                .toString(),
        ).commit()
    }

    fun clearAll(): Boolean = synchronized(lock) {
        // Bumping the generation makes saves prepared before the reset fail.
        generationCounter += 1
        prefs.edit().clear().commit()
    }

    companion object {
        /**
         * Reads under the same lock that save and clearAll hold, so the value can't change
         * mid-check.
         */
        fun generation(): Long = synchronized(lock) { generationCounter }

        private const val FILE = "speed-learn-progress-v1"
        private const val MAX_STATE_BYTES = 512
        private val SIGNATURE = Regex("[0-9a-f]{64}")
        private val lock = Any()
        /**
         * Shared by every instance but held only in memory, so it starts again at 0 in each new
         * process.
         */
        private var generationCounter = 0L
    }
}
