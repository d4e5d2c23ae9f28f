/*
 * A clip counts as latest only if it matches the latest copy, and such clips give false, which
 * sorts before true. With a stable sort, all other clips keep their order.
 */
package com.braberia.speedkeyboard.settings

/** Sorts the text clip matching the latest non-sensitive copy before all others. */
internal class LatestClipFirst(private val latestSensitive: Boolean,
        private val latestText: String?) : Comparator<SavedClip> {
    override fun compare(a: SavedClip, b: SavedClip): Int {
        // No clip counts as latest if the latest copy was sensitive, if the latest text is null,
        // or if the clip holds an image.
        fun latest(clip: SavedClip) = !latestSensitive && latestText != null && clip.image == null &&
            clip.text == latestText
        return compareValues(!latest(a), !latest(b))
    }
}
