/*
 * A closable connection that opens to a host and port with two timeouts and exposes output and
 * input streams.
 */
package com.braberia.speedkeyboard.core.analytics

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal interface AnalyticsWire : AutoCloseable {
    @Throws(IOException::class)
    fun connect(host: String, port: Int, connectTimeout: Int, readTimeout: Int)

    @Throws(IOException::class)
    fun output(): OutputStream

    @Throws(IOException::class)
    fun input(): InputStream
}
