/*
 * Serializes a crash and its runtime context into a size-capped JSON record, and parses such
 * records back. encode sanitizes the crash, flattens its frames, causes and verifier details into
 * nested maps tagged schema 3, and writes them with StrictJson. decode accepts schemas 1 to 3,
 * enforces a limit on every list, and sanitizes the rebuilt crash again. The private helpers
 * convert frames both ways and read typed fields, throwing on any missing or mistyped value.
 */
package com.braberia.speedkeyboard.core.diagnostics

import com.braberia.speedkeyboard.core.VerifyErrorDetails
import com.braberia.speedkeyboard.core.VerifyReason
import com.braberia.speedkeyboard.core.config.StrictJson

object CrashRecordCodec {
    /**
     * Shared limit: encode refuses to produce more than 32768 bytes, and decode refuses larger
     * input.
     */
    const val MAX_BYTES = 32 * 1024

    fun encode(runtime: DiagnosticRuntime, crash: DiagnosticCrash): ByteArray {
        val safe = CrashMetadata.sanitize(crash)
        // Stays null when there are no verifier details, so the record carries a null verifier
        // that decode skips.
        val verifier = safe.verifier?.let { details ->
            mapOf(
                "reasons" to details.reasons.map { it.name },
                "classes" to details.classes,
                "methods" to details.methods,
                "offsets" to details.dexOffsets,
                "registers" to details.registers,
            )
        }
        val data = mapOf(
            "schema" to 3,
            "app" to CrashMetadata.token(runtime.appVersion),
            "android" to CrashMetadata.token(runtime.androidVersion),
            "device" to CrashMetadata.token(runtime.device),
            "abis" to CrashMetadata.token(runtime.abis, 160),
            "verifier" to verifier,
            "exceptionClass" to safe.exceptionClass,
            "frames" to frames(safe.frames),
            "causes" to safe.causes.map {
                mapOf("exceptionClass" to it.exceptionClass, "frames" to frames(it.frames))
            },
        )
        // require throws IllegalArgumentException when the JSON exceeds MAX_BYTES, so no truncated
        // record is ever returned.
        return StrictJson.write(data).toByteArray().also {
            require(it.size <= MAX_BYTES)
        }
    }

    fun decode(bytes: ByteArray): Pair<DiagnosticRuntime, DiagnosticCrash> {
        require(bytes.size <= MAX_BYTES)
        val data = StrictJson.parse(String(bytes)) as? Map<*, *>
            ?: error("Invalid crash record")
        // Integers come back from StrictJson as Long, so the schema is compared against 1L, 2L and
        // 3L.
        val schema = data["schema"] as? Long
        require(schema == 1L || schema == 2L || schema == 3L)
        val frameCap = 24
        val rootFrames = frames(data["frames"], frameCap)
        // Schema 1 records have no cause chain, while schemas 2 and 3 must include one.
        val causeRows = if (schema == 2L || schema == 3L) {
            (data["causes"] as? List<*>) ?: error("Missing cause chain")
        } else emptyList<Any?>()
        require(causeRows.size <= 4)
        val causes = causeRows.map { row ->
            val causeMap = row as? Map<*, *> ?: error("Invalid cause")
            DiagnosticCause(string(causeMap, "exceptionClass"), frames(causeMap["frames"], 8))
        }
        // This combined limit is tighter than the per-list caps. For example, 24 root frames plus
        // 3 causes of 8 frames gives 48, which is rejected.
        require(rootFrames.size + causes.sumOf { it.frames.size } <= 40)
        // Verifier details are read only for schema 3, and earlier schemas get null even if the
        // key is present.
        val verifier = if (schema == 3L && data["verifier"] != null) {
            val map = data["verifier"] as? Map<*, *> ?: error("Invalid verifier metadata")
            // Unknown reason names are dropped rather than rejected
            val reasons = strings(map, "reasons", 8).mapNotNull { name ->
                VerifyReason.entries.firstOrNull { it.name == name }
            }
            val registers = (map["registers"] as? List<*>) ?: error("Invalid verifier registers")
            require(registers.size <= 8)
            VerifyErrorDetails(
                reasons = reasons,
                classes = strings(map, "classes", 12),
                methods = strings(map, "methods", 8),
                dexOffsets = strings(map, "offsets", 8),
                registers = registers.mapNotNull {
                    (it as? Long)?.takeIf { v -> v in 0..0xffffL }?.toInt()
                },
            )
        } else null
        return DiagnosticRuntime(
            string(data, "app"),
            string(data, "android"),
            string(data, "device"),
            string(data, "abis"),
        ) to CrashMetadata.sanitize(
            DiagnosticCrash(string(data, "exceptionClass"), rootFrames, causes, verifier)
        )
    }

    private fun frames(value: Any?, cap: Int): List<DiagnosticFrame> =
        (value as? List<*> ?: error("Invalid crash frames")).let { rows ->
            require(rows.size <= cap)
            rows.map { row ->
                val map = row as? Map<*, *> ?: error("Invalid crash frame")
                // A missing or non-integer line fails the decode, while an out-of-range line is
                // clamped to -1..10,000,000.
                val line = map["line"] as? Long ?: error("Invalid crash line")
                CrashMetadata.frame(
                    owner = string(map, "class"),
                    method = string(map, "method"),
                    file = string(map, "file"),
                    line = line.coerceIn(-1L, 10_000_000L).toInt(),
                )
            }
        }

    /**
     * Encode-side counterpart of the parser above, and its keys must match the ones the parser
     * reads.
     */
    private fun frames(frames: List<DiagnosticFrame>) =
        frames.map { mapOf("class" to it.owner, "method" to it.method, "file" to it.file, "line" to it.line) }

    private fun string(map: Map<*, *>, key: String) = map[key] as? String
        ?: error("Missing crash field")

    /**
     * Unlike unknown reason names, any non-string entry here rejects the whole record.
     */
    private fun strings(map: Map<*, *>, key: String, cap: Int): List<String> =
        (map[key] as? List<*> ?: error("Invalid verifier list")).let { values ->
            require(values.size <= cap)
            values.map { it as? String ?: error("Invalid verifier token") }
        }
}
