/*
 * Polls a pending native cut result on the service's main handler until it resolves. If valid
 * fails, the cut is cancelled; otherwise the result is verified through the port and passed to
 * cutSelectedWithHostFinish.
 */
package com.braberia.speedkeyboard

import com.braberia.speedkeyboard.core.NativeSelectedCut

class CutSelectedWithHostTask internal constructor(
    private val valid: () -> Boolean,
    private val service: SpeedInputMethodService,
    private val outcome: NativeSelectedCut.Result.Pending,
    private val port: CutSelectedWithHostPort
) : Runnable {
    override fun run() {
        if (!valid()) {
            service.cancelSelectedCut(); return
        }
        // verify returns either another Pending, which reschedules this same task, or a final
        // result.
        val next = outcome.verify(port)
        // Still pending: check again after a short delay
        if (next is NativeSelectedCut.Result.Pending) service.main.postDelayed(this, 75)
        else service.cutSelectedWithHostFinish(valid, next)
    }
}
