/*
 * Keeps learned addresses in a versioned binary file in the no-backup directory, and every read,
 * write and clear runs under one lock shared by all instances. snapshot() decodes the file and
 * keeps the entries that LearnedAddresses.valid accepts for today. observe() merges a value into
 * the current list, encodes it and swaps the file atomically. clear() raises epoch, so a caller
 * still holding an older epoch gets null from observe() and nothing is written.
 */
package com.braberia.speedkeyboard.runtime

import android.content.Context
import android.util.AtomicFile
import com.braberia.speedkeyboard.core.prediction.LearnedAddress
import com.braberia.speedkeyboard.core.prediction.LearnedAddresses
import com.braberia.speedkeyboard.settings.readBytesBounded
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

/** Private bounded store of learned addresses, kept outside backups. */
internal class AddressLearningStore(context: Context) {
  private val file = AtomicFile(File(context.applicationContext.noBackupFilesDir, "learned-addresses-v1.bin"))

  fun snapshot(): List<LearnedAddress> = synchronized(lock) {
    read().filter { LearnedAddresses.valid(it, AdaptiveLearningStore.today()) }
  }

  fun observe(value: String, expectedEpoch: Long, allowed: () -> Boolean): List<LearnedAddress>? = synchronized(lock) {
    // Returns null without writing if a clear() has run since the caller read epoch, or if
    // allowed() is false. Both are checked again just before the write.
    if (expectedEpoch != epoch || !allowed()) return null
    val next = LearnedAddresses.observe(read(), value, AdaptiveLearningStore.today())
    val bytes = ByteArrayOutputStream().also { out ->
      DataOutputStream(out).use { output ->
        output.writeInt(1)
        output.writeInt(next.size)
        next.forEach { value -> output.writeUTF(value.value); output.writeInt(value.count); output.writeLong(value.day) }
      }
    }.toByteArray()
    // Uses the same 64 KiB cap that read() applies. A larger encoding throws out of observe().
    require(bytes.size <= 65536)
    if (expectedEpoch != epoch || !allowed()) return null
    val output = file.startWrite()
    try {
      output.write(bytes)
      file.finishWrite(output)
      // Advances only after finishWrite succeeds, so any change in revision means a new file was
      // written.
      revision++
    } catch (failure: Exception) { file.failWrite(output); throw failure }
    next
  }

  fun clear() = synchronized(lock) {
    epoch++
    revision++
    file.delete()
    // Throws IllegalStateException if the base file or its .bak or .new sibling survives the
    // delete.
    check(listOf(file.baseFile, File("${file.baseFile.path}.bak"), File("${file.baseFile.path}.new")).none(File::exists))
  }

  /**
   * A missing file, wrong version, count outside 0..200, truncated data or trailing bytes all read
   * as an empty list.
   */
  private fun read(): List<LearnedAddress> = try {
    file.openRead().use { input ->
      DataInputStream(ByteArrayInputStream(input.readBytesBounded(65536))).use { data ->
        require(data.readInt() == 1)
        val count = data.readInt()
        require(count in 0..200)
        ArrayList<LearnedAddress>(count).apply { repeat(count) { add(LearnedAddress(data.readUTF(), data.readInt(), data.readLong())) }; require(data.available() == 0) }
      }
    }
  } catch (_: Exception) { emptyList() }

  companion object {
    /**
     * Lives in the companion, so separate store instances in one process still serialize on it.
     */
    private val lock = Any()
    @Volatile var revision = 0L
      private set
    @Volatile var epoch = 0L
      private set
  }
}
