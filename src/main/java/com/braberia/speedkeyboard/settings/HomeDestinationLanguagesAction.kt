/*
 * Zero-argument reference bound to a SettingsActivity receiver; invoking it casts that receiver
 * and calls languages() on it.
 */
package com.braberia.speedkeyboard.settings

import kotlin.jvm.internal.FunctionReferenceImpl

private class HomeDestinationLanguagesAction(receiver: Any?) : FunctionReferenceImpl(0, receiver, SettingsActivity::class.java, "languages", "languages()V", 0),
    Function0<Any?> {
    override fun invoke() = (this.receiver as SettingsActivity).languages()
}
