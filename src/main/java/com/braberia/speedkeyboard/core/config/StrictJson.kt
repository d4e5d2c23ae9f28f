package com.braberia.speedkeyboard.core.config

import com.braberia.speedkeyboard.backup.BackupJson

/** Canonical JSON (sorted keys, Long integers, no fractions): the backup codec's rules. */
internal object StrictJson {
    fun parse(text: String): Any? = BackupJson.parse(text)
    fun write(value: Any?): String = BackupJson.write(value)
}
