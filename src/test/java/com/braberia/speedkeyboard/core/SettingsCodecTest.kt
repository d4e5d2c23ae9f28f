/*
 * Builds settings that differ from the defaults in theme, symbols, one key override, a macro, one
 * filled quick phrase out of 18, and a personal word. It then tests three things: a personal
 * backup decodes to an equal object, the exchange form keeps appearance but drops macros and
 * personal words, and an edited backup is refused.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.Binding
import com.braberia.speedkeyboard.core.config.PersonalWord
import com.braberia.speedkeyboard.core.config.QuickPhrase
import com.braberia.speedkeyboard.core.config.SavedMacro
import com.braberia.speedkeyboard.core.config.SettingsCodec
import com.braberia.speedkeyboard.core.config.Theme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsCodecTest {
    private val settings = AppSettings().let { base ->
        val profile = base.configuration.active
        base.copy(
            configuration = base.configuration.update(profile.copy(
                appearance = profile.appearance.copy(theme = Theme.DARK, showSymbols = false),
                overrides = mapOf("0:DRAG_N" to Binding("text", "é")),
            )),
            macros = listOf(SavedMacro(id = "brb", trigger = "brb", expansion = "be right back")),
            phrases = List(18) { if (it == 0) QuickPhrase("Hello there", "Hi") else QuickPhrase() },
            personalWords = listOf(PersonalWord("Braberia", "en")),
        )
    }

    @Test
    fun personalBackupRoundTripsAndSharedPresetDropsPersonalData() {
        // The round trip must keep every field listed above, since the whole object is compared.
        assertEquals(settings, SettingsCodec.decode(SettingsCodec.encode(settings, personal = true)))
        // This is the shared preset path, separate from encode and decode.
        val shared = SettingsCodec.fromExchange(SettingsCodec.exchange(settings))
        assertEquals(Theme.DARK, shared.configuration.active.appearance.theme)
        assertTrue(shared.macros.isEmpty() && shared.personalWords.isEmpty())
    }

    @Test
    fun tamperedFileIsRefused() {
        // Reads the backup as text and changes one word of the macro. decode is expected to notice
        // and throw, so the encoded form must carry some check over its content.
        val text = String(SettingsCodec.encode(settings, personal = true)).replace("be right back", "be right bank")
        assertThrows(IllegalArgumentException::class.java) { SettingsCodec.decode(text.toByteArray()) }
    }
}
