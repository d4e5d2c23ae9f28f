/*
 * Writes notepad drafts, saved clips, reminders and settings as size-limited UTF-8 JSON sections
 * through BackupJson, and reads them back with strict checks. Every decoder starts at root, which
 * checks the byte size, strict UTF-8, the exact top-level keys and version 1. The typed accessors
 * str, long, int, bool and list then reject any value of the wrong type with
 * IllegalArgumentException. Encoders validate before writing, and decoders rebuild domain objects
 * and call their validated() checks. Settings are checked by running them through SettingsCodec
 * and comparing the result with the input, and reminder state is built on top of the plain
 * reminder codec.
 */
package com.braberia.speedkeyboard.backup

import com.braberia.speedkeyboard.core.ClipboardImagePolicy
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.SettingsCodec
import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.braberia.speedkeyboard.core.notepad.NotepadDraft
import com.braberia.speedkeyboard.core.notepad.NotepadSnapshot
import com.braberia.speedkeyboard.reminders.Reminder
import com.braberia.speedkeyboard.reminders.ReminderInactiveReason
import com.braberia.speedkeyboard.reminders.ReminderRepeat
import com.braberia.speedkeyboard.settings.SavedClip
import com.braberia.speedkeyboard.settings.SavedClipImage
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.time.LocalDateTime
import java.util.UUID

object BackupFormat {
    /**
     * Limits count UTF-8 bytes and are checked in both encode and parse. Settings sections reuse
     * MAX_CLIPS_BYTES; 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    const val MAX_NOTES_BYTES = 8 * 1024 * 1024
    const val MAX_CLIPS_BYTES = 4 * 1024 * 1024
    const val MAX_REMINDERS_BYTES = 128 * 1024
    const val MAX_NOTES = 10_000
    /**
     * Maps each settings category to the top-level payload keys it covers. Its keys are the
     * default category set for encodeSettings, and both settings codecs flatten the chosen
     * categories into one key set.
     */
    private val settingsFields = linkedMapOf(
        "SETTINGS" to setOf("active", "profiles", "options"),
        "WORDS" to setOf("words"),
        "MACROS" to setOf("macros", "macroUsage", "macroSpaceVersion"),
        "PHRASES" to setOf("phrases"),
        "PRACTICE" to setOf("practice")
    )

    /**
     * The draft count is capped and the snapshot validated before anything is written. The key
     * names written here are exactly the set that decodeNotes demands.
     */
    fun encodeNotes(value: NotepadSnapshot): ByteArray {
        require(value.drafts.size <= MAX_NOTES)
        value.validated()
        val drafts = value.drafts.map {
            mapOf(
                "id" to it.id,
                "text" to it.text,
                "created" to it.created,
                "updated" to it.updated,
                "selectionStart" to it.selectionStart,
                "selectionEnd" to it.selectionEnd
            )
        }
        return encode(mapOf("version" to 1, "activeId" to value.activeId, "drafts" to drafts), MAX_NOTES_BYTES)
    }

    fun decodeNotes(bytes: ByteArray): NotepadSnapshot {
        val root = root(bytes, MAX_NOTES_BYTES, setOf("version", "activeId", "drafts"))
        val drafts = list(root, "drafts")
        // Decoding rejects an empty draft list as well as one with more than MAX_NOTES entries.
        require(drafts.size in 1..MAX_NOTES)
        return NotepadSnapshot(
            activeId = str(root, "activeId"),
            drafts = drafts.map {
                // Each draft must have exactly these six keys. Timestamps are read as Long, and
                // selections as Long values that must fit in the Int range.
                val draft = obj(it, setOf("id", "text", "created", "updated", "selectionStart", "selectionEnd"))
                NotepadDraft(
                    id = str(draft, "id"),
                    text = str(draft, "text"),
                    created = long(draft, "created"),
                    updated = long(draft, "updated"),
                    selectionStart = int(draft, "selectionStart"),
                    selectionEnd = int(draft, "selectionEnd")
                ).validated()
            }
        ).validated()
    }

    fun encodeClips(value: List<SavedClip>): ByteArray {
        // Sensitive clips are dropped before validation, so they never reach the output and do not
        // count toward the 50-clip cap.
        val exportable = value.filterNot(SavedClip::sensitive)
        validateClips(exportable)
        val clips = exportable.map { clip ->
            buildMap {
                put("id", clip.id)
                put("text", clip.text)
                put("created", clip.created)
                put("pinned", clip.pinned)
                // The "image" key is present only for image clips, which matches the two key
                // shapes that decodeClips accepts.
                clip.image?.let { image -> put("image", mapOf(
                    "blobId" to image.blobId,
                    "mime" to image.mime,
                    "width" to image.width,
                    "height" to image.height,
                    "bytes" to image.bytes,
                    "thumbnailBytes" to image.thumbnailBytes,
                    "digest" to image.digest
                )) }
            }
        }
        return encode(mapOf("version" to 1, "items" to clips), MAX_CLIPS_BYTES)
    }

    fun decodeClips(bytes: ByteArray): List<SavedClip> {
        val items = list(root(bytes, MAX_CLIPS_BYTES, setOf("version", "items")), "items")
        // The item count is checked before any item is read, and validateClips repeats the full
        // rule set on the rebuilt list.
        require(items.size <= 50)
        return items.map { raw ->
            val value = obj(raw, null)
            // obj is called without a key set so that either of the two allowed key shapes can be
            // tested here.
            require(value.keys == setOf("id", "text", "created", "pinned") ||
                    value.keys == setOf("id", "text", "created", "pinned", "image"))
            SavedClip(
                str(value, "id"), str(value, "text"), long(value, "created"),
                bool(value, "pinned"), if (value.containsKey("image")) {
                    val image = obj(value["image"], setOf("blobId", "mime", "width", "height", "bytes", "thumbnailBytes", "digest"))
                    SavedClipImage(str(image, "blobId"), str(image, "mime"), int(image, "width"),
                        int(image, "height"), long(image, "bytes"), long(image, "thumbnailBytes"),
                        str(image, "digest"))
                } else null
            )
        }.also(::validateClips)
    }

    /**
     * Holds the rules shared by both clip codecs: at most 50 clips, unique ids, each id a
     * canonical UUID, a non-negative creation time, and text of up to 100,000 chars that is valid
     * Unicode.
     */
    private fun validateClips(clips: List<SavedClip>) {
        require(clips.size <= 50 && clips.map { it.id }.distinct().size == clips.size)
        clips.forEach {
            uuid(it.id)
            require(it.created >= 0L && it.text.length <= 100_000)
            requireValidUnicode(it.text)
            // A text clip must have text. An image clip must have empty text, and its id must
            // equal its blobId.
            if (it.image == null) require(it.text.isNotEmpty())
            it.image?.let { image ->
                require(it.text.isEmpty() && it.id == image.blobId)
                // The blobId must come back unchanged when ClipboardImagePolicy.imageId reads it
                // from an "/image/" path.
                require(ClipboardImagePolicy.imageId("/image/${image.blobId}") == image.blobId)
                require(image.mime in setOf("image/png", "image/jpeg", "image/webp"))
                require(ClipboardImagePolicy.validDimensions(image.width, image.height))
                // 8,388,608 is 8 * 1024 * 1024 bytes. Thumbnails may be up to 524,288 bytes, and
                // the digest must be 64 lowercase hex characters.
                require(image.bytes in 1L..8_388_608L)
                require(image.thumbnailBytes in 1L..524_288L && image.digest.matches(Regex("[0-9a-f]{64}")))
            }
        }
        // The total image budget is 57,671,680 bytes, which is 55 * 1024 * 1024. Six clips at both
        // maximums total 53,477,376 bytes and pass; seven total 62,390,272 bytes and fail.
        require(clips.sumOf { it.image?.let { image ->
            image.bytes + image.thumbnailBytes } ?: 0L } <= 57_671_680L)
    }

    /**
     * At most 100 reminders with unique ids are accepted, and each one is validated and its title
     * Unicode-checked. Only five fields are written, with localTime as its toString text and
     * repeat as its enum name.
     */
    fun encodeReminders(value: List<Reminder>): ByteArray {
        require(value.size <= 100 && value.map { it.id }.distinct().size == value.size)
        return encode(mapOf("version" to 1, "items" to value.map {
            it.validated(); requireValidUnicode(it.title)
            mapOf("id" to it.id, "title" to it.title, "local" to it.localTime.toString(),
                "repeat" to it.repeat.name, "anchor" to it.anchorDay)
        }), MAX_REMINDERS_BYTES)
    }

    fun decodeReminders(bytes: ByteArray): List<Reminder> {
        val items = list(root(bytes, MAX_REMINDERS_BYTES, setOf("version", "items")), "items")
        require(items.size <= 100)
        return items.map {
            val value = obj(it, setOf("id", "title", "local", "repeat", "anchor"))
            // The local text must match LocalDateTime.toString exactly. Because toString leaves
            // out zero seconds, a value written with an explicit ":00" seconds part parses but is
            // rejected.
            val local = LocalDateTime.parse(str(value, "local"))
            require(local.toString() == str(value, "local"))
            // The id must be a canonical UUID. Every decoded reminder gets false as its fifth
            // constructor argument and the PAUSED inactive reason, whatever state it had before.
            Reminder(uuid(str(value, "id")), str(value, "title"), local,
                ReminderRepeat.valueOf(str(value, "repeat")), false, anchorDay = int(value, "anchor"),
                inactiveReason = ReminderInactiveReason.PAUSED).validated()
        }.also { require(it.map(Reminder::id).distinct().size == it.size) }
    }

    /**
     * Pairs the decoded settings with the categories the backup contained.
     */
    data class SettingsPayload(val value: AppSettings, val categories: Set<String>)

    /**
     * Categories must be non-empty and all known. The payload holds only those categories' fields,
     * taken from safeSettingsMap; for example, {"WORDS", "PHRASES"} gives the keys words and
     * phrases. Categories are written sorted.
     */
    fun encodeSettings(value: AppSettings, categories: Set<String> = settingsFields.keys): ByteArray {
        require(categories.isNotEmpty() && categories.all(settingsFields::containsKey))
        val allowed = safeSettingsMap(value)
        val fields = categories.flatMap { settingsFields.getValue(it) }.toSet()
        return encode(mapOf("version" to 1, "categories" to categories.sorted(),
            "payload" to allowed.filterKeys(fields::contains)), MAX_CLIPS_BYTES)
    }

    fun decodeSettings(bytes: ByteArray): SettingsPayload {
        val root = root(bytes, MAX_CLIPS_BYTES, setOf("version", "categories", "payload"))
        // A category that is not a string fails here. A repeated category shrinks the set below
        // the list size and fails the next check.
        val categories = list(root, "categories").map { it as? String
            ?: throw IllegalArgumentException("Failed requirement.") }.toSet()
        require(categories.size == list(root, "categories").size &&
            categories.isNotEmpty() && categories.all(settingsFields::containsKey))
        val fields = categories.flatMap { settingsFields.getValue(it) }.toSet()
        // Macro backups without macroSpaceVersion are older ones; their manual macros become space-activated.
        val oldMacros = "MACROS" in categories && root["payload"] is Map<*, *> &&
            !(root["payload"] as Map<*, *>).containsKey("macroSpaceVersion")
        // For old macro backups the exact key check is done without macroSpaceVersion, so a
        // payload that lacks it still passes.
        val payload = obj(root["payload"], if (oldMacros) fields - "macroSpaceVersion" else fields)
        // The payload is laid over the default settings, so SettingsCodec gets a full payload and
        // any category that was not selected takes its default values.
        val complete = safeSettingsMap(AppSettings()).toMutableMap().apply { putAll(payload) }
        // The envelope carries a SHA-256 of the written payload and is decoded by SettingsCodec,
        // so its own checks apply to the backup values.
        val envelope = mapOf("format" to "SpeedKeyboard", "version" to 1, "personal" to true,
            "sha256" to hash(BackupJson.write(complete)), "payload" to complete)
        val decoded = SettingsCodec.decode(encode(envelope, MAX_CLIPS_BYTES))
        // The selected fields are read back from the decoded settings and must equal the input.
        // Any value that SettingsCodec drops or changes makes the backup fail.
        val decodedPayload = safeSettingsMap(decoded).filterKeys(fields::contains)
        val comparablePayload = if (oldMacros) decodedPayload - "macroSpaceVersion" else decodedPayload
        require(comparablePayload == payload) { "Unsupported settings fields or values" }
        // In old macro backups, macros with manual activation are switched to space activation;
        // all other macros are left as they are.
        val migrated = if (!oldMacros) decoded else decoded.copy(macros =
            decoded.macros.map { macro -> if (macro.activation == "manual") macro.copy(activation = "space") else macro })
        return SettingsPayload(migrated, categories)
    }

    /**
     * Reminders go through encodeReminders first for validation and the base fields. Runtime
     * fields are then added by index, which relies on the parsed items being in the same order as
     * value.
     */
    internal fun encodeReminderState(value: List<Reminder>): ByteArray {
        val items = root(encodeReminders(value), MAX_REMINDERS_BYTES, setOf("version", "items")).let {
            list(it, "items").mapIndexed { index, raw ->
                obj(raw, null) + mapOf(
                    "enabled" to value[index].enabled,
                    "snoozedUntil" to value[index].snoozedUntil,
                    "revision" to value[index].revision,
                    "dueLatched" to value[index].dueLatched,
                    "inactiveReason" to value[index].inactiveReason.name
                )
            }
        }
        return encode(mapOf("version" to 1, "items" to items), MAX_REMINDERS_BYTES)
    }

    internal fun decodeReminderState(bytes: ByteArray): List<Reminder> {
        val items = list(root(bytes, MAX_REMINDERS_BYTES, setOf("version", "items")), "items")
        require(items.size <= 100)
        val stateFields = setOf("enabled", "snoozedUntil", "revision", "dueLatched", "inactiveReason")
        val raw = items.map {
            obj(it, null).also { value ->
                val base = setOf("id", "title", "local", "repeat", "anchor")
                // Each item must have all the base and state keys. The one exception is
                // inactiveReason, which may be missing; such an item gets LEGACY below.
                require(value.keys == base + stateFields ||
                    value.keys == base + stateFields - "inactiveReason") }
        }
        // State keys are removed and the items re-encoded so that decodeReminders applies all base
        // checks. The state fields are then laid back on by index.
        val base = encode(
            mapOf("version" to 1, "items" to raw.map { it.filterKeys { key -> key !in stateFields } }),
            MAX_REMINDERS_BYTES
        )
        val decoded = decodeReminders(base)
        return decoded.mapIndexed { index, reminder ->
            val value = raw[index]
            // snoozedUntil may be null or a Long; any other type is rejected.
            val snoozedUntil = value["snoozedUntil"].let { snoozed ->
                require(snoozed == null || snoozed is Long)
                snoozed as Long?
            }
            reminder.copy(
                enabled = bool(value, "enabled"), snoozedUntil = snoozedUntil,
                revision = long(value, "revision"),
                dueLatched = bool(value, "dueLatched"),
                inactiveReason = if (value.containsKey("inactiveReason")) {
                    ReminderInactiveReason.valueOf(str(value, "inactiveReason"))
                } else {
                    ReminderInactiveReason.LEGACY
                }
            ).validated()
        }
    }

    /**
     * Gets the settings payload map from SettingsCodec's own encoding and removes the "ai" key, so
     * that key is never exported or compared.
     */
    private fun safeSettingsMap(value: AppSettings): Map<String, Any?> =
        obj(obj(parse(SettingsCodec.encode(value, true),
            MAX_CLIPS_BYTES), null)["payload"], null).filterKeys { it != "ai" }

    /**
     * The id must equal UUID's own toString form, so uppercase or otherwise non-canonical
     * spellings fail.
     */
    private fun uuid(value: String) = value.also { require(UUID.fromString(it).toString() == it) }
    /**
     * Returns the SHA-256 of the UTF-8 text as lowercase hex, two characters per byte.
     */
    private fun hash(text: String) = MessageDigest.getInstance("SHA-256").digest(
        text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    /**
     * The limit is checked on UTF-8 bytes, not characters, so a non-ASCII character counts for 2
     * to 4 bytes.
     */
    private fun encode(value: Any, limit: Int): ByteArray = BackupJson.write(value, limit)
        .toByteArray(Charsets.UTF_8).also { require(it.size in 1..limit) { "Backup section exceeds limit" } }
    /**
     * The size is checked before decoding. With REPORT, malformed or unmappable input throws
     * instead of being replaced.
     */
    private fun parse(bytes: ByteArray, limit: Int): Any? {
        require(bytes.size in 1..limit) { "Backup section size is invalid" }
        return BackupJson.parse(Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString())
    }
    /**
     * The root must have exactly the given keys, and version must be the Long 1.
     */
    private fun root(bytes: ByteArray, limit: Int, keys: Set<String>) =
        obj(parse(bytes, limit), keys).also { require(long(it, "version") == 1L) }
    /**
     * When keys is null, any set of string keys is accepted. Otherwise the keys must match
     * exactly, so a missing key and an extra key both fail.
     */
    @Suppress("UNCHECKED_CAST") private fun obj(value: Any?, keys: Set<String>?): Map<String, Any?> {
        require(value is Map<*, *> && value.keys.all { it is String }) { "Expected object" }
        val result = value as Map<String, Any?>
        require(keys == null || result.keys == keys) { "Unknown or missing fields" }
        return result
    }
    private fun str(map: Map<String, Any?>, key: String) = map[key] as? String
        ?: throw IllegalArgumentException("Expected text: $key")
    /**
     * Only Long values are accepted, so a number that BackupJson parsed as any other type is
     * rejected.
     */
    private fun long(map: Map<String, Any?>, key: String) = map[key] as? Long
        ?: throw IllegalArgumentException("Expected integer: $key")
    /**
     * The value is read as a Long and must fit in the Int range before it is narrowed.
     */
    private fun int(map: Map<String, Any?>, key: String) = long(map, key)
        .also { require(it in Int.MIN_VALUE..Int.MAX_VALUE) }.toInt()
    private fun bool(map: Map<String, Any?>, key: String) = map[key] as? Boolean
        ?: throw IllegalArgumentException("Expected boolean: $key")
    private fun list(map: Map<String, Any?>, key: String) = map[key] as? List<*>
        ?: throw IllegalArgumentException("Expected list: $key")
}
