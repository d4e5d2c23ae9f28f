package com.braberia.speedkeyboard.core.ai

/** Platform-neutral one-shot review state for Write's transient text transform. */
class WriteReviewState {
    enum class Stage { COMPOSE, WORKING, RESULT, FAILURE, APPLIED }

    private var reviewedInput: String? = null
    var stage: Stage = Stage.COMPOSE
        private set
    var originalVisible = false
        private set
    /**
     * The original is only exposed while a result is under review. In every other stage it reads
     * as null.
     */
    val original: String? get() = if (stage == Stage.RESULT) reviewedInput else null

    /** Captures the visible source only when it is non-blank and at most 8000 characters long. */
    fun start(visibleSource: String) {
        originalVisible = false
        // A blank or oversized source leaves nothing captured. Retry and showing the original are
        // then refused, but the stage still becomes WORKING.
        reviewedInput = visibleSource.takeIf { it.isNotBlank() && it.length <= 8_000 }
        stage = Stage.WORKING
    }

    fun complete(): Boolean {
        if (stage != Stage.WORKING) return false
        stage = Stage.RESULT
        return true
    }

    fun fail(): Boolean {
        // A failure that arrives outside WORKING discards the exchange entirely rather than
        // entering FAILURE.
        if (stage != Stage.WORKING) {
            reset()
            return false
        }
        originalVisible = false
        stage = Stage.FAILURE
        return true
    }

    /** Allows retry only for the same source retained by this failed exchange. */
    fun mayRetry(visibleSource: String): Boolean =
        stage == Stage.FAILURE && reviewedInput == visibleSource

    fun setOriginal(visible: Boolean): Boolean {
        // Hiding is always allowed in RESULT. Showing needs a captured input.
        if (stage != Stage.RESULT || visible && reviewedInput == null) return false
        originalVisible = visible
        return true
    }

    fun applied() {
        // Clears the captured input before marking APPLIED, so nothing can be retried or shown.
        reset()
        stage = Stage.APPLIED
    }

    fun reset() {
        reviewedInput = null
        originalVisible = false
        stage = Stage.COMPOSE
    }
}
