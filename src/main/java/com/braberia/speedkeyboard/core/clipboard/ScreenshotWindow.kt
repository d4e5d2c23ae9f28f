/*
 * Watches repeated listings of one folder and reports at most one newly saved screenshot per scan.
 * The first scan records the ids already present and the time as a baseline. Later scans skip
 * those ids and consumed ones. They permanently consume files that fail the type, size or timing
 * checks. A file is returned only after two scans see it identical.
 */
package com.braberia.speedkeyboard.core.clipboard

internal class ScreenshotWindow(private val started: Long) {
    data class File(val id: String, val mime: String, val size: Long, val modified: Long, val captured: Long = -1L)

    companion object {
        const val MAX_FILES = 2_000
        val TYPES = setOf("image/png", "image/jpeg", "image/webp")
    }

    private var known: Set<String>? = null
    /**
     * Until the first scan sets it, no capture time can exceed this.
     */
    private var baselineCompleted = Long.MAX_VALUE
    private val pending = HashMap<String, Pair<File, Long>>()
    private val consumed = HashSet<String>()

    fun scan(files: List<File>, now: Long): List<File> {
        require(files.size <= MAX_FILES)
        require(files.map { it.id }.toSet().size == files.size)
        val ids = files.map { it.id }.toSet()
        // The first scan only records the files already present.
        if (known == null) {
            known = ids
            baselineCompleted = now
            return emptyList()
        }
        if (now < started) throw IllegalStateException("Clock changed")
        val ready = ArrayList<File>()
        // Files that disappeared from the listing stop being tracked as pending.
        pending.keys.retainAll(ids)
        for (file in files) {
            if (file.id in known!! || file.id in consumed) continue
            // Size must be 1 to 8,388,608 bytes, and the last change must be within 15 s of now.
            val fresh = file.mime in TYPES &&
                file.size in 1..8L * 1024 * 1024 &&
                file.captured > baselineCompleted &&
                file.captured <= now &&
                file.modified >= file.captured &&
                file.modified > baselineCompleted &&
                file.modified <= now &&
                now - file.modified <= 15_000
            if (!fresh) {
                consumed += file.id
                pending.remove(file.id)
                continue
            }
            // A file is ready once it has stayed unchanged for at least 1.5 s across scans.
            val earlier = pending[file.id]
            // Data-class equality covers every field, so any change to size or times restarts the
            // wait. Seen at 10,000 and unchanged at 11,500, a file becomes ready.
            if (earlier == null || earlier.first != file) {
                pending[file.id] = file to now
            } else if (ready.isEmpty() && now - earlier.second >= 1_500) {
                consumed += file.id
                pending.remove(file.id)
                ready += file
            }
        }
        // Throws once the tracked ids exceed 2,000.
        if (known!!.size + consumed.size + pending.size > MAX_FILES) throw IllegalStateException("Folder limit")
        return ready.take(1)
    }
}
