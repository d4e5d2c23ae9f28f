/*
 * Recognizes the app's own practice field only when all five checks in matches hold: a nonblank
 * package equal to the editor's, FIELD_ID, options equal to MARKER, and learning disabled.
 */
package com.braberia.speedkeyboard.core.training

/** Safety decision for a disposable practice field. */
object PracticeEditorPolicy {
    const val MARKER = "speedkeyboard.disposable-practice.v1"
    const val FIELD_ID = 0x53504B
    const val MAX_CHARS = 256

    fun matches(
        ownPackage: String,
        editorPackage: String?,
        fieldId: Int,
        options: String?,
        noLearning: Boolean,
    ): Boolean = ownPackage.isNotBlank() &&
        editorPackage == ownPackage &&
        fieldId == FIELD_ID &&
        options == MARKER &&
        noLearning
}
