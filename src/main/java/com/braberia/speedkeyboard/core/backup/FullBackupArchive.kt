/*
 * Holds a backup: creation time, source version and byte entries by name.
 */
package com.braberia.speedkeyboard.core.backup

data class FullBackupArchive(val createdAt: Long, val sourceVersion: String, val entries: Map<String, ByteArray>)
