/*
 * Tests WorldClock city search in English and French, the text inserted for several clocks from
 * one source clock, and TimeZoneConverter's handling of daylight-saving gaps and overlaps. Each
 * insertion line shows an optional label, the city and the zone id in brackets, then the time
 * produced by the supplied formatter.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.timezones.TimeZoneConverter
import com.braberia.speedkeyboard.core.timezones.WorldClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDateTime
import java.time.ZoneId

class WorldClockTest {
    @Test
    fun findsCitiesAndInsertsEveryClockFromTheSource() {
        assertEquals("Asia/Tokyo", WorldClock.search("tokyo").first().zoneId)
        assertTrue(WorldClock.search("londres").any { it.zoneId == "Europe/London" })
        val entries = listOf(
            WorldClock.Entry("Europe/Paris", "Paris", "Office", id = "paris"),
            WorldClock.Entry("Asia/Tokyo", "Tokyo", id = "tokyo"),
        )
        // The source entry is "paris". Paris is UTC+1 in winter and Tokyo is UTC+9, so 09:00 in
        // Paris is 17:00 in Tokyo.
        val text = WorldClock.insertion(entries, LocalDateTime.of(2024, 1, 15, 9, 0), null, { it.toLocalTime().toString() }, "paris")
        assertEquals("Office · Paris [Europe/Paris]: 09:00\nTokyo [Asia/Tokyo]: 17:00", text)
    }

    @Test
    fun handlesDaylightSavingGapsAndOverlaps() {
        val paris = ZoneId.of("Europe/Paris")
        val utc = ZoneId.of("UTC")
        // 02:30 does not exist on the spring-forward night, so the result is Gap.
        assertEquals(TimeZoneConverter.Result.Gap, TimeZoneConverter.convert(LocalDateTime.of(2024, 3, 31, 2, 30), paris, utc))
        val overlap = TimeZoneConverter.convert(LocalDateTime.of(2024, 10, 27, 2, 30), paris, utc) as TimeZoneConverter.Result.Overlap
        // On the autumn night 02:30 happens twice. Choosing the last offset, +01:00, gives 01:30
        // UTC, so the hour is 1.
        val later = TimeZoneConverter.convert(LocalDateTime.of(2024, 10, 27, 2, 30), paris, utc, overlap.offsets.last())
        assertEquals(1, (later as TimeZoneConverter.Result.Converted).target.hour)
    }
}
