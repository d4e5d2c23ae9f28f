/*
 * Derives what the learning overview shows from the current lesson, its stage, a bit mask of
 * completed lessons and per-lesson availability. nextLesson picks the lesson to offer,
 * primaryAction and primaryLabel name the main button, and actionFor and stageFor describe each
 * lesson.
 */
package com.braberia.speedkeyboard.core.training

/** Model of the learning overview: current lesson and stage, completed lessons as a bit mask, and lesson availability. */
data class LearningOverview(
    val lesson: Int,
    val stage: Int,
    val completedMask: Int,
    val available: List<Boolean>
) {
    init {
        require(available.size in 6..<10)
        require(lesson in available.indices)
        require(stage in 0..4)
        // The mask may only set bits for existing lessons; with 6 lessons it ranges from 0 to 63.
        require(completedMask in 0..(1 shl available.size) - 1)
    }

    val completedCount get() = completedMask.countOneBits()
    val allComplete get() = completedCount == available.size
    /**
     * Stages 1 to 3 mean a lesson in progress; stages 0 and 4 are never resumable.
     */
    val canResume get() = stage in 1..3 && available[lesson]
    val nextLesson: Int? get() = when {
        canResume -> lesson
        stage == 0 && available[lesson] && !isComplete(lesson) -> lesson
        else -> available.indices.firstOrNull { available[it] && !isComplete(it) }
            ?: available.indices.firstOrNull { available[it] }
    }

    enum class Action { START, CONTINUE, REVIEW, UNAVAILABLE }

    val primaryAction: Action get() = when {
        nextLesson == null -> Action.UNAVAILABLE
        canResume -> Action.CONTINUE
        allComplete || isComplete(nextLesson!!) -> Action.REVIEW
        else -> Action.START
    }

    val primaryLabel: String get() = when (primaryAction) {
        Action.START -> "Start learning"
        Action.CONTINUE -> "Continue lesson"
        Action.REVIEW -> "Review lessons"
        Action.UNAVAILABLE -> "No lessons available"
    }

    fun isComplete(index: Int) = completedMask and (1 shl index) != 0
    fun actionFor(index: Int) = when {
        !available[index] -> Action.UNAVAILABLE
        canResume && lesson == index -> Action.CONTINUE
        isComplete(index) -> Action.REVIEW
        else -> Action.START
    }

    fun stageFor(index: Int) = if (canResume && lesson == index) stage else 0
}
