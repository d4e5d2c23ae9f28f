/*
 * Describes a conversion pack, with separate sizes and SHA-256 hashes for the download and the
 * installed form.
 */
package com.braberia.speedkeyboard.core.packs

data class ConversionPack(
    val id: String,
    val title: String,
    val url: String?,
    val downloadBytes: Long,
    val downloadSha256: String,
    val installedBytes: Long,
    val installedSha256: String,
    val license: String,
    val sourceUrl: String? = null,
)
