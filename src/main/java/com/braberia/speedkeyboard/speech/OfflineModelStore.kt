/*
 * Leases installed voice-pack directories, but only for "en-US" and "fr-FR"; any other id returns
 * null without asking the lookup. The secondary constructor wraps VoicePackManager leases, while
 * the primary one accepts any lookup function.
 */
package com.braberia.speedkeyboard.speech

import android.content.Context

import com.braberia.speedkeyboard.packs.VoicePackManager

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Leases installed voice packs by pack id. Unsupported ids and missing packs give no lease.
 */
class OfflineModelStore(private val acquireInstalled: (String) -> Lease?) {
    constructor(context: Context) : this({ packId ->
        VoicePackManager.get(context.applicationContext).acquire(packId)?.let { lease ->
            Lease(lease.directory) { lease.close() }
        }
    })

    class Lease(val directory: File, private val release: () -> Unit) : AutoCloseable {
        private val closed = AtomicBoolean(false)
        // compareAndSet lets only the first close run release, so repeated or concurrent closes
        // are harmless.
        override fun close() { if (closed.compareAndSet(false, true)) release() }
    }

    fun acquire(id: String): Lease? {
        if (id != "en-US" && id != "fr-FR") return null
        return acquireInstalled(id)
    }
}
