package com.braberia.speedkeyboard.training

import android.content.Context
import com.braberia.speedkeyboard.core.training.GuidedCourse
import com.braberia.speedkeyboard.settings.SettingsStore

/**
 * Summary of the saved learning progress. [isCurrent] lets the caller re-check before applying
 * the result so a reset that raced the read cannot surface stale progress.
 */
data class LearningHomeSummary(
    val completedCount: Int? = null,
    val privateMode: Boolean = false,
    // LearnProgressStore.generation() at read time.
    private val epoch: Long = LearnProgressStore.generation(),
) {
    /**
     * True only while no clearAll has run since the epoch was captured.
     */
    val isCurrent: Boolean get() = epoch == LearnProgressStore.generation()

    companion object {
        fun read(context: Context): LearningHomeSummary {
            val settings = SettingsStore(context).load()
            // Private mode never touches the store, so completedCount stays null.
            if (settings.options.privateMode) return LearningHomeSummary(privateMode = true)
            // Capture the epoch before touching the store: a clear that lands mid-read must
            // make this summary non-current rather than fresh-looking.
            val epoch = LearnProgressStore.generation()
            val signature = GuidedCourse(settings).fingerprint
            val progress = LearnProgressStore(context).read(signature)
            // A clear during the read returns a summary with no count instead of the stale
            // progress.
            if (epoch != LearnProgressStore.generation()) return LearningHomeSummary()
            // Each set bit is one completed lesson; for example, mask 0b1011 gives 3.
            return LearningHomeSummary(progress.completed.countOneBits(), epoch = epoch)
        }
    }
}
