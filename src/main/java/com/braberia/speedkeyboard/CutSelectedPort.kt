/*
 * Gives the selected-cut logic access to the editor and clipboard, with every operation gated on
 * service.cutSelectedValid using the captured generation, profile, connection, mutation flag,
 * revision and epoch. Once that check fails, the reads return null and commitEmpty returns false,
 * but writeClipboard throws. context stores the first snapshot it reads into the shared before
 * reference, and commitEmpty sets the shared mutationAttempted flag, so the caller can inspect
 * both after using the port.
 */
package com.braberia.speedkeyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.view.inputmethod.InputConnection

import com.braberia.speedkeyboard.core.EditorSnapshot
import com.braberia.speedkeyboard.core.SafeDeleteContext
import com.braberia.speedkeyboard.core.SelectedCut
import com.braberia.speedkeyboard.runtime.SelectedCutContextReader

import kotlin.jvm.internal.Ref

class CutSelectedPort internal constructor(
    private val connection: InputConnection,
    private val service: SpeedInputMethodService,
    private val generation: Long,
    private val profile: String,
    private val mutationAttempted: Ref.BooleanRef,
    private val revision: Long,
    private val epoch: Long,
    private val before: Ref.ObjectRef<EditorSnapshot?>
) : SelectedCut.Port {
    /**
     * The identity is the connection object itself while the check passes, and null otherwise.
     */
    override fun identity(): Any? =
        connection.takeIf {
            service.cutSelectedValid(generation, profile, it, mutationAttempted, revision, epoch)
        }
    override fun context(): SafeDeleteContext? {
        if (!service.cutSelectedValid(generation, profile, connection, mutationAttempted, revision, epoch)) return null
        // Any failure while reading the editor yields no context
        return runCatching<SafeDeleteContext?> {
            // The reader gets the validity check as a callback. The check then runs again
            // afterwards, so a snapshot read across an invalidation is thrown away.
            val snapshot = SelectedCutContextReader.read(connection) {
                service.cutSelectedValid(generation, profile, connection, mutationAttempted, revision, epoch)
            }
                ?: return@runCatching null
            if (!service.cutSelectedValid(generation, profile, connection, mutationAttempted, revision, epoch)) {
                return@runCatching null
            }
            // Only the first successful snapshot is kept. Later calls to context leave before
            // unchanged.
            if (before.element == null) before.element = snapshot
            SafeDeleteContext(
                generation, profile, epoch, snapshot,
                true, service.practiceSelectionSafety()
            )
        }.getOrNull()
    }
    override fun selectedText(): String? =
        if (service.cutSelectedValid(generation, profile, connection, mutationAttempted, revision, epoch))
            /**
             * Flag 0 asks for the selected text without styling. The result is null when nothing
             * is selected or the editor returns nothing.
             */
            connection.getSelectedText(0)?.toString()
        else null
    override fun writeClipboard(text: String) {
        // check throws IllegalStateException when the port is no longer valid, unlike the null or
        // false returns of the other methods.
        check(service.cutSelectedValid(generation, profile, connection, mutationAttempted, revision, epoch))
        // The !! throws if no clipboard service is available. The clip is stored with an empty
        // label.
        service.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("", text))
    }
    override fun readClipboard(): String? {
        if (!service.cutSelectedValid(generation, profile, connection, mutationAttempted, revision, epoch)) return null
        val clip = service.getSystemService(ClipboardManager::class.java)
            ?.primaryClip ?: return null
        // Only a clip with exactly one item is accepted. Zero or several items give null.
        if (clip.itemCount != 1) return null
        val item = clip.getItemAt(0)
        // Items carrying a URI or an intent are rejected, so only plain text is returned.
        if (item.uri != null || item.intent != null) return null
        return item.text?.toString()
    }
    override fun commitEmpty(): Boolean {
        if (!service.cutSelectedValid(generation, profile, connection, mutationAttempted, revision, epoch)) return false
        // The flag is set before the commit, so it stays true even if commitText fails. Committing
        // empty text replaces the selection with nothing.
        mutationAttempted.element = true
        return connection.commitText("", 1)
    }
}
