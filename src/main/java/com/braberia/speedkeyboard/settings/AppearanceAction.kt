/*
 * Zero-argument reference bound to a SettingsActivity receiver; invoking it casts the receiver and
 * calls appearance() on it.
 */
package com.braberia.speedkeyboard.settings

import kotlin.jvm.internal.FunctionReferenceImpl

private class AppearanceAction(receiver: Any?) : FunctionReferenceImpl(0, receiver, SettingsActivity::class.java, "appearance", "appearance()V", 0),
    Function0<Any?> {
    override fun invoke() = (this.receiver as SettingsActivity).appearance()
}
