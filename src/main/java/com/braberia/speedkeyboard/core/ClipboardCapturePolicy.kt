/*
 * Allows capture only when readiness, history, default keyboard and unlock are all true and the
 * private-mode, private-editor and local-tool flags are all false.
 */
package com.braberia.speedkeyboard.core

object ClipboardCapturePolicy {
    const val MASK = "••••••••"
    fun allowed(
        ready: Boolean,
        historyOn: Boolean,
        defaultIme: Boolean,
        unlocked: Boolean,
        privateMode: Boolean,
        knownPrivateEditor: Boolean,
        localTool: Boolean = false,
    ) = ready && historyOn && defaultIme && unlocked && !privateMode && !knownPrivateEditor && !localTool
}
