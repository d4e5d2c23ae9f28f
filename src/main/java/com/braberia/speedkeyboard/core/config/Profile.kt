/*
 * Holds one keyboard profile's settings with defaults and checks them in validate(), which tests
 * its own strings and maps and then calls validate() on the nested appearance, both orientation
 * geometries, the gesture settings and each override binding. Every failed check throws through
 * require. The companion maps retired conversion ids to "none", builds the gesture names, and
 * formats and checks the "key:gesture" strings that key the overrides map.
 */
package com.braberia.speedkeyboard.core.config

import java.util.UUID

data class Profile(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "English",
    val layoutTag: String = "en",
    val dictionaryTags: List<String> = listOf("en"),
    val conversion: String = "none",
    val appearance: Appearance = Appearance(),
    val portrait: OrientationGeometry = OrientationGeometry(),
    val landscape: OrientationGeometry = OrientationGeometry(220),
    val gestures: GestureSettings = GestureSettings(),
    val overrides: Map<String, Binding> = emptyMap(),
) {
    fun validate() {
        // The default UUID string passes, since it is 36 hex digits and hyphens.
        require(Regex("[A-Za-z0-9_-]{1,64}").matches(id)) { "Invalid profile ID" }
        require(name.isNotBlank() && name.length <= 80) { "Profile name must contain 1 to 80 characters" }
        requireValidUnicode(name)
        require(validLanguageTag(layoutTag)) { "Invalid layout tag" }
        // At most four tags, with no duplicates, and each must pass validLanguageTag.
        require(
            dictionaryTags.size <= 4 &&
                dictionaryTags.distinct().size == dictionaryTags.size &&
                dictionaryTags.all(::validLanguageTag),
        ) { "Invalid dictionary selection" }
        require(conversion in conversionIds) { "Unknown conversion engine" }
        appearance.validate()
        portrait.validate()
        landscape.validate()
        gestures.validate()
        require(overrides.size <= 600) { "Too many overrides" }
        overrides.forEach { (slot, binding) ->
            require(validSlot(slot)) { "Invalid or reserved mapping slot" }
            binding.validate()
        }
    }

    companion object {
        val conversionIds = setOf("none", "jamo-hangul", "romanization-hangul")

        // Conversion identifiers that are no longer supported; they migrate to "none".
        private val retiredConversionIds = setOf(
            "pinyin-hans",
            "pinyin-hant",
            "jyutping-hans",
            "jyutping-hant",
            "cangjie-hans",
            "cangjie-hant",
            "hiragana-kanji",
            "katakana-kanji",
        )

        /**
         * For example, "pinyin-hans" becomes "none", while any other id, even an unknown one, is
         * returned unchanged, so validate() can still reject it.
         */
        fun migrateConversion(id: String): String =
            id.takeUnless(retiredConversionIds::contains) ?: "none"
        /**
         * There are four basic gestures plus a DRAG and a RETURN for each of eight directions,
         * giving 20 names.
         */
        val gestures = listOf("TAP", "HOLD", "CIRCLE_CW", "CIRCLE_CCW") +
            listOf("NW", "N", "NE", "W", "E", "SW", "S", "SE").flatMap { listOf("DRAG_$it", "RETURN_$it") }

        /**
         * For example, mappingSlot(3, "TAP", true) gives "NUM:3:TAP", and mappingSlot(3, "TAP",
         * false) gives "3:TAP".
         */
        fun mappingSlot(key: Int, gesture: String, numeric: Boolean): String =
            (if (numeric) "NUM:" else "") + "$key:$gesture"

        fun validSlot(slot: String): Boolean {
            val parts = slot.split(':')
            // Three parts are unwrapped only when the first is "NUM". Any other three-part string
            // keeps all three parts and fails the size check.
            val core = if (parts.size == 3 && parts[0] == "NUM") parts.drop(1) else parts
            if (core.size != 2 || (parts.size != 2 && parts.firstOrNull() != "NUM")) return false
            val key = core[0].toIntOrNull() ?: return false
            // Comparing with key.toString() rejects forms such as "03" or "+3". For example,
            // "5:DRAG_N" passes, while "9:TAP" and "NUM:10:HOLD" fail.
            return core[0] == key.toString() && key in 0..15 && key != 9 && core[1] in gestures &&
                !(core[1] == "HOLD" && key in listOf(10, 11))
        }
    }
}
