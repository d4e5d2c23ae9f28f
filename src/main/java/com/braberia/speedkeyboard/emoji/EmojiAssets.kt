package com.braberia.speedkeyboard.emoji

import android.content.Context
import android.graphics.Typeface
import com.braberia.speedkeyboard.core.emoji.EmojiCatalog
import java.io.IOException

/** Loads the bundled emoji catalog from the keyboard APK assets. */
object EmojiAssets {
    data class Loaded(val catalog: EmojiCatalog, val typeface: Typeface)

    /** The panel renders with the default typeface. */
    @Throws(IOException::class)
    fun load(context: Context): Loaded {
        /**
         * `use` closes the asset stream even when parsing throws; the IOException still reaches
         * the caller.
         */
        val catalog = context.assets.open("emoji/emoji.tsv.gz").use { EmojiCatalog.readGzip(it) }
        /**
         * No bundled emoji font is loaded, so glyphs come from the system default.
         */
        val typeface = Typeface.DEFAULT
        return Loaded(catalog, typeface)
    }
}
