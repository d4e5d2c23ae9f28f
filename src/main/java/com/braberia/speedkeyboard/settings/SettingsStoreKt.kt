/*
 * Provides a stream read that throws once more than a given number of bytes arrives, and
 * AtomicFile helpers for strict deletion and for checking whether a file or its backup exists.
 */
@file:JvmName("SettingsStoreKt")

package com.braberia.speedkeyboard.settings

import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

/**
 * The size is checked before each append, so exactly max bytes is accepted. For example, with max
 * 16, a 17-byte stream throws IllegalArgumentException. An empty stream returns an empty array.
 */
fun InputStream.readBytesBounded(max: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val count = read(buffer)
        if (count < 0) break
        require(output.size() + count <= max) { "File exceeds size limit" }
        output.write(buffer, 0, count)
    }
    return output.toByteArray()
}

/** The same read called with the stream as an argument. */
@JvmName("readBytesBoundedFrom")
fun readBytesBounded(input: InputStream, max: Int): ByteArray = input.readBytesBounded(max)

/**
 * After delete(), it throws IllegalStateException if the base file or its .bak or .new sibling
 * still exists.
 */
fun AtomicFile.deleteVerified() {
    delete()
    check(
        listOf(
            baseFile, File("${baseFile.path}.bak"),
            File("${baseFile.path}.new")
        ).none(File::exists)
    ) { "Local data could not be removed" }
}

/**
 * Counts a leftover .bak as present, since AtomicFile reads can recover from it when the base file
 * is gone.
 */
internal fun AtomicFile.hasRecoverableFile() = baseFile.exists() ||
    File("${baseFile.path}.bak").exists()
