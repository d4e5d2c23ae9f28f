/*
 * Caches each provider's model list as a JSON file outside backups. `load` returns null on any
 * read or validation failure. `clear` raises a per-provider revision counter that lives only in
 * memory, and `save` writes only if the caller's revision still matches. A save based on a
 * revision read before a clear is therefore dropped. The lock and the counters are shared by all
 * instances.
 */
package com.braberia.speedkeyboard.ai

import android.content.Context
import android.util.AtomicFile
import com.braberia.speedkeyboard.core.ai.AiModelId
import com.braberia.speedkeyboard.core.ai.AiModelOption
import com.braberia.speedkeyboard.core.ai.AiModelSnapshot
import com.braberia.speedkeyboard.core.ai.AiProvider
import com.braberia.speedkeyboard.settings.readBytesBounded
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class AiModelCache(context: Context) {
    private val root = File(context.noBackupFilesDir, "ai-model-cache").apply { check(isDirectory || mkdirs()) }
    private fun file(p: AiProvider) = AtomicFile(File(root, "${p.name}.json"))

    fun load(p: AiProvider): AiModelSnapshot? = synchronized(lock) {
        try {
            file(p).openRead().use { it.readBytesBounded(256 * 1024) }.toString(Charsets.UTF_8).let(::JSONObject).let { j ->
                val rows = j.getJSONArray("models"); require(rows.length() <= 1000)
                AiModelSnapshot(p, j.getLong("at"), (0 until rows.length()).map {
                    val r = rows.getJSONObject(it)
                    val id = r.getString("id")
                    val label = r.getString("label")
                    // A row that fails these checks throws, so the whole snapshot is discarded and
                    // `load` returns null.
                    require(AiModelId.isValid(p, id) && label.length <= 160)
                    AiModelOption(id, label)
                }, j.getBoolean("truncated"))
            }
        } catch (e: Exception) {
            null
        }
    }

    internal fun revision(p: AiProvider) = synchronized(lock) { revisions[p] ?: 0L }
    internal fun save(s: AiModelSnapshot, expectedRevision: Long) = synchronized(lock) {
        // Example: a caller reads revision 0, `clear` then sets it to 1, and this save returns
        // without writing.
        if ((revisions[s.provider] ?: 0L) != expectedRevision) return@synchronized
        val j = JSONObject().put("at", s.fetchedAtMillis).put("truncated", s.truncated)
            .put("models", JSONArray().also { a -> s.models.forEach { a.put(JSONObject().put("id", it.id).put("label", it.label)) } })
        // The 256 KiB limit matches the read bound in `load`, so anything written here can be read
        // back.
        val bytes = j.toString().toByteArray(Charsets.UTF_8); require(bytes.size <= 256 * 1024)
        val f = file(s.provider); val o = f.startWrite()
        try { o.write(bytes); f.finishWrite(o) } catch (t: Exception) { f.failWrite(o); throw t }
    }

    fun clear(p: AiProvider) = synchronized(lock) {
        revisions[p] = (revisions[p] ?: 0L) + 1L
        file(p).delete()
        // Throws if either the base file or its `.bak` backup still exists after deletion.
        check(!file(p).baseFile.exists() && !File("${file(p).baseFile.path}.bak").exists())
    }
    fun clearAll() = AiProvider.entries.forEach(::clear)

    companion object {
        private val lock = Any()
        private val revisions = mutableMapOf<AiProvider, Long>()
    }
}
