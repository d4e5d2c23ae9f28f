/*
 * Turns a VerifyError into a bounded summary: parse reads at most 8192 message characters, tags
 * reasons by keyword and keeps allow-listed classes, method names right after them, bracketed hex
 * offsets and register numbers. sanitize re-applies the same allow-lists and caps to details that
 * already exist. Both functions share the read-only class set and regexes, so they need no call
 * order.
 */
package com.braberia.speedkeyboard.core

import java.util.Locale

// Extracts a bounded, allow-listed summary of a VerifyError message.
object VerifyErrorMetadata {
    // Only these class names may appear in the extracted details.
    private val classes = setOf("com.braberia.speedkeyboard.speech.OfflineSpeechController", "com.braberia.speedkeyboard.speech.OfflineSpeechController\$State", "com.braberia.speedkeyboard.speech.OfflineSpeechController\$Phase", "com.braberia.speedkeyboard.speech.OfflineSpeechController\$Language", "com.braberia.speedkeyboard.speech.OfflineSpeechController\$Companion", "com.braberia.speedkeyboard.speech.OfflineSpeechController\$CaptureResources", "org.vosk.Model", "org.vosk.Recognizer", "org.vosk.LibVosk", "org.vosk.SpeakerModel", "com.sun.jna.Pointer", "com.sun.jna.PointerType", "com.sun.jna.Native", "com.sun.jna.NativeLong", "android.media.AudioRecord", "android.content.Context", "android.os.Handler", "android.os.Looper", "java.lang.Object", "java.lang.String", "java.lang.Throwable", "java.lang.Exception", "java.lang.AutoCloseable", "java.io.Closeable", "java.io.File", "java.lang.StringBuilder", "java.util.concurrent.atomic.AtomicBoolean", "java.util.concurrent.ThreadPoolExecutor", "java.util.concurrent.ThreadFactory", "java.util.concurrent.BlockingQueue", "java.util.concurrent.LinkedBlockingQueue", "java.util.concurrent.RejectedExecutionHandler", "kotlin.jvm.internal.Ref\$ObjectRef", "kotlin.jvm.functions.Function0", "kotlin.jvm.functions.Function1", "kotlin.jvm.functions.Function2", "kotlin.Unit")
    // Method name after a "." or "->" separator, captured in group 1.
    private val methods = Regex("(?:\\.|->)(<init>|<clinit>|start(?:\\\$lambda\\\$[0-9]{1,3}(?:\\\$(?:[0-9]{1,3}|abortBeforeCapture)){0,3})?|post(?:\\\$lambda\\\$[0-9]{1,3})?|capture(?:\\\$abortBeforeCapture(?:\\\$lambda\\\$0)?|\\\$lambda\\\$[2456789])?|releaseRecorder|access\\\$releaseRecorder|unpack|cancel|close|stop|accept|emit|assertMain)\\(")
    /**
     * Matches a bracketed hex offset such as "[0x1A]", where group 1 is "0x1A" and parse
     * lowercases it to "0x1a".
     */
    private val offsets = Regex("\\[(0x[0-9a-fA-F]{1,6})\\]")
    /**
     * Captures the digits of "register v3", "register 3" or "v3" in any case. The lookahead
     * rejects "v3x", and five digits allow up to 99999, which callers cut at 65535.
     */
    private val registers = Regex("\\b(?:register v?|v)([0-9]{1,5})(?![A-Za-z0-9_])", RegexOption.IGNORE_CASE)

    /**
     * Every list is deduplicated and capped, and all but reasons are also filtered. A method name
     * is wrapped as ".close(" so the regex must match it whole. Offsets are lowercased before
     * distinct, so "0x1A" and "0x1a" keep one entry.
     */
    fun sanitize(value: VerifyErrorDetails) = VerifyErrorDetails(value.reasons.distinct().take(8), value.classes.filter { it in classes }.distinct().take(12), value.methods.filter { methods.matches(".$it(") }.distinct().take(8), value.dexOffsets.filter { it.matches(Regex("0x[0-9a-fA-F]{1,6}")) }.map { it.lowercase(Locale.ROOT) }.distinct().take(8), value.registers.filter { it in 0..65535 }.distinct().take(8))

    fun parse(error: Throwable): VerifyErrorDetails? {
        if (error !is VerifyError) return null
        // A message that throws or is null becomes an empty string, so every list comes out empty,
        // and the 8192 cap bounds the regex scans below.
        val msg = runCatching { error.message?.take(8192) }.getOrNull().orEmpty(); val lower = msg.lowercase(Locale.ROOT)
        // The checks are independent, so one message can yield several reasons, each at most once.
        // For example, "register" plus "invoke ... but expected" adds both REGISTER_TYPE_MISMATCH
        // and BAD_INVOCATION.
        val reasons = buildList {
            if ("verifier rejected class" in lower) add(VerifyReason.REJECTED_CLASS)
            if ("failed to verify" in lower || "verifier rejected method" in lower) add(VerifyReason.REJECTED_METHOD)
            if ("register" in lower && ("but expected" in lower || "type mismatch" in lower || "has type" in lower)) add(VerifyReason.REGISTER_TYPE_MISMATCH)
            if ("invoke" in lower && ("invalid" in lower || "expected" in lower || "not assignable" in lower)) add(VerifyReason.BAD_INVOCATION)
            if ("unresolved" in lower || "could not resolve" in lower) add(VerifyReason.UNRESOLVED_TYPE)
            if ("return" in lower && ("type mismatch" in lower || "invalid" in lower)) add(VerifyReason.BAD_RETURN)
            if ("illegal access" in lower || "access denied" in lower) add(VerifyReason.BAD_ACCESS)
            if ("invalid branch" in lower || "bad branch" in lower || "invalid exception handler" in lower) add(VerifyReason.BAD_CONTROL_FLOW)
        }
        // Known classes mentioned in dotted or slashed (descriptor) form.
        val found = this.classes.filter { className -> listOf(className, className.replace('.', '/')).any { Regex("(?<![A-Za-z0-9_\$])L?" + Regex.escape(it) + "(?![A-Za-z0-9_\$])").containsMatchIn(msg) } }.take(12)
        // A name counts only when it comes right after a found class, with an optional ";" between
        // them, so "Lorg/vosk/Recognizer;->close(" gives "close".
        val methodLabels = found.flatMap { className -> listOf(className, className.replace('.', '/')).flatMap { token -> Regex(Regex.escape(token) + "(?:;)?" + methods.pattern).findAll(msg).map { it.groupValues[1] } } }.distinct().take(8)
        // Offsets and registers come from the whole message and are not tied to any class, and a
        // register such as "v70000" is dropped.
        return VerifyErrorDetails(reasons, found, methodLabels, offsets.findAll(msg).map { it.groupValues[1].lowercase(Locale.ROOT) }.distinct().take(8).toList(), registers.findAll(msg).mapNotNull { it.groupValues[1].toIntOrNull()?.takeIf { r -> r <= 65535 } }.distinct().take(8).toList())
    }
}
