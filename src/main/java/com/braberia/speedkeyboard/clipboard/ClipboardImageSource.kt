package com.braberia.speedkeyboard.clipboard

import com.braberia.speedkeyboard.core.clipboard.SharedImageRequest

import java.util.Locale

/**
 * Decides the static image type to stage from the type a request declares and the type its
 * provider reports.
 */
internal object ClipboardImageSource {
    private val staticTypes = setOf("image/png", "image/jpeg", "image/webp")

    /** Lower-cased, without parameters; null unless PNG, JPEG, WebP or image/ wildcard. */
    fun normalizeMime(type: String?): String? =
        type?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)?.takeIf { it in SharedImageRequest.mimeTypes }

    /**
     * A concrete requested type must agree with the provider's type when the provider reports
     * one; a wildcard request takes the provider's type. Null when unsupported or conflicting.
     */
    fun resolveMime(requested: String, provider: String?): String? {
        val declared = normalizeMime(requested) ?: return null
        val source = provider?.let { normalizeMime(it) ?: return null }
        val mime = when {
            declared == "image/*" -> source
            source != null && source != "image/*" && source != declared -> return null
            else -> declared
        }
        return mime?.takeIf { it in staticTypes }
    }
}
