/*
 * Turns AppSettings into a JSON envelope and back, and wraps that envelope in a clipboard text
 * code. encode picks either the full settings or their public preset. It maps them to nested maps,
 * hashes the serialized payload, and writes format, version, personal flag, checksum and payload
 * together. decode runs the same steps in reverse: strict UTF-8, then format, version and checksum
 * checks, then settingsOf rebuilds every profile, option and list through small typed getters that
 * throw on any missing or mistyped value. Keys written in payloadOf must match the keys read in
 * settingsOf, since neither side checks the other.
 */
package com.braberia.speedkeyboard.core.config

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64

/** Versioned, checksummed transfer codec with strict structural validation. */
object SettingsCodec {
    /**
     * Written into every envelope, and decode accepts only this exact value, so changing it makes
     * files from earlier encoders unreadable.
     */
    const val VERSION = 1
    /**
     * 4,194,304 bytes; encode checks its output against this limit and decode checks its input
     * against it.
     */
    const val MAX_BYTES = 4 * 1024 * 1024

    /** Unless [personal] is set, the payload is taken from the settings' public preset
     *  instead of the full settings. */
    fun encode(value: AppSettings, personal: Boolean = false): ByteArray {
        // The settings' own validate() runs before anything is serialized, so settings it rejects
        // throw here and no bytes are produced.
        value.validate()
        // With the default personal = false, only the result of publicPreset() is written, and the
        // envelope records which choice was made.
        val portable = if (personal) {
            value
        } else {
            value.publicPreset()
        }
        // The checksum below covers only the payload text, not the envelope fields, so format,
        // version and personal are not protected by it.
        val payload = payloadOf(portable)
        val envelope = mapOf(
            "format" to "SpeedKeyboard",
            "version" to VERSION,
            "personal" to personal,
            "sha256" to sha256(StrictJson.write(payload)),
            "payload" to payload,
        )
        // The size check runs after the whole envelope is built; too-large output throws
        // IllegalArgumentException instead of returning truncated bytes.
        return StrictJson.write(envelope).toByteArray(StandardCharsets.UTF_8)
            .also { require(it.size <= MAX_BYTES) { "Backup exceeds 4 MiB" } }
    }

    fun decode(bytes: ByteArray): AppSettings {
        // Both empty input and input over MAX_BYTES are rejected before any decoding work.
        require(bytes.size in 1..MAX_BYTES) { "Preset size is invalid" }
        // REPORT makes malformed or unmappable bytes throw CharacterCodingException instead of
        // being replaced, so a damaged file fails rather than decoding into altered text.
        val decoded = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
        // obj requires the top level to be a JSON object with only string keys; an array or scalar
        // root throws here.
        val root = obj(StrictJson.parse(decoded))
        require(str(root, "format") == "SpeedKeyboard") { "Not a Speed Keyboard preset" }
        // Exact equality, so both older and newer version numbers are refused before any payload
        // field is read.
        require(int(root, "version") == VERSION) { "Unsupported preset version; no data was changed" }
        // A missing, null or non-object payload throws from obj before the checksum is compared.
        val payload = obj(root["payload"])
        // Constant-time comparison of the stored and the recomputed checksum.
        val shown = str(root, "sha256").toByteArray(StandardCharsets.UTF_8)
        // The hash is taken over the re-serialized parsed payload, so it matches only when
        // StrictJson.write reproduces the text hashed at encode time; sha256 emits lowercase hex,
        // so a stored checksum in uppercase never matches.
        val actual = sha256(StrictJson.write(payload)).toByteArray(StandardCharsets.UTF_8)
        // On mismatch nothing is built; settingsOf runs only after this check.
        require(MessageDigest.isEqual(shown, actual)) { "Preset checksum does not match" }
        // Settings that pass every structural check can still be refused by validate() before they
        // are returned.
        return settingsOf(payload).also { it.validate() }
    }

    /** True when the file predates macro activation versioning. */
    fun needsMacroSpaceMigration(bytes: ByteArray): Boolean {
        // Unlike decode, this check reads no format, version or checksum field, and it decodes the
        // bytes with the String constructor rather than the reporting decoder.
        require(bytes.size in 1..MAX_BYTES)
        val payload = obj(obj(StrictJson.parse(String(bytes, StandardCharsets.UTF_8)))["payload"])
        // An absent key or a value of 0 both mean true; payloadOf always writes 1, so files from
        // this encoder return false, and a non-integer value throws from int.
        return optionalInt(payload, "macroSpaceVersion", 0) == 0
    }

    // Clipboard-safe text representation.
    fun exchange(value: AppSettings): String =
        "SPEED1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(encode(value))

    /**
     * Reverses exchange. Because exchange calls encode with the default personal = false, codes it
     * produces always carry the public preset. An invalid Base64 character throws
     * IllegalArgumentException from the decoder, and decode then applies its own byte-size bound
     * to the decoded bytes.
     */
    fun fromExchange(code: String): AppSettings {
        // Bound the length before Base64 decoding.
        require(code.length <= 5_592_437 && code.startsWith("SPEED1:")) { "Invalid Speed exchange code" }
        // removePrefix strips only the leading tag, which the require above has already confirmed
        // is present.
        return decode(Base64.getUrlDecoder().decode(code.removePrefix("SPEED1:")))
    }

    /**
     * Key names here often differ from property names (for example "text" for textSizeSp and
     * "digits" for holdForDigits), and settingsOf reads the same short keys. Renaming a key on one
     * side only makes required fields fail on decode and optional ones fall back silently. Enums
     * are written by name and read back with valueOf.
     */
    private fun payloadOf(s: AppSettings): Map<String, Any?> = mapOf(
        "macroSpaceVersion" to 1,
        "ai" to mapOf("enabled" to s.ai.enabled, "provider" to s.ai.provider, "model" to s.ai.model),
        "active" to s.configuration.activeProfileId,
        "profiles" to s.configuration.profiles.map { p ->
            val a = p.appearance
            val g = p.gestures
            mapOf(
                "id" to p.id,
                "name" to p.name,
                "layout" to p.layoutTag,
                "dictionaries" to p.dictionaryTags,
                "conversion" to p.conversion,
                "appearance" to mapOf(
                    "theme" to a.theme.name,
                    "background" to a.background,
                    "key" to a.key,
                    "label" to a.label,
                    "accent" to a.accent,
                    "text" to a.textSizeSp,
                    "legend" to a.legendSizeSp,
                    "radius" to a.radiusDp,
                    "gap" to a.gapDp,
                    "symbols" to a.showSymbols,
                    "left" to a.leftHanded,
                    "border" to a.border,
                    "secondary" to a.secondary,
                    "symbol" to a.symbol,
                    "modifier" to a.modifier,
                    "suggestion" to a.suggestion,
                    "trace" to a.trace,
                    "traceWidth" to a.traceWidthDp,
                    "traceOpacity" to a.traceOpacity,
                    "labelOpacity" to a.labelOpacity,
                    "backgroundOpacity" to a.backgroundOpacity,
                    "fontFamily" to a.fontFamily,
                    "pattern" to a.pattern,
                    "backgroundImage" to a.backgroundImage,
                    "blankCenterMarker" to a.blankCenterMarker,
                    "letters" to a.showLetters,
                    "modifiers" to a.showModifiers,
                    "traceEndpoint" to a.traceEndpoint,
                    "touchDot" to a.touchDot,
                    "touchDotSize" to a.touchDotSizeDp,
                    "touchDotColor" to a.touchDotColor,
                    "traceEnabled" to a.traceEnabled,
                    "customColors" to a.customColors,
                    "palette" to a.palette,
                    "highContrast" to a.highContrast,
                    "paletteApplied" to a.paletteApplied,
                ),
                "portrait" to geometry(p.portrait),
                "landscape" to geometry(p.landscape),
                "gestures" to mapOf(
                    "dragDp" to g.minimumDragDp,
                    "dragPercent" to g.dragPercent,
                    "hold" to g.holdMs,
                    "repeat" to g.repeatMs,
                    "fastRepeat" to g.acceleratedRepeatMs,
                    "pointers" to g.maxPointers,
                    "digits" to g.holdForDigits,
                    "calculator" to g.calculatorOrder,
                    "inwardBias" to g.inwardLetterBias,
                    "wordDeleteAcceleration" to g.wordDeleteAcceleration,
                    "zoomLongPercent" to g.zoomLongPercent,
                ),
                "overrides" to p.overrides.mapValues { mapOf("kind" to it.value.kind, "value" to it.value.value) },
            )
        },
        "options" to s.options.run {
            // Every key in this map needs a matching read in settingsOf; the keys read with bool,
            // int or str there must be present in any file decode accepts.
            mapOf(
                "suggestions" to suggestions,
                "onset" to suggestionOnset,
                "trailingSpace" to trailingSpace,
                "autocorrect" to autocorrect,
                "nextWord" to nextWord,
                "bilingual" to bilingual,
                "learning" to learning,
                "clipboard" to clipboardHistory,
                "copyAll" to copyAllWhenEmpty,
                "private" to privateMode,
                "sound" to sound,
                "haptics" to haptics,
                "blank" to blank,
                "blankEnabled" to blankEnabled,
                "zoom" to zoom,
                "arrangement" to arrangement,
                "splitGap" to splitGapDp,
                "technical" to technical,
                "visibleOnly" to visibleOnly,
                "accents" to automaticAccents,
                "doubleSpace" to doubleSpace,
                "voiceLanguage" to voiceLanguage,
                "punctuation" to spokenPunctuation,
                "reduceMotion" to reduceMotion,
                "wideSwapped" to wideSwapped,
                "soundTap" to soundTap,
                "soundGesture" to soundGesture,
                "soundError" to soundError,
                "tapVolume" to tapVolume,
                "gestureVolume" to gestureVolume,
                "errorVolume" to errorVolume,
                "datePattern" to datePattern,
                "timePattern" to timePattern,
                "asciiControls" to asciiControls,
                "splitNumbers" to splitNumbers,
                "macroFrequencyRanking" to macroFrequencyRanking,
                "macroChoiceCount" to macroChoiceCount,
                "personalWordDoubleTap" to personalWordDoubleTap,
                "safeDeleteHold" to safeDeleteHold,
                "autoCapitalization" to autoCapitalization,
                "deleteHoldChosen" to deleteHoldChosen,
                "learnAddresses" to learnAddresses,
                "symbolHintsSwipe" to symbolHintsSwipe,
            )
        },
        "macroUsage" to s.macroUsage,
        "macros" to s.macros.map { mapOf("id" to it.id, "trigger" to it.trigger, "expansion" to it.expansion, "group" to it.group, "language" to it.language, "activation" to it.activation, "case" to it.casePolicy) },
        "phrases" to s.phrases.map { mapOf("text" to it.text, "label" to it.label, "enabled" to it.enabled, "icon" to it.icon) },
        "words" to s.personalWords.map { mapOf("word" to it.word, "language" to it.language) },
        "practice" to s.practiceRecords.map { r ->
            mapOf(
                "id" to r.id,
                "at" to r.at,
                "player" to r.player,
                "mode" to r.mode,
                "level" to r.level,
                "profile" to r.profile,
                "language" to r.language,
                "untimed" to r.untimed,
                "characters" to r.characters,
                "corrected" to r.corrected,
                "errors" to r.errors,
                "elapsed" to r.elapsed,
                "assisted" to r.assisted,
                "caught" to r.caught,
                "missed" to r.missed,
                "weakCharacters" to r.weakCharacters,
                "targeted" to r.targeted,
                "progressionVersion" to r.progressionVersion,
                "targetCharacters" to r.targetCharacters,
                "unlockedLevelAtStart" to r.unlockedLevelAtStart,
            )
        },
    )

    /**
     * Alignment is stored by enum name, so renaming an Alignment constant breaks files that
     * already hold the old name.
     */
    private fun geometry(g: OrientationGeometry): Map<String, Any?> = mapOf(
        "height" to g.heightDp,
        "width" to g.widthPercent,
        "bottom" to g.bottomDp,
        "alignment" to g.alignment.name,
    )

    /**
     * Only the height goes through KeyboardHeight.normalize; width and bottom are taken as stored,
     * and an unknown alignment name throws from valueOf.
     */
    private fun readGeometry(v: Any?): OrientationGeometry {
        val m = obj(v)
        return OrientationGeometry(
            heightDp = KeyboardHeight.normalize(int(m, "height")),
            widthPercent = int(m, "width"),
            bottomDp = int(m, "bottom"),
            alignment = Alignment.valueOf(str(m, "alignment")),
        )
    }

    /**
     * Fields read with str, int, bool or list are required, and any absent or mistyped one aborts
     * the whole import. The optional readers supply a fixed default only when the key is absent.
     * For example, an appearance without "traceWidth" gets 8, but "traceWidth": "8" as text
     * throws, because the key is present and int rejects a string.
     */
    private fun settingsOf(m: Map<String, Any?>): AppSettings {
        val profiles = list(m, "profiles").map { pv ->
            val p = obj(pv)
            // Each profile must hold appearance and gestures objects; there is no fallback for
            // either.
            val a = obj(p["appearance"])
            val g = obj(p["gestures"])
            Profile(
                id = str(p, "id"),
                name = str(p, "name"),
                layoutTag = str(p, "layout"),
                dictionaryTags = list(p, "dictionaries").map { it as? String ?: error("Invalid dictionary") },
                conversion = Profile.migrateConversion(str(p, "conversion")),
                appearance = Appearance(
                    theme = Theme.valueOf(str(a, "theme")),
                    background = str(a, "background"),
                    key = str(a, "key"),
                    label = str(a, "label"),
                    accent = str(a, "accent"),
                    textSizeSp = int(a, "text"),
                    legendSizeSp = int(a, "legend"),
                    radiusDp = int(a, "radius"),
                    gapDp = int(a, "gap"),
                    showSymbols = bool(a, "symbols"),
                    leftHanded = bool(a, "left"),
                    border = optionalString(a, "border", "#CCD5E5"),
                    secondary = optionalString(a, "secondary", "#003278"),
                    symbol = optionalString(a, "symbol", "#425670"),
                    modifier = optionalString(a, "modifier", "#0044AA"),
                    suggestion = optionalString(a, "suggestion", "#0044AA"),
                    trace = optionalString(a, "trace", "#FFCC00"),
                    traceWidthDp = optionalInt(a, "traceWidth", 8),
                    traceOpacity = optionalInt(a, "traceOpacity", 60),
                    labelOpacity = optionalInt(a, "labelOpacity", 100),
                    backgroundOpacity = optionalInt(a, "backgroundOpacity", 100),
                    fontFamily = optionalString(a, "fontFamily", "system"),
                    pattern = optionalString(a, "pattern", "none"),
                    backgroundImage = optionalString(a, "backgroundImage", ""),
                    blankCenterMarker = optionalBoolean(a, "blankCenterMarker", false),
                    showLetters = optionalBoolean(a, "letters", true),
                    showModifiers = optionalBoolean(a, "modifiers", true),
                    traceEndpoint = optionalBoolean(a, "traceEndpoint", false),
                    touchDot = optionalBoolean(a, "touchDot", true),
                    touchDotSizeDp = optionalInt(a, "touchDotSize", 20),
                    touchDotColor = optionalString(a, "touchDotColor", "#FFFFFF"),
                    traceEnabled = optionalBoolean(a, "traceEnabled", true),
                    customColors = optionalBoolean(a, "customColors", false),
                    palette = optionalString(a, "palette", "default"),
                    highContrast = optionalBoolean(a, "highContrast", false),
                    paletteApplied = optionalBoolean(a, "paletteApplied", false),
                ),
                portrait = readGeometry(p["portrait"]),
                landscape = readGeometry(p["landscape"]),
                gestures = GestureSettings(
                    minimumDragDp = int(g, "dragDp"),
                    dragPercent = int(g, "dragPercent"),
                    holdMs = int(g, "hold"),
                    repeatMs = int(g, "repeat"),
                    acceleratedRepeatMs = int(g, "fastRepeat"),
                    maxPointers = int(g, "pointers"),
                    holdForDigits = bool(g, "digits"),
                    calculatorOrder = bool(g, "calculator"),
                    inwardLetterBias = optionalBoolean(g, "inwardBias", false),
                    wordDeleteAcceleration = optionalBoolean(g, "wordDeleteAcceleration", false),
                    zoomLongPercent = optionalInt(g, "zoomLongPercent", 150),
                ),
                overrides = obj(p["overrides"]).mapValues { o ->
                    val b = obj(o.value)
                    // Each override entry must be an object holding text "kind" and "value"; the
                    // override's map key becomes the binding's key unchanged.
                    Binding(str(b, "kind"), str(b, "value"))
                },
            )
        }
        // An absent key counts as version 0, the same rule that needsMacroSpaceMigration applies,
        // and it decides how macro activations are read further down.
        val macroActivationVersion = optionalInt(m, "macroSpaceVersion", 0)
        // Only 0 and 1 are accepted, so a payload marked 2 or higher is refused even though the
        // envelope version matched.
        require(macroActivationVersion in 0..1) { "Unsupported macro activation version" }
        // Unlike "ai" and "practice", the options object is required; clipboardHistory is the only
        // option among the first group with a default.
        val o = obj(m["options"])
        val options = InputOptions(
            suggestions = bool(o, "suggestions"),
            suggestionOnset = int(o, "onset"),
            trailingSpace = bool(o, "trailingSpace"),
            autocorrect = bool(o, "autocorrect"),
            nextWord = bool(o, "nextWord"),
            bilingual = bool(o, "bilingual"),
            learning = bool(o, "learning"),
            clipboardHistory = optionalBoolean(o, "clipboard", true),
            copyAllWhenEmpty = bool(o, "copyAll"),
            privateMode = bool(o, "private"),
            sound = bool(o, "sound"),
            haptics = bool(o, "haptics"),
            blank = bool(o, "blank"),
            blankEnabled = bool(o, "blankEnabled"),
            zoom = bool(o, "zoom"),
            arrangement = str(o, "arrangement"),
            splitGapDp = int(o, "splitGap"),
            technical = bool(o, "technical"),
            visibleOnly = bool(o, "visibleOnly"),
            automaticAccents = bool(o, "accents"),
            doubleSpace = bool(o, "doubleSpace"),
            voiceLanguage = str(o, "voiceLanguage"),
            spokenPunctuation = bool(o, "punctuation"),
            reduceMotion = bool(o, "reduceMotion"),
            wideSwapped = optionalBoolean(o, "wideSwapped", false),
            soundTap = optionalString(o, "soundTap", "click"),
            soundGesture = optionalString(o, "soundGesture", "navigation"),
            soundError = optionalString(o, "soundError", "return"),
            tapVolume = optionalInt(o, "tapVolume", 40),
            gestureVolume = optionalInt(o, "gestureVolume", 40),
            errorVolume = optionalInt(o, "errorVolume", 40),
            datePattern = optionalString(o, "datePattern", ""),
            timePattern = optionalString(o, "timePattern", ""),
            asciiControls = optionalBoolean(o, "asciiControls", false),
            splitNumbers = optionalBoolean(o, "splitNumbers", false),
            macroFrequencyRanking = optionalBoolean(o, "macroFrequencyRanking", false),
            macroChoiceCount = optionalInt(o, "macroChoiceCount", 3),
            personalWordDoubleTap = optionalBoolean(o, "personalWordDoubleTap", false),
            safeDeleteHold = optionalBoolean(o, "safeDeleteHold", true),
            autoCapitalization = optionalBoolean(o, "autoCapitalization", true),
            deleteHoldChosen = optionalBoolean(o, "deleteHoldChosen", false),
            learnAddresses = optionalBoolean(o, "learnAddresses", false),
            symbolHintsSwipe = optionalBoolean(o, "symbolHintsSwipe", false),
        )
        // The active profile id is read as given; settingsOf does not itself check that it names
        // one of the profiles.
        val configuration = Configuration(str(m, "active"), profiles)
        return AppSettings(
            configuration = configuration,
            options = options,
            macros = list(m, "macros").map { mv ->
                val item = obj(mv)
                SavedMacro(
                    id = str(item, "id"),
                    trigger = str(item, "trigger"),
                    expansion = str(item, "expansion"),
                    group = str(item, "group"),
                    language = str(item, "language"),
                    // Files without a macro activation version restore "manual" as "space".
                    activation = str(item, "activation").let {
                        // With macroSpaceVersion 1, "manual" is kept as "manual"; under either
                        // version every other activation value passes through unchanged.
                        if (macroActivationVersion == 0 && it == "manual") {
                            "space"
                        } else {
                            it
                        }
                    },
                    casePolicy = str(item, "case"),
                )
            },
            phrases = list(m, "phrases").map { pv ->
                val item = obj(pv)
                // Every quick phrase field is required, including the enabled flag and the icon
                // text.
                QuickPhrase(
                    text = str(item, "text"),
                    label = str(item, "label"),
                    enabled = bool(item, "enabled"),
                    icon = str(item, "icon"),
                )
            },
            personalWords = list(m, "words").map { wv ->
                val item = obj(wv)
                // Both word and language must be text; a bare string in the list throws from obj.
                PersonalWord(word = str(item, "word"), language = str(item, "language"))
            },
            practiceRecords = (if (m.containsKey("practice")) list(m, "practice") else emptyList<Any?>()).map { rv ->
                val r = obj(rv)
                // A missing "practice" list yields no records. Inside each record, weakCharacters
                // is optional, but each count must be an integer from 1 to 1,000,000: a count of 0
                // or 2,000,000 throws before the value is narrowed to Int. The same range applies
                // to macroUsage counts below.
                PracticeRecord(
                    id = str(r, "id"),
                    at = long(r, "at"),
                    player = str(r, "player"),
                    mode = str(r, "mode"),
                    level = int(r, "level"),
                    profile = str(r, "profile"),
                    language = str(r, "language"),
                    untimed = bool(r, "untimed"),
                    characters = int(r, "characters"),
                    corrected = int(r, "corrected"),
                    errors = int(r, "errors"),
                    elapsed = long(r, "elapsed"),
                    assisted = bool(r, "assisted"),
                    caught = int(r, "caught"),
                    missed = int(r, "missed"),
                    weakCharacters = (if (r.containsKey("weakCharacters")) obj(r["weakCharacters"]) else emptyMap()).mapValues { (it.value as? Long ?: error("Invalid difficulty count")).also { count -> require(count in 1L..1_000_000) }.toInt() },
                    targeted = optionalBoolean(r, "targeted", false),
                    progressionVersion = optionalInt(r, "progressionVersion", 0),
                    targetCharacters = optionalInt(r, "targetCharacters", 0),
                    unlockedLevelAtStart = optionalInt(r, "unlockedLevelAtStart", 1),
                )
            },
            ai = if (m.containsKey("ai")) obj(m["ai"]).let { a -> AiOptions(bool(a,"enabled"),str(a,"provider"),str(a,"model")) } else AiOptions(),
            macroUsage = (if (m.containsKey("macroUsage")) obj(m["macroUsage"]) else emptyMap()).mapValues {
                (it.value as? Long ?: error("Invalid macro usage count")).also { count -> require(count in 1L..1_000_000) }.toInt()
            },
        )
    }

    /**
     * A non-map value, including null, throws IllegalStateException through error, while a map
     * with any non-string key throws IllegalArgumentException from require.
     */
    private fun obj(v: Any?): Map<String, Any?> = (v as? Map<*, *>)
        ?.also { require(it.keys.all { key -> key is String }) }
        as? Map<String, Any?>
        ?: error("Expected JSON object")

    /**
     * Absent key, null value and non-string value all produce the same "Missing text" message.
     */
    private fun str(m: Map<String, Any?>, k: String) = m[k] as? String ?: error("Missing text: $k")

    /**
     * Integers must arrive as Long from StrictJson.parse; a fractional number fails the cast, and
     * a Long outside Int range, such as 3,000,000,000, fails the require instead of wrapping
     * around.
     */
    private fun int(m: Map<String, Any?>, k: String) = (m[k] as? Long)
        ?.also { require(it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) }
        ?.toInt()
        ?: error("Missing integer: $k")

    /**
     * Unlike int, no range narrowing is applied, so the full Long range is accepted for timestamps
     * and elapsed values.
     */
    private fun long(m: Map<String, Any?>, k: String) = m[k] as? Long ?: error("Missing integer: $k")
    /**
     * Only a real JSON boolean passes; strings such as "true" and numbers such as 1 are rejected.
     */
    private fun bool(m: Map<String, Any?>, k: String) = m[k] as? Boolean ?: error("Missing boolean: $k")

    // Compatibility for files produced before a field existed. The top-level
    // format/version/checksum remain strict; older user-owned fields retain their
    // shipped defaults only when absent.
    private fun optionalString(m: Map<String, Any?>, k: String, fallback: String) =
        if (k in m) str(m, k) else fallback

    /**
     * The fallback depends on the key being absent, not on its value, so a key that is present
     * with null throws from bool instead of taking the default; the same holds for optionalString
     * and optionalInt.
     */
    private fun optionalBoolean(m: Map<String, Any?>, k: String, fallback: Boolean) =
        if (k in m) bool(m, k) else fallback

    /**
     * The fallback is returned as given, without the Int range check that int applies to stored
     * values.
     */
    private fun optionalInt(m: Map<String, Any?>, k: String, fallback: Int) =
        if (k in m) int(m, k) else fallback

    /**
     * Only the list type is checked here; each element is checked afterwards by the obj or cast
     * applied to it.
     */
    private fun list(m: Map<String, Any?>, k: String) = m[k] as? List<*> ?: error("Missing list: $k")

    /**
     * Each digest byte becomes two lowercase hex digits, so the 32-byte SHA-256 result is always a
     * 64-character string, which is the form encode stores and decode compares.
     */
    private fun sha256(text: String): String = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(StandardCharsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
