/*
 * Keeps the clipboard history as one encrypted JSON document in app-private storage, and hands
 * image bytes to ClipboardImageStore. Each public operation takes the shared companion lock. It
 * then loads and validates the whole list through read(), applies retention through items() and
 * capacity through fit(), and rewrites the full list with write() and writeRaw(); writeRaw
 * encrypts, verifies, commits and notifies observers. Sensitive clips keep their text only in a
 * separately encrypted field and are never pinned. While a sensitive capture is being protected, a
 * persisted flag and in-memory pending tokens make read() refuse, and image cleanup backs off
 * while a clipboard backup journal is pending.
 */
package com.braberia.speedkeyboard.settings

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.AtomicFile
import com.braberia.speedkeyboard.backup.BackupJournal
import com.braberia.speedkeyboard.core.ClipboardCapacityPolicy
import com.braberia.speedkeyboard.core.ClipboardImagePolicy
import com.braberia.speedkeyboard.core.ClipboardRetention
import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.braberia.speedkeyboard.security.PrivateContentCipher
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * beforeEncryptedCommit receives the file holding freshly synced ciphertext just before it is
 * decrypted for verification, so a hook can inspect or alter it before the commit; the secondary
 * constructor passes a no-op.
 */
class ClipboardHistory(
    context: Context,
    private val beforeEncryptedCommit: (File) -> Unit,
) {
    private val appContext = context.applicationContext
    constructor(context: Context) : this(context, {})
    private val images = ClipboardImageStore(appContext)
    private val file = AtomicFile(File(context.filesDir, "speed-clips.json"))
    /**
     * Observers and pending-protection state in the companion are keyed by this absolute path, so
     * every instance that points at the same file shares them.
     */
    private val protectionKey = file.baseFile.absolutePath
    /**
     * Holds capacity, retention, the last clear time and the persisted protection-needed flag.
     */
    private val preferences = context.getSharedPreferences("clipboard-capacity", Context.MODE_PRIVATE)

    /**
     * An existing journal whose categories cannot be read counts as pending, so image cleanup and
     * sweeps hold back rather than delete blobs a transfer may still need.
     */
    private fun transferPending(): Boolean {
        val journal = BackupJournal(appContext)
        return journal.exists() && runCatching {
            journal.categories().contains("CLIPBOARD")
        }.getOrDefault(true)
    }

    /**
     * Runs the action under the same lock as every history operation, so a transfer sees no
     * interleaved edits.
     */
    internal fun <T> withTransferLock(action: () -> T): T = synchronized(lock) { action() }

    /**
     * Sensitive clips never leave through a transfer; read() throws while protection is pending.
     */
    internal fun transferSnapshot(): List<SavedClip> = synchronized(lock) {
        read().filterNot(SavedClip::sensitive)
    }

    /**
     * Keeps the protected clips still inside TTL and adds imported clips that do not clash with
     * them by id or, for text clips, by identical text. Writes with cleanup=false, so image blobs
     * of clips being replaced are not removed here, and the result is always true.
     */
    internal fun transferReplace(items: List<SavedClip>): Boolean = synchronized(lock) {
        require(items.none(SavedClip::sensitive)) { "Protected clipboard entries cannot be imported" }
        // A clip dated in the future is dropped. With created at 10:00, it is kept at 10:30 but
        // dropped at 11:00, where the difference equals TTL.
        val retainedProtected = read().filter {
            it.sensitive &&
                System.currentTimeMillis() >= it.created &&
                System.currentTimeMillis() - it.created < TTL
        }
        // For example, a retained protected clip with id A and text "x" causes an imported text
        // clip with id B and text "x" to be skipped, as well as any imported clip with id A.
        val complete = retainedProtected + items.filterNot { candidate ->
            retainedProtected.any {
                it.id == candidate.id ||
                    (candidate.image == null && it.text == candidate.text)
            }
        }
        // Only the count is checked against capacity, and nothing is evicted: an oversized import
        // throws instead of trimming.
        require(complete.size <= capacity()) {
            "Clipboard capacity is too small; choose fewer clips or increase capacity first"
        }
        // Only the imported clips' image and thumbnail bytes are summed here; retained protected
        // clips carry no images.
        require(items.sumOf { it.image?.let { image -> image.bytes + image.thumbnailBytes } ?: 0L } <=
            MAX_IMAGE_STORAGE_BYTES) { "Clipboard image storage limit" }
        write(complete, cleanup = false)
    }

    /**
     * The set keeps insertion order and holds each callback instance once. The returned handle
     * removes the callback and drops the empty set, so closing it twice is harmless.
     */
    fun observeChanges(callback: () -> Unit): AutoCloseable {
        return synchronized(lock) {
            observers.getOrPut(protectionKey) { linkedSetOf() }.add(callback)
            AutoCloseable {
                synchronized(lock) {
                    observers[protectionKey]?.remove(callback)
                    if (observers[protectionKey].isNullOrEmpty()) observers.remove(protectionKey)
                }
            }
        }
    }

    private fun notifyChanged() {
        // Iterates a copy so that a callback may close its own registration. Failures are
        // swallowed so that one observer cannot stop the others. Every caller here holds the lock
        // while notifying.
        observers[protectionKey]?.toList()?.forEach { callback ->
            runCatching { callback() }
        }
    }

    /**
     * The persisted flag outlives the process, so an interrupted protection keeps reads blocked
     * after a restart until a later capture finishes it or clear() resets it.
     */
    fun protectionBlocked(): Boolean = synchronized(lock) {
        protectionKey in protectionPending ||
            preferences.getBoolean(protectionNeededKey, false)
    }

    /**
     * Returns 0 when the history was never cleared; a negative stored value is raised to 0.
     */
    fun clearedAt(): Long = preferences.getLong(clearedAtKey, 0)
        .coerceAtLeast(0)

    fun retention(): ClipboardRetention =
        ClipboardRetention.fromStored(preferences.getString(retentionKey, null))

    fun retains(clip: SavedClip, now: Long = System.currentTimeMillis()): Boolean =
        retention().retains(clip.created, clip.pinned, clip.sensitive, now)

    fun expiresAt(clip: SavedClip): Long? =
        retention().expiresAt(clip.created, clip.pinned, clip.sensitive)

    /**
     * An unchanged value is only re-saved, with no pruning. Otherwise items() first prunes clips
     * already expired under the old policy, so a longer new policy cannot revive them; the new
     * value is then saved, and a second items() prunes under the new policy.
     */
    fun setRetention(value: ClipboardRetention) {
        synchronized(lock) {
            if (value == retention()) {
                check(preferences.edit().putString(retentionKey, value.name).commit()) {
                    "Retention could not be saved"
                }
                return
            }
            items()
            check(preferences.edit().putString(retentionKey, value.name).commit()) {
                "Retention could not be saved"
            }
            notifyChanged()
            items()
        }
    }

    /**
     * A missing key yields null, so the policy picks its own default; the literal 20 is never
     * returned because the key is known to exist at that point.
     */
    fun capacity(): Int = ClipboardCapacityPolicy.fromStored(
        if (preferences.contains("items")) preferences.getInt("items", 20) else null,
    )

    /**
     * fit() returns null when pinned clips cannot fit the smaller capacity, and the call then
     * throws before anything changes. The trimmed list is written before the new value is saved.
     */
    fun setCapacity(value: Int) = synchronized(lock) {
        require(value in ClipboardCapacityPolicy.OPTIONS)
        checkNotNull(fit(items(), value)) {
            "Unpin or delete items before lowering capacity"
        }.let { write(it) }
        check(preferences.edit().putInt("items", value).commit()) { "Capacity could not be saved" }
    }

    /**
     * Drops clips that retention no longer keeps, and writes only when something was dropped,
     * which also removes their image blobs. Passing now evaluates expiry at a fixed instant.
     */
    fun items(now: Long? = null): List<SavedClip> = synchronized(lock) {
        val effectiveNow = now ?: System.currentTimeMillis()
        val all = read()
        all.filter { retains(it, effectiveNow) }.also {
            if (it.size != all.size) write(it)
        }
    }

    /**
     * Disabled history, private mode, a non-explicit copy, empty text and a refusal from canRetain
     * all return silently; text over 100,000 chars or with invalid Unicode throws. Identical text
     * already stored as a text clip is left as it is, including its created time.
     */
    fun capture(
        text: String,
        sensitive: Boolean,
        explicit: Boolean,
        now: Long? = null,
        canRetain: () -> Boolean = { true },
    ) {
        synchronized(lock) {
            if (!explicit || text.isEmpty() || !canRetain()) return
            val options = SettingsStore(appContext).load().options
            if (!options.clipboardHistory || options.privateMode) return
            require(text.length <= 100_000)
            text.requireValidUnicode()
            // read() refuses while protection is pending, so every step of this branch uses raw
            // helpers that bypass it.
            if (sensitive) {
                // The text digest blocks reads until the stored copy is protected.
                val protectedTextToken = MessageDigest.getInstance("SHA-256")
                    .digest(text.toByteArray(Charsets.UTF_8)).toList()
                // A pending entry created while the persisted flag is already set is marked
                // unknown. The flag then stays set and reads stay blocked even after this
                // capture's token is removed, until clear().
                val pending = protectionPending.getOrPut(protectionKey) {
                    ProtectionPending(
                        preferences.getBoolean(protectionNeededKey, false),
                    )
                }
                pending.tokens.add(protectedTextToken)
                notifyChanged()
                // Persisting the flag before touching storage means a crash partway through leaves
                // reads blocked after restart instead of exposing a plaintext copy.
                preferences.edit().putBoolean(protectionNeededKey, true).commit()
                try {
                    // The backup journal is dropped before plaintext rows are rewritten, so a
                    // pending transfer cannot keep the old plaintext state.
                    BackupJournal.forget(appContext, setOf("CLIPBOARD"))
                    protectLateSensitiveFlag(text, canRetain)
                    pending.tokens.remove(protectedTextToken)
                    // The flag is cleared only when no unknown earlier attempt exists and no other
                    // capture still holds a token.
                    if (!pending.unknown && pending.tokens.isEmpty()) {
                        check(preferences.edit().remove(protectionNeededKey).commit())
                        protectionPending.remove(protectionKey)
                        notifyChanged()
                    }
                } catch (error: Exception) {
                    // The token and flag stay in place on failure, so history reads keep failing
                    // until a retry succeeds or clear() runs.
                    throw IllegalStateException(
                        "Clipboard protection unavailable; retry or clear history",
                    )
                }
            }
            val effectiveNow = now ?: System.currentTimeMillis()
            val remaining = items(effectiveNow).toMutableList()
            // After protectLateSensitiveFlag, a matching plaintext row has become sensitive with
            // the same text, so it still matches here and no second copy is added.
            val existing = remaining.firstOrNull { it.image == null && it.text == text }
            if (existing == null) {
                val clip = SavedClip(UUID.randomUUID().toString(), text, effectiveNow,
                    false, sensitive = sensitive)
                val fitted = fit(listOf(clip) + remaining, capacity())
                // The new clip is written only if capacity kept it and retention is still allowed
                // after the check that may have taken time.
                if (fitted != null && fitted.any { it.id == clip.id } && canRetain()) {
                    write(fitted)
                }
            }
        }
    }

    /**
     * Pinning or unpinning a normal clip resets created to now, which restarts its retention
     * clock. A protected clip can only be unpinned. An unknown id rewrites the list unchanged, and
     * the result is false only when image cleanup failed.
     */
    fun pin(id: String, pin: Boolean): Boolean = synchronized(lock) {
        write(items().map {
            if (it.id != id) it else {
                require(!it.sensitive || !pin) { "Protected clips cannot be pinned" }
                // Protected clips always stay unpinned.
                if (it.sensitive) it.copy(pinned = false)
                else it.copy(pinned = pin,
                    created = System.currentTimeMillis())
            }
        })
    }

    /**
     * Image clips fail the same check as protected ones, with the same message. A successful edit
     * resets created to now.
     */
    fun edit(id: String, text: String): Boolean = synchronized(lock) {
        require(text.isNotEmpty() && text.length <= 100_000)
        text.requireValidUnicode()
        write(items().map {
            if (it.id != id) it else {
                require(it.image == null && !it.sensitive) {
                    "Protected clips cannot be edited"
                }
                it.copy(text = text, created = System.currentTimeMillis())
            }
        })
    }

    fun delete(id: String) = synchronized(lock) {
        // Forgetting the journal first makes transferPending false, so cleanupRemoved really
        // removes the deleted clip's image. The throw comes after the new list is already
        // committed.
        BackupJournal.forget(appContext, setOf("CLIPBOARD"))
        check(write(items().filterNot { it.id == id })) {
            "Image cleanup unavailable; retry clearing history"
        }
    }

    /**
     * Works even when reads are blocked or storage is unreadable: the previous list falls back to
     * empty, the file is deleted, and the sweep with an empty set removes every remaining blob.
     * This is the only path that resets the protection flag and an unknown pending entry.
     */
    fun clear() = synchronized(lock) {
        BackupJournal.forget(appContext, setOf("CLIPBOARD"))
        // The counter is process-wide, so callers comparing revision() values learn that some
        // instance cleared history.
        clearRevision.incrementAndGet()
        check(preferences.edit()
            .putLong(clearedAtKey, System.currentTimeMillis()).commit()) {
            "Clipboard clear could not be confirmed"
        }
        val previous = runCatching { read() }.getOrDefault(emptyList())
        file.deleteVerified()
        val cleaned = cleanupRemoved(previous, emptyList())
        images.sweep(emptySet())
        check(cleaned) { "Image cleanup unavailable" }
        check(preferences.edit().remove(protectionNeededKey).commit()) {
            "Clipboard protection reset unavailable"
        }
        protectionPending.remove(protectionKey)
        notifyChanged()
    }

    /**
     * read() rebuilds this value from the stored id and created fields, so the ciphertext is tied
     * to both of them.
     */
    private fun sensitiveAad(id: String, created: Long) =
        "$sensitiveAadPrefix:$id:$created".toByteArray()

    /**
     * Turns plaintext rows whose text equals the newly sensitive text into sensitive rows that
     * keep their id and created time. It works on raw JSON because read() is blocked at this
     * point. A matched row that cannot be converted, or that retention no longer allows, is
     * dropped instead of being left in plaintext.
     */
    private fun protectLateSensitiveFlag(
        text: String,
        canRetain: () -> Boolean,
    ) {
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) return
        val stored = readStored().first
        val array = if (stored.trimStart().startsWith("[")) JSONArray(stored) else {
            val root = JSONObject(stored)
            require(root.getInt("version") == 2)
            root.getJSONArray("items")
        }
        // Uses the same row limit as read().
        require(array.length() <= 50)
        val retained = JSONArray()
        var failedClosed = false
        val matchedIds = mutableSetOf<String>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            if (!item.optBoolean("sensitive", false) &&
                item.optString("text") == text
            ) {
                matchedIds += item.getString("id")
                // The id is recorded before this check, so a refused row is still treated as
                // matched and is left out of the output.
                if (!canRetain()) continue
                try {
                    retained.put(json(SavedClip(
                        id = item.getString("id"),
                        text = text,
                        created = item.getLong("created"),
                        pinned = false,
                        sensitive = true,
                    )))
                } catch (error: Exception) {
                    // The plaintext row is dropped; the failure is reported after writing.
                    failedClosed = true
                }
            } else {
                retained.put(item)
            }
        }
        // With no plaintext copy, the only step is to delete a leftover .new sibling that might
        // hold an interrupted write.
        if (matchedIds.isEmpty()) {
            val partial = File("${file.baseFile.path}.new")
            check(!partial.exists() || partial.delete()) {
                "Clipboard safety cleanup unavailable"
            }
            return
        }
        // Retention is checked again after the loop; if it was revoked meanwhile, every matched
        // row is removed.
        val finalItems = if (canRetain()) retained else JSONArray().also { clean ->
            for (index in 0 until retained.length()) {
                val item = retained.getJSONObject(index)
                if (item.getString("id") !in matchedIds) clean.put(item)
            }
        }
        val payload = JSONObject().put("version", 2).put("items", finalItems).toString()
            .toByteArray()
        // Ciphertext in Base64 makes converted rows larger; if the payload would pass the storage
        // limit, the matched rows are removed entirely and the call still throws after writing.
        val written = if (payload.size > MAX_CLIPBOARD_BYTES) {
            failedClosed = true
            JSONArray().also { clean ->
                for (index in 0 until retained.length()) {
                    val item = retained.getJSONObject(index)
                    if (item.getString("id") !in matchedIds) clean.put(item)
                }
            }
        } else finalItems
        writeRaw(written)
        check(!failedClosed) { "Protected clipboard could not be saved" }
    }

    /**
     * Sensitive rows store an empty text field and put the encrypted bytes in encryptedText. fit()
     * also calls this to measure row sizes, so every sensitive clip is encrypted even when only
     * its size is needed.
     */
    private fun json(clip: SavedClip) = JSONObject()
        .put("id", clip.id)
        .put("text", if (clip.sensitive) "" else clip.text)
        .put("created", clip.created).put("pinned", clip.pinned)
        .also {
            if (clip.sensitive) {
                // Protected text is stored only as ciphertext; the plaintext
                // bytes are zeroed after encryption.
                require(!clip.pinned && clip.image == null)
                val plaintext = clip.text.toByteArray(Charsets.UTF_8)
                try {
                    it.put("sensitive", true)
                        .put("encryptedText",
                            Base64.getEncoder().encodeToString(
                                SensitiveClipboardCipher.encrypt(
                                    plaintext,
                                    sensitiveAad(clip.id, clip.created),
                                )))
                } finally {
                    plaintext.fill(0)
                }
            }
            clip.image?.let { image ->
                it.put("image", JSONObject()
                    .put("blobId", image.blobId)
                    .put("mime", image.mime)
                    .put("width", image.width)
                    .put("height", image.height)
                    .put("bytes", image.bytes)
                    .put("thumbnailBytes", image.thumbnailBytes)
                    .put("digest", image.digest))
            }
        }

    /**
     * Returns true without publishing when an image with the same digest is already stored.
     * Returns false when retention, settings, capacity or the image storage limit rule it out. The
     * staged blob is published before the list is written and removed again if retention is
     * revoked or the write throws.
     */
    fun captureImage(
        staged: ClipboardImageStore.Staged,
        canRetain: () -> Boolean,
    ): Boolean = synchronized(lock) {
        if (!canRetain()) return false
        val options = SettingsStore(appContext).load().options
        if (!options.clipboardHistory || options.privateMode) return false
        val current = items()
        val duplicate = current.firstOrNull {
            it.image?.digest == staged.image.digest
        }
        if (duplicate != null) return true
        // read() later requires an image clip's id to equal its blobId and its text to be empty.
        val clip = SavedClip(
            staged.id,
            "",
            System.currentTimeMillis(),
            false,
            staged.image,
        )
        // The new clip comes first, and fit() evicts unpinned images from the end, so the new clip
        // goes only if it is the last unpinned image; the method then returns false.
        val fitted = fit(listOf(clip) + current, capacity()) ?: return false
        if (!fitted.any { it.id == clip.id } || !canRetain()) return false
        images.publish(staged)
        try {
            // Retention may have been revoked while the image was published.
            if (!canRetain()) {
                images.remove(staged.id)
                return false
            }
            write(fitted)
            return true
        } catch (error: Throwable) {
            images.remove(staged.id)
            throw error
        }
    }

    fun image(id: String): SavedClip? {
        return synchronized(lock) {
            items().firstOrNull { it.id == id && it.image != null }
        }
    }

    /**
     * Returns null for unknown ids and for text clips.
     */
    fun thumbnail(id: String): ByteArray? = synchronized(lock) {
        items().firstOrNull { it.id == id }?.image?.let { images.thumbnail(it.blobId) }
    }

    /**
     * The original is checked against the stored byte length, then written into a reliable pipe on
     * a worker thread, and the read end is returned. Every path zeroes the byte buffer once it is
     * no longer needed.
     */
    fun openImage(id: String): ParcelFileDescriptor = synchronized(lock) {
        val metadata = image(id)?.image
            ?: throw FileNotFoundException("Image unavailable")
        val bytes = images.readOriginal(metadata.blobId)
            ?: throw FileNotFoundException("Image unavailable")
        if (bytes.size.toLong() != metadata.bytes) {
            bytes.fill(0)
            throw FileNotFoundException("Image unavailable")
        }
        val pipe = ParcelFileDescriptor.createReliablePipe()
        try {
            // The pool has no queue, so a third concurrent open is rejected by execute; the catch
            // below then closes both ends and rethrows.
            imagePipeWorker.execute {
                // A reader that stalls has its pipe closed with an error.
                val limit = imagePipeTimer.schedule(
                    { runCatching { pipe[1].closeWithError("Image read timed out") } },
                    30,
                    TimeUnit.SECONDS,
                )
                try {
                    ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]).use { output ->
                        output.write(bytes)
                    }
                } catch (_: Exception) {
                    runCatching { pipe[1].closeWithError("Image unavailable") }
                } finally {
                    // Cancelling the timer after the write stops a finished transfer from being
                    // closed with a timeout error.
                    limit.cancel(false)
                    bytes.fill(0)
                }
            }
        } catch (error: Throwable) {
            bytes.fill(0)
            pipe.forEach { runCatching { it.close() } }
            throw error
        }
        pipe[0]
    }

    /**
     * Removes stored blobs that no live clip references. It is skipped during a pending clipboard
     * transfer so that imported blobs are not swept.
     */
    fun reconcileImages(staging: Boolean = false) {
        synchronized(lock) {
            if (!transferPending()) {
                images.sweep(items().mapNotNull { it.image?.blobId }.toSet(), staging)
            }
        }
    }

    /**
     * Reads at most a bounded number of bytes, decrypts only when the cipher recognizes its
     * format, and decodes strict UTF-8. Returns the text and whether the stored form was
     * encrypted. For plaintext storage, bytes and raw are the same array, so both fills zero it.
     */
    private fun readStored(): Pair<String, Boolean> {
        val raw = file.openRead().use {
            readBytesBounded(it, MAX_CLIPBOARD_BYTES + 33)
        }
        val encrypted = PrivateContentCipher.isEncrypted(raw)
        val bytes = if (encrypted) PrivateContentCipher.decrypt(raw, keyAlias) else raw
        try {
            val text = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
            // Anything that does not start like a JSON object or array is rejected before parsing.
            require(text.trimStart().startsWith("{") || text.trimStart().startsWith("[")) {
                "Clipboard storage needs recovery"
            }
            return text to encrypted
        } finally {
            bytes.fill(0)
            raw.fill(0)
        }
    }

    /**
     * Accepts either a bare array or a version-2 object and validates each row completely, so any
     * inconsistency throws instead of yielding a partial list. Plaintext storage is rewritten
     * encrypted on the spot, which also notifies observers.
     */
    private fun read(): List<SavedClip> {
        check(
            protectionKey !in protectionPending &&
                !preferences.getBoolean(protectionNeededKey, false),
        ) {
            "Clipboard protection unavailable; retry or clear history"
        }
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) return emptyList()
        val (text, encrypted) = readStored()
        val array = if (text.trimStart().startsWith("[")) JSONArray(text) else {
            val root = JSONObject(text)
            require(root.getInt("version") == 2)
            root.getJSONArray("items")
        }
        // Reject oversized or malformed state.
        require(array.length() <= 50)
        val clips = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            // A malformed field must fail closed instead of becoming an absent
            // image or false sensitive state.
            require(!item.has("image") || item.isNull("image") ||
                item.get("image") is JSONObject)
            val image = item.optJSONObject("image")?.let {
                SavedClipImage(
                    blobId = it.getString("blobId"),
                    mime = it.getString("mime"),
                    width = it.getInt("width"),
                    height = it.getInt("height"),
                    bytes = it.getLong("bytes"),
                    thumbnailBytes = it.getLong("thumbnailBytes"),
                    digest = it.getString("digest"),
                ).also { value ->
                    require(ClipboardImagePolicy.imageId(
                        "/image/${value.blobId}") == value.blobId)
                    require(value.mime in setOf("image/png", "image/jpeg", "image/webp") &&
                        ClipboardImagePolicy.validDimensions(value.width, value.height))
                    require(value.bytes in 1..MAX_IMAGE_BYTES)
                    require(value.thumbnailBytes in 1..MAX_THUMBNAIL_BYTES)
                    require(Regex("[0-9a-f]{64}").matches(value.digest))
                }
            }
            // Requires a real JSON boolean; without this check, optBoolean would coerce the string
            // "true" instead of rejecting it.
            require(!item.has("sensitive") || item.get("sensitive") is Boolean)
            val sensitive = item.optBoolean("sensitive", false)
            val id = item.getString("id")
            val created = item.getLong("created")
            val text = if (!sensitive) {
                require(!item.has("encryptedText"))
                item.getString("text")
            } else {
                // Protected text is read only from the encrypted field.
                require(image == null && !item.getBoolean("pinned") &&
                    item.getString("text").isEmpty())
                val ciphertext = Base64.getDecoder()
                    .decode(item.getString("encryptedText"))
                val plaintext = SensitiveClipboardCipher.decrypt(
                    ciphertext,
                    sensitiveAad(id, created),
                )
                try {
                    val value = Charsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(plaintext)).toString()
                    value
                } finally {
                    plaintext.fill(0)
                }
            }
            SavedClip(id, text,
                created, item.getBoolean("pinned"), image,
                sensitive).also { clip ->
                require(clip.text.length <= 100_000)
                clip.text.requireValidUnicode()
                require(clip.image == null || (clip.id == clip.image.blobId &&
                    clip.text.isEmpty()))
            }
        }
        // Duplicate ids are rejected, because pin, edit and delete select rows by id.
        require(clips.map { it.id }.distinct().size == clips.size)
        // Each referenced blob is checked for encryption on every read.
        clips.mapNotNull { it.image?.blobId }.forEach { images.ensureEncrypted(it) }
        if (!encrypted) writeRaw(array)
        return clips
    }

    /**
     * The policy gets every row's serialized size and pinned flag and returns the indices to keep,
     * or null when it cannot fit them. Rows are newest first, so the loop below drops the oldest
     * unpinned image until image storage is within the limit, and returns null if only pinned
     * images remain over it.
     */
    private fun fit(items: List<SavedClip>, capacity: Int): List<SavedClip>? {
        val retained = ClipboardCapacityPolicy.retained(
            items.map { json(it).toString().toByteArray().size },
            items.map(SavedClip::pinned),
            capacity,
        )?.map(items::get)?.toMutableList() ?: return null
        while (retained.sumOf { it.image?.let { image -> image.bytes + image.thumbnailBytes } ?: 0L } >
            MAX_IMAGE_STORAGE_BYTES) {
            // Only unpinned image data is evicted automatically.
            val index = retained.indexOfLast { !it.pinned && it.image != null }
            if (index < 0) return null
            retained.removeAt(index)
        }
        return retained
    }

    /**
     * Reading first enforces the protection check and gives the old list, so removed clips' images
     * can be found. A false result means the new list was committed but some image cleanup failed.
     */
    private fun write(items: List<SavedClip>, cleanup: Boolean = true): Boolean {
        require(items.size <= 50)
        val previous = read()
        val array = JSONArray()
        items.forEach { array.put(json(it)) }
        writeRaw(array)
        return if (cleanup) cleanupRemoved(previous, items) else true
    }

    /**
     * Wraps, limits, encrypts and writes through AtomicFile. The synced ciphertext is decrypted
     * and compared in constant time with the plaintext before the write is finished. Any failure
     * abandons the write through failWrite, which leaves the previous state in place.
     */
    private fun writeRaw(array: JSONArray) {
        val payload = JSONObject().put("version", 2)
            .put("items", array).toString().toByteArray()
        require(payload.size <= MAX_CLIPBOARD_BYTES) { "Clipboard storage limit reached" }
        val protectedPayload = try {
            PrivateContentCipher.encrypt(payload, keyAlias)
        } catch (error: Throwable) {
            payload.fill(0); throw error
        }
        val stream = file.startWrite()
        try {
            stream.write(protectedPayload); stream.fd.sync()
            // Depending on the platform's AtomicFile, the pending data sits in a .new sibling or
            // already in the base file.
            val committedState =
                File("${file.baseFile.path}.new").takeIf(File::exists) ?: file.baseFile
            beforeEncryptedCommit(committedState)
            val verification = committedState.inputStream().use {
                PrivateContentCipher.decrypt(
                    readBytesBounded(it, MAX_CLIPBOARD_BYTES + 33),
                    keyAlias,
                )
            }
            try {
                check(MessageDigest.isEqual(payload, verification)) {
                    "Clipboard encryption verification failed"
                }
            } finally {
                verification.fill(0)
            }
            file.finishWrite(stream)
        } catch (error: Throwable) {
            try {
                file.failWrite(stream)
            } finally {
                payload.fill(0)
            }
            throw error
        }
        payload.fill(0)
        // Read back the committed ciphertext before notifying observers.
        val committedEncrypted = file.baseFile.inputStream().use {
            readBytesBounded(it, MAX_CLIPBOARD_BYTES + 33)
        }
        check(MessageDigest.isEqual(
            committedEncrypted, protectedPayload)) {
            "Clipboard commit needs retry; original retained"
        }
        // No leftover sibling may remain beside the committed file; read() counts an existing .bak
        // as stored state.
        listOf(".bak", ".new").forEach {
            val sibling = File("${file.baseFile.path}$it")
            check(!sibling.exists() || sibling.delete()) {
                "Clipboard safety cleanup unavailable"
            }
        }
        notifyChanged()
    }

    /**
     * Returns true without doing anything while a clipboard transfer is pending. For each image
     * whose clip disappeared, it revokes read grants on the image's content URI and removes the
     * blob; one failure does not stop the others but makes the result false.
     */
    private fun cleanupRemoved(before: List<SavedClip>, after: List<SavedClip>): Boolean {
        if (transferPending()) return true
        var clean = true
        val retained = after.map { it.id }.toSet()
        before.filter { it.id !in retained }.mapNotNull { it.image }.forEach { image ->
            runCatching {
                appContext.revokeUriPermission(
                    Uri.parse("content://${appContext.packageName}.clipboard.images/image/${image.blobId}"),
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
                images.remove(image.blobId)
            }.onFailure { clean = false }
        }
        return clean
    }
    /**
     * All of this state is shared by every instance in the process, and the single lock serializes
     * every history operation across them.
     */
    companion object {
        /**
         * One hour, that is 60 × 60,000 = 3,600,000 ms, applied to protected clips kept during
         * transferReplace.
         */
        const val TTL = 60 * 60_000L
        private val clearRevision = AtomicLong()
        fun revision(): Long = clearRevision.get()
        private const val clearedAtKey = "cleared-at"
        private const val keyAlias = "clipboard-history"
        private const val MAX_CLIPBOARD_BYTES = 4 * 1024 * 1024
        private const val MAX_IMAGE_STORAGE_BYTES = 57_671_680L
        private const val MAX_IMAGE_BYTES = 8_388_608L
        private const val MAX_THUMBNAIL_BYTES = 524_288L
        private const val sensitiveAadPrefix =
            "speed.clipboard.sensitive.v1"
        private const val protectionNeededKey = "protection-needed"
        private val protectionPending =
            mutableMapOf<String, ProtectionPending>()
        private val observers = mutableMapOf<String, MutableSet<() -> Unit>>()
        private const val retentionKey = "retention"
        private val lock = Any()
        /**
         * Runs no threads while idle and at most two, which exit after 30 idle seconds.
         */
        private val imagePipeWorker = ThreadPoolExecutor(
            0, 2, 30, TimeUnit.SECONDS, SynchronousQueue())
        /**
         * A single thread schedules the 30-second timeouts for image pipes.
         */
        private val imagePipeTimer = Executors.newSingleThreadScheduledExecutor()

        /**
         * unknown records that the persisted flag was already set when the entry was created.
         * Tokens are SHA-256 digests held as List<Byte> so that set membership compares contents,
         * not array identity.
         */
        private data class ProtectionPending(
            val unknown: Boolean,
            var tokens: MutableSet<List<Byte>> = LinkedHashSet(),
        )
    }
}
