/*
 * Keeps at most one crash record in the app's no-backup files directory, written through
 * AtomicFile. record() encodes the runtime details plus the captured crash, read() decodes and
 * formats them under a size cap, and clear() deletes them and checks that nothing is left. All
 * three are synchronized on the instance, so only calls on the same LocalDiagnostics object
 * exclude each other.
 */
package com.braberia.speedkeyboard.diagnostics

import android.content.Context
import android.os.Build
import android.util.AtomicFile

import com.braberia.speedkeyboard.core.diagnostics.CrashMetadata
import com.braberia.speedkeyboard.core.diagnostics.CrashRecordCodec
import com.braberia.speedkeyboard.core.diagnostics.DiagnosticCrash
import com.braberia.speedkeyboard.core.diagnostics.DiagnosticRuntime

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

internal class LocalDiagnostics(private val context: Context) {
    /**
     * Each access builds a new AtomicFile over the same fixed path.
     */
    private val file: AtomicFile
        get() = AtomicFile(File(context.noBackupFilesDir, "last-sanitized-crash.json"))

    fun runtime(): DiagnosticRuntime {
        // A failed lookup becomes null, and token receives it as is.
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull()
        return DiagnosticRuntime(
            appVersion = CrashMetadata.token(version),
            androidVersion = CrashMetadata.token("${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}"),
            device = CrashMetadata.token("${Build.MANUFACTURER} ${Build.MODEL}"),
            abis = CrashMetadata.token(Build.SUPPORTED_ABIS.take(4).joinToString(", "), 160),
        )
    }

    @Synchronized
    @Throws(IOException::class)
    fun record(error: Throwable) {
        val encoded = CrashRecordCodec.encode(runtime(), CrashMetadata.capture(error))
        // Bytes go to a temporary file until finishWrite. On any failure, failWrite discards it
        // and the error is rethrown, leaving the previous record intact.
        val output = file.startWrite()
        try {
            output.write(encoded)
            file.finishWrite(output)
        } catch (error: Throwable) { file.failWrite(output); throw error }
    }

    /**
     * Any failure (missing file, read error, oversize, decode error) is caught and returned as
     * null.
     */
    @Synchronized
    fun read(): String? = runCatching {
        val encoded = file.openRead().use { input ->
            ByteArrayOutputStream().also { out ->
                val bytes = ByteArray(2_048)
                while (true) {
                    val count = input.read(bytes)
                    // A negative count marks the end of the stream.
                    if (count < 0) break
                    // Refuse records larger than 32 KiB.
                    require(out.size() + count <= 32_768)
                    // Sixteen full 2,048-byte reads reach exactly 32,768 bytes. One more byte
                    // fails the check above, and runCatching turns that into null.
                    out.write(bytes, 0, count)
                }
            }.toByteArray()
        }
        val (runtime, crash) = CrashRecordCodec.decode(encoded)
        CrashMetadata.format(runtime, crash)
    }.getOrNull()

    @Synchronized
    fun clear(): Boolean = runCatching {
        val target = file
        target.delete()
        val base = target.baseFile
        // Success means no base, .bak or .new file remains. Any exception yields false.
        !base.exists() && !File("${base.path}.bak").exists() && !File("${base.path}.new").exists()
    }.getOrDefault(false)
}
