/*
 * Outcome of arming safe delete: a preview when ready, otherwise a rejection reason.
 */
package com.braberia.speedkeyboard.core

sealed interface SafeDeleteArmResult {
    data class Ready(val preview: SafeDeletePreview) : SafeDeleteArmResult
    data class Rejected(val reason: String) : SafeDeleteArmResult
}
