/*
 * Builds the world-clock place list from ICU. Each canonical location zone that java.time also
 * lists and that has an English exemplar city becomes a Place labelled "city, country", with the
 * French city and country names as extra search text.
 */
package com.braberia.speedkeyboard.core.timezones

import com.ibm.icu.text.TimeZoneNames
import com.ibm.icu.util.TimeZone
import com.ibm.icu.util.ULocale
import java.time.ZoneId
import java.util.Locale

/** ICU's exemplar city of each location zone, with its French name and country names as search terms. */
object CityCatalog {
    fun load(): List<WorldClock.Place> {
        val english = TimeZoneNames.getInstance(ULocale.ENGLISH)
        val french = TimeZoneNames.getInstance(ULocale.FRENCH)
        // Filtering against this set keeps only ids that both ICU and java.time know.
        val available = ZoneId.getAvailableZoneIds()
        return TimeZone.getAvailableIDs(TimeZone.SystemTimeZoneType.CANONICAL_LOCATION, null, null)
            .filter { it in available }
            .mapNotNull { id ->
                val city = english.getExemplarLocationName(id) ?: return@mapNotNull null
                val region = Locale("", TimeZone.getRegion(id))
                WorldClock.Place("$city, ${region.getDisplayCountry(Locale.ENGLISH)}", id,
                    "${french.getExemplarLocationName(id).orEmpty()} ${region.getDisplayCountry(Locale.FRENCH)}")
            }
    }
}
