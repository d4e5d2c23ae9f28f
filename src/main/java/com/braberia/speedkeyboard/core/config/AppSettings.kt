/*
 * Holds the keyboard's persisted settings as an immutable data class, so every change returns a
 * copy rather than mutating state. validate enforces size, uniqueness and range limits, and merge
 * validates both the imported settings and the combined result. Macro lookup filters saved macros
 * by language, activation and case policy, then optionally orders them by the usage counts that
 * recordMacroUse maintains. Expansion first rewrites <date> and <time> tokens with text from
 * formatPreview, then passes the result to MacroExpander, with expandMacro adjusting letter case
 * afterwards.
 */
package com.braberia.speedkeyboard.core.config

import com.braberia.speedkeyboard.core.Macro
import com.braberia.speedkeyboard.core.MacroExpander
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.UUID

data class AppSettings(
    val configuration: Configuration = Configuration.defaults(),
    val options: InputOptions = InputOptions(),
    val macros: List<SavedMacro> = emptyList(),
    val phrases: List<QuickPhrase> = List(18) { QuickPhrase() },
    val personalWords: List<PersonalWord> = emptyList(),
    val practiceRecords: List<PracticeRecord> = emptyList(),
    val ai: AiOptions = AiOptions(),
    val macroUsage: Map<String, Int> = emptyMap(),
) {
    // Each check uses require, so the first failed rule throws IllegalArgumentException and later
    // checks are not reached.
    fun validate() {
        configuration.validate()
        options.validate()
        ai.validate()
        // At most 512 macros, and ids must be unique because expandMacro looks a macro up with
        // single.
        require(macros.size <= 512 && macros.map(SavedMacro::id).distinct().size == macros.size)
        macros.forEach(SavedMacro::validate)
        // Usage counts are capped at 1,000,000, the same ceiling recordMacroUse applies when
        // incrementing.
        require(
            macroUsage.size <= 512 &&
                macroUsage.all { (id, count) -> Regex("[A-Za-z0-9_-]{1,64}").matches(id) && count in 1..1_000_000 },
        )
        require(phrases.size == 18)
        phrases.forEach(QuickPhrase::validate)
        require(personalWords.size <= 10_000)
        personalWords.forEach(PersonalWord::validate)
        // Duplicate personal words are detected with data equality, so two entries differ if any
        // field differs.
        require(personalWords.distinct().size == personalWords.size)
        require(practiceRecords.size <= 1_000 && practiceRecords.map(PracticeRecord::id).distinct().size == practiceRecords.size)
        practiceRecords.forEach(PracticeRecord::validate)
    }

    // Keeps configuration and options but sets each profile's font to "system", switches off
    // private mode and ranking, and clears every personal list and the AI settings.
    fun publicPreset() = copy(
        configuration = configuration.copy(
            profiles = configuration.profiles.map { p -> p.copy(appearance = p.appearance.copy(fontFamily = "system")) },
        ),
        options = options.copy(
            privateMode = false,
            macroFrequencyRanking = false,
        ),
        macros = emptyList(),
        phrases = List(18) { QuickPhrase() },
        personalWords = emptyList(),
        practiceRecords = emptyList(),
        ai = AiOptions(),
        macroUsage = emptyMap(),
    )

    // A "*" language matches any language, automatic lookups skip "manual" macros, and only the
    // "exact" case policy compares case, so "BRB" matches trigger "brb" otherwise.
    fun macroMatches(token: String, language: String, automatic: Boolean = false): List<SavedMacro> =
        macros.filter { candidate ->
            (candidate.language == "*" || candidate.language == language) &&
                !(automatic && candidate.activation == "manual") &&
                token.equals(candidate.trigger, ignoreCase = candidate.casePolicy != "exact")
        }

    fun rankedMacroMatches(token: String, language: String, automatic: Boolean = false, sensitive: Boolean = false): List<SavedMacro> {
        val matches = macroMatches(token, language, automatic)
        // Without ranking, matches keep the order of the macros list.
        if (!options.macroFrequencyRanking || options.privateMode || sensitive) return matches
        // The sort is stable, so macros with equal counts keep list order, and never-used macros
        // count as 0.
        return matches.sortedByDescending { macroUsage[it.id] ?: 0 }
    }

    fun recordMacroUse(id: String, sensitive: Boolean): AppSettings {
        // Returns the same instance unchanged when ranking is off, privacy applies or the id is
        // unknown.
        if (sensitive || options.privateMode || !options.macroFrequencyRanking || macros.none { it.id == id }) return this
        // Usage of macros that no longer exist is dropped
        val filtered = macroUsage.filterKeys { key -> macros.any { it.id == key } }
        // A macro used 3 times becomes 4; counts stop growing at 1,000,000.
        return copy(macroUsage = filtered + (id to ((macroUsage[id] ?: 0) + 1).coerceAtMost(1_000_000)))
    }

    fun expandMacro(
        id: String,
        now: ZonedDateTime = ZonedDateTime.now(),
        locale: Locale = Locale.getDefault(),
        typedTrigger: String? = null,
    ): String {
        // Throws if no macro has this id.
        val selected = macros.single { it.id == id }
        // The selected macro is expanded under a reserved trigger so that nested macros still resolve
        val selectedTrigger = "__speed_selected_${selected.id}"
        val expander = MacroExpander(
            macros.map { macro ->
                Macro(macro.trigger, formatTokens(macro.expansion, now, locale))
            } + Macro(selectedTrigger, formatTokens(selected.expansion, now, locale)),
        )
        // Expanding the reserved trigger runs the selected expansion while every saved trigger
        // stays available for nested references.
        val expanded = expander.expand(selectedTrigger, now = now, locale = locale)
        return when {
            // Mirror the letter case of the typed trigger: all upper, all lower or capitalized
            selected.casePolicy == "match" && typedTrigger != null -> {
                // Only cased code points count: "BRB" gives all upper, "brb" all lower, "Brb"
                // capitalizes the first letter, and a mix like "bRb" leaves the text unchanged.
                val cases = typedTrigger.codePoints()
                    .filter { Character.isUpperCase(it) || Character.isLowerCase(it) || Character.isTitleCase(it) }
                    .toArray()
                when {
                    cases.isEmpty() -> expanded
                    cases.all { Character.isUpperCase(it) || Character.isTitleCase(it) } -> expanded.uppercase(locale)
                    cases.all { Character.isLowerCase(it) } -> expanded.lowercase(locale)
                    Character.isUpperCase(cases.first()) || Character.isTitleCase(cases.first()) ->
                        if (cases.drop(1).all { Character.isLowerCase(it) }) {
                            val lower = expanded.lowercase(locale)
                            var index = 0
                            // Steps by code point width so surrogate pairs are never split while
                            // finding the first cased letter.
                            while (index < lower.length) {
                                val current = lower.codePointAt(index)
                                val width = Character.charCount(current)
                                if (!Character.isLowerCase(current) && !Character.isUpperCase(current)) {
                                    index += width
                                    continue
                                }
                                // This returns from expandMacro itself, with only the first cased
                                // letter uppercased.
                                return lower.substring(0, index) + lower.substring(index, index + width).uppercase(locale) +
                                    lower.substring(index + width)
                            }
                            // No cased letter was found, so the original expansion is returned.
                            expanded
                        } else expanded
                    else -> expanded
                }
            }
            else -> expanded
        }
    }

    fun expandPhrase(index: Int, now: ZonedDateTime = ZonedDateTime.now(), locale: Locale = Locale.getDefault()): String {
        // Throws unless the index is 0 to 17 and that phrase is enabled.
        require(index in 0 until 18 && phrases[index].enabled)
        val expander = MacroExpander(listOf(Macro("phrase", formatTokens(phrases[index].text, now, locale))))
        return expander.expand("phrase", now = now, locale = locale)
    }

    fun formatPreview(now: ZonedDateTime = ZonedDateTime.now(), locale: Locale = Locale.getDefault()): Pair<String, String> {
        // An empty pattern falls back to the locale's medium date style; an empty time pattern
        // likewise uses the short time style.
        val dateFormatter = if (options.datePattern.isEmpty()) {
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
        } else {
            DateTimeFormatter.ofPattern(options.datePattern, locale)
        }
        val timeFormatter = if (options.timePattern.isEmpty()) {
            DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale)
        } else {
            DateTimeFormatter.ofPattern(options.timePattern, locale)
        }
        return now.format(dateFormatter) to now.format(timeFormatter)
    }

    // Replaces <date> and <time> with escaped values; escaped characters are copied unchanged
    private fun formatTokens(source: String, now: ZonedDateTime, locale: Locale): String {
        val (date, time) = formatPreview(now, locale)
        val output = StringBuilder()
        var position = 0
        while (position < source.length) {
            when {
                // A backslash and the character after it are copied as a pair, so "\<date>" is not
                // replaced; a trailing lone backslash is copied by the else branch.
                source[position] == '\\' && position + 1 < source.length -> {
                    output.append(source[position]).append(source[position + 1])
                    position += 2
                }
                source.startsWith("<date>", position) -> {
                    // Doubling backslashes and prefixing angle brackets puts the inserted text in
                    // the same escaped form that the first branch copies through.
                    output.append(date.escapeLiteral())
                    position += 6
                }
                source.startsWith("<time>", position) -> {
                    output.append(time.escapeLiteral())
                    position += 6
                }
                else -> output.append(source[position++])
            }
        }
        return output.toString()
    }

    private fun String.escapeLiteral() = replace("\\", "\\\\").replace("<", "\\<").replace(">", "\\>")

    fun merge(other: AppSettings): AppSettings {
        other.validate()
        val ids = macros.map(SavedMacro::id).toMutableSet()
        // ids.add returns false for an id already taken, by an existing macro or an earlier
        // import, and that macro gets a fresh random UUID.
        val mergedMacros = other.macros.map { imported -> if (ids.add(imported.id)) imported else imported.copy(id = UUID.randomUUID().toString()) }
        // Imported counts follow their macro to its possibly new id; on a shared key, the imported
        // count replaces the current one.
        val newMacroUsage = macroUsage + other.macros.zip(mergedMacros).mapNotNull { (old, new) -> other.macroUsage[old.id]?.let { new.id to it } }.toMap()
        // Current options and AI settings are kept, a phrase slot is taken from the import only
        // when the current text is empty, and duplicate practice record ids keep the current
        // record; the combined result can still fail validation, for example with more than 512
        // macros.
        return AppSettings(
            configuration = configuration.merge(other.configuration),
            options = options,
            macros = macros + mergedMacros,
            phrases = phrases.indices.map { index -> if (phrases[index].text.isEmpty()) other.phrases[index] else phrases[index] },
            personalWords = (personalWords + other.personalWords).distinct(),
            practiceRecords = (practiceRecords + other.practiceRecords).distinctBy { it.id },
            ai = ai,
            macroUsage = newMacroUsage,
        ).also { it.validate() }
    }
}
