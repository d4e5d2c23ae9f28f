/*
 * Keeps the screenshot-import settings in a private shared-preferences file. Writing enabled or
 * tree also raises a revision counter so readers can detect changes, while writing status leaves
 * the revision untouched.
 */
package com.braberia.speedkeyboard.clipboard

import android.content.Context

internal class ScreenshotPreferences(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("screenshot_import", Context.MODE_PRIVATE)
    var enabled: Boolean get() = preferences.getBoolean("enabled", true); set(value) { preferences.edit().putBoolean("enabled", value).putLong("revision", revision + 1).apply() }
    var tree: String? get() = preferences.getString("tree", null); set(value) { preferences.edit().putString("tree", value).putLong("revision", revision + 1).apply() }
    var status: String? get() = preferences.getString("status", null); set(value) = preferences.edit().putString("status", value).apply()
    /**
     * Reads 0 until the first write, and rises by one for each enabled or tree write.
     */
    val revision: Long get() = preferences.getLong("revision", 0)
}
