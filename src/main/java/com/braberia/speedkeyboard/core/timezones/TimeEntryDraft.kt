/*
 * Holds the hour and minute of a time being typed digit by digit, with a cursor that moves from
 * hour to minute once a full, valid hour is entered. Fields stay as strings so they can be partial
 * or empty, and value() gives a LocalTime only when both are in range, otherwise null.
 */
package com.braberia.speedkeyboard.core.timezones

import java.time.LocalTime

class TimeEntryDraft(initial: LocalTime, val is24Hour: Boolean) {
    enum class Field { HOUR, MINUTE }

    var field = Field.HOUR
        private set
    /**
     * In 12-hour mode hour 0 shows as 12 and 13 as 1, so 00:05 starts as "12" with period 0.
     */
    var hour: String = if (is24Hour) {
        initial.hour
    } else {
        (initial.hour % 12).let { if (it == 0) 12 else it }
    }.toString().padStart(2, '0')
        private set
    var minute = initial.minute.toString().padStart(2, '0')
        private set
    var period = initial.hour / 12
        private set
    private var replaceNext = true

    val hourRange: IntRange get() = if (is24Hour) 0..23 else 1..12

    fun select(value: Field) {
        field = value
        replaceNext = true
    }

    fun replace(target: Field, text: String) {
        require(text.length <= 2 && text.all { it.digitToIntOrNull() != null })
        // Mapping each digit through Int turns any Unicode digit into an ASCII one.
        val digits = text.map { it.digitToInt().toString() }.joinToString("")
        if (target == Field.HOUR) hour = digits else minute = digits
    }

    fun setPeriod(value: Int) {
        require(value in 0..1)
        period = value
    }

    fun digit(value: Int) {
        require(value in 0..9)
        val current = if (field == Field.HOUR) hour else minute
        val next = when {
            // The first key after select, or any key on a full field, starts the field over; in
            // 12-hour mode typing 1 then 5 leaves "15", which is out of range, so the cursor stays
            // on the hour and the next digit replaces it.
            replaceNext || current.length >= 2 -> value.toString()
            else -> current + value
        }
        replaceNext = false
        if (field == Field.HOUR) {
            hour = next
            // A complete, valid hour moves input on to the minutes
            if (next.length == 2 && next.toInt() in hourRange) select(Field.MINUTE)
        } else {
            minute = next
        }
    }

    fun backspace() {
        replaceNext = false
        if (field == Field.HOUR) hour = hour.dropLast(1) else minute = minute.dropLast(1)
    }

    fun value(): LocalTime? {
        val rawHour = hour.toIntOrNull() ?: return null
        if (rawHour !in hourRange) return null
        val rawMinute = minute.toIntOrNull() ?: return null
        if (rawMinute !in 0..59) return null
        // A 12-hour 12 becomes 0 before the period is added, so 12 with period 1 gives hour 12.
        return LocalTime.of(if (is24Hour) rawHour else (rawHour % 12) + period * 12, rawMinute)
    }
}
