package com.braberia.speedkeyboard.core.timezones

import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.ibm.icu.util.TimeZone
import java.text.Normalizer
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Locale
import java.util.UUID

/**
 * World clock built from the city catalog plus the ICU4J tzdb zone list. Cities come first, canonical zones fill the remaining search results, and rebasing goes through [TimeZoneConverter].
 */
object WorldClock {
    /** Maximum number of configured destinations. */
    const val MAX_ENTRIES = 32

    /** One searchable city or timezone with extra search terms. */
    data class Place(val name: String, val zoneId: String, val terms: String = "") {
        /** Alias of [zoneId]. */
        val id: String
            get() = zoneId

        /** Alias of [name]. */
        val label: String
            get() = name
    }

    /** One selected clock: zone, place name, optional title and stable id. */
    data class Entry(
        val zoneId: String,
        val place: String,
        val title: String = "",
        val id: String = UUID.randomUUID().toString(),
    ) {
        init {
            // Ids are 1–80 ASCII letters, digits or hyphens. The default random UUID (36 chars)
            // always fits.
            require(id.matches(Regex("[A-Za-z0-9-]{1,80}")))
            // The result is discarded. ZoneId.of throws for a malformed or unknown id, so an entry
            // with a bad zone cannot be constructed.
            ZoneId.of(zoneId)
            WorldClock.validateLabel(place, 100, false)
            WorldClock.validateLabel(title, 60, true)
        }

        /** The title, or the place name when the title is blank. */
        val displayName: String
            get() = title.ifBlank { place }
    }

    private fun validateLabel(value: String, max: Int, blank: Boolean) {
        // Length is counted in UTF-16 chars. A blank value passes only when blank is true, so
        // place names must have visible text but titles may be empty.
        require(value.length <= max && (blank || !value.isBlank()))
        value.requireValidUnicode()
        // This rejects control characters and the bidi embedding, override and isolate characters
        // (U+202A–202E, U+2066–2069), so a label cannot reorder the text shown around it.
        require(value.none { it.isISOControl() || it.code in 0x202A..0x202E || it.code in 0x2066..0x2069 })
    }

    /** Trims and validates an optional clock title. */
    fun title(value: String): String = value.trim().also { validateLabel(it, 60, true) }

    /** Creates an entry for a zone, named after the city part of its id. */
    fun entry(zoneId: String): Entry = Entry(
        zoneId,
        if (zoneId == "UTC") "UTC" else zoneId.substringAfterLast('/').replace('_', ' '),
    )

    /** Curated cities, kept only when their zone is available. */
    private val curatedPlaces = listOf(
        Place("Ohio, United States", "America/New_York", "ohio ohio usa us united states états unis eastern est edt"),
        Place("Columbus, Ohio, United States", "America/New_York", "usa us united states ohio columbus"),
        Place("Cleveland, Ohio, United States", "America/New_York", "usa us united states ohio cleveland"),
        Place("Cincinnati, Ohio, United States", "America/New_York", "usa us united states ohio cincinnati"),
        Place("Houston, Texas, United States", "America/Chicago", "usa us united states texas houston central"),
        Place("Austin, Texas, United States", "America/Chicago", "usa us united states texas austin central"),
        Place("New York, United States", "America/New_York", "usa us united states états unis eastern est edt"),
        Place("Chicago, Illinois, United States", "America/Chicago", "usa us united states états unis central cst cdt illinois"),
        Place("Los Angeles, California, United States", "America/Los_Angeles", "usa us united states états unis pacific pst pdt california californie"),
        Place("Denver, Colorado, United States", "America/Denver", "usa us united states états unis mountain colorado mst mdt"),
        Place("Phoenix, Arizona, United States", "America/Phoenix", "usa us united states états unis arizona phoenix"),
        Place("Anchorage, Alaska, United States", "America/Anchorage", "usa us united states états unis alaska"),
        Place("Honolulu, Hawaii, United States", "Pacific/Honolulu", "usa us united states états unis hawaii hawaï"),
        Place("El Paso, Texas, United States", "America/Denver", "usa us united states texas mountain"),
        Place("Dallas, Texas, United States", "America/Chicago", "usa us united states texas central"),
        Place("Douala, Cameroon", "Africa/Douala", "cameroon cameroun douala"),
        Place("London, United Kingdom", "Europe/London", "united kingdom uk britain england royaume uni londres"),
        Place("Paris, France", "Europe/Paris", "france paris"),
        Place("New Delhi, India", "Asia/Kolkata", "india inde new delhi"),
        Place("Québec City, Québec, Canada", "America/Toronto", "quebec québec quebec city ville de quebec province qc canada eastern"),
        Place("Montréal, Québec, Canada", "America/Toronto", "montreal montréal quebec québec province qc canada eastern"),
        Place("Îles-de-la-Madeleine, Québec, Canada", "America/Halifax", "iles de la madeleine magdalen islands quebec québec province qc canada atlantic"),
        Place("Blanc-Sablon, Québec, Canada", "America/Blanc-Sablon", "blanc sablon blanc-sablon quebec québec province qc canada lower north shore basse cote nord atlantic"),
        Place("Laval, Québec, Canada", "America/Toronto", "laval quebec québec province qc canada eastern"),
        Place("Gatineau, Québec, Canada", "America/Toronto", "gatineau quebec québec province qc canada eastern"),
        Place("Sherbrooke, Québec, Canada", "America/Toronto", "sherbrooke quebec québec province qc canada eastern"),
        Place("Ottawa, Ontario, Canada", "America/Toronto", "ottawa ontario on canada eastern"),
        Place("Atikokan, Ontario, Canada", "America/Atikokan", "atikokan ontario on canada eastern"),
        Place("San Francisco, California, United States", "America/Los_Angeles", "san francisco california californie ca usa us united states pacific"),
        Place("Sacramento, California, United States", "America/Los_Angeles", "sacramento california californie ca usa us united states pacific"),
        Place("Buffalo, New York, United States", "America/New_York", "buffalo new york ny usa us united states eastern"),
        Place("Yaoundé, Cameroon", "Africa/Douala", "yaounde yaoundé cameroon cameroun"),
        Place("Manchester, United Kingdom", "Europe/London", "manchester united kingdom uk england royaume uni"),
        Place("Lyon, France", "Europe/Paris", "lyon france"),
        Place("Marseille, France", "Europe/Paris", "marseille france"),
        Place("Toronto, Ontario, Canada", "America/Toronto", "canada ontario toronto eastern"),
        Place("Vancouver, British Columbia, Canada", "America/Vancouver", "canada british columbia colombie britannique vancouver pacific"),
        Place("Winnipeg, Manitoba, Canada", "America/Winnipeg", "canada manitoba winnipeg central"),
        Place("Halifax, Nova Scotia, Canada", "America/Halifax", "canada nova scotia nouvelle écosse atlantic"),
        Place("St. John's, Newfoundland, Canada", "America/St_Johns", "canada newfoundland terre neuve"),
        Place("Sydney, New South Wales, Australia", "Australia/Sydney", "australia australie new south wales nsw sydney"),
        Place("Perth, Western Australia", "Australia/Perth", "australia australie western perth"),
        Place("Brisbane, Queensland, Australia", "Australia/Brisbane", "australia australie queensland brisbane"),
        Place("Adelaide, South Australia", "Australia/Adelaide", "australia australie south adelaide"),
        Place("Darwin, Northern Territory, Australia", "Australia/Darwin", "australia australie northern territory darwin"),
    ).filter { ZoneId.getAvailableZoneIds().contains(it.zoneId) }

    /** Curated cities followed by the city catalog, without duplicate name/zone pairs. */
    val places: List<Place> by lazy { (curatedPlaces + CityCatalog.load()).distinctBy { it.name to it.zoneId } }

    /** Combining marks removed after NFD decomposition for accent-insensitive search. */
    private val markPattern = Regex("\\p{M}")

    /** Splits indexed text into words for short search terms. */
    private val wordPattern = Regex("[^\\p{L}\\p{N}]+")

    /** Splits a query into terms. */
    private val queryPattern = Regex("\\s+")

    /** One place per canonical tzdb zone, with its aliases as search terms. */
    private val indexedZones: List<Place> by lazy {
        // All aliases are grouped under their ICU canonical id. An id ICU does not know has no
        // canonical id, so it forms its own group.
        TimeZoneConverter.zones.groupBy { TimeZone.getCanonicalID(it.id) ?: it.id }.values.map { aliases ->
            val zone = aliases.firstOrNull { it.id == TimeZone.getCanonicalID(it.id) } ?: aliases.first()
            // ICU throws for ids it cannot resolve, which leaves the region empty.
            val region = runCatching { TimeZone.getRegion(zone.id) }.getOrDefault("")
            // Only a two-letter region names a country. Other values, such as non-geographic
            // regions, leave the country empty, and the place keeps the zone's own label.
            val country = if (region.length == 2) Locale("", region).getDisplayCountry(Locale.ENGLISH) else ""
            val french = if (region.length == 2) Locale("", region).getDisplayCountry(Locale.FRENCH) else ""
            val city = if (zone.id == "UTC") "UTC" else zone.id.substringAfterLast('/').replace('_', ' ')
            // For example, Europe/Paris with region FR becomes "Paris, France", with the English
            // and French country names, the region code and every alias id as search terms.
            Place(if (country.isEmpty()) zone.label else "$city, $country", zone.id, "$country $french $region ${aliases.joinToString(" ") { it.id }}")
        }
    }

    private val placeIndex by lazy { places.map(::index) }

    private val zoneIndex by lazy { indexedZones.map(::index) }

    /** Normalized name, search text and words of one place. */
    private data class SearchRow(
        val place: Place,
        val name: String,
        val haystack: String,
        val words: Set<String>,
    )

    /**
     * Decomposition must come before mark removal, so "Montréal" becomes "montreal" and
     * "America/New_York" becomes "america/new york".
     */
    private fun normalized(value: String): String = Normalizer.normalize(value.lowercase(Locale.ROOT).replace('_', ' '), Normalizer.Form.NFD).replace(markPattern, "")

    private fun index(place: Place): SearchRow {
        val name = normalized(place.name)
        /**
         * The name, extra terms and zone id are all searchable in one string.
         */
        val haystack = normalized("${place.name} ${place.terms} ${place.zoneId}")
        /**
         * Words split on anything that is not a letter or digit: "america/new york" gives america,
         * new and york.
         */
        return SearchRow(place, name, haystack, wordPattern.split(haystack).toSet())
    }

    /** Matches places first, ranked by name hits, then canonical zones not already covered. */
    fun search(query: String): List<Place> {
        val terms = queryPattern.split(normalized(query).trim()).filter(String::isNotBlank)
        // The query is never treated as a regular expression; malformed pasted punctuation cannot throw.
        val known = if (terms.isEmpty()) {
            // With no terms, every place is listed, and every uncovered canonical zone follows
            // too, because all() over no terms is true.
            places
        } else {
            // The sort is stable, and false orders first, so places whose own name contains every
            // term lead and catalog order is kept within each group.
            placeIndex.filter { row ->
                terms.all { term ->
                    if (term.length <= 3) {
                        // These codes must match a whole word. As prefixes, "ca" would hit
                        // california and canada, and "in" would hit india.
                        if (term in setOf("us", "uk", "in", "au", "ca", "fr", "cm", "usa")) {
                            term in row.words
                        } else {
                            // Other short terms match only the start of a word, so "tor" finds
                            // toronto but not victoria.
                            row.words.any { it.startsWith(term) }
                        }
                    } else {
                        // Longer terms match anywhere in the text, including inside a word.
                        term in row.haystack
                    }
                }
            }.sortedBy { row -> !terms.all { row.name.contains(it) } }.map { it.place }
        }
        // Zones are compared by canonical id. A city shown in America/New_York therefore
        // suppresses aliases of that zone in the zone results.
        val knownIds = known.map { TimeZone.getCanonicalID(it.zoneId) ?: it.zoneId }.toSet()
        val raw = zoneIndex.filter { row ->
            terms.all { term ->
                if (term.length <= 3) {
                    // The rules here must stay the same as for places above, or the two result
                    // lists will disagree.
                    if (term in setOf("us", "uk", "in", "au", "ca", "fr", "cm", "usa")) {
                        term in row.words
                    } else {
                        row.words.any { it.startsWith(term) }
                    }
                } else {
                    term in row.haystack
                }
            }
        }
            .filter { (TimeZone.getCanonicalID(it.place.zoneId) ?: it.place.zoneId) !in knownIds }
            .map { it.place }
        // Places that match keep their order ahead of the zone results, and the first copy of a
        // name and zone pair wins.
        return (known + raw).distinctBy { it.name to it.zoneId }
    }

    /** Moves the entry with [id] to index [to]; returns [entries] unchanged if the move is invalid or ids are not unique. */
    fun reordered(entries: List<Entry>, id: String, to: Int): List<Entry> {
        val from = entries.indexOfFirst { it.id == id }
        // With duplicate ids it is unclear which entry to move, so the list comes back unchanged.
        if (from < 0 || to !in entries.indices || from == to || entries.map(Entry::id).distinct().size != entries.size) return entries
        // After removeAt the entry is reinserted so it lands at index to. For example, [A,B,C]
        // moving A to 2 gives [B,C,A].
        return entries.toMutableList().apply { add(to, removeAt(from)) }
    }

    /** Rebases a date/time from one zone into another. */
    fun rebase(local: LocalDateTime, from: ZoneId, to: ZoneId, offset: ZoneOffset?): ZonedDateTime? = (TimeZoneConverter.convert(local, from, to, offset) as? TimeZoneConverter.Result.Converted)?.target

    /** Formats all entries in their order, using the first one as the source clock. */
    fun insertion(entries: List<Entry>, local: LocalDateTime, offset: ZoneOffset?, stamp: (ZonedDateTime) -> String): String? = insertion(entries, local, offset, stamp, entries.firstOrNull()?.id.orEmpty())

    /** Formats every entry as converted from the clock with [sourceId]; null if that clock is missing or a conversion fails. */
    fun insertion(entries: List<Entry>, local: LocalDateTime, offset: ZoneOffset?, stamp: (ZonedDateTime) -> String, sourceId: String): String? =
        if (entries.isEmpty()) {
            // An empty list yields null, not an empty string.
            null
        } else {
            // The return exits insertion with null when no entry has sourceId.
            val source = ZoneId.of(entries.firstOrNull { it.id == sourceId }?.zoneId ?: return null)
            // One line per entry in list order, including the source converted to itself. Each
            // line reads "title · place [zone]: stamp", or just the place when the title is blank.
            entries.map {
                // Any result other than Converted aborts the whole text, so partial output is
                // never returned.
                val target = (TimeZoneConverter.convert(local, source, ZoneId.of(it.zoneId), offset) as? TimeZoneConverter.Result.Converted)?.target ?: return null
                "${if (it.title.isBlank()) it.place else "${it.title} · ${it.place}"} [${it.zoneId}]: ${stamp(target)}"
            }.joinToString("\n")
        }
}
