package com.braberia.speedkeyboard.i18n

import android.content.Context
import com.braberia.speedkeyboard.core.InterfaceLanguage
import com.braberia.speedkeyboard.core.config.Profile
import java.util.Locale

/**
 * UI text in the interface language ("en" or "fr"): French from the core translation tables,
 * English text as given. The choice and the active profile's language are kept in the private
 * prefs "interface-language", so screens opened before any settings load agree with the keyboard.
 */
object InterfaceText {
    @Volatile private var profileLanguage: String? = null

    private fun prefs(context: Context) = context.getSharedPreferences("interface-language", Context.MODE_PRIVATE)

    fun language(context: Context): String {
        val prefs = prefs(context)
        return InterfaceLanguage.resolve(
            prefs.getString("choice", null),
            context.resources.configuration.locales[0].language,
            profileLanguage ?: prefs.getString("profile_language", null),
        )
    }

    fun text(context: Context, english: String): String = InterfaceLanguage.text(language(context), english)

    /** Patterns use %s, %d and %%; the pattern itself is translated before formatting. */
    fun format(context: Context, pattern: String, vararg args: Any?): String {
        val language = language(context)
        return String.format(Locale.forLanguageTag(language), InterfaceLanguage.text(language, pattern), *args)
    }

    /** The stored interface-language choice: one of InterfaceLanguage.choices. */
    fun choice(context: Context): String = InterfaceLanguage.normalize(prefs(context).getString("choice", null))

    /** Set only from Settings › Interface language. */
    fun setChoice(context: Context, choice: String) {
        check(prefs(context).edit().putString("choice", InterfaceLanguage.normalize(choice)).commit()) { "Could not save interface language. Try again in Settings." }
    }

    /** Records the active profile's language, which the "profile" choice follows. */
    fun syncProfile(context: Context, profile: Profile) {
        val language = InterfaceLanguage.profileLanguage(profile)
        profileLanguage = language
        val prefs = prefs(context)
        if (prefs.getString("profile_language", null) != language) prefs.edit().putString("profile_language", language).apply()
    }
}
