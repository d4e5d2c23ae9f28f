package com.braberia.speedkeyboard.emoji

import android.content.Context
import android.graphics.Typeface

/**
 * Loads a bundled regular-weight face for the given BCP-47 language tag (Arabic, Hebrew,
 * Devanagari scripts). Returns null for other languages so the caller keeps the default typeface.
 */
object BundledFonts {
    fun loadForLanguage(context: Context, tag: String): Typeface? {
        // Only the primary subtag counts, so "ar-EG" and "fa-IR" share the Arabic face; a tag
        // without '-' is matched whole.
        val name = when (tag.substringBefore('-')) {
            "ar", "fa", "ur" -> "NotoSansArabic"
            "he" -> "NotoSansHebrew"
            "hi" -> "NotoSansDevanagari"
            else -> return null
        }
        return Typeface.createFromAsset(context.assets, "fonts/$name-Regular.ttf")
    }
}
