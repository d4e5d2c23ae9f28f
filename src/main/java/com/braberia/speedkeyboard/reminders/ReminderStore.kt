/*
 * Keeps reminders as a single JSON array string in private shared preferences. Every write happens
 * under one lock held in the companion object, so all store instances share it. Reads parse and
 * re-check each entry, and any failure becomes a single readable error. Writes serialize the whole
 * list and commit synchronously. Edits must quote the current revision, so a stale caller cannot
 * overwrite newer data. Successful creates and changes refresh ReminderScheduler after the lock is
 * released.
 */
package com.braberia.speedkeyboard.reminders

import android.content.Context
import com.braberia.speedkeyboard.backup.BackupJournal
import com.braberia.speedkeyboard.core.config.requireValidUnicode
import java.time.LocalDateTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ReminderStore(context: Context) {
    /**
     * Holds the application context, so a store built from an activity does not keep that activity
     * alive.
     */
    private val context = context.applicationContext
    private val prefs =
        this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Runs the action under the store lock so several calls happen as one step; synchronized is
     * reentrant, so calls to all() or transferReplace inside the action do not deadlock.
     */
    internal fun <T> withTransferLock(action: () -> T) = synchronized(lock) { action() }
    internal fun transferReplace(items: List<Reminder>) {
        synchronized(lock) {
            // Both checks run before anything is written: 101 items, or two items with the same
            // id, throw and leave storage as it was. Unlike create and change, this does not
            // refresh the scheduler.
            require(items.size <= MAX_REMINDERS && items.map { it.id }.distinct().size ==
                items.size)
            items.forEach {
                it.validated()
                requireValidUnicode(it.title)
            }
            persist(items)
        }
    }

    fun all(): List<Reminder> = synchronized(lock) {
        try {
            val raw = prefs.getString(KEY_ITEMS, "[]") ?: "[]"
            // Caps the stored text at 100,000 characters before parsing it.
            check(raw.length <= 100_000)
            val array = JSONArray(raw)
            check(array.length() <= MAX_REMINDERS)
            // Casts rather than converts, so a number stored where text belongs fails the read.
            fun JSONObject.text(name: String) = get(name) as String
            // Accepts only whole JSON numbers, so a stored 1.5 is rejected.
            fun JSONObject.number(name: String) = when (val value = get(name)) {
                is Int -> value.toLong()
                is Long -> value
                else -> error("Invalid integer")
            }
            (0 until array.length()).map { index ->
                val object_ = array.getJSONObject(index)
                val anchorDay = object_.number("anchor")
                require(anchorDay in 1..31)
                Reminder(
                    id = object_.text("id"),
                    title = object_.text("title"),
                    localTime = LocalDateTime.parse(object_.text("local")),
                    repeat = ReminderRepeat.valueOf(object_.text("repeat")),
                    enabled = object_.get("enabled") as Boolean,
                    snoozedUntil = if (object_.has("snooze") && object_.isNull("snooze")) null else
                        object_.number("snooze"),
                    revision = object_.number("revision"),
                    anchorDay = anchorDay.toInt(),
                    dueLatched = if (object_.has("due_latched")) object_.get("due_latched") as
                        Boolean else false,
                    inactiveReason = if (object_.has("inactive_reason"))
                        ReminderInactiveReason.valueOf(object_.text("inactive_reason"))
                    else ReminderInactiveReason.LEGACY
                ).validated()
            }.also { require(it.map { item -> item.id }.distinct().size == it.size) }
        } catch (e: Exception) {
            // Every failure above, including validation errors, becomes this one error, and no
            // partial list is returned.
            error("Reminder storage is unreadable. No data was changed.")
        }
    }

    /**
     * Latches reminders that are due now and not yet latched, and writes only if one changed, so a
     * repeat call at the same moment writes nothing. Returns the full list, not only due items.
     */
    fun observeDue(now: Long = System.currentTimeMillis()): List<Reminder> = synchronized(lock) {
        val observed = all()
        val updated = observed.map { item ->
            if (item.dueLatched || !item.isDue(now)) item else item.copy(dueLatched = true)
        }
        if (updated != observed) persist(updated)
        updated
    }
    /**
     * Both counters latch through observeDue as a side effect.
     */
    fun hasDue(now: Long = System.currentTimeMillis()): Boolean = observeDue(now).any { it.isDue(now) }
    fun dueCount(now: Long = System.currentTimeMillis()): Int = observeDue(now).count { it.isDue(now) }

    private fun persist(items: List<Reminder>) {
        val array = JSONArray()
        items.forEach { reminder ->
            array.put(
                JSONObject()
                    .put("id", reminder.id)
                    .put("title", reminder.title)
                    .put("local", reminder.localTime.toString())
                    .put("repeat", reminder.repeat.name)
                    .put("enabled", reminder.enabled)
                    .put("snooze", reminder.snoozedUntil ?: JSONObject.NULL)
                    .put("revision", reminder.revision)
                    .put("anchor", reminder.anchorDay)
                    .put("due_latched", reminder.dueLatched)
                    .put("inactive_reason", reminder.inactiveReason.name)
            )
        }
        // commit() writes synchronously and returns false on failure, which throws this message.
        check(prefs.edit().putString(KEY_ITEMS, array.toString()).commit()) {
            "Could not save reminder. Please try again."
        }
    }

    /**
     * Checks length after trimming, so "  hi  " is stored as "hi".
     */
    private fun title(value: String) = value.trim().also {
        require(it.isNotEmpty() && it.length <= MAX_TITLE && it.none(Char::isISOControl)) {
            "Enter a title of 1–$MAX_TITLE characters."
        }
    }

    private fun date(value: LocalDateTime) = require(value.year in 1970..2100) {
        "Choose a date before 2101."
    }

    fun create(
        title: String,
        localTime: LocalDateTime,
        repeat: ReminderRepeat = ReminderRepeat.DAILY
    ): Reminder {
        // The count check, the write and the returned item share one lock; the scheduler refresh
        // runs after it is released.
        val created = synchronized(lock) {
            val items = all()
            require(items.size < MAX_REMINDERS) { "Remove a reminder before adding another (limit 100)." }
            date(localTime)
            val item = Reminder(UUID.randomUUID().toString(), title(title), localTime, repeat)
            persist(items + item)
            item
        }
        ReminderScheduler(context).refresh()
        return created
    }

    // Applies the transform only when the stored revision matches; a null result deletes the reminder.
    private fun change(
        id: String,
        revision: Long,
        transform: (Reminder) -> Reminder?
    ): Boolean {
        val changed = synchronized(lock) {
            val items = all()
            // A wrong id or stale revision returns false and writes nothing.
            val existing = items.firstOrNull { it.id == id && it.revision == revision }
                ?: return@synchronized false
            val replacement = transform(existing)
            // A transform that returns the item unchanged writes nothing; dismiss and snooze rely
            // on this when the item is no longer due.
            if (replacement == existing) return@synchronized false
            replacement?.validated()
            if (replacement == null) {
                BackupJournal.forget(context, setOf("REMINDERS"))
            }
            // Keeps list order: the match is replaced in place, or dropped when the replacement is
            // null.
            persist(items.mapNotNull { if (it.id == id) replacement else it })
            true
        }
        if (changed) ReminderScheduler(context).refresh()
        return changed
    }

    fun update(
        id: String,
        revision: Long,
        title: String,
        localTime: LocalDateTime,
        repeat: ReminderRepeat
    ): Boolean {
        // Invalid input throws here instead of returning false.
        val checkedTitle = title(title)
        date(localTime)
        return change(id, revision) {
            // Re-enables the reminder and clears snooze and latch. incrementExact throws on
            // overflow. The anchor follows the new day of month, so a time on the 31st gives
            // anchorDay 31.
            it.copy(
                title = checkedTitle,
                localTime = localTime,
                repeat = repeat,
                enabled = true,
                snoozedUntil = null,
                revision = Math.incrementExact(it.revision),
                anchorDay = localTime.dayOfMonth,
                dueLatched = false,
                inactiveReason = ReminderInactiveReason.LEGACY
            )
        }
    }

    /**
     * The pre-check runs outside the lock; change checks isDue again under it and returns false if
     * the item stopped being due in between.
     */
    fun dismiss(id: String, revision: Long, now: Long = System.currentTimeMillis()): Boolean =
        all().any { it.id == id && it.revision == revision && it.isDue(now) } &&
            change(id, revision) { item -> if (item.isDue(now)) item.dismissed(now) else item }

    fun snooze(
        id: String,
        revision: Long,
        minutes: Int = 10,
        now: Long = System.currentTimeMillis()
    ): Boolean {
        // 7 × 24 × 60 allows 1 to 10,080 minutes.
        require(minutes in 1..(7 * 24 * 60)) {
            "Choose 1–${7 * 24 * 60} minutes (up to 7 days)."
        }
        return all().any { it.id == id && it.revision == revision && it.isDue(now) } &&
            change(id, revision) {
            // 10 minutes snoozes until now + 600,000 ms. addExact throws on overflow instead of
            // wrapping.
            if (it.isDue(now)) it.copy(
                snoozedUntil = Math.addExact(now, minutes * 60_000L),
                revision = Math.incrementExact(it.revision),
                dueLatched = false
            ) else it
        }
    }

    /**
     * Goes through change, so the revision check and scheduler refresh apply.
     */
    fun disable(id: String, revision: Long): Boolean = change(id, revision) { it.paused() }

    fun complete(id: String, revision: Long): Boolean = change(id, revision) { it.completed() }

    fun delete(id: String, revision: Long): Boolean = change(id, revision) { null }

    companion object {
        const val PREFS = "local_reminders_v1"
        private const val KEY_ITEMS = "items"
        const val MAX_REMINDERS = 100
        const val MAX_TITLE = 120
        private val lock = Any()
    }
}
