/*
 * Bound zero-argument reference; invoke casts the stored receiver to SettingsActivity and calls
 * its words() method.
 */
package com.braberia.speedkeyboard.settings

import kotlin.jvm.internal.FunctionReferenceImpl

private class EditPersonalWordWordsAction(receiver: Any?) : FunctionReferenceImpl(0, receiver, SettingsActivity::class.java, "words", "words()V", 0),
    Function0<Any?> {
    override fun invoke() = (this.receiver as SettingsActivity).words()
}
