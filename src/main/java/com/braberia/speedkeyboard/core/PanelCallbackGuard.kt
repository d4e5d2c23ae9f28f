/*
 * A panel callback counts as current only while the panel is visible and its epoch, session and
 * profile all equal the expected values.
 */
package com.braberia.speedkeyboard.core

internal object PanelCallbackGuard {
    fun current(
        expectedEpoch: Long,
        actualEpoch: Long,
        expectedSession: Long,
        actualSession: Long,
        expectedProfile: String,
        actualProfile: String,
        visible: Boolean,
    ) = visible && expectedEpoch == actualEpoch && expectedSession == actualSession && expectedProfile == actualProfile
}
