package com.braberia.speedkeyboard.settings

/**
 * A single saved clipboard entry.
 */
data class SavedClip(
    val id: String,
    val text: String,
    val created: Long,
    val pinned: Boolean = false,
    /**
     * Optional image attachment when this clip came from a copied picture.
     */
    val image: SavedClipImage? = null,
    /**
     * The user marked this clip as sensitive.
     */
    val sensitive: Boolean = false,
) {
    /** Never serialize text through debug strings or accidental list dumps. */
    override fun toString(): String =
        "SavedClip([redacted], sensitive=$sensitive, image=${image != null})"
}
