/*
 * A function object that passes each keyboard Action straight to service.dispatch.
 */
package com.braberia.speedkeyboard

import com.braberia.speedkeyboard.core.Action

internal class KeyboardDispatch(
    private val service: SpeedInputMethodService
) : (Action) -> Unit {
    override fun invoke(action: Action) {
        service.dispatch(action)
    }
}
