/*
 * Tracks one dictation segment from capture through stop, transcription, optional refinement and a
 * single insertion, and ignores callbacks from earlier segments. Each start or cancel increments a
 * generation counter. Every callback carries a Token that matches only while it equals the current
 * generation and target and the phase is still live. Calls must follow the order start, partial or
 * endpoint, optionally captureLimit, stop, transcribed, then refinementInput and refined when a
 * refinement request was given, and finally commit. Bad text moves the segment to ERROR, and a
 * target that is gone moves it to BLOCKED.
 */
package com.braberia.speedkeyboard.core.speech

/** Enforces capture -> finalization -> optional refinement -> one accepted commit. */
class VoiceSegment {
    /**
     * Tokens are compared by data-class equality, so a copy held by a callback matches as long as
     * neither number has changed.
     */
    data class Token(val generation: Long, val target: Long)
    enum class Phase {
        IDLE, LISTENING, WAITING_STOP, TRANSCRIBING, REFINING, READY, INSERTING, INSERTED,
        CANCELED, BLOCKED, ERROR
    }

    /**
     * Only start and cancel increment this, so a token issued before either of them can never
     * match again.
     */
    private var generation = 0L
    private var target = 0L
    var text = ""
        private set
    /**
     * Set once per segment in commit and cleared only by start or cancel, so a second commit for
     * the same segment returns false.
     */
    private var committed = false
    private var stoppedByUser = false
    private var finalReady = false
    private var refinement: VoiceRefinementRequest? = null
    /**
     * Lets refinementInput hand out the text only once, and refined accepts a result only after
     * that claim.
     */
    private var refinementClaimed = false
    /**
     * True when a refinement was rejected for changing words, in which case text keeps the
     * transcription.
     */
    var refinementPreservedOriginal = false
        private set
    var phase = Phase.IDLE
        private set
    val current: Token get() = Token(generation, target)

    /**
     * LISTENING and WAITING_STOP are not busy, so capture itself does not count as work in
     * progress.
     */
    val busy: Boolean get() = phase in setOf(Phase.TRANSCRIBING, Phase.REFINING, Phase.READY, Phase.INSERTING)

    fun start(
        target: Long,
        refinement: VoiceRefinementRequest? = null,
        consent: VoiceRefinementConsent? = null,
    ): Token {
        generation++
        this.target = target
        text = ""
        committed = false
        stoppedByUser = false
        finalReady = false
        this.refinement = refinement
        refinementClaimed = false
        refinementPreservedOriginal = false
        phase = when {
            // A refinement request without consent that allows it fails at once, and the returned
            // token never matches.
            refinement != null && consent?.allows(refinement) != true -> Phase.ERROR
            else -> Phase.LISTENING
        }
        return current
    }

    fun matches(token: Token): Boolean = token == current && phase !in setOf(
        Phase.CANCELED, Phase.BLOCKED, Phase.ERROR, Phase.INSERTED, Phase.IDLE,
    )

    /**
     * Each accepted value replaces text as a whole. After captureLimit the phase is WAITING_STOP,
     * so later partials are ignored.
     */
    fun partial(token: Token, value: String): Boolean {
        if (matches(token) && phase == Phase.LISTENING) {
            if (!validText(value)) {
                phase = Phase.ERROR
                return false
            }
            text = value
            return true
        }
        return false
    }

    /** Provider aggregate text is an exact snapshot, even when it track/deletes, not append-only. */
    fun endpoint(token: Token, aggregate: String): Boolean = partial(token, aggregate)

    /** A maximum-dictation limit closes capture but does not pretend a button stop happened. */
    fun captureLimit(token: Token): Boolean {
        if (!matches(token) || phase != Phase.LISTENING) return false
        phase = Phase.WAITING_STOP
        return true
    }

    fun stop(token: Token, targetStillValid: () -> Boolean): Boolean {
        // A target that can no longer be checked or is gone blocks the segment.
        if (!matches(token) || phase !in setOf(Phase.LISTENING, Phase.WAITING_STOP)) return false
        // A check that throws counts the same as a target that is gone.
        val valid = runCatching(targetStillValid).getOrDefault(false)
        if (!valid) {
            block(token)
            return false
        }
        // The callback may have changed this segment, for example through cancel, so the state is
        // checked again.
        if (!matches(token) || phase !in setOf(Phase.LISTENING, Phase.WAITING_STOP)) return false
        stoppedByUser = true
        phase = Phase.TRANSCRIBING
        return true
    }

    fun transcribed(token: Token, value: String): Boolean {
        if (!matches(token) || !stoppedByUser || phase != Phase.TRANSCRIBING) return false
        if (value.isBlank() || !validText(value)) {
            phase = Phase.ERROR
            return false
        }
        text = value
        finalReady = refinement == null
        // Without a refinement request the transcription is final at once. Otherwise the segment
        // waits in REFINING.
        phase = if (finalReady) Phase.READY else Phase.REFINING
        return true
    }

    fun refinementInput(token: Token, consent: VoiceRefinementConsent?): RefinementInput? {
        val request = refinement ?: return null
        if (!matches(token) || !stoppedByUser || phase != Phase.REFINING || refinementClaimed) return null
        // Consent is checked again at claim time. Text over the limit blocks the segment instead
        // of being cut short.
        if (consent?.allows(request) != true || text.length > MAX_REFINEMENT_TEXT) {
            phase = Phase.BLOCKED
            return null
        }
        refinementClaimed = true
        return RefinementInput(request, text)
    }

    fun refined(token: Token, value: String): Boolean {
        if (!matches(token) || !stoppedByUser || !refinementClaimed || phase != Phase.REFINING) return false
        if (value.isBlank() || !validText(value) || value.length > MAX_REFINEMENT_TEXT) {
            phase = Phase.ERROR
            return false
        }
        refinementPreservedOriginal = !VoiceTranscriptFidelity.preservesWords(text, value)
        if (!refinementPreservedOriginal) text = value
        finalReady = true
        phase = Phase.READY
        return true
    }

    data class RefinementInput(val request: VoiceRefinementRequest, val text: String) {
        override fun toString(): String = "VoiceSegment.RefinementInput([redacted])"
    }

    /** Trusted transcript after stop/refinement and before concurrent target revalidation. */
    fun completedResult(token: Token): String? =
        text.takeIf { token == current && stoppedByUser && finalReady && phase in setOf(Phase.READY, Phase.BLOCKED) }

    fun commit(
        token: Token,
        targetStillValid: () -> Boolean,
        insert: (String) -> Boolean,
    ): Boolean {
        if (!matches(token) || !stoppedByUser || phase != Phase.READY || committed) return false
        val valid = runCatching(targetStillValid).getOrDefault(false)
        if (!valid) { block(token); return false }
        // The validity callback may have changed the phase, so it is checked again before
        // committing.
        if (!matches(token) || phase != Phase.READY) return false
        committed = true
        phase = Phase.INSERTING
        val accepted = try { insert(text) } catch (_: RuntimeException) { false }
        // If insert started a new segment or cancelled this one, the generation has moved on and
        // the new state is left alone. A successful insert clears the text.
        if (token == current) { phase = if (accepted) Phase.INSERTED else Phase.BLOCKED; if (accepted) { text = ""; finalReady = false } }
        return accepted
    }

    fun block(token: Token): Boolean {
        if (!matches(token)) return false
        phase = Phase.BLOCKED
        return true
    }

    fun fail(token: Token): Boolean {
        if (!matches(token)) return false
        // Clearing finalReady makes completedResult return null for this segment.
        finalReady = false
        phase = Phase.ERROR
        return true
    }

    fun cancel() {
        // The generation increment invalidates every outstanding token. The target is left
        // unchanged.
        generation++
        text = ""
        committed = false
        stoppedByUser = false
        finalReady = false
        refinement = null
        refinementClaimed = false
        refinementPreservedOriginal = false
        phase = Phase.CANCELED
    }

    companion object {
        /** Above this size refinement is refused, not truncated. */
        const val MAX_REFINEMENT_TEXT = 8_000

        /** Upper bound for any text the segment accepts. */
        const val MAX_TEXT = 16_000

        private fun validText(value: String): Boolean {
            if (value.length > MAX_TEXT) return false
            var i = 0
            while (i < value.length) {
                val c = value[i]
                if (c.isHighSurrogate()) {
                    if (i + 1 == value.length || !value[i + 1].isLowSurrogate()) return false
                    i += 2
                    continue
                }
                if (c.isLowSurrogate()) return false
                if (c.code < 0x20 && c !in "\n\r\t") return false
                i++
            }
            return true
        }
    }
}
