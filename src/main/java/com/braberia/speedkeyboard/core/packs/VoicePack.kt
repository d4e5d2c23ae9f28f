/*
 * Describes a downloadable voice pack with its expected archive size, hash and expanded size.
 */
package com.braberia.speedkeyboard.core.packs

data class VoicePack(
    val id: String,
    val title: String,
    val url: String,
    val folder: String,
    val sha256: String,
    val archiveBytes: Long,
    val extractedBytes: Long,
)
