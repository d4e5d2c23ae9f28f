/*
 * Builds size-limited crash diagnostics from a Throwable and renders them as a plain-text report.
 * capture reads the stack trace and up to four causes, which share a 40-frame budget. sanitize
 * applies the same filters and limits again to a crash built elsewhere. format sanitizes a crash
 * before printing the runtime fields, verifier data, causes and frames. Any value that fails the
 * symbol or source-file pattern becomes "unknown".
 */
package com.braberia.speedkeyboard.core.diagnostics

import com.braberia.speedkeyboard.core.VerifyErrorMetadata
import java.util.IdentityHashMap

object CrashMetadata {
    /**
     * Keeps printable ASCII except backslash, double quote, angle brackets and pipe, which become
     * underscores, so "a<b" gives "a_b". Null or empty input gives "unknown".
     */
    fun token(value: String?, max: Int = 80): String = value.orEmpty().take(max)
        .map { if (it in ' '..'~' && it !in "\\\"<>|") it else '_' }.joinToString("")
        .ifEmpty { "unknown" }

    private val symbol = Regex("[A-Za-z0-9_$<>.-]{1,160}")
    private fun symbol(value: String?): String = value?.takeIf(symbol::matches) ?: "unknown"
    private val sourceFile = Regex("[A-Za-z0-9_$.-]{1,80}\\.(kt|java)")

    /**
     * Line numbers are clamped to -1..10,000,000, so a marker such as -2 is stored as -1.
     */
    fun frame(owner: String?, method: String?, file: String?, line: Int): DiagnosticFrame = DiagnosticFrame(symbol(owner), symbol(method), file?.takeIf(sourceFile::matches) ?: "unknown", line.coerceIn(-1, 10_000_000))

    /**
     * If reading the stack trace throws, the result is an empty frame list.
     */
    private fun frames(error: Throwable, limit: Int): List<DiagnosticFrame> = runCatching {
        error.stackTrace.take(limit).map { frame(it.className, it.methodName, it.fileName, it.lineNumber) }
    }.getOrDefault(emptyList())

    fun capture(error: Throwable): DiagnosticCrash {
        // Up to 24 root frames leave at least 16 frames for the causes. The identity map tells
        // distinct throwables apart even when they compare equal.
        val root = frames(error, 24); var budget = 40 - root.size; val seen = IdentityHashMap<Throwable, Boolean>().apply { put(error, true) }
        val causes = mutableListOf<DiagnosticCause>(); var current = error; var verifier = VerifyErrorMetadata.parse(error)
        repeat(4) {
            // A null cause leaves current unchanged, so every later pass also finds no cause.
            val next = runCatching { current.cause }.getOrNull() ?: return@repeat
            // A cause seen before means the chain loops back on itself.
            if (seen.put(next, true) != null) return DiagnosticCrash(symbol(error.javaClass.name), root, causes, verifier)
            // Verifier metadata comes from the first throwable in the chain that parses.
            if (verifier == null) verifier = VerifyErrorMetadata.parse(next)
            // With 24 root frames, two causes get 8 frames each and any later cause gets none.
            val allowed = minOf(8, budget); val stack = frames(next, allowed); budget -= stack.size
            causes += DiagnosticCause(symbol(next.javaClass.name), stack); current = next
        }
        return DiagnosticCrash(symbol(error.javaClass.name), root, causes, verifier)
    }

    fun sanitize(crash: DiagnosticCrash): DiagnosticCrash {
        // The frame budget is worked out as in capture, so a crash passed in cannot go over the
        // same limits.
        var budget = 40 - crash.frames.take(MAX_FRAMES).size
        return DiagnosticCrash(symbol(crash.exceptionClass), crash.frames.take(MAX_FRAMES).map {
            frame(it.owner, it.method, it.file, it.line)
        }, crash.causes.take(MAX_CAUSES).map {
            val stack = it.frames.take(minOf(8, budget)).map { f -> frame(f.owner, f.method, f.file, f.line) }
            budget -= stack.size
            DiagnosticCause(symbol(it.exceptionClass), stack)
        }, crash.verifier?.let(VerifyErrorMetadata::sanitize))
    }

    fun format(runtime: DiagnosticRuntime, crash: DiagnosticCrash?): String = buildString {
        appendLine("App: ${token(runtime.appVersion)}"); appendLine("Android: ${token(runtime.androidVersion)}")
        appendLine("Device: ${token(runtime.device)}"); appendLine("ABI: ${token(runtime.abis, 160)}")
        if (crash != null) {
            val safe = sanitize(crash)
            appendLine("Exception class: ${safe.exceptionClass}")
            safe.verifier?.let { v ->
                appendLine("Verifier categories: ${v.reasons.joinToString { it.name }}")
                appendLine("Verifier classes: ${v.classes.joinToString()}")
                appendLine("Verifier methods: ${v.methods.joinToString()}")
                appendLine("Verifier dex offsets: ${v.dexOffsets.joinToString()}")
                appendLine("Verifier registers: ${v.registers.joinToString()}")
            }
            safe.causes.forEachIndexed { i, c -> appendLine("Cause ${i + 1}: ${c.exceptionClass}") }
            appendFrames(safe.frames)
            safe.causes.forEachIndexed { i, c -> appendLine("Cause ${i + 1} frames:") ; appendFrames(c.frames) }
        }
    }.take(MAX_REPORT_CHARS)

    private fun StringBuilder.appendFrames(frames: List<DiagnosticFrame>) {
        frames.forEach { appendLine("${it.owner}.${it.method} (${it.file}:${it.line})") }
    }

    const val MAX_TOTAL_FRAMES = 40
    const val MAX_CAUSES = 4
    const val MAX_FRAMES = 24
    /**
     * The report is cut to 12,288 characters after it is built, so it may end partway through a
     * line.
     */
    const val MAX_REPORT_CHARS = 12 * 1024
}
