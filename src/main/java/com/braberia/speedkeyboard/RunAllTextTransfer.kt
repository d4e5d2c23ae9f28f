package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection
import com.braberia.speedkeyboard.core.AllTextTransfer
import com.braberia.speedkeyboard.runtime.AllTextTransferPort
import kotlin.jvm.internal.Ref

internal class RunAllTextTransfer(
    val flag: Ref.BooleanRef,
    val service: SpeedInputMethodService,
    val textRef: Ref.ObjectRef<*>,
    val transfer: AllTextTransfer,
    val port: AllTextTransferPort,
    val start: Long,
    val profile: String,
    val connection: InputConnection
) : Function0<Any?> {
    /**
     * The flag and text refs are mutable holders, so any change made through them during
     * runAllTextTransfer is visible to other holders.
     */
    override operator fun invoke(): Any? = SpeedInputMethodService.runAllTextTransfer(flag, service, textRef, transfer, port, start, profile, connection)
}
