/*
 * Checks a downloaded voice-pack zip against the size and SHA-256 in its VoicePack, unpacks it
 * into a fresh staging directory, and recognises finished installs. extract validates each entry
 * path, caps the total expanded size and syncs every written file. It writes the .complete marker
 * only after both model files exist, and it removes the staging directory on any failure.
 * installed accepts a directory only when that marker and both non-empty model files are present.
 * The streaming loops call checkActive before each read, so a callback that throws stops them.
 */
package com.braberia.speedkeyboard.core.packs

import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipInputStream

object PackInstaller {
    fun installed(directory: File): Boolean =
        File(directory, ".complete").isFile &&
            File(directory, "am/final.mdl").let { it.isFile && it.length() > 0L } &&
            File(directory, "conf/model.conf").let { it.isFile && it.length() > 0L }

    fun verify(archive: File, pack: VoicePack, checkActive: () -> Unit = {}) {
        // The cheap length check runs first, so a wrong-sized file fails before any hashing.
        require(archive.length() == pack.archiveBytes) { "Download size mismatch" }
        val digest = MessageDigest.getInstance("SHA-256")
        archive.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                checkActive()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits (0x0a gives "0a"), so a SHA-256 digest yields
        // 64 characters to compare with pack.sha256.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        require(actual == pack.sha256) { "Download integrity check failed" }
    }

    fun extract(
        archive: File,
        staging: File,
        pack: VoicePack,
        checkActive: () -> Unit = {},
    ) {
        // An existing staging directory is refused, so leftover files never mix into the new
        // install.
        require(!staging.exists())
        check(staging.mkdirs())
        var total = 0L
        var entryCount = 0
        val seen = HashSet<String>()
        try {
            ZipInputStream(archive.inputStream().buffered()).use { zip ->
                while (true) {
                    checkActive()
                    val entry = zip.nextEntry ?: break
                    entryCount += 1
                    require(entryCount <= 10_000) { "Too many archive entries" }
                    val name = entry.name
                    require(name.length <= 512 && '\\' !in name && '\u0000' !in name)
                    require(name.startsWith("${pack.folder}/")) { "Unexpected archive root" }
                    val relative = name.removePrefix("${pack.folder}/")
                    if (relative.isEmpty()) {
                        require(entry.isDirectory)
                        continue
                    }
                    require(relative.split('/').none { it == ".." || it == "." })
                    require(seen.add(relative)) { "Duplicate archive entry" }
                    val target = File(staging, relative)
                    // Catches paths that resolve outside staging after canonicalisation. The
                    // appended separator stops a sibling directory such as staging2 from passing
                    // the prefix test.
                    require(target.canonicalPath.startsWith(staging.canonicalPath + File.separator))
                    if (entry.isDirectory) {
                        check(target.mkdirs() || target.isDirectory)
                    } else {
                        val parent = requireNotNull(target.parentFile)
                        check(parent.mkdirs() || parent.isDirectory)
                        target.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                checkActive()
                                val read = zip.read(buffer)
                                if (read < 0) break
                                total += read
                                // total spans all entries and is checked after every chunk, so an
                                // archive that expands beyond extractedBytes stops as soon as it
                                // crosses the limit.
                                require(total <= pack.extractedBytes) {
                                    "Expanded size limit exceeded"
                                }
                                output.write(buffer, 0, read)
                            }
                            output.fd.sync()
                        }
                    }
                    zip.closeEntry()
                }
            }
            // Equality also rejects archives that expand to less than the declared size.
            require(total == pack.extractedBytes) { "Expanded size mismatch" }
            require(
                File(staging, "am/final.mdl").length() > 0L &&
                    File(staging, "conf/model.conf").length() > 0L,
            ) { "Required model files missing" }
            // Marker written last; installed() only accepts directories that have it.
            File(staging, ".complete").outputStream().use { output ->
                output.write(("${pack.folder}.zip").encodeToByteArray())
                output.fd.sync()
            }
        } catch (error: Throwable) {
            // Any failure, including one thrown by checkActive, removes the partial directory
            // before the error is rethrown.
            staging.deleteRecursively()
            throw error
        }
    }
}
