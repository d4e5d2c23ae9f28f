/*
 * Keeps a strictly alternating user/assistant history and at most one request in flight. plan
 * builds a submission from the newest history that fits the context limits. begin reserves that
 * plan under a token, and complete appends the prompt and its reply as a pair. Every change bumps
 * revision, so a Plan made before a cancel, edit, clear, restore or completion is refused by
 * begin. snapshot and restore move history in or out, and restore only fills an idle, empty
 * session.
 */
package com.braberia.speedkeyboard.core.ai

import com.braberia.speedkeyboard.core.config.requireValidUnicode
import java.util.Collections

class AiChatSession {
    private val owner = Any()
    private val history = ArrayList<AiChatMessage>()
    /**
     * Holds the token and submission of the request in flight; non-null means busy.
     */
    private var pending: Pair<Long, AiChatSubmission>? = null
    private var nextId = 1L
    private var nextToken = 1L
    /**
     * Compared with Plan.revision to reject plans that no longer match the current history.
     */
    private var revision = 0L

    class Plan internal constructor(
        internal val owner: Any,
        internal val revision: Long,
        val submission: AiChatSubmission,
        val omittedMessages: Int,
    ) {
        override fun toString(): String = "AiChatPlan([redacted])"
    }

    class Snapshot internal constructor(internal val messages: List<AiChatMessage>) {
        override fun toString(): String = "AiChatSnapshot([redacted])"
    }

    val messages: List<AiChatMessage>
        get() = Collections.unmodifiableList(ArrayList(history))
    val busy: Boolean
        get() = pending != null
    val pendingPrompt: String?
        get() = pending?.second?.prompt

    /**
     * Drops the oldest history two messages (one pair) at a time until at most 10 messages and
     * 8,000 characters, prompt included, remain. For example, 14 short messages give start 4 and
     * omittedMessages 4.
     */
    fun plan(prompt: String): Plan {
        check(!busy)
        AiChatContext.validate(emptyList(), prompt)
        // Leaves room for one more pair within 60 messages, and for an 8,000-character reply
        // within 120,000 characters.
        require(history.size + 2 <= 60)
        require(history.sumOf { it.text.length } + prompt.length + 8_000 <= 120_000)
        var start = 0
        while (true) {
            if (history.size - start <= 10 &&
                history.drop(start).sumOf { it.text.length } + prompt.length <= 8_000
            ) return Plan(owner, revision, AiChatSubmission(prompt, history.drop(start)), start)
            start += 2
        }
    }

    /**
     * Returns null instead of throwing for a busy session, another session's plan (owner
     * identity), a stale revision, or omitted history the caller did not accept.
     */
    fun begin(plan: Plan, allowOmission: Boolean = false): Long? {
        if (busy || plan.owner !== owner || plan.revision != revision ||
            (plan.omittedMessages > 0 && !allowOmission)
        ) return null
        val token = nextToken++
        pending = token to plan.submission
        // Bumping revision here keeps the same plan from being begun twice.
        revision++
        return token
    }

    /**
     * An invalid reply returns false but leaves the request pending, so the caller can still
     * cancel.
     */
    fun complete(token: Long, text: String): Boolean {
        val current = pending ?: return false
        if (current.first != token) return false
        val request = current.second
        if (text.isBlank() || text.length > 8_000 || runCatching { requireValidUnicode(text) }.isFailure) return false
        // The prompt is recorded only together with its reply, which keeps the alternation that
        // restore checks.
        history += AiChatMessage(nextId++, AiChatRole.USER, request.prompt)
        history += AiChatMessage(nextId++, AiChatRole.ASSISTANT, text)
        pending = null
        revision++
        return true
    }

    fun cancel(): Boolean {
        val wasBusy = busy
        pending = null
        revision++
        return wasBusy
    }

    fun edit(id: Long, text: String): Boolean {
        if (busy || text.isBlank() || text.length > 8_000 ||
            runCatching { requireValidUnicode(text) }.isFailure) return false
        // Only assistant messages are editable; the replacement keeps id and role and is flagged
        // true.
        val index = history.indexOfFirst { it.id == id && it.role == AiChatRole.ASSISTANT }
        if (index < 0 || history.sumOf {it.text.length} - history[index].text.length + text.length >
            120_000) return false
        val old = history[index]
        history[index] = AiChatMessage(old.id, old.role, text, true)
        revision++
        return true
    }

    fun clear() {
        pending = null
        history.clear()
        revision++
    }

    fun snapshot(): Snapshot = Snapshot(messages)

    fun restore(snapshot: Snapshot): Boolean {
        val values = snapshot.messages
        if (busy || history.isNotEmpty() || values.size > 60 ||
            values.size % 2 != 0 || values.sumOf { it.text.length } > 120_000 ||
            values.withIndex().any { (index, message) ->
                message.id <= 0 || message.id == Long.MAX_VALUE ||
                    message.role != if (index % 2 == 0) AiChatRole.USER else AiChatRole.ASSISTANT
            } || values.map { it.id }.distinct().size != values.size ||
            values.any { it.text.isBlank() || it.text.length > 8_000 ||
                runCatching { requireValidUnicode(it.text) }.isFailure }
        ) return false
        history += values
        nextId = (values.maxOfOrNull { it.id } ?: 0L) + 1L
        revision++
        return true
    }

    fun restoreMessages(messages: List<AiChatMessage>): Boolean = restore(Snapshot(ArrayList(messages)))

    override fun toString(): String = "AiChatSession([redacted])"
}
