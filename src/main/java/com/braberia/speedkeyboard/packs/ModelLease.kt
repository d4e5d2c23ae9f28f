/*
 * Wraps a directory with a release callback that runs at most once, however often close is called.
 */
package com.braberia.speedkeyboard.packs

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class ModelLease(
    val directory: File,
    private val release: () -> Unit,
) : AutoCloseable {
    private val closed = AtomicBoolean(false)

    override fun close() {
        if (closed.compareAndSet(false, true)) release()
    }
}
