/*
 * Bound reference; invoke casts the stored receiver to SettingsActivity and calls home().
 */
package com.braberia.speedkeyboard.settings

import kotlin.jvm.internal.FunctionReferenceImpl

private class HomeAction(receiver: Any?) : FunctionReferenceImpl(0, receiver, SettingsActivity::class.java, "home", "home()V", 0),
    Function0<Any?> {
    override fun invoke() = (this.receiver as SettingsActivity).home()
}
