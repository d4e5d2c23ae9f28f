/*
 * Builds an EmojiCatalog from gzipped tab-separated rows and tests search, lookup by sequence,
 * category and skin-tone filters, variant grouping, and rejection of short rows. Each row has
 * seven fields: sequence, category, English name, French name, English keywords split by "|",
 * French keywords, and a final field. Results keep row order.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.emoji.EmojiCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

class EmojiCatalogTest {
    /**
     * Compresses the text in memory. use closes the GZIPOutputStream, so the gzip trailer is
     * written before toByteArray reads the buffer.
     */
    private fun gzip(text: String) = ByteArrayInputStream(ByteArrayOutputStream().also { out ->
        GZIPOutputStream(out).use { it.write(text.toByteArray()) }
    }.toByteArray())

    private val catalog = EmojiCatalog.readGzip(gzip(listOf(
        "😀\tSmileys & Emotion\tgrinning face\tvisage rieur\tface|grin\tvisage|sourire\tface-smiling",
        "❤️\tSmileys & Emotion\tred heart\tcœur rouge\tlove|heart\tamour\theart",
        "👋\tPeople & Body\twaving hand\tmain qui salue\twave\tcoucou\thand-fingers-open",
        "👋🏽\tPeople & Body\twaving hand: medium skin tone\tmain qui salue : peau légèrement mate\twave\tcoucou\thand-fingers-open",
        "🙏\tPeople & Body\tfolded hands\tmains en prière\tplease|pray\tprière\thand-prop",
    ).joinToString("\n")))

    private fun search(query: String) = catalog.search(query).map { it.sequence }

    @Test
    fun findsEmojiByNameKeywordAliasAndFrenchName() {
        assertEquals(listOf("😀"), search("grin"))
        // "coeur" is expected to match "cœur" and "priere" to match "prière", so search must
        // ignore accents and the ligature. "thank you" appears in no row, yet the folded-hands row
        // is expected.
        assertEquals(listOf("❤️"), search("coeur"))
        assertEquals(listOf("🙏"), search("priere"))
        assertEquals(listOf("🙏"), search("thank you"))
        // Only the first result is checked, because the toned variant also matches.
        assertEquals("👋", search("Waving hand").first())
        // The regional tag "fr-CA" is expected to fall back to the French name.
        assertEquals("main qui salue", catalog.find("👋")!!.name("fr-CA"))
    }

    @Test
    fun filtersByCategoryAndSkinTone() {
        // All three People & Body rows, in file order.
        assertEquals(listOf("👋", "👋🏽", "🙏"), catalog.search(category = "People & Body").map { it.sequence })
        // Only the row carrying this modifier in its sequence matches.
        assertEquals(listOf("👋🏽"), catalog.search(skinTone = 0x1F3FD).map { it.sequence })
        // Asked from the toned emoji, variants returns the base first and then the toned form.
        assertEquals(listOf("👋", "👋🏽"), catalog.variants("👋🏽").map { it.sequence })
    }

    @Test
    fun rejectsMalformedRows() {
        // A row with three fields throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { EmojiCatalog.readGzip(gzip("😀\tSmileys & Emotion\tgrinning face")) }
    }
}
