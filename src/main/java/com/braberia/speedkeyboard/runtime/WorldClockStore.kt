package com.braberia.speedkeyboard.runtime

import android.content.Context
import com.braberia.speedkeyboard.core.timezones.WorldClock
import org.json.JSONArray
import org.json.JSONObject

/** The calendar's world clocks and the id of its source clock, kept in private preferences. */
internal class WorldClockStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("world_clock", Context.MODE_PRIVATE)

    /**
     * The stored clocks, or [defaults] when nothing is stored or the stored list does not read
     * back as 1 to [WorldClock.MAX_ENTRIES] valid entries with distinct ids.
     */
    fun load(defaults: List<WorldClock.Entry>): List<WorldClock.Entry> {
        val stored = prefs.getString(ENTRIES, null) ?: return defaults
        return runCatching {
            val array = JSONArray(stored)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                WorldClock.Entry(item.getString("zoneId"), item.getString("place"), item.getString("title"), item.getString("id"))
            }
        }.getOrNull()?.takeIf { it.size in 1..WorldClock.MAX_ENTRIES && it.distinctBy(WorldClock.Entry::id).size == it.size } ?: defaults
    }

    /** The saved source id when it names one of [entries], otherwise the first entry's id. */
    fun sourceId(entries: List<WorldClock.Entry>): String =
        prefs.getString(SOURCE, null)?.takeIf { id -> entries.any { it.id == id } } ?: entries.first().id

    /** Writes the list and its source id together; false when they are invalid or not written. */
    fun save(entries: List<WorldClock.Entry>, sourceId: String): Boolean {
        if (entries.size !in 1..WorldClock.MAX_ENTRIES || entries.none { it.id == sourceId }) return false
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(JSONObject().put("zoneId", entry.zoneId).put("place", entry.place).put("title", entry.title).put("id", entry.id))
        }
        return prefs.edit().putString(ENTRIES, array.toString()).putString(SOURCE, sourceId).commit()
    }

    private companion object {
        const val ENTRIES = "entries"
        const val SOURCE = "source_id"
    }
}
