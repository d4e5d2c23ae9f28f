/*
 * Validates, saves, previews and deletes user macros inside an AppSettings value, always returning
 * a new copy instead of changing the one passed in. Edits are checked against concurrent changes:
 * the caller keeps the fingerprint of the macro it opened and passes it back, and save or delete
 * throws Conflict when the stored macro no longer hashes to it. save, preview and delete refuse to
 * run in Private Mode.
 */
package com.braberia.speedkeyboard.core.macros

import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.SavedMacro
import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.braberia.speedkeyboard.core.config.validLanguageTag
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.time.ZonedDateTime
import java.util.Locale

object MacroEditing {
    /**
     * Names the form field the message belongs to; validate in this object uses shortcut, text,
     * group or language.
     */
    class InvalidField(val field: String, message: String) : IllegalArgumentException(message)
    class Conflict : IllegalStateException(
        "This macro changed in another window. Your draft is kept. Reopen the saved macro before editing it again.",
    )

    data class Example(val name: String, val shortcut: String, val text: String)

    val examples = listOf(
        Example("Thank you", "thanks", "Thank you for your message.\nI'll get back to you shortly."),
        Example("On my way", "omw", "I'm on my way."),
        Example("Quick greeting", "intro", "Hello! How can I help you today?"),
    )

    // SHA-256 over each field, length-prefixed so field boundaries cannot be shifted.
    fun fingerprint(m: SavedMacro): String {
        val sha = MessageDigest.getInstance("SHA-256")
        listOf(m.id, m.trigger, m.expansion, m.group, m.language, m.activation, m.casePolicy).forEach {
            val bytes = it.toByteArray()
            // Each field adds a 4-byte big-endian length and then its UTF-8 bytes, so a trigger of
            // "ab" contributes 00 00 00 02 61 62; the result is 64 lowercase hex characters, and
            // changing the field list changes every stamp.
            sha.update(ByteBuffer.allocate(4).putInt(bytes.size).array())
            sha.update(bytes)
        }
        return sha.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun validate(m: SavedMacro) {
        if (m.trigger.isBlank()) throw InvalidField("shortcut", "Enter a shortcut, such as thanks.")
        // This length counts UTF-16 units, so 32 emoji written as surrogate pairs already reach
        // the limit of 64.
        if (m.trigger.length > 64 || m.trigger.any { it in "<>\\\n\r" }) {
            throw InvalidField("shortcut", "Use up to 64 characters, without <, >, backslashes or line breaks.")
        }
        if (runCatching { requireValidUnicode(m.trigger) }.isFailure) {
            throw InvalidField("shortcut", "The shortcut contains an incomplete character.")
        }
        // Unlike the shortcut and group limits, the text limit counts code points, so one emoji
        // counts once here.
        if (m.expansion.codePointCount(0, m.expansion.length) > 100_000 ||
            runCatching { requireValidUnicode(m.expansion) }.isFailure
        ) throw InvalidField("text", "Use complete characters and no more than 100,000 characters.")
        if (m.group.length > 64 || runCatching { requireValidUnicode(m.group) }.isFailure) {
            throw InvalidField("group", "Use up to 64 complete characters for the group.")
        }
        // "*" stands for every language and skips tag checking.
        if (m.language != "*" && !validLanguageTag(m.language)) {
            throw InvalidField("language", "Choose a language or use a valid tag, such as en or fr.")
        }
        // Checks stop at the first failure, so only one field is reported at a time; the macro's
        // own validate runs last.
        m.validate()
    }

    /**
     * expected is null when creating a new macro and the stored fingerprint when editing one.
     */
    fun save(current: AppSettings, expected: String?, draft: SavedMacro): AppSettings {
        if (current.options.privateMode) throw IllegalStateException("Macros are unavailable in Private Mode.")
        validate(draft)
        val index = current.macros.indexOfFirst { it.id == draft.id }
        // A new macro whose id is already taken, or an edit whose macro was removed or changed
        // since it was opened, is a Conflict.
        if (expected == null && index >= 0) throw Conflict()
        if (expected != null && (index < 0 || fingerprint(current.macros[index]) != expected)) throw Conflict()
        // The 512 cap applies only to new macros, so editing still works when the list is full.
        if (expected == null && current.macros.size >= 512) {
            throw IllegalArgumentException("You already have 512 macros. Delete one before adding another.")
        }
        // An edit keeps the macro at its old position; a new macro is appended.
        val macros = if (index < 0) current.macros + draft else current.macros.toMutableList().also { it[index] = draft }
        // The expansion result is discarded, so the call matters only if it throws, which stops
        // the save before new settings are returned.
        return current.copy(macros = macros).also { it.validate(); it.expandMacro(draft.id) }
    }

    fun preview(
        current: AppSettings,
        draft: SavedMacro,
        now: ZonedDateTime = ZonedDateTime.now(),
        locale: Locale = Locale.getDefault(),
    ): String {
        if (current.options.privateMode) throw IllegalStateException("Macros are unavailable in Private Mode.")
        validate(draft)
        // In a throwaway copy, the draft replaces any stored macro with its id and moves to the
        // end of the list; nothing is saved.
        return current.copy(macros = current.macros.filterNot { it.id == draft.id } + draft).expandMacro(draft.id, now, locale)
    }

    fun delete(current: AppSettings, expected: Map<String, String>): AppSettings {
        if (current.options.privateMode) throw IllegalStateException("Macros are unavailable in Private Mode.")
        // Every id must still exist with its recorded fingerprint or nothing is deleted; an empty
        // map deletes nothing.
        if (expected.any { (id, stamp) -> current.macros.none { it.id == id && fingerprint(it) == stamp } }) throw Conflict()
        val macros = current.macros.filterNot { it.id in expected.keys }
        // Usage entries for deleted ids are dropped along with the macros.
        val usage = current.macroUsage.filterKeys { it !in expected.keys }
        return current.copy(macros = macros, macroUsage = usage)
    }

    /**
     * Unrecognized values fall through to the last label, as in caseLabel.
     */
    fun activationLabel(value: String) = when (value) {
        "immediate" -> "As soon as I finish the shortcut"
        "space" -> "After Space"
        "delimiter" -> "After Space or punctuation"
        else -> "When I choose it"
    }
    fun caseLabel(value: String) = when (value) {
        "ignore" -> "Ignore capitals"
        "match" -> "Match output to typed capitals"
        else -> "Exact match"
    }
    /**
     * Falls back to the raw tag when the locale has no display name.
     */
    fun languageLabel(value: String): String = if (value == "*") "All languages" else Locale.forLanguageTag(value).getDisplayName(Locale.getDefault()).ifBlank { value }
}
