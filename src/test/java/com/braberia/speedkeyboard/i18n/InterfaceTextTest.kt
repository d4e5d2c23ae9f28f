/*
 * Checks that the interface text helper follows the language of the profile passed to syncProfile.
 * A French preset gives "fr", translated labels and filled-in translated patterns. A default
 * Profile switches back to English, where the same calls return the English keys as given.
 */
package com.braberia.speedkeyboard.i18n

import android.content.Context
import com.braberia.speedkeyboard.core.config.FrenchProfilePreset
import com.braberia.speedkeyboard.core.config.Profile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InterfaceTextTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun followsTheTypingProfileLanguage() {
        InterfaceText.syncProfile(context, FrenchProfilePreset.profile())
        assertEquals("fr", InterfaceText.language(context))
        assertEquals("Annuler", InterfaceText.text(context, "Undo"))
        assertEquals("Partie 2 sur 5", InterfaceText.format(context, "Round %d of %d", 2, 5))
        // A string with no translation comes back as written.
        assertEquals("Unlisted text", InterfaceText.text(context, "Unlisted text"))
        // Syncing again replaces the language chosen by the previous profile.
        InterfaceText.syncProfile(context, Profile())
        assertEquals("en", InterfaceText.language(context))
        assertEquals("Undo", InterfaceText.text(context, "Undo"))
        assertEquals("Round 2 of 5", InterfaceText.format(context, "Round %d of %d", 2, 5))
    }
}
