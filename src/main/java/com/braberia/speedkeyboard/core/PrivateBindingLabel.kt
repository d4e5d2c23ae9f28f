/*
 * Gives a generic label for sensitive text or macro bindings; non-sensitive bindings and other
 * kinds get null.
 */
package com.braberia.speedkeyboard.core

/** Replacement labels for sensitive bindings. */
internal object PrivateBindingLabel {
    fun redacted(sensitive: Boolean, kind: String?): String? =
        if (!sensitive) null else when (kind) {
            "text" -> "Saved text"
            "macro" -> "Saved macro"
            else -> null
        }
}
