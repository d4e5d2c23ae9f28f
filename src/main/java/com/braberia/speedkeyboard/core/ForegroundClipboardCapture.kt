/*
 * Filters clipboard clips before they are offered. accept checks each clip and issues a Ticket
 * keyed by timestamp and SHA-256 of the text, valid checks that ticket, and acknowledge or failed
 * settles it. Any change of eligibility or privacy, stop or invalidate bumps epoch and clears
 * pending, so tickets issued earlier stop validating. All mutating methods are synchronized on the
 * instance.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.config.requireValidUnicode
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

class ForegroundClipboardCapture {
    data class Clip(val text: String, val timestamp: Long, val sensitive: Boolean = false)
    class Ticket internal constructor(
        val text: String,
        val sensitive: Boolean,
        internal val epoch: Long,
        internal val key: String
    ) {
        /**
         * Redacts the text, so printing or logging a ticket shows no clipboard content.
         */
        override fun toString() = "ClipboardCaptureTicket([redacted])"
    }

    @Volatile private var epoch = 0L
    @Volatile private var eligible = false
    @Volatile private var privateSession = false
    private val pending = ConcurrentHashMap<String, Ticket>()
    private val sensitiveKeys = LinkedHashSet<String>()
    private var lastSeen: String? = null
    private var blockedThrough = 0L

    @Synchronized fun update(allowed: Boolean, privacyBlocked: Boolean, now: Long) {
        // Reads privateSession before it is overwritten below, so leaving a private session also
        // stamps now, and accept then rejects clips stamped at or before that moment.
        if (privacyBlocked || privateSession) blockedThrough = maxOf(blockedThrough, now)
        if (eligible != allowed || privateSession != privacyBlocked) { epoch++; pending.clear() }
        privateSession = privacyBlocked
        eligible = allowed && !privacyBlocked
    }
    @Synchronized fun stop() { eligible = false; epoch++; pending.clear() }
    @Synchronized fun invalidate() { epoch++; pending.clear() }

    @Synchronized
    fun accept(clip: Clip, clearedAt: Long, now: Long): Ticket? {
        // The age limit is 3,600,000 ms, and a clip stamped exactly at blockedThrough or clearedAt
        // is rejected too.
        if (!eligible || privateSession || clip.timestamp <= maxOf(blockedThrough, clearedAt) ||
            clip.timestamp > now || now - clip.timestamp >= 60 * 60 * 1000L ||
            clip.text.isEmpty() || clip.text.length > 100_000
        ) return null
        try {
            requireValidUnicode(clip.text)
        } catch (e: IllegalArgumentException) {
            return null
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(clip.text.toByteArray())
            .joinToString("") { "%02x".format(it) }
        // E.g. timestamp 1000 gives "1000:" plus 64 hex digits, so the same text copied at another
        // time gets a new key.
        val key = "${clip.timestamp}:$digest"
        if (clip.sensitive) {
            sensitiveKeys += key
            // Drops keys in first-insertion order, and re-adding a key already present does not
            // refresh its place.
            while (sensitiveKeys.size > 64) sensitiveKeys.remove(sensitiveKeys.first())
        }
        // A key once flagged stays sensitive even if a later report of the same clip is not.
        val sensitive = clip.sensitive || key in sensitiveKeys
        val seenKey = "$key:$sensitive"
        val previous = pending[key]
        if (previous != null) {
            // Same key and flag is a duplicate, while an ordinary ticket gives way to its
            // sensitive upgrade.
            if (previous.sensitive == sensitive) return null
            pending.remove(key, previous)
        }
        if (seenKey == lastSeen) return null
        val ticket = Ticket(clip.text, sensitive, epoch, key)
        // ConcurrentHashMap keeps no insertion order, so the entry evicted here can be any pending
        // ticket.
        if (pending.size >= 53) pending.remove(pending.keys.first())
        pending[key] = ticket
        return ticket
    }

    @Synchronized
    fun revokeOrdinary(timestamp: Long) {
        val prefix = "$timestamp:"
        pending.values
            .filter { !it.sensitive && it.key.startsWith(prefix) }
            .forEach { pending.remove(it.key, it) }
    }

    @Synchronized fun acknowledge(ticket: Ticket) {
        // Checked before the removal below, because valid requires the ticket to still be pending.
        if (valid(ticket)) lastSeen = "${ticket.key}:${ticket.sensitive}"
        if (pending[ticket.key] === ticket) pending.remove(ticket.key)
    }
    @Synchronized fun failed(ticket: Ticket) {
        if (pending[ticket.key] === ticket) pending.remove(ticket.key)
    }
    @Synchronized fun valid(ticket: Ticket) = eligible && !privateSession &&
        epoch == ticket.epoch && pending[ticket.key] === ticket
}
