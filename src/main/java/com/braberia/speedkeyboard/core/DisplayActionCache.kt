/*
 * Memoizes the Action that ConfiguredLayout resolves for each key and gesture in a flat table. The
 * table is emptied whenever the settings instance, locale or symbol flag changes. Keys outside
 * 0..16, gestures other than tap or drag, and macro overrides always bypass the cache.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.Profile
import java.util.Locale

class DisplayActionCache {
    private var configuration: AppSettings? = null
    private var language: Locale? = null
    private var showSymbols: Boolean = true
    /**
     * 34 keys (17 letter plus 17 numeric) times 9 gesture slots: one tap and eight drags.
     */
    private val actions = arrayOfNulls<Action>(34 * 9)

    fun resolve(
        key: Int,
        gesture: Gesture,
        numeric: Boolean,
        settings: AppSettings,
        locale: Locale,
        symbols: Boolean,
        resolveMacro: ((String) -> String?)? = null,
    ): Action {
        // Settings are compared by reference, so a new but equal settings object still empties the
        // table.
        if (configuration !== settings || language != locale || showSymbols != symbols) {
            actions.fill(null)
            configuration = settings
            language = locale
            showSymbols = symbols
        }
        val gestureIndex = when (gesture) {
            Gesture.Tap -> 0
            is Gesture.Drag -> 1 + gesture.direction.ordinal
            else -> -1
        }
        if (key !in 0..16 || gestureIndex < 0) {
            return ConfiguredLayout.resolve(key, gesture, numeric, settings, locale, resolveMacro, symbols)
        }
        // 17 keys per layer, numeric layer after the letter layer; 9 gesture slots per key
        val index = ((if (numeric) 17 else 0) + key) * 9 + gestureIndex
        actions[index]?.let { return it }

        val slot = if (gestureIndex == 0) "TAP" else dragSlots[gestureIndex - 1]
        val hasOverride = settings.configuration.active.overrides[
            Profile.mappingSlot(key, slot, numeric)
        ]?.kind == "macro"
        // macro bindings are resolved fresh each time and never cached
        if (hasOverride) {
            return ConfiguredLayout.resolve(key, gesture, numeric, settings, locale, resolveMacro, symbols)
        }

        val action =
            ConfiguredLayout.resolve(key, gesture, numeric, settings, locale, resolveMacro, symbols)
        actions[index] = action
        return action
    }

    /**
     * showSymbols keeps its value; the nulled configuration forces a refill on the next resolve.
     */
    fun clear() {
        actions.fill(null)
        configuration = null
        language = null
    }

    companion object {
        /**
         * DRAG_NW through DRAG_SE in enum order, matching gestureIndex - 1.
         */
        private val dragSlots = Direction.entries.map { "DRAG_$it" }
    }
}
