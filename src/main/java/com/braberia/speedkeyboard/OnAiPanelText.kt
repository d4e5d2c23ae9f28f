package com.braberia.speedkeyboard

import android.view.inputmethod.InputConnection
import com.braberia.speedkeyboard.ai.AiPanel
import kotlin.jvm.internal.Ref

/**
 * A non-String argument throws ClassCastException and null throws NullPointerException. All
 * captured values pass unchanged to onAiPanelText.
 */
class OnAiPanelText(
    val service: SpeedInputMethodService,
    val textRef: Ref.ObjectRef<*>,
    val panel: AiPanel,
    val candidateRef: Ref.ObjectRef<*>,
    val connection: InputConnection,
    val editRef: Ref.ObjectRef<*>,
    val start: Long,
    val end: Long,
    val text: String,
    val localPanel: AiPanel
) : Function1<Any?, Any?> {
    override operator fun invoke(p1: Any?): Any? = SpeedInputMethodService.onAiPanelText(service, textRef, panel, candidateRef, connection, editRef, start, end, text, localPanel, p1 as String)
}
