package com.braberia.speedkeyboard.settings

/**
 * Metadata for a copied picture attachment.
 */
data class SavedClipImage(
    val blobId: String,
    val mime: String,
    val width: Int,
    val height: Int,
    val bytes: Long,
    val thumbnailBytes: Long,
    val digest: String,
)
