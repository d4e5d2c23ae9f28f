/*
 * Sends usage-analytics JSON over HTTPS to one fixed origin, either as a daily report POST or as
 * an installation DELETE, and turns a tightly bounded JSON reply into an AnalyticsReply. Each send
 * checks the request body's shape, asks the mayPost or mayDelete callback for consent, and
 * registers a fresh wire in shared sets under the lock. It then runs a raw HTTP/1.1 exchange on a
 * two-thread pool, bounded by callTimeoutMillis. An epoch counter and the closed flag let
 * cancelPosts and close stop in-flight work: they bump the epoch and close the registered wires,
 * and permitted rechecks the state between steps. Deletions ignore epoch bumps and stop only on
 * close.
 */
package com.braberia.speedkeyboard.core.analytics

import com.braberia.speedkeyboard.core.config.StrictJson
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The wireFactory is called once per send, so no wire is ever reused; the public constructor below
 * always supplies TlsAnalyticsWire.
 */
class HttpsAnalyticsTransport internal constructor(
    private val origin: String? = null,
    private val enabled: Boolean = false,
    private val mayPost: (String) -> Boolean = { false },
    private val mayDelete: (String) -> Boolean = { false },
    private val connectTimeoutMillis: Int = 5_000,
    private val readTimeoutMillis: Int = 5_000,
    private val callTimeoutMillis: Int = 10_000,
    private val wireFactory: () -> AnalyticsWire
) : AnalyticsTransport, AutoCloseable {
    constructor(
        origin: String? = null,
        enabled: Boolean = false,
        mayPost: (String) -> Boolean = { false },
        mayDelete: (String) -> Boolean = { false },
        connectTimeoutMillis: Int = 5_000,
        readTimeoutMillis: Int = 5_000,
        callTimeoutMillis: Int = 10_000
    ) : this(origin, enabled, mayPost, mayDelete, connectTimeoutMillis, readTimeoutMillis,
        callTimeoutMillis, { TlsAnalyticsWire() })

    private val uri = origin?.let {
        val parsed = URI(it)
        require(parsed.scheme == "https" && parsed.host != null && parsed.rawUserInfo == null &&
            parsed.rawQuery == null && parsed.rawFragment == null)
        require(parsed.rawPath.isNullOrEmpty() || parsed.rawPath == "/")
        require(parsed.port == -1 || parsed.port in 1..65535)
        require(parsed.host.matches(Regex("[A-Za-z0-9.-]+")))
        parsed
    }
    private val lock = Any()
    // posts holds only in-flight POST wires, for cancelPosts; all holds every in-flight wire, for
    // close. Both are read and changed only under lock.
    private val posts = linkedSetOf<AnalyticsWire>()
    private val all = linkedSetOf<AnalyticsWire>()
    // Bumped to invalidate requests started before a cancel or close.
    private var epoch = 0L
    private var closed = false
    // The pool has two threads and a SynchronousQueue with AbortPolicy. A third concurrent send
    // finds no idle thread, so submit throws RejectedExecutionException, and the outer finally
    // still releases the wire. After close, shutdownNow makes submit reject as well.
    private val workers = ThreadPoolExecutor(
        2, 2, 0, TimeUnit.MILLISECONDS, SynchronousQueue(),
        ThreadFactory { runnable ->
            Thread(runnable, "usage-https").apply { isDaemon = true }
        }, ThreadPoolExecutor.AbortPolicy()
    )

    init {
        require(connectTimeoutMillis in 1..30_000 &&
            readTimeoutMillis in 1..30_000 &&
            callTimeoutMillis in 1..60_000)
    }

    override fun postDaily(json: String): AnalyticsReply = send(json, deletion = false)

    override fun deleteInstallation(json: String): AnalyticsReply = send(json, deletion = true)

    fun cancelPosts() {
        // Any POST whose startEpoch is older now fails its next permitted check. The wires are
        // closed outside the lock so that blocked socket I/O is broken without holding the lock.
        val targets = synchronized(lock) { epoch += 1; posts.toList() }
        targets.forEach { runCatching { it.close() } }
    }

    override fun close() {
        // closed never resets, so the transport cannot be used again once closed.
        val targets = synchronized(lock) { closed = true; epoch += 1; all.toList() }
        targets.forEach { runCatching { it.close() } }
        workers.shutdownNow()
    }

    private fun send(json: String, deletion: Boolean): AnalyticsReply {
        check(enabled && uri != null) { "Analytics transport disabled" }
        // The 1,536-byte UTF-8 limit is checked before any parsing happens.
        require(json.toByteArray(Charsets.UTF_8).size <= 1_536)
        @Suppress("UNCHECKED_CAST")
        val body = StrictJson.parse(json) as? Map<String, Any?> ?: error("Invalid analytics request")
        val id = body["installation_id"] as? String ?: error("Missing installation")
        val uuid = UUID.fromString(id)
        // The round-trip equality rejects uppercase or non-canonical text. Version 4 with variant
        // 2 accepts only random RFC 4122 UUIDs.
        require(uuid.toString() == id && uuid.version() == 4 && uuid.variant() == 2)
        require(body["schema_version"] == 1L)
        // The key sets must match exactly, so any extra or missing field is rejected.
        if (deletion) { require(body.keys == setOf("schema_version", "installation_id")) } else {
            require(body.keys == setOf("schema_version", "consent_version",
                "installation_id", "day", "channel", "app_version", "events"))
            require(body["consent_version"] == "usage-v1" &&
                body["channel"] in setOf("main", "preview") &&
                validAnalyticsVersion(body["app_version"] as? String ?: ""))
            val day = body["day"] as? String ?: error("Missing day")
            require(day.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) &&
                LocalDate.parse(day).toString() == day)
            val events = body["events"] as? List<*> ?: error("Missing flags")
            // The events list must be non-empty, free of duplicates, and made only of known
            // UsageEvent wire names.
            require(events.isNotEmpty() && events.size == events.toSet().size &&
                events.all { value -> UsageEvent.values().any { it.wireName == value } })
        }
        // The epoch is captured before the consent callback runs, so a cancel during that call is
        // detected afterwards.
        val startEpoch = synchronized(lock) { check(!closed); epoch }
        check(permitted(deletion, id, startEpoch)) { "Analytics permission revoked" }
        val wire = wireFactory()
        // A cancel or close that lands between the capture and this registration closes the new
        // wire and throws "Analytics canceled". A deletion is refused here only when the transport
        // is closed.
        require(synchronized(lock) {
            if (closed || (!deletion && epoch != startEpoch)) false else {
                all.add(wire); if (!deletion) posts.add(wire); true
            }
        }) { wire.close(); error("Analytics canceled") }
        return try {
            // The exchange runs on a worker so that the caller can bound the whole call with
            // callTimeoutMillis, separately from the socket's own connect and read timeouts.
            val task = workers.submit(Callable {
                check(permitted(deletion, id, startEpoch))
                val target = uri!!
                wire.connect(target.host, if (target.port == -1) 443 else target.port,
                    connectTimeoutMillis, readTimeoutMillis)
                val requestBody = json.toByteArray(Charsets.UTF_8)
                // The default port is left out of the Host header. A port of -1 or 443 gives just
                // the host, while 8443 gives "host:8443".
                val targetHost = target.host + if (target.port == -1 || target.port == 443) ""
                    else ":" + target.port
                val path = if (deletion) {
                    "/wp-json/speed-keyboard-mobile/v1/analytics/installation"
                } else "/wp-json/speed-keyboard-mobile/v1/analytics/daily"
                // Connection: close lets the reply body be read until EOF when the server sends no
                // length.
                val request = (if (deletion) "DELETE" else "POST") + " " + path +
                    " HTTP/1.1\r\nHost: $targetHost\r\nContent-Type: application/json\r\n" +
                    "Accept: application/json\r\nContent-Length: ${requestBody.size}\r\n" +
                    "Connection: close\r\n\r\n"
                val output: OutputStream = wire.output()
                // Permission is checked again before each write, so a cancel or revocation stops
                // the send before the head or the body goes out.
                check(permitted(deletion, id, startEpoch)); output.write(request.toByteArray(Charsets.US_ASCII))
                check(permitted(deletion, id, startEpoch)); output.write(requestBody)
                output.flush()
                readReply(wire.input(), deletion)
            })
            // A timeout throws TimeoutException, and failures inside the worker arrive wrapped in
            // ExecutionException. cancel(true) interrupts the worker in every outcome.
            try { task[callTimeoutMillis.toLong(), TimeUnit.MILLISECONDS] }
            finally { task.cancel(true) }
        } finally {
            // The wire is closed and deregistered whether the exchange succeeded, failed or timed
            // out.
            runCatching { wire.close() }
            synchronized(lock) { all.remove(wire); posts.remove(wire) }
        }
    }

    // Checks state before and after asking the consent callback, which runs outside the lock.
    private fun permitted(deletion: Boolean, id: String, startEpoch: Long): Boolean {
        // Deletions ignore epoch changes; only closed stops them.
        if (synchronized(lock) { closed || (!deletion && epoch != startEpoch) }) return false
        if (!(if (deletion) mayDelete else mayPost)(id)) return false
        return synchronized(lock) { !(closed || (!deletion && epoch != startEpoch)) }
    }

    private fun readReply(input: InputStream, deletion: Boolean): AnalyticsReply {
        var headerBytes = 0
        // line reads one CRLF-terminated ASCII line byte by byte. All calls, chunk-size lines
        // included, share a 16,384-byte cap. EOF, a bare LF, a control byte or a non-ASCII byte
        // throws.
        fun line(): String {
            val out = ByteArrayOutputStream()
            while (true) {
                val value = input.read(); require(value >= 0)
                headerBytes++; require(headerBytes <= 16_384)
                if (value == '\n'.code) {
                    val bytes = out.toByteArray(); require(bytes.isNotEmpty() && bytes.last().toInt() == '\r'.code)
                    return String(bytes, 0, bytes.size - 1, Charsets.US_ASCII)
                }
                require(value == '\r'.code || value in 32..126)
                out.write(value)
            }
        }
        val status = line()
        require(status.matches(Regex("HTTP/1\\.[01] [1-5][0-9]{2}(?: [ -~]*)?")))
        // "HTTP/1.x " is nine characters long, so "HTTP/1.1 202 Accepted" yields 202.
        val code = status.substring(9, 12).toInt()
        require(code !in 300 until 400) { "Redirect refused" }
        // A 400 reply returns at once, without reading any headers or body.
        if (code == 400) return AnalyticsReply(code)
        return try {
            val headers = linkedMapOf<String, String>()
            while (true) {
                val value = line(); if (value.isEmpty()) break
                val separator = value.indexOf(':'); require(separator > 0)
                val name = value.substring(0, separator).lowercase(Locale.ROOT)
                // put returns the earlier value for a repeated name, so duplicate headers are
                // rejected.
                require(name.matches(Regex("[a-z0-9-]+")) &&
                    headers.put(name, value.substring(separator + 1).trim()) == null)
            }
            require(headers["content-encoding"] == null || headers["content-encoding"] == "identity")
            val type = headers["content-type"]?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
            require(type == "application/json")
            val transferCoding = headers["transfer-encoding"]?.lowercase(Locale.ROOT)
            val chunked = transferCoding == "chunked"
            require(headers["transfer-encoding"] == null || chunked) { "Unsupported response framing" }
            // A reply that declares both chunked framing and a Content-Length is rejected as
            // ambiguous.
            require(!chunked || headers["content-length"] == null)
            val length = headers["content-length"]?.let { value ->
                require(value.matches(Regex("[0-9]+"))); value.toInt()
            }
            require(length == null || length in 0..16_384)
            val body = ByteArrayOutputStream()
            // Each chunk size may be at most the space left under 16,384 bytes. For example, after
            // 16,000 bytes any chunk larger than 384 bytes fails. A zero chunk must be followed by
            // an empty line, so trailers are rejected.
            if (chunked) while (true) {
                val chunkLine = line(); require(chunkLine.matches(Regex("[0-9a-fA-F]{1,8}")))
                val size = chunkLine.toLong(16); require(size <= 16_384 - body.size())
                if (size == 0L) { require(line().isEmpty()); break }
                repeat(size.toInt()) {
                    val value = input.read(); require(value >= 0); body.write(value)
                }
                require(input.read() == '\r'.code && input.read() == '\n'.code)
            } else if (length == null) while (true) {
                val value = input.read(); if (value < 0) break
                require(body.size() < 16_384); body.write(value)
            } else repeat(length) {
                val value = input.read(); require(value >= 0); body.write(value)
            }
            // The REPORT actions make malformed UTF-8 throw instead of being silently replaced.
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val decoded = decoder.decode(ByteBuffer.wrap(body.toByteArray())).toString()
            @Suppress("UNCHECKED_CAST")
            val data = StrictJson.parse(decoded) as? Map<String, Any?> ?: error("Invalid reply")
            // A 202 reply is read as a report only for a POST, and a 200 reply as an erasure only
            // for a DELETE. Every other code, including a success code for the wrong method, must
            // carry an error "code" string.
            if (code == 202 && !deletion) {
                require(data["accepted"] is Boolean && data["report_day"] is String)
                val day = data["report_day"] as String
                require(day.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) &&
                    LocalDate.parse(day).toString() == day)
                AnalyticsReply(code, accepted = data["accepted"] as Boolean, reportDay = day)
            } else if (code == 200 && deletion) {
                require(data["erased"] is Boolean)
                AnalyticsReply(code, erased = data["erased"] as Boolean)
            } else {
                val value = data["code"] as? String ?: error("Missing error code")
                require(value.matches(Regex("[a-z][a-z0-9_]{0,79}")))
                AnalyticsReply(code, errorCode = value)
            }
        } catch (error: Exception) {
            // For a 410 reply, any failure while parsing its headers or body still yields a bare
            // reply; for any other code the error is rethrown.
            if (code == 410) AnalyticsReply(code) else throw error
        }
    }
}
