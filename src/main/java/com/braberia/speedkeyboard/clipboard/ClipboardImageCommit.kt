/*
 * Offers a clipboard image to the focused editor through commitContent and reports the outcome as
 * a Result. allowed is checked before the MIME check and again just before committing. A STALE
 * result means no commit was attempted, and any runtime or linkage error is reported as
 * UNCONFIRMED.
 */
package com.braberia.speedkeyboard.clipboard

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputContentInfo
import com.braberia.speedkeyboard.core.ClipboardImagePolicy

internal object ClipboardImageCommit {
    enum class Result { OFFERED, DECLINED, UNSUPPORTED, STALE, UNCONFIRMED }

    fun offer(
        connection: InputConnection,
        uri: Uri,
        mime: String,
        accepted: Array<String>?,
        allowed: () -> Boolean,
    ): Result {
        if (!allowed()) return Result.STALE
        if (!ClipboardImagePolicy.acceptsMime(accepted, mime)) return Result.UNSUPPORTED
        return try {
            val content = InputContentInfo(
                uri,
                ClipDescription("Clipboard image", arrayOf(mime)),
                null,
            )
            when {
                // Rechecked after building the content info, so a change since the first check
                // still prevents the commit.
                !allowed() -> Result.STALE
                // Grants the editor read permission on the URI. A false return means the editor
                // refused the content.
                connection.commitContent(content, InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null) ->
                    Result.OFFERED
                else -> Result.DECLINED
            }
        } catch (_: RuntimeException) {
            // The editor may or may not have received the content, so the outcome is reported as
            // unconfirmed.
            Result.UNCONFIRMED
        } catch (_: LinkageError) {
            Result.UNCONFIRMED
        }
    }
}
