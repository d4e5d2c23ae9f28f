/*
 * Offers French accented letters only when a profile's layout tag or any dictionary tag is French.
 * available makes that decision, letters returns the short or full set in either case, and
 * isLetter accepts both cases.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.config.Profile

object FrenchAccents {
    val all = listOf(
        "à", "â", "æ", "ç", "é", "è", "ê", "ë", "î", "ï", "ô", "œ", "ù", "û", "ü", "ÿ"
    )
    val common = listOf("é", "è", "ê", "à", "ç", "œ")

    private val capitals = listOf(
        "À", "Â", "Æ", "Ç", "É", "È", "Ê", "Ë", "Î", "Ï", "Ô", "Œ", "Ù", "Û", "Ü", "Ÿ"
    )
    private val allowed = (all + capitals).toSet()

    fun available(profile: Profile): Boolean =
        isFrench(profile.layoutTag) || profile.dictionaryTags.any(::isFrench)

    private fun isFrench(tag: String): Boolean =
        tag.trim().replace('_', '-').substringBefore('-').equals("fr", ignoreCase = true)

    fun isLetter(text: String): Boolean = text in allowed

    fun letters(allLetters: Boolean = false, uppercase: Boolean = false): List<String> =
        (if (allLetters) all else common).map { if (uppercase) capitals[all.indexOf(it)] else it }
}
