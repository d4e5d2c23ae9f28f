/*
 * Runs query only if active holds both before and after it; a RuntimeException gives null.
 */
package com.braberia.speedkeyboard.core

internal object OptionalEditorQuery {
    fun <T> read(active: () -> Boolean, query: () -> T?): T? =
        try {
            if (!active()) null else query().takeIf { active() }
        } catch (e: RuntimeException) {
            null
        }
}
