/*
 * Lets the physical-space edit logic read and change the editor through the connection. It also
 * reports whether that editor still matches the correction context it was created for.
 */
package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection

import com.braberia.speedkeyboard.core.prediction.CorrectionContext
import com.braberia.speedkeyboard.core.prediction.PhysicalSpaceEdit

class InsertEditorPort internal constructor(
    private val connection: InputConnection,
    private val original: InputConnection,
    private val service: SpeedInputMethodService,
    private val expected: CorrectionContext
) : PhysicalSpaceEdit.Port {
    /**
     * True only if this connection is still the original and current one, the session and active
     * profile match the expected context, and the service still allows physical space.
     */
    override fun originalEditor() = connection === original &&
        service.currentInputConnection === original &&
        service.session == expected.editorGeneration &&
        service.settings.configuration.activeProfileId == expected.profileId &&
        service.physicalSpaceAllowed()
    override fun context() = service.correctionContext()
    override fun selected() = connection.getSelectedText(0)?.toString()
    /**
     * Removes exactly one character before the cursor and none after it.
     */
    override fun deleteSpace() = connection.deleteSurroundingText(1, 0)
    override fun commit(text: String) = connection.commitText(text, 1)
}
