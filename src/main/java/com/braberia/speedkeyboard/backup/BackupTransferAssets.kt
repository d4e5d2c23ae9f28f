/*
 * Keeps a small ASCII ledger file in the app's files directory that lists transfer-related entries
 * (stage ids, image ids and background file names) so they can be removed later. record merges new
 * entries into the ledger, rewrites it through AtomicFile and reads it back to confirm the write.
 * cleanup walks the ledger, discards or deletes each entry not listed in the retained sets, and
 * only then deletes the ledger. Both paths go through read, which throws on an oversized,
 * non-ASCII, duplicated or malformed ledger instead of proceeding.
 */
package com.braberia.speedkeyboard.backup

import android.content.Context
import android.util.AtomicFile
import com.braberia.speedkeyboard.settings.ClipboardImageStore
import com.braberia.speedkeyboard.settings.hasRecoverableFile
import com.braberia.speedkeyboard.settings.readBytesBounded
import java.io.File
import java.nio.file.Files

internal class BackupTransferAssets(private val context: Context) {
    private val file = AtomicFile(File(context.filesDir, "speed-transfer-assets-v1"))

    /**
     * Leftover .bak or .new sidecars from an interrupted AtomicFile write also count, so a
     * half-written ledger still reports as present.
     */
    fun exists(): Boolean = listOf(file.baseFile, File(file.baseFile.path + ".bak"), File(file.baseFile.path + ".new")).any(File::exists)
    private fun valid(value: String) = STAGE.matches(value) || IMAGE.matches(value) || BACKGROUND.matches(value)

    private fun read(): List<String> {
        if (!file.hasRecoverableFile()) return emptyList()
        val bytes = file.openRead().use { it.readBytesBounded(16 * 1024) }
        val text = bytes.toString(Charsets.US_ASCII)
        // Re-encoding must reproduce the exact bytes, which rejects any non-ASCII byte that
        // decoding would have replaced.
        require(text.toByteArray(Charsets.US_ASCII).contentEquals(bytes))
        // Blank lines are dropped, so the trailing newline that record writes produces no empty
        // entry.
        return text.lineSequence().filter(String::isNotEmpty).toList()
            .also { require(it.size <= 200 && it.distinct().size == it.size && it.all(::valid)) }
    }

    fun record(vararg entries: String) {
        require(entries.all(::valid))
        // Existing entries keep their order and repeats collapse; for example, ledger [a] plus
        // record(a, b) gives [a, b].
        val next = (read() + entries).distinct()
        // Checking the limits before writing keeps the ledger within the limits that read will
        // later accept.
        require(next.size <= 200)
        val text = next.joinToString("\n", postfix = "\n").toByteArray(Charsets.US_ASCII)
        require(text.size <= 16 * 1024)
        val out = file.startWrite()
        try {
            out.write(text)
            file.finishWrite(out)
        } catch (failure: Throwable) {
            // Discards the partial write and rethrows, leaving the previous ledger in place.
            file.failWrite(out)
            throw failure
        }
        // Reading the file back confirms that the stored list equals the intended list.
        check(read() == next) { "Transfer asset ownership could not be saved" }
    }

    fun cleanup(retainedImages: Set<String>, retainedBackgrounds: Set<String>) {
        val images = ClipboardImageStore(context)
        read().forEach { entry ->
            val value = entry.substringAfter('/')
            // The value is the text after the first slash; for example,
            // "background/background-<uuid>.jpg" yields "background-<uuid>.jpg".
            when (entry.substringBefore('/')) {
                "stage" -> images.discardTransferStage(value)
                "image" -> if (value !in retainedImages) images.remove(value)
                "background" -> {
                    // This skips only the current entry, not the rest of the loop.
                    if (value in retainedBackgrounds) return@forEach
                    val root = context.filesDir.canonicalFile
                    val target = File(root, value)
                    // The target must not be a symlink and must resolve directly inside filesDir.
                    check(!Files.isSymbolicLink(target.toPath()) && target.canonicalFile.parentFile == root)
                    AtomicFile(target).delete()
                    // Confirms that the base file and both AtomicFile sidecars are gone.
                    check(listOf(target, File(target.path + ".bak"), File(target.path + ".new")).none(File::exists))
                }
            }
        }
        // This is reached only if no entry threw, so a failed cleanup leaves the ledger in place
        // for a retry.
        file.delete()
        check(!exists()) { "Transfer asset cleanup needs a retry" }
    }

    private companion object {
        /**
         * Matches lowercase hex only, so uppercase UUIDs fail validation.
         */
        private const val UUID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"
        val STAGE = Regex("stage/$UUID")
        val IMAGE = Regex("image/$UUID")
        val BACKGROUND = Regex("background/background-$UUID\\.jpg")
    }
}
