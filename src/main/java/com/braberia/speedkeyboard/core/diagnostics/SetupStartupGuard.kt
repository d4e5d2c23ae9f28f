package com.braberia.speedkeyboard.core.diagnostics

/**
 * Runs setup-screen steps; the first failure goes to onFailure, and every later step is skipped
 * because the screen is being replaced by recovery.
 */
class SetupStartupGuard(private val onFailure: (Throwable) -> Unit) {
    private var failed = false

    fun run(block: () -> Unit) {
        if (failed) return
        try {
            block()
        } catch (error: Throwable) {
            failed = true
            onFailure(error)
        }
    }
}
