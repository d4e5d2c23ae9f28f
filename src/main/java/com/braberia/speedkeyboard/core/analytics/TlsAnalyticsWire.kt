/*
 * Sends analytics traffic over one TLS socket: connect enables hostname checking, sets the read
 * timeout, connects and handshakes before the streams are used.
 */
package com.braberia.speedkeyboard.core.analytics

import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.SocketAddress
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

internal class TlsAnalyticsWire : AnalyticsWire {
    private val socket = SSLSocketFactory.getDefault().createSocket() as SSLSocket
    override fun connect(host: String, port: Int, connectTimeout: Int, readTimeout: Int) {
        // Set before connecting, so the handshake checks the certificate against host.
        socket.sslParameters = socket.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        socket.soTimeout = readTimeout
        socket.connect(InetSocketAddress(host, port), connectTimeout)
        // Runs the handshake now, so TLS errors surface from connect.
        socket.startHandshake()
    }

    override fun input() = socket.inputStream
    override fun output() = socket.outputStream
    override fun close() = socket.close()
}
