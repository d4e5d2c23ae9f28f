package com.braberia.speedkeyboard.core.clipboard

internal object ScreenshotPickerLocation {
    /** Null falls back to the Pictures screenshots folder. */
    fun documentId(validatedSavedId: String?, useDcim: Boolean = false): String =
        if (useDcim) "primary:DCIM/Screenshots"
        else validatedSavedId ?: "primary:Pictures/Screenshots"
}
