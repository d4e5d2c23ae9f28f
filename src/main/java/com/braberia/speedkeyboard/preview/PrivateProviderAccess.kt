package com.braberia.speedkeyboard.preview

import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * Development-only switch for the private preview provider.
 *
 * Only a debuggable build of the preview package whose build marker is
 * enabled may use it, and only for the listed AI features.
 */
object PrivateProviderAccess {
    private const val PREVIEW_PACKAGE = "com.braberia.speedkeyboard.preview"

    private val permittedFeatures = setOf(
        "ai_write",
        "ai_translate",
        "ai_voice_to_text",
    )

    fun enabled(context: Context): Boolean {
        val packageName = context.packageName
        val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // A missing marker class or field, or any other reflection failure, counts as disabled.
        val marker = runCatching {
            val cls = Class.forName(
                "com.braberia.speedkeyboard.preview.PrivateProviderBuildMarker",
            )
            cls.getField("ENABLED").getBoolean(null)
        }.getOrDefault(false)

        return permitsBuild(packageName, debuggable, marker)
    }

    /**
     * All three conditions must hold. It takes plain values, so no Context is needed.
     */
    internal fun permitsBuild(
        packageName: String,
        debuggable: Boolean,
        marker: Boolean,
    ): Boolean = packageName == PREVIEW_PACKAGE && debuggable && marker

    /**
     * Features outside the listed set are refused even on an enabled build.
     */
    fun permits(
        context: Context,
        feature: String,
    ): Boolean = enabled(context) && feature in permittedFeatures
}
