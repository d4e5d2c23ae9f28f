/*
 * Keeps practice records inside the settings store, limited to 1000 entries with unique ids. The
 * constructor first imports any legacy JSON file into the store and deletes it. add validates and
 * appends. deletePlayer and clear also pass the PRACTICE category to forget and clear the previous
 * settings. export writes the current list as indented UTF-8 JSON.
 */
package com.braberia.speedkeyboard.training

import android.content.Context
import com.braberia.speedkeyboard.core.config.PracticeRecord
import com.braberia.speedkeyboard.settings.SettingsStore
import com.braberia.speedkeyboard.settings.readBytesBounded
import java.io.File
import java.io.FileInputStream
import org.json.JSONArray
import org.json.JSONObject

private const val MAX_RECORDS = 1000

class PracticeRecords(context: Context) {
    private val store = SettingsStore(context)

    init {
        // Moves records from the old standalone JSON file into the settings store.
        val legacy = File(context.filesDir, "speed-practice-records.json")
        if (legacy.exists()) {
            // A malformed file or a missing field makes the org.json parser or getters throw,
            // which leaves the file in place.
            val array = JSONArray(FileInputStream(legacy).use { String(it.readBytesBounded(2 * 1024 * 1024), Charsets.UTF_8) })
            // More than 1000 legacy entries throws IllegalArgumentException before anything is
            // written.
            require(array.length() <= MAX_RECORDS)
            val records = (0 until array.length()).map { i ->
                val item = array.getJSONObject(i)
                PracticeRecord(item.getString("id"), item.getLong("at"),
                    item.getString("player"), item.getString("mode"), item.getInt("level"),
                    item.getString("profile"), item.getString("language"),
                    item.getBoolean("untimed"), item.getInt("characters"),
                    item.getInt("corrected"), item.getInt("errors"),
                    item.getLong("elapsed"), item.getBoolean("assisted"),
                    item.getInt("caught"), item.getInt("missed")).also { record -> record.validate() }
            }
            store.update(keepPrevious = false) {
                // Stored records come first, so distinctBy keeps the stored copy of a duplicate
                // id. takeLast keeps the newest 1000 by position: 990 stored plus 20 imported
                // drops the first 10 stored.
                it.copy(practiceRecords = (it.practiceRecords + records)
                    .distinctBy(PracticeRecord::id)
                    .takeLast(MAX_RECORDS))
            }
            // Deleted only after the merged list is written; if any earlier step throws, the file
            // is read again next time.
            legacy.delete()
        }
    }

    fun all(): List<PracticeRecord> = store.load().practiceRecords

    fun add(record: PracticeRecord) {
        record.validate()
        // The new record is appended last, so if its id already exists it is dropped and the
        // stored one is kept.
        store.update(keepPrevious = false) { settings ->
            settings.copy(practiceRecords =
                (settings.practiceRecords + record)
                    .distinctBy(PracticeRecord::id)
                    .takeLast(MAX_RECORDS))
        }
    }

    fun deletePlayer(player: String) {
        store.update(keepPrevious = false,
            forgetTransferCategories = setOf("PRACTICE")) {
                settings -> settings.copy(
                    practiceRecords = settings.practiceRecords
                        .filterNot { it.player == player },
                )
        }
        store.clearPrevious()
    }

    fun clear() {
        store.update(keepPrevious = false,
            forgetTransferCategories = setOf("PRACTICE")) {
                settings -> settings.copy(practiceRecords = emptyList())
        }
        store.clearPrevious()
    }

    /**
     * Also writes fields the legacy import never reads, such as weakCharacters and
     * targetCharacters, so this output has a different shape from the legacy file.
     */
    fun export(): ByteArray = JSONArray().also { array ->
        all().forEach { record ->
            array.put(JSONObject()
                .put("id", record.id).put("at", record.at)
                .put("player", record.player).put("mode", record.mode)
                .put("level", record.level).put("profile", record.profile)
                .put("language", record.language)
                .put("untimed", record.untimed)
                .put("characters", record.characters)
                .put("corrected", record.corrected).put("errors", record.errors)
                .put("elapsed", record.elapsed).put("assisted", record.assisted)
                .put("caught", record.caught).put("missed", record.missed)
                .put("weakCharacters", JSONObject(record.weakCharacters))
                .put("targeted", record.targeted)
                .put("progressionVersion", record.progressionVersion)
                .put("targetCharacters", record.targetCharacters)
                .put("unlockedLevelAtStart", record.unlockedLevelAtStart))
        }
    }.toString(2).toByteArray(Charsets.UTF_8)
}
