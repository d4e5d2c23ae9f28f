package com.braberia.speedkeyboard.core.speech

import java.util.concurrent.atomic.AtomicReference

/** Process-wide microphone lock held by at most one owner at a time. */
object VoiceMicrophoneLease {
    private val owner = AtomicReference<Any?>()
    fun acquire(identity: Any): Boolean = owner.compareAndSet(null, identity)
    /**
     * Only the current owner can release; compareAndSet matches the identity by reference.
     */
    fun release(identity: Any): Boolean = owner.compareAndSet(identity, null)
    fun available(): Boolean = owner.get() == null
}
