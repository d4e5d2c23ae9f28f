/*
 * Adds sentence punctuation and paragraph breaks to English or French dictation text, using the
 * pauses between timed words. format joins the utterance texts and checks that each utterance's
 * regex tokens line up one-for-one with its timed words and that the timings are sane; if any
 * check fails it returns the joined text unchanged. It then walks the tokens and copies the
 * original text between them. Where a long enough pause comes before words that look like a new
 * clause, question or topic, it writes '.' or '?' and then a space or a blank line instead. The
 * word sets and anchored regexes in the fields decide which words may end a sentence and which
 * openings may start one.
 */
package com.braberia.speedkeyboard.core.speech

import java.util.Locale

internal object PauseAwareDictation {
    /**
     * Callers always get either the punctuated text or exactly the space-joined text. Every index
     * used below, in protected and in the sentence and paragraph counters, is a position among the
     * regex tokens of that joined text.
     */
    fun format(
        utterances: List<StoppedVoiceTranscription.Utterance>,
        locale: Locale,
        spokenCommands: Boolean,
        recordingSeconds: Double,
    ): String {
        val raw = utterances.joinToString(" ") { it.text }
        // Blank input, or input of 8,192 characters or more, is passed through; the same cap is
        // applied to the output at the end.
        if (raw.isBlank() || raw.length >= 8_192) return raw
        if (!recordingSeconds.isFinite() || recordingSeconds !in 0.0..300.0) return raw
        // Only English and French have word tables and patterns, so any other language is returned
        // as joined.
        if (locale.language !in setOf("en", "fr")) return raw

        val french = locale.language == "fr"
        val words = WORD.findAll(raw).toList()
        if (words.size < 4) return raw
        // fold is inline, so the return inside the lambda leaves format with the raw text. It does
        // so as soon as one utterance's tokens differ in count or spelling from its timed words.
        val timings = utterances.fold(mutableListOf<WordTime>()) { all, utterance ->
            val spoken = WORD.findAll(utterance.text).map { it.value }.toList()
            if (spoken.size != utterance.words.size || spoken.zip(utterance.words).any { it.first != it.second.word }) {
                return raw
            }
            all += utterance.words
            all
        }
        // Equal totals let timings[i] serve as the timing of words[i] for the rest of the method.
        if (timings.size != words.size) return raw
        // With recordingSeconds 10.0, a word ending at 10.2 passes and one ending at 10.3 rejects
        // the whole input.
        if (timings.any {
                !it.startSeconds.isFinite() || !it.endSeconds.isFinite() ||
                    it.startSeconds < 0 || it.startSeconds >= it.endSeconds || it.endSeconds > recordingSeconds + 0.25
            }
        ) return raw
        // Neighbouring words may overlap by less than 0.08 s; any larger overlap rejects the
        // input.
        if (timings.zipWithNext().any { (a, b) -> b.startSeconds < a.endSeconds - 0.08 }) return raw
        // Indices in this set never receive an inserted break, and an "i" at one of them is not
        // capitalized. finalIndex + 1 is tested against it for the end of the text.
        val protected = if (spokenCommands) {
            InlineSpeechFormatting.spokenCommandBoundaries(
                words.map { it.value },
                locale,
            )
        } else {
            emptySet()
        }

        // Lowercased with the locale and with curly apostrophes made straight, so set lookups see
        // a single apostrophe form.
        val lower = words.map { it.value.lowercase(locale).replace('\u2019', '\'') }
        val continuation = if (french) FRENCH_CONTINUATION else ENGLISH_CONTINUATION
        val open = if (french) FRENCH_OPEN_COMPLEMENT else ENGLISH_OPEN_COMPLEMENT
        val builder = StringBuilder(raw.length)
        // Index of the word that opened the current sentence.
        var sentence = 0
        var paragraph = 0
        // Counts the sentence starts recorded since the current paragraph began.
        var sentenceML = 0
        // Counts the pause breaks made; any break lets the closing mark be added even when the
        // last sentence does not open like a clause.
        var inserted = 0
        val question = if (french) FRENCH_QUESTION_START else ENGLISH_QUESTION_START
        val clausePattern = if (french) FRENCH_CLAUSE_START else ENGLISH_CLAUSE_START
        val markerPattern = if (french) FRENCH_DISCOURSE_MARKER else ENGLISH_DISCOURSE_MARKER
        val topicPattern = if (french) FRENCH_TOPIC_SHIFT else ENGLISH_TOPIC_SHIFT
        // Up to eight lowercased words starting at at, joined by single spaces; every clause,
        // question and topic pattern is anchored to its start.
        fun lead(at: Int): String = lower.subList(at, minOf(at + 8, lower.size)).joinToString(" ").trimStart('"', '\'', '(', '[')
        // Trims trailing quotes and brackets, such as the apostrophe of a token like "dogs'".
        fun text(i: Int): String = lower[i].trimEnd(*CLOSERS)
        // Word tokens hold no punctuation, so the mark is read from the text up to the next word.
        fun punctuated(i: Int): Boolean =
            (lower[i] + raw.substring(words[i].range.last + 1, words.getOrNull(i + 1)?.range?.first ?: raw.length).trimEnd())
                .trimEnd(*CLOSERS).let { word -> word.lastOrNull()?.let { it in TERMINAL } == true && word !in ABBREVIATIONS }
        // Whether the word can plausibly close a sentence.
        fun complete(i: Int): Boolean = text(i).let { word ->
            word !in continuation &&
                word !in open &&
                word !in ABBREVIATIONS &&
                word.any(Char::isLetter) &&
                word.lastOrNull()?.let { it !in WEAK_ENDING } == true &&
                !HARD_TOKEN.matches(word) &&
                !word.matches(Regex("^\\d{1,2}(?:[.,]\\d+)*$"))
        }

        fun clause(value: String): Boolean =
            clausePattern.containsMatchIn(value) ||
                question.containsMatchIn(value)

        fun topicShift(value: String): Boolean {
            // Topic phrases mark a shift on their own; a discourse marker
            // needs a following comma or an independent clause.
            if (topicPattern.containsMatchIn(value)) return true
            // Failing a topic phrase, the text must open with a discourse marker. For example,
            // "now we are testing" leaves "we are testing", which matches the clause pattern;
            // "okay so we" fails, because "so we" does not match.
            val marker = markerPattern.find(value) ?: return false
            val rest = value.substring(marker.range.last + 1)
            return rest.startsWith(',') || clause(rest.trimStart(' ', ','))
        }

        // Uses '?' when the sentence that began at from opens like a question, such as "how can
        // we", and '.' otherwise. Callers pass sentence, so the mark fits the sentence being
        // closed.
        fun mark(from: Int): Char = if (question.containsMatchIn(lead(from))) '?' else '.'

        for (index in words.indices) {
            val current = words[index]
            val previous = words.getOrNull(index - 1)
            // Any text before the first word is copied unchanged.
            if (previous == null) builder.append(raw, 0, current.range.first)
            else {
                val separator = raw.substring(previous.range.last + 1, current.range.first)
                // True when the previous word plus the text up to this word ends in . ! ? or …,
                // ignoring closing quotes and brackets, unless it forms a listed abbreviation such
                // as "dr.".
                val punctuationInserted = punctuated(index - 1)
                val leading = lead(index)
                val shifted = topicShift(leading)
                val boundary = clause(leading)
                val pauseAfterPrevious = timings[index].startSeconds - timings[index - 1].endSeconds
                // For example, after "we fixed the login bug" and a 1.0 s pause, "now we are
                // testing" counts as a topic shift. That gives 5 - 0 >= 4 words in the sentence,
                // and "bug" can close one, so a break is made at index 5.
                val create = separator.indexOfAny(charArrayOf('.', ',', ';', ':', '!', '?', '…')) < 0 &&
                    index !in protected && pauseAfterPrevious >= 0.85 && (boundary || shifted) && !current.value.first().let { it in WEAK_START } &&
                    index - sentence >= 4 && complete(index - 1)
                // && binds tighter than ||. A blank line therefore needs a pause of at least 1.55
                // s plus either a topic shift 10 or more words into the paragraph, or 24 or more
                // words and an earlier sentence start.
                val paragraphBoundary = create && (
                    pauseAfterPrevious >= 1.55 && (
                        index - paragraph >= 10 && shifted ||
                            index - paragraph >= 24 && sentenceML >= 1
                        )
                )
                if (create) {
                    // The following word keeps its case, so the example above becomes "bug. now".
                    if (!punctuationInserted) builder.append(mark(sentence))
                    // The break replaces the whole original separator.
                    builder.append(if (paragraphBoundary) "\n\n" else " ")
                    inserted++
                } else {
                    builder.append(separator)
                }
                val newlines = separator.count { it == '\n' }
                // Two or more newlines in the original separator reset the counters like an
                // inserted blank line. A single newline, a carriage return, an inserted break or
                // existing end punctuation only starts a new sentence.
                if (paragraphBoundary || newlines >= 2) {
                    paragraph = index
                    sentence = index
                    sentenceML = 0
                } else if (create || punctuationInserted || newlines > 0 || '\r' in separator) {
                    sentence = index
                    sentenceML++
                }
            }
            // Only a standalone token "i" is capitalized; a contraction such as "i'm" is one token
            // and keeps its case.
            builder.append(if (!french && lower[index] == "i" && index !in protected) "I" else current.value)
        }

        val finalIndex = words.lastIndex
        // The closing mark needs all of these: an unpunctuated last word that can end a sentence,
        // at least 5 words in the last sentence, an earlier break or a clause-like opening, an
        // unprotected end, and at least 0.75 s of silence after the last word.
        if (!punctuated(finalIndex) &&
            complete(finalIndex) &&
            words.size - sentence >= 5 &&
            (inserted > 0 || clause(lead(sentence))) &&
            finalIndex + 1 !in protected &&
            recordingSeconds - timings.last().endSeconds >= 0.75
        ) builder.append(mark(sentence))
        // Text after the last word comes after the added mark, so the mark sits directly against
        // the word.
        builder.append(raw.substring(words.last().range.last + 1))
        return builder.toString().takeIf { it.length <= 8_192 } ?: raw
    }

    /**
     * One recognized word with its start and end in seconds; format checks word against the
     * utterance's own tokens.
     */
    data class WordTime(
        val word: String,
        val startSeconds: Double,
        val endSeconds: Double,
    )

    /**
     * A token starts with a letter and continues with letters, marks, digits, apostrophes and
     * hyphens, so periods and other punctuation always fall between tokens.
     */
    private val WORD = Regex("""\p{L}[\p{L}\p{M}\p{N}'’\-]*""")
    private const val SENTENCE_GAP = 0.85
    private const val PARAGRAPH_GAP = 1.55
    /**
     * Words that leave a sentence open; a pause right after any of them creates no break.
     */
    private val ENGLISH_CONTINUATION = setOf("and", "or", "but", "because", "while", "although", "if", "that", "which", "who", "with", "without", "to", "of", "for", "as", "at", "in", "the", "a", "an", "my", "your", "not", "than", "from", "on", "is", "are", "was", "were", "be", "been", "being", "will", "would", "can", "could", "should", "must", "do", "does", "did", "have", "has", "had")
    /**
     * Words that usually take a following clause, so a pause after "i think" does not end the
     * sentence there.
     */
    private val ENGLISH_OPEN_COMPLEMENT = setOf("know", "knows", "knew", "known", "think", "thinks", "thought", "believe", "believes", "believed", "say", "says", "said", "saying", "tell", "tells", "told", "telling", "hear", "hears", "heard", "hope", "hopes", "hoped", "see", "sees", "saw", "seen", "understand", "understands", "understood", "mean", "means", "meant", "remember", "remembers", "remembered", "realize", "realizes", "realized", "realise", "realises", "realised", "notice", "notices", "noticed", "find", "finds", "found", "assume", "assumes", "assumed", "suspect", "suspects", "suspected", "imagine", "imagines", "imagined", "guess", "guesses", "guessed", "suppose", "supposes", "supposed", "explain", "explains", "explained", "confirm", "confirms", "confirmed", "suggest", "suggests", "suggested", "promise", "promises", "promised", "report", "reports", "reported", "agree", "agrees", "agreed", "fear", "fears", "feared", "worry", "worries", "worried", "want", "wants", "wanted", "help", "helps", "helped", "sure", "certain", "obvious", "possible", "likely")
    private val FRENCH_CONTINUATION = "et ou mais parce que quand lorsque pendant depuis pour sans avec dans sur à de du des la le les un une mon ma mes ton ta tes son sa ses nos notre nous vos votre vous qui que dont ne n est sont était étaient avoir être".split(' ').toSet()
    private val FRENCH_OPEN_COMPLEMENT = "savoir sais sait savons savez savent su penser pense penses pensons pensez pensent pensé croire crois croit croyons croyez croient cru dire dis dit dites disent disant voir vois voit voient vu comprendre comprends comprend compris veux veut voulons voulez veulent voulu voudrais souhaiter souhaite souhaité aider aide aidé entendre entends entend entendu espérer espère espèrent espéré imaginer imagine imaginé supposer suppose supposé expliquer explique expliqué confirmer confirme confirmé promettre promets promet promis constater constate constaté remarquer remarque remarqué annoncer annonce annoncé sûr sûre certain certaine évident évidente possible probable".split(' ').toSet()
    private val ABBREVIATIONS = setOf("mr.", "mrs.", "ms.", "dr.", "prof.", "st.", "etc.", "e.g.", "i.e.", "m.", "mme.", "mlle.", "vs.", "no.", "fig.", "eq.")
    private val CLOSERS = charArrayOf('"', '\'', ')', ']', '”', '’', '»')
    private val TERMINAL = charArrayOf('.', '!', '?', '…')
    private val WEAK_ENDING = charArrayOf('`', '/', '+', '=', '¥')
    private val WEAK_START = charArrayOf(',', ';', ':', ')', ']', '}', '’')
    /**
     * Openings of an independent clause: a subject pronoun followed by a common verb, a subject
     * contraction, or a fixed phrase.
     */
    private val ENGLISH_CLAUSE_START = Regex("^(?:(?:i|you|we|they|he|she|it|this|that|there) (?:am|is|are|was|were|do|does|did|have|has|had|can|could|will|would|should|must|see|say|think|know|hope|need|want|believe|mean|understand|agree|remember|suggest|recommend|plan|found|look|went|made|took)\\b|(?:i|you|we|they|he|she|it|that|there)['’](?:m|re|s|ve|ll|d)\\b|(?:let['’]s|thank you|thanks for)\\b)")
    private val FRENCH_CLAUSE_START = Regex("^(?:(?:je|tu|il|elle|on|nous|vous|ils|elles|cela|ça|ce) (?:suis|es|est|sommes|êtes|sont|ai|as|a|avons|avez|ont|vais|vas|va|allons|allez|vont|peux|peut|pouvons|pouvez|peuvent|veux|veut|pense|pensons|espère|vois|voyons|propose|souhaite|faut)\\b|(?:j['’](?:ai|espère|aimerais)|c['’]est|il y a|merci de)\\b)")
    private val ENGLISH_DISCOURSE_MARKER = Regex("^(?:okay|now|next|first|second|finally|however|instead|separately|also|for example|in addition|on another point|moving on)\\b")
    private val FRENCH_DISCOURSE_MARKER = Regex("^(?:d['’]accord|maintenant|ensuite|d['’]abord|premièrement|deuxièmement|enfin|cependant|en revanche|de plus|par exemple|autre point)\\b")
    private val ENGLISH_TOPIC_SHIFT = Regex("^i (?:will|want to|would like to) (?:start|explain|add|mention)\\b")
    private val FRENCH_TOPIC_SHIFT = Regex("^je (?:vais|veux|voudrais) (?:commencer|expliquer|ajouter)\\b")
    /**
     * The trailing space requires another word after the opener.
     */
    private val ENGLISH_QUESTION_START = Regex("^(?:(?:how|what|where|when|who|why|which) (?:can|could|do|does|did|is|are|was|were|will|would|should|have|has) |(?:could|would|can|will|do|did) you )")
    private val FRENCH_QUESTION_START = Regex("^(?:est-ce que |pourquoi (?:est|avez|as|faut|dois) |(?:comment|où|quand) (?:peux|peut|pouvez|faut|est) )")
    /**
     * Lowercased tokens that cannot close a sentence, among them any of one or two ASCII letters,
     * such as "ok", and forms like "v2".
     */
    private val HARD_TOKEN = Regex("^[a-z]{1,2}$|^\\d+(?:[.,]\\d+){1,}$|^v" + "\\d+$|^v\\d+\\." + "\\d+$|^[^\\x00-\\x7f]{2,}$")
}
