/*
 * Gives the native selected-cut flow access to the editor and clipboard, checking the supplied
 * valid callback before any clipboard read or mutation. context hands that callback to
 * NativeSelectedCutContextReader. The cut itself is left to the host app through the editor's
 * context-menu cut action.
 */
package com.braberia.speedkeyboard

import android.content.ClipboardManager
import android.view.inputmethod.InputConnection

import com.braberia.speedkeyboard.core.NativeSelectedCut
import com.braberia.speedkeyboard.runtime.NativeSelectedCutContextReader

import kotlin.Unit

internal class CutSelectedWithHostPort(
    private val valid: () -> Boolean,
    private val connection: InputConnection,
    private val service: SpeedInputMethodService,
    private val markMutation: () -> Unit
) : NativeSelectedCut.Port {
    override fun identity(): Any? = connection.takeIf { valid() }
    override fun context(): NativeSelectedCut.Context? =
        NativeSelectedCutContextReader.read(connection, valid)
    override fun clipboardText(): String? {
        if (!valid()) return null
        val clipboard = service.getSystemService(ClipboardManager::class.java)
        val clip = clipboard?.primaryClip ?: return null
        // Only a single item with neither a URI nor an intent is read as text.
        if (clip.itemCount != 1) return null
        val item = clip.getItemAt(0)
        if (item.uri != null || item.intent != null) return null
        // Clipboard text longer than 8192 characters is ignored
        return item.text?.takeIf { it.length <= 8_192 }?.toString()
    }
    override fun cut(): Boolean {
        if (!valid()) return false
        // Recovery is cleared and the edit history is reset for the current session before any
        // mutation. markMutation runs even if the host then reports that the cut failed.
        service.clearRecovery(); service.editHistory.reset(service.session)
        markMutation(); return connection.performContextMenuAction(android.R.id.cut)
    }
}
