/*
 * Tests AppSettings.expandMacro and macroMatches at a fixed UTC time in the US locale. It uses
 * three saved macros: a plain one with case matching, one that nests the first together with
 * escaped brackets, a code-point token and a date token, and one that refers to itself.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.SavedMacro
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Locale

class MacroExpansionTest {
    private val now = ZonedDateTime.of(2024, 3, 5, 14, 30, 0, 0, ZoneOffset.UTC)
    private val settings = AppSettings(macros = listOf(
        SavedMacro(id = "brb", trigger = "brb", expansion = "be right back", casePolicy = "match"),
        SavedMacro(id = "sig", trigger = "sig", expansion = "<macro:brb> \\<x\\> <u263A> <date>"),
        SavedMacro(id = "loop", trigger = "loop", expansion = "<macro:loop>"),
    ))

    @Test
    fun expandsTokensNestedMacrosAndMatchesCase() {
        // <macro:brb> gives "be right back", \<x\> gives a literal "<x>", <u263A> gives ☺, and
        // <date> gives now as a medium US date.
        assertEquals("be right back <x> ☺ Mar 5, 2024", settings.expandMacro("sig", now, Locale.US))
        // With casePolicy "match", a capitalised trigger capitalises the first letter and an
        // all-caps trigger upper-cases the whole expansion.
        assertEquals("Be right back", settings.expandMacro("brb", now, Locale.US, typedTrigger = "Brb"))
        assertEquals("BE RIGHT BACK", settings.expandMacro("brb", now, Locale.US, typedTrigger = "BRB"))
        // The all-caps trigger is still found.
        assertEquals(listOf("brb"), settings.macroMatches("BRB", "en").map { it.id })
    }

    @Test
    fun rejectsRecursiveMacros() {
        // loop expands to itself and is expected to throw instead of recursing forever.
        assertThrows(IllegalArgumentException::class.java) { settings.expandMacro("loop", now, Locale.US) }
    }
}
