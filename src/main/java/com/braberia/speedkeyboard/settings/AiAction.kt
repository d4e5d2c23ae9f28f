/*
 * Reference bound to a SettingsActivity; invoking it casts the receiver back and calls ai().
 */
package com.braberia.speedkeyboard.settings

import kotlin.jvm.internal.FunctionReferenceImpl

private class AiAction(receiver: Any?) : FunctionReferenceImpl(0, receiver, SettingsActivity::class.java, "ai", "ai()V", 0),
    Function0<Any?> {
    override fun invoke() = (this.receiver as SettingsActivity).ai()
}
