package com.braberia.speedkeyboard.notepad

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import android.os.Handler
import android.os.Looper
import com.braberia.speedkeyboard.backup.BackupJournal
import com.braberia.speedkeyboard.core.notepad.NotepadCodec
import com.braberia.speedkeyboard.core.notepad.NotepadDraft
import com.braberia.speedkeyboard.core.notepad.NotepadDrafts
import com.braberia.speedkeyboard.core.notepad.NotepadSnapshot
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Application-owned SQLite notebook with paged summaries and one selected draft at a time. */
class NotepadRepository(context: Context) {
    private val app = context.applicationContext
    /**
     * Every completion callback is posted through this handler, so callers receive results on the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Stays null until load completes; every later call fails through requireNotNull until then.
     */
    private var store: Store? = null

    /**
     * Wraps an open database together with cached copies of the notebook row's active_id and
     * note_count. Callers assign activeId and count themselves after a commit, so the cache only
     * changes once a write has succeeded.
     */
    class Store(
        val db: SQLiteDatabase,
        var activeId: String,
        var count: Long
    ) {
        /**
         * Holds a draft accepted by save but not yet committed. flush clears it only after a
         * commit, so a failed write leaves it set. load then returns it with persisted false, and
         * snapshot and replace refuse to run.
         */
        var pending: NotepadDraft? = null

        /**
         * Reads notes in batches of 64 ordered by sequence, starting just past pivot, and keeps
         * those whose folded body contains the folded query. It stops when limit rows match or
         * when a short batch shows the end of the table. The SQL direction comes only from
         * increasing; relation only has to be "<" or ">".
         */
        fun scan(
            pivot: Long?,
            relation: String,
            increasing: Boolean,
            query: String,
            limit: Int
        ): List<Summary> {
            // With PAGE_SIZE 32, limit may be 1 through 33.
            require(relation in listOf("<", ">") && limit in 1..PAGE_SIZE + 1)
            val rows = ArrayList<Summary>(limit)
            // The same fold is applied to the body below, so matching compares both strings in one
            // form.
            val parsedQuery = NotesContent.fold(query)
            var batchStart = pivot
            while (rows.size < limit) {
                // A null batchStart adds no WHERE clause, so the first batch begins at the end of
                // the table. For example, increasing false with no pivot reads the 64 highest
                // sequences in descending order.
                val where = batchStart?.let { " WHERE sequence ${if (increasing) ">" else "<"} ?" }.orEmpty()
                val arguments = batchStart?.let { arrayOf(it.toString()) }
                var batchSize = 0
                db.rawQuery(
                    "SELECT id, label, sequence, updated, body FROM notes$where ORDER BY sequence ${if (increasing) "ASC" else "DESC"} LIMIT 64",
                    arguments
                ).use { current ->
                    while (current.moveToNext()) {
                        batchSize++
                        val id = current.getString(0)
                        // The cursor advances on every row read, including rows the filter
                        // rejects, so the next batch resumes after the last row seen rather than
                        // the last match.
                        batchStart = current.getLong(2)
                        require(id.matches(ID_PATTERN) && current.getLong(2) > 0L)
                        // The body is decoded only when filtering; an empty query accepts every
                        // row.
                        if (query.isNotEmpty()) {
                            val body = NotesContent.decode(current.getString(4), id, "body")
                            if (!NotesContent.fold(body).contains(parsedQuery)) continue
                        }
                        val label = NotesContent.decode(current.getString(1), id, "label")
                        require(label.length <= 64 && current.getLong(3) >= 0L)
                        rows += Summary(id, label, current.getLong(2), current.getLong(3))
                        // Returning here leaves the rest of the batch unread.
                        if (rows.size == limit) return rows
                    }
                }
                // A batch with fewer than 64 rows means nothing lies further in this direction. A
                // full batch with no matches loops again from batchStart.
                if (batchSize < 64) break
            }
            return rows
        }

        /**
         * Re-reads the active draft from the database rather than using pending, which is why
         * persisted is true.
         */
        fun loaded(): Loaded = Loaded(read(activeId), count, true)

        /**
         * The predicate is spliced into the SQL and must hold exactly one ? placeholder, which is
         * bound to sequence. The result is whether any row satisfies it.
         */
        fun sequenceExists(predicate: String, sequence: Long): Boolean =
            db.rawQuery("SELECT 1 FROM notes WHERE $predicate LIMIT 1", arrayOf(sequence.toString())).use {
                it.moveToFirst()
            }

        /**
         * check fails when no row has this id, so a missing note surfaces as
         * IllegalStateException.
         */
        fun read(id: String): NotepadDraft = db.rawQuery(
            READ_DRAFT,
            arrayOf(id)
        ).use {
            // Columns are read in READ_DRAFT's order: id, body, created, updated, selection_start,
            // selection_end.
            check(it.moveToFirst()); NotepadDraft(
                id = it.getString(0), text = NotesContent.decode(it.getString(1), it.getString(0), "body"),
                created = it.getLong(2), updated = it.getLong(3),
                selectionStart = it.getInt(4), selectionEnd = it.getInt(5)
            ).validated()
        }

        fun insert(draft: NotepadDraft, allowCreateKey: Boolean = false) {
            // values never includes id, so it is added here. A duplicate id breaks the UNIQUE
            // constraint and insertOrThrow throws.
            db.insertOrThrow("notes", null, values(draft, allowCreateKey).apply { put("id", draft.id) })
        }

        /**
         * Exactly one notebook row must change. count must also be positive to satisfy the table's
         * note_count CHECK.
         */
        fun setMetadata(id: String, count: Long) {
            val updated = ContentValues().apply {
                put("active_id", id); put("note_count", count)
            }
            check(db.update("notebook", updated, "singleton = 1", null) == 1)
        }

        fun flush() {
            val draft = pending ?: return
            transaction {
                // The update keys on id and must touch exactly one row, so a pending draft whose
                // note no longer exists fails the flush.
                check(db.update("notes", values(draft), "id = ?", arrayOf(draft.id)) == 1)
            }
            // This is reached only after the transaction commits; any exception above leaves the
            // draft pending.
            pending = null
        }

        /**
         * Reloads both cached fields from the notebook row. A malformed id, a count of zero or
         * less, or a second row is rejected before either field changes.
         */
        fun refreshMetadata() {
            db.rawQuery("SELECT active_id, note_count FROM notebook WHERE singleton = 1", null).use { cursor ->
                check(cursor.moveToFirst())
                val id = cursor.getString(0)
                val size = cursor.getLong(1)
                check(id.matches(ID_PATTERN) && size > 0L && !cursor.moveToNext())
                activeId = id
                count = size
            }
        }

        fun <T> transaction(action: () -> T): T {
            // Reading the active draft first is a precondition for every transaction: if the row
            // for activeId is missing or fails validation, nothing begins.
            read(activeId)
            db.beginTransaction()
            // setTransactionSuccessful runs only if action returns normally; otherwise
            // endTransaction rolls back and the exception propagates.
            return try { action().also { db.setTransactionSuccessful() } } finally { db.endTransaction() }
        }
    }

    /**
     * Works on the database in the given directory through the same stores map as the repository,
     * so an already open Store is reused rather than opened twice.
     */
    class TransferSession(private val directory: File) {
        private val path = File(directory, DATABASE_NAME)
        private val legacy = File(directory, LEGACY_NAME)

        /**
         * allowInitialize false makes open fail on a version-0 file. When no database file exists,
         * this returns null without creating one.
         */
        private fun existing(): Store? = stores[path.absolutePath]
            ?: if (path.exists()) open(path, legacy, allowInitialize = false).also { stores[path.absolutePath] = it } else null

        /**
         * Creates the database when needed, seeding it from the same snapshot that untouched would
         * report.
         */
        private fun writable(): Store = existing() ?: open(
            path,
            legacy,
            initialSnapshot = untouched()
        ).also { stores[path.absolutePath] = it }

        private fun untouched(): NotepadSnapshot =
            readLegacy(legacy) ?: NotepadDrafts.empty(0L, "new-notebook")

        /**
         * When no database exists yet, the count comes from the legacy file, read afresh on every
         * access.
         */
        val count: Long
            get() = existing()?.count ?: untouched().drafts.size.toLong()

        fun snapshot(): NotepadSnapshot {
            val current = existing() ?: return untouched()
            // A pending draft exists only in memory, so exporting now would leave out unsaved
            // text.
            check(current.pending == null) { "Save the open note successfully before transferring notes" }
            require(current.count <= 10_000L) { "This notebook exceeds the bounded transfer limit" }
            // Reading inside a transaction keeps the rows consistent with the cached activeId and
            // count used below.
            return current.transaction {
                var bytes = 0L
                val drafts = ArrayList<NotepadDraft>()
                current.db.rawQuery(
                    "SELECT id, body, created, updated, selection_start, selection_end FROM notes ORDER BY sequence",
                    null
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        val draft = NotepadDraft(
                            id = cursor.getString(0),
                            text = NotesContent.decode(cursor.getString(1), cursor.getString(0), "body"),
                            created = cursor.getLong(2),
                            updated = cursor.getLong(3),
                            selectionStart = cursor.getInt(4),
                            selectionEnd = cursor.getInt(5)
                        ).validated()
                        // Each note is charged its UTF-8 byte length plus 512. A 100-byte note
                        // costs 612, and 10,000 empty notes cost 5,120,000, under the 8,388,608
                        // cap.
                        bytes += draft.text.toByteArray(Charsets.UTF_8).size + 512L
                        require(bytes <= 8_388_608L) { "This notebook exceeds the bounded transfer limit" }
                        drafts += draft
                    }
                }
                // The rows read must match the cached count, or the export fails.
                check(drafts.size.toLong() == current.count)
                NotepadSnapshot(current.activeId, drafts).validated()
            }
        }

        /**
         * Deletes every note and inserts the snapshot's drafts in one transaction, so a failure
         * part way leaves the old notes in place.
         */
        fun replace(snapshot: NotepadSnapshot) {
            val current = writable()
            check(current.pending == null) { "An unsaved note must be recovered first" }
            snapshot.validated()
            try {
                current.transaction {
                    current.db.delete("notes", null, null)
                    snapshot.drafts.forEach { current.insert(it) }
                    current.setMetadata(snapshot.activeId, snapshot.drafts.size.toLong())
                }
            } finally {
                // The finally block reloads the cached fields whether the transaction committed or
                // rolled back, so they match the notebook row either way.
                current.db.rawQuery("SELECT active_id, note_count FROM notebook WHERE singleton = 1", null).use { cursor ->
                    check(cursor.moveToFirst())
                    current.activeId = cursor.getString(0)
                    current.count = cursor.getLong(1)
                }
            }
        }
    }

    /**
     * sequence is the row's autoincrement key. It gives insertion order and serves as the paging
     * cursor.
     */
    data class Summary(
        val id: String,
        val label: String,
        val sequence: Long,
        val updated: Long
    )
    /**
     * hasNewer and hasOlder report whether another matching note exists beyond the first and last
     * visible rows.
     */
    data class Page(val rows: List<Summary>, val hasNewer: Boolean, val hasOlder: Boolean)
    /**
     * persisted is false only when draft is the unsaved pending copy returned by load.
     */
    data class Loaded(
        val draft: NotepadDraft,
        val count: Long,
        val persisted: Boolean
    )

    fun load(done: (Result<Loaded>) -> Unit) = dispatch(done) {
        val path = File(app.filesDir, DATABASE_NAME)
        /**
         * The cached store is reused when present. Otherwise open creates or migrates the database
         * and its Store is cached under its absolute path.
         */
        val current = stores[path.absolutePath] ?: open(path, File(app.filesDir, LEGACY_NAME))
            .also { stores[path.absolutePath] = it }
        store = current
        /**
         * After a failed save, the unsaved in-memory draft is returned in place of the disk copy,
         * so edits are not lost.
         */
        current.pending?.let { draft ->
            Loaded(
                draft = draft,
                count = current.count,
                persisted = false
            )
        } ?: current.loaded()
    }

    fun save(draft: NotepadDraft, done: (Boolean) -> Unit) {
        worker.execute {
            // The draft must validate, belong to the active note and match any draft already
            // pending. It becomes pending before flush, so if the write fails it stays queued for
            // the next flush, and ok is false whenever any step throws.
            val ok = runCatching { draft.validated(); val active = requireNotNull(store); check(draft.id == active.activeId); active.pending?.let { check(it.id == draft.id) }; active.pending = draft; active.flush() }.isSuccess
            main.post { done(ok) }
        }
    }

    fun page(before: Long? = null, after: Long? = null, query: String = "", ascending: Boolean = false, done: (Result<Page>) -> Unit) = dispatch(done) {
        // before and after are sequence cursors; at most one may be given.
        require(before == null || after == null); val current = requireNotNull(store)
        require(query.length <= 128)
        // Whether a matching note lies beyond the given sequence in the requested direction.
        fun exists(sequence: Long?, later: Boolean): Boolean {
            if (sequence == null) return false
            // greater means looking toward higher sequences. With ascending false (newest first),
            // hasOlder passes later true, which gives greater false and a search for smaller
            // sequences.
            val greater = later == ascending
            return current.scan(sequence, if (greater) ">" else "<", greater, query, 1).isNotEmpty()
        }
        // Default paging (no cursors, ascending false) gives increasing false, a descending scan
        // from the top. With after set and ascending false, increasing is true, so the scan runs
        // upward from the cursor and is reversed below.
        val rows = current.scan(
            pivot = before ?: after,
            relation = if ((before != null) == ascending) ">" else "<",
            increasing = (after != null) xor ascending,
            query = query,
            limit = PAGE_SIZE + 1
        )
        // Pages read from an after cursor come back in the opposite order, so they are reversed to
        // match the display order.
        val visible = rows.take(PAGE_SIZE).let { if (after != null) it.asReversed() else it }
        Page(
            rows = visible,
            hasNewer = exists(visible.firstOrNull()?.sequence, false),
            hasOlder = exists(visible.lastOrNull()?.sequence, true)
        )
    }

    fun select(id: String, done: (Result<Loaded>) -> Unit) = dispatch(done) {
        // Pending edits to the current note are flushed before switching, and a failed flush stops
        // the switch.
        val current = requireNotNull(store); current.flush()
        val selected = current.transaction {
            // read fails for an unknown id, rolling back before the metadata changes.
            current.read(id).also { current.setMetadata(id, current.count) }
        }
        current.activeId = selected.id
        Loaded(selected, current.count, true)
    }

    fun create(done: (Result<Loaded>) -> Unit) = dispatch(done) {
        // addExact throws on Long overflow rather than wrapping the note count.
        val current = requireNotNull(store); current.flush(); val draft = emptyDraft(); val count = Math.addExact(current.count, 1L)
        // The insert and the new active id commit together. The cached fields are updated on the
        // next line, only after the commit.
        current.transaction { current.insert(draft); current.setMetadata(draft.id, count) }
        current.activeId = draft.id; current.count = count; Loaded(draft, count, true)
    }

    /** Persists gated captured text atomically as a new selected note. */
    fun capture(text: String, canRetain: () -> Boolean, done: (Result<Loaded>) -> Unit) = dispatch(done) {
        // canRetain is checked before any work, then twice inside the transaction. A false result
        // at any check throws, and a check inside the transaction rolls it back.
        check(canRetain())
        require(text.isNotEmpty())
        // The caret goes to the end of the text: for "abc" the selection is 3..3.
        val draft = emptyDraft().copy(
            text = text,
            selectionStart = text.length,
            selectionEnd = text.length
        ).validated()
        val current = requireNotNull(store); current.flush()
        val count = Math.addExact(current.count, 1L)
        current.transaction {
            check(canRetain())
            current.insert(draft)
            current.setMetadata(draft.id, count)
            check(canRetain())
        }
        current.activeId = draft.id; current.count = count
        Loaded(draft, count, true)
    }

    /** Saves captured text as a new note under the given id unless that note is already saved with the same text. */
    fun appendCapture(id: String, text: String, canRetain: () -> Boolean, done: (Result<Unit>) -> Unit) = dispatch(done) {
        check(canRetain())
        require(text.isNotBlank())
        val draft = emptyDraft().copy(
            id = id,
            text = text,
            selectionStart = text.length,
            selectionEnd = text.length
        ).validated()
        val current = requireNotNull(store)
        // The cached metadata is reloaded before anything is decided, so count and activeId
        // reflect the database row.
        current.refreshMetadata()
        current.flush()
        // An id already in the table is accepted only when its stored body equals text. A repeat
        // call with the same id and text therefore adds nothing, while different text fails.
        val committed = current.db.rawQuery("SELECT body FROM notes WHERE id = ? LIMIT 1", arrayOf(id)).use { cursor ->
            if (cursor.moveToFirst()) {
                check(NotesContent.decode(cursor.getString(0), id, "body") == text) { "The saved note has changed" }
                true
            } else false
        }
        if (!committed) {
            val count = Math.addExact(current.count, 1L)
            try {
                current.transaction {
                    check(canRetain())
                    current.insert(draft)
                    // The active note is left unchanged; only the count grows by one.
                    current.setMetadata(current.activeId, count)
                    check(canRetain())
                }
            } finally {
                // Reload cached metadata whether or not the transaction committed.
                current.refreshMetadata()
            }
        }
        Unit
    }

    fun delete(id: String, done: (Result<Loaded>) -> Unit) = dispatch(done) {
        // Only the active note can be deleted, and pending edits are flushed first.
        val current = requireNotNull(store); current.flush(); check(id == current.activeId)
        // BackupJournal.forget runs before the transaction, so it takes effect even if the
        // deletion later fails. Deleting the only note keeps the count at 1, because an empty
        // replacement is inserted below and note_count must stay positive.
        BackupJournal.forget(app, setOf("NOTES")); val count = if (current.count == 1L) 1L else current.count - 1
        val selected = current.transaction {
            val sequence = current.db.rawQuery("SELECT sequence FROM notes WHERE id = ?", arrayOf(id)).use {
                check(it.moveToFirst()); it.getLong(0)
            }
            check(current.db.delete("notes", "id = ?", arrayOf(id)) == 1)
            // The replacement is the nearest note with a lower sequence, otherwise the nearest
            // higher one. With sequences 3, 5 and 9, deleting 5 selects 3 and deleting 3 selects
            // 5.
            val replacement = if (current.count == 1L) emptyDraft().also { current.insert(it) } else {
                val previous = current.db.rawQuery("SELECT id FROM notes WHERE sequence < ? ORDER BY sequence DESC LIMIT 1", arrayOf(sequence.toString())).use {
                    if (it.moveToFirst()) it.getString(0) else null
                } ?: current.db.rawQuery("SELECT id FROM notes WHERE sequence > ? ORDER BY sequence ASC LIMIT 1", arrayOf(sequence.toString())).use {
                    check(it.moveToFirst()); it.getString(0) }
                current.read(previous)
            }
            current.setMetadata(replacement.id, count); replacement
        }
        current.activeId = selected.id; current.count = count; Loaded(selected, count, true)
    }

    /**
     * runCatching wraps any Throwable from action into the Result, which is then posted to the
     * main thread.
     */
    private fun <T> dispatch(done: (Result<T>) -> Unit, action: () -> T) = worker.execute { val result = runCatching(action); main.post { done(result) } }

    companion object {
        const val DATABASE_NAME = "speed-notepad-v2.db"
        const val LEGACY_NAME = "speed-notepad-v1.bin"
        const val PAGE_SIZE = 32
        /**
         * AUTOINCREMENT keeps sequence values increasing in insertion order, which scan and delete
         * rely on for ordering.
         */
        const val CREATE_NOTES = "CREATE TABLE notes (sequence INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT NOT NULL UNIQUE, body TEXT NOT NULL, label TEXT NOT NULL, created INTEGER NOT NULL CHECK(created >= 0), updated INTEGER NOT NULL CHECK(updated >= 0), selection_start INTEGER NOT NULL CHECK(selection_start >= 0), selection_end INTEGER NOT NULL CHECK(selection_end >= 0))"
        const val CREATE_SUMMARIES = "CREATE INDEX note_summaries ON notes (sequence, id, label)"
        /**
         * The CHECK on singleton allows at most one notebook row, and note_count must be positive.
         */
        const val CREATE_NOTEBOOK = "CREATE TABLE notebook (singleton INTEGER PRIMARY KEY CHECK(singleton = 1), format INTEGER NOT NULL, active_id TEXT NOT NULL, note_count INTEGER NOT NULL CHECK(note_count > 0))"
        /**
         * Allows 1 to 64 letters, digits or hyphens; the 36-character UUID strings made by
         * emptyDraft fit.
         */
        private val ID_PATTERN = Regex("[A-Za-z0-9-]{1,64}")
        /**
         * Keyed by absolute database path and touched only from worker tasks.
         */
        private val stores = LinkedHashMap<String, Store>()
        private val worker: ExecutorService = Executors.newSingleThreadExecutor { task ->
            Thread(task, "speed-notepad-io").apply { isDaemon = true }
        }

        internal fun migrateExisting(context: Context) {
            // The caller blocks until the worker finishes. Calling this from the worker thread
            // itself would wait on its own queue forever, hence the thread-name check.
            check(Looper.myLooper() != Looper.getMainLooper()) { "Migration must run on a background worker" }
            check(Thread.currentThread().name != "speed-notepad-io")
            try {
                worker.submit(Callable<Unit> {
                    val directory = context.applicationContext.filesDir
                    val path = File(directory, DATABASE_NAME)
                    val legacy = File(directory, LEGACY_NAME)
                    // A database is opened only when a database file, legacy file or legacy .bak
                    // exists and no store is cached for that path yet.
                    if (
                        (
                            path.exists() ||
                                legacy.exists() ||
                                File("${legacy.path}.bak").exists()
                        ) &&
                        stores[path.absolutePath] == null
                    ) {
                        stores[path.absolutePath] = open(path, legacy)
                    }
                }).get()
            } catch (e: ExecutionException) {
                // The ExecutionException is unwrapped so the caller sees the exception the task
                // threw.
                throw e.cause ?: e
            }
        }

        /**
         * Runs action on the worker and blocks the caller until it completes, under the same
         * thread rules as migrateExisting.
         */
        internal fun <T> withTransfer(context: Context, action: TransferSession.() -> T): T {
            check(Looper.myLooper() != Looper.getMainLooper()) { "Transfer must run on a background worker" }
            check(Thread.currentThread().name != "speed-notepad-io")
            return try {
                worker.submit(Callable {
                    val directory = context.applicationContext.filesDir
                    TransferSession(directory).action()
                }).get()
            } catch (e: ExecutionException) {
                throw e.cause ?: e
            }
        }

        private fun emptyDraft(): NotepadDraft {
            val now = System.currentTimeMillis(); val id = UUID.randomUUID().toString()
            // Fields not passed take NotepadDraft's defaults; created and updated share one
            // timestamp.
            return NotepadDraft(id, "", now, now)
        }

        /**
         * The draft is validated first. id is left out, so an update by id cannot change it.
         */
        private fun values(draft: NotepadDraft, allowCreateKey: Boolean = false): ContentValues = ContentValues().apply {
            draft.validated()
            put("body", NotesContent.encode(draft.text, draft.id, "body", allowCreateKey))
            put("label", NotesContent.encode(draft.label, draft.id, "label", allowCreateKey))
            put("created", draft.created); put("updated", draft.updated)
            put("selection_start", draft.selectionStart); put("selection_end", draft.selectionEnd)
        }

        private fun open(
            path: File,
            legacy: File,
            allowInitialize: Boolean = true,
            initialSnapshot: NotepadSnapshot? = null
        ): Store {
            // Corruption reported while opening throws instead of running the default corruption
            // handling.
            val handler = DatabaseErrorHandler {
                throw SQLiteDatabaseCorruptException("Notepad database needs recovery; original files retained")
            }
            val db = SQLiteDatabase.openDatabase(
                path.absolutePath,
                null,
                SQLiteDatabase.OPEN_READWRITE or
                    SQLiteDatabase.CREATE_IF_NECESSARY or
                    SQLiteDatabase.NO_LOCALIZED_COLLATORS,
                handler
            )
            try {
                // Require full sync, rollback journaling and secure deletion.
                db.execSQL("PRAGMA synchronous = FULL")
                // journal_mode returns the mode actually in effect, so the check confirms the
                // switch took place.
                db.rawQuery("PRAGMA journal_mode = DELETE", null).use {
                    check(it.moveToFirst() && "delete".equals(it.getString(0), ignoreCase = true))
                }
                db.rawQuery("PRAGMA secure_delete = ON", null).use {
                    check(it.moveToFirst() && it.getInt(0) == 1)
                }
                // Version 0 is initialized and version 1 is migrated, and both end at 2. Version 2
                // continues below to 3. Version 3 needs nothing, and any other version is
                // rejected.
                when (db.version) {
                    0 -> {
                        check(allowInitialize) { "Notebook migration must finish before preview" }
                        initialize(db, legacy, initialSnapshot)
                    }
                    1 -> migratePlaintext(db)
                    2, 3 -> Unit
                    else -> error("Unsupported notepad database")
                }
                if (db.version == 2) {
                    verifyEncrypted(db)
                    db.execSQL("VACUUM")
                    // The legacy file and its .bak and .new siblings are removed. A failed delete
                    // throws before the version becomes 3, so the next open retries this step.
                    listOf("", ".bak", ".new").forEach {
                        File("${legacy.path}$it").run {
                            check(!exists() || delete()) { "Encrypted notes saved; old note cleanup needs retry" }
                        }
                    }
                    db.version = 3
                }
                val (id, count) = db.rawQuery(
                    "SELECT format, active_id, note_count FROM notebook WHERE singleton = 1",
                    null
                ).use {
                    // format must be 1, the only value initialize writes.
                    check(it.moveToFirst() && it.getInt(0) == 1)
                    val id = it.getString(1)
                    val count = it.getLong(2)
                    check(id.matches(ID_PATTERN) && count > 0L && !it.moveToNext())
                    id to count
                }
                // Reading the active draft makes open fail when active_id names no valid note; the
                // catch then closes the database.
                return Store(db, id, count).also { it.read(it.activeId) }
            } catch (error: Throwable) {
                db.close(); throw error
            }
        }

        private fun initialize(
            db: SQLiteDatabase,
            legacy: File,
            initialSnapshot: NotepadSnapshot? = null
        ) {
            // Initialization refuses to run if any user table already exists.
            db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' LIMIT 1", null).use {
                check(!it.moveToFirst())
            }
            // The source is the given snapshot first, then the legacy file, then an empty
            // notebook.
            val source = initialSnapshot ?: readLegacy(legacy) ?: NotepadDrafts.empty()
            db.beginTransaction()
            try {
                db.execSQL(CREATE_NOTES)
                db.execSQL(CREATE_SUMMARIES)
                db.execSQL(CREATE_NOTEBOOK)
                // This Store exists only to reuse insert inside this transaction.
                val store = Store(db, source.activeId, source.drafts.size.toLong())
                source.drafts.forEach { store.insert(it, allowCreateKey = true) }
                val notebook = ContentValues().apply {
                    put("singleton", 1)
                    put("format", 1)
                    put("active_id", source.activeId)
                    put("note_count", source.drafts.size.toLong())
                }
                db.insertOrThrow("notebook", null, notebook)
                // Setting the version inside the transaction means a rollback leaves the file at
                // version 0, so the next open initializes again.
                db.version = 2
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }

        /**
         * Decodes and validates every row, checks that each stored label equals the label derived
         * from its body, and counts the rows. The count must equal note_count, and the active id
         * must name an existing row.
         */
        private fun verifyEncrypted(db: SQLiteDatabase) {
            var count = 0L
            db.rawQuery(
                "SELECT id, body, label, created, updated, selection_start, selection_end FROM notes",
                null
            ).use {
                while (it.moveToNext()) {
                    val id = it.getString(0)
                    val draft = NotepadDraft(
                        id = id,
                        text = NotesContent.decode(it.getString(1), id, "body"),
                        created = it.getLong(3),
                        updated = it.getLong(4),
                        selectionStart = it.getInt(5),
                        selectionEnd = it.getInt(6)
                    ).validated()
                    check(NotesContent.decode(it.getString(2), id, "label") == draft.label)
                    count = Math.addExact(count, 1L)
                }
            }
            db.rawQuery("SELECT format, active_id, note_count FROM notebook WHERE singleton = 1", null).use {
                check(it.moveToFirst() && it.getInt(0) == 1 && it.getLong(2) == count && count > 0L)
                val activeId = it.getString(1)
                check(activeId.matches(ID_PATTERN) && !it.moveToNext())
                db.rawQuery("SELECT 1 FROM notes WHERE id = ?", arrayOf(activeId)).use { active ->
                    check(active.moveToFirst())
                }
            }
        }

        /**
         * Rewrites rows in batches of 64 ordered by sequence, reading the body column as plain
         * text and storing it again through values. Everything runs in one transaction that
         * commits only after verifyEncrypted passes.
         */
        private fun migratePlaintext(db: SQLiteDatabase) {
            db.beginTransaction()
            try {
                var last = 0L
                while (true) {
                    val batch = ArrayList<Pair<Long, NotepadDraft>>(64)
                    db.rawQuery(
                        "SELECT sequence, id, body, created, updated, selection_start, selection_end FROM notes WHERE sequence > ? ORDER BY sequence LIMIT 64",
                        arrayOf(last.toString())
                    ).use { cursor ->
                        while (cursor.moveToNext()) {
                            batch += cursor.getLong(0) to NotepadDraft(
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getLong(3),
                                cursor.getLong(4),
                                cursor.getInt(5),
                                cursor.getInt(6)
                            ).validated()
                        }
                    }
                    if (batch.isEmpty()) break
                    batch.forEach { (sequence, draft) ->
                        val updated = db.update(
                            "notes",
                            values(draft, allowCreateKey = true),
                            "sequence = ?",
                            arrayOf(sequence.toString())
                        )
                        // last advances to the rewritten row, so the next batch starts after it.
                        check(updated == 1); last = sequence
                    }
                }
                verifyEncrypted(db)
                db.version = 2
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }

        private fun readLegacy(base: File): NotepadSnapshot? {
            val backup = File("${base.path}.bak")
            val source = when {
                // The .bak file is preferred over the base file whenever it exists.
                backup.exists() -> backup
                base.exists() -> base
                else -> return null
            }
            return source.inputStream().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Input over 2,097,152 bytes fails with IllegalArgumentException before it is
                    // decoded.
                    require(output.size() + read <= 2_097_152)
                    output.write(buffer, 0, read)
                }
                NotepadCodec.decode(output.toByteArray())
            }
        }

        const val READ_DRAFT = "SELECT id, body, created, updated, selection_start, selection_end FROM notes WHERE id = ? LIMIT 1"
        const val PAGE_NEWEST = "SELECT id, label, sequence, updated FROM notes ORDER BY sequence DESC LIMIT ${PAGE_SIZE + 1}"
        const val PAGE_BEFORE = "SELECT id, label, sequence, updated FROM notes WHERE sequence < ? ORDER BY sequence DESC LIMIT ${PAGE_SIZE + 1}"
        const val PAGE_AFTER = "SELECT id, label, sequence, updated FROM notes WHERE sequence > ? ORDER BY sequence ASC LIMIT ${PAGE_SIZE + 1}"
    }
}
