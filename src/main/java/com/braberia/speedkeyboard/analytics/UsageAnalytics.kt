/*
 * Keeps consent-gated usage statistics for the keyboard: launches and events are deduplicated
 * under a lock, applied to an AnalyticsEngine on a single worker thread, and saved as bounded JSON
 * through an AtomicFile in no-backup storage. One lock guards the engine, delivery retry state,
 * privacy flags and an epoch counter. Privacy-related changes bump the epoch, so work queued
 * earlier is dropped when it reaches the worker. Consent counts only while the saved state and a
 * separate marker file agree, and revoking tries both so either one alone turns it off. If saved
 * state cannot be parsed, persist refuses to overwrite it until retryStateRecovery succeeds.
 */
package com.braberia.speedkeyboard.analytics

import android.content.Context
import android.util.AtomicFile
import com.braberia.speedkeyboard.core.analytics.AnalyticsBatchDispatcher
import com.braberia.speedkeyboard.core.analytics.AnalyticsChannel
import com.braberia.speedkeyboard.core.analytics.AnalyticsDeliveryState
import com.braberia.speedkeyboard.core.analytics.AnalyticsEngine
import com.braberia.speedkeyboard.core.analytics.AnalyticsRetry
import com.braberia.speedkeyboard.core.analytics.AnalyticsState
import com.braberia.speedkeyboard.core.analytics.DailyUsage
import com.braberia.speedkeyboard.core.analytics.DeletionOutboxStatus
import com.braberia.speedkeyboard.core.analytics.HttpsAnalyticsTransport
import com.braberia.speedkeyboard.core.analytics.PendingDeletion
import com.braberia.speedkeyboard.core.analytics.UsageEvent
import com.braberia.speedkeyboard.core.analytics.validAnalyticsVersion
import com.braberia.speedkeyboard.settings.SettingsStore
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Private constructor; the process-wide instance comes from get.
 */
class UsageAnalytics private constructor(context: Context) {
    private val app = context.applicationContext
    private val lock = Any()
    private val file = AtomicFile(File(app.noBackupFilesDir, "usage-v1.json"))
    /**
     * Consent marker: consent holds only while this file contains exactly usage-v1; absence or any
     * other content means no consent.
     */
    private val consentFile = File(app.noBackupFilesDir, "usage-v1-consent")
    /**
     * One thread with a 64-slot queue; DiscardPolicy silently drops tasks once the queue is full,
     * so queued events and pumps can be lost in bursts.
     */
    private val worker = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(64),
        ThreadFactory { Thread(it, "usage-flags").apply { isDaemon = true } },
        ThreadPoolExecutor.DiscardPolicy()
    )
    /**
     * Dedup keys of work already handed to the worker, in insertion order; cleared on privacy
     * changes so the same events can be accepted again.
     */
    private val ingress = linkedSetOf<String>()
    /**
     * Volatile because hasStateRecoveryFailure and retryDeletions read it without the lock.
     */
    @Volatile private var stateRecoveryFailed = false
    /**
     * Retry bookkeeping per delivery key; persist prunes it to keys that still match a saved day
     * or pending deletion.
     */
    private var delivery = AnalyticsDeliveryState()
    /**
     * Called with the staged file just before its contents are verified; does nothing by default.
     */
    private var beforeStateCommit: (File) -> Unit = {}
    private var editorBlocked = false
    /**
     * Raised at the start of every private-mode change and lowered only by a matching completion
     * that confirms private mode is off on disk.
     */
    private var privateSessionBlocked = false
    private var requestedPrivateMode = false
    /**
     * Lets privateModeChangeCompleted ignore completions of older changes.
     */
    private var privateChangeRevision = 0L
    /**
     * Captured when work is queued; a mismatch on the worker means privacy changed meanwhile, so
     * the work is dropped.
     */
    private var privacyEpoch = 0L
    private val retryTimer = Executors.newSingleThreadScheduledExecutor(ThreadFactory {
        Thread(it, "usage-retry").apply { isDaemon = true }
    })
    private var retryJob: ScheduledFuture<*>? = null
    private fun pump() = Unit
    private fun retryable(retryState: Map<String, AnalyticsRetry>, key: String) =
        retryState[key].let { it == null || (!it.terminal && it.attempts < 3) }
    /**
     * Falls back to 0.0.0 when package info cannot be read or the name fails
     * validAnalyticsVersion.
     */
    private val version = runCatching {
        app.packageManager.getPackageInfo(app.packageName, 0).versionName
    }.getOrNull()?.takeIf(::validAnalyticsVersion) ?: "0.0.0"

    private fun pumpOnWorker() = worker.execute { pump() }

    /**
     * Settings-observer callback: any settings change discards queued keys, invalidates queued
     * work and cancels in-flight posts.
     */
    fun invalidatePending() {
        synchronized(lock) {
            privacyEpoch++
            ingress.clear()
            transport.cancelPosts()
        }
    }
    /**
     * Properties initialise in declaration order, so readState runs here and may set
     * stateRecoveryFailed and delivery before the dispatcher below receives delivery.
     */
    private var engine = AnalyticsEngine(
        initialState = readState(),
        appVersion = version,
        channel = if (app.packageName.endsWith(".preview")) AnalyticsChannel.PREVIEW else AnalyticsChannel.MAIN
    )
    /**
     * The callbacks let the transport check at send time that an upload still matches the current
     * installation id with privacy allowing it, and that a deletion is still pending.
     */
    private val transport = HttpsAnalyticsTransport(
        null,
        false,
        { privacyAllows() && synchronized(lock) { engine.token()?.installationId == it } },
        { id ->
            synchronized(lock) { !stateRecoveryFailed && engine.snapshot().pendingDeletions.any { it.installationId == id } }
        }
    )
    private var dispatcher = AnalyticsBatchDispatcher(
        engine,
        transport,
        System::currentTimeMillis,
        ::privacyAllows,
        ::persistDelivery,
        delivery,
        false
    )
    private val settingsObserver: AutoCloseable =
        SettingsStore(app).observeChanges { invalidatePending() }

    /**
     * Rewrites the state once at construction; failures, including the recovery-failed check, are
     * ignored.
     */
    init {
        runCatching { persist() }
    }

    fun isEnabled() = synchronized(lock) { engine.snapshot().consent }
    fun hasStateRecoveryFailure() = stateRecoveryFailed

    /**
     * Rereads the file and, only if that parse succeeds, rebuilds engine and dispatcher around it,
     * bumps the epoch and persists; a persist failure restores the failed state and cancels posts.
     */
    fun retryStateRecovery(): Boolean = synchronized(lock) {
        if (!stateRecoveryFailed) return@synchronized true
        val recovered = readState()
        // readState reports failure through the flag rather than by throwing, so the flag is
        // checked after the call.
        if (stateRecoveryFailed) return@synchronized false
        engine = AnalyticsEngine(
            initialState = recovered,
            appVersion = version,
            channel = if (app.packageName.endsWith(".preview")) AnalyticsChannel.PREVIEW else AnalyticsChannel.MAIN
        )
        dispatcher = AnalyticsBatchDispatcher(
            engine,
            transport,
            System::currentTimeMillis,
            ::privacyAllows,
            ::persistDelivery,
            delivery,
            false
        )
        privacyEpoch++
        ingress.clear()
        runCatching { persist() }.onFailure {
            stateRecoveryFailed = true
            transport.cancelPosts()
        }.isSuccess
    }

    fun canEnable() = synchronized(lock) { !stateRecoveryFailed && engine.canOptIn() }
    /**
     * A deletion is terminal after 3 attempts or when its delete: retry entry is terminal.
     * Example: 4 pending, one at 3 attempts, gives DeletionOutboxStatus(3, 1).
     */
    fun deletionStatus(): DeletionOutboxStatus = synchronized(lock) {
        val pending = engine.snapshot().pendingDeletions
        val terminal = pending.count { it.attempts >= 3 || delivery.retries["delete:${it.installationId}"]?.terminal == true }
        DeletionOutboxStatus(pending.size - terminal, terminal)
    }
    /**
     * Runs outside the lock; when the dispatcher could not persist, its delivery snapshot is still
     * copied back so later persists carry it.
     */
    fun retryDeletions(): Boolean {
        if (stateRecoveryFailed) return false
        val persisted = dispatcher.retryDeletions()
        if (persisted) pumpOnWorker() else synchronized(lock) { delivery = dispatcher.snapshot() }
        return persisted
    }
    // Deletes the consent marker, overwriting it when deletion fails; true once it no longer grants consent.
    private fun revokeConsentLatch() = runCatching {
        if (consentFile.exists() && !consentFile.delete()) FileOutputStream(consentFile).use {
            it.write("off".toByteArray()); it.fd.sync()
        }
        // Judged by reading back: an overwritten marker no longer equals usage-v1, so consent is
        // off even though the file remains.
        !consentFile.exists() || consentFile.readText() != "usage-v1"
    }.getOrDefault(false)
    /**
     * Callers hold lock. Consent is off if either the marker or the state write took, so it throws
     * only when both failed; the result says whether the state file was rewritten.
     */
    private fun revokeDurably(): Boolean {
        transport.cancelPosts()
        engine.optOut()
        ingress.clear()
        val cleared = revokeConsentLatch()
        val persisted = runCatching { persist(); true }.getOrDefault(false)
        check(cleared || persisted) { "Could not durably revoke usage consent; please retry" }
        return persisted
    }

    /**
     * After a recovery failure, enabling is refused and disabling touches only the marker, because
     * persist would refuse to overwrite the unreadable state.
     */
    fun setEnabled(enabled: Boolean) {
        synchronized(lock) {
            if (stateRecoveryFailed) {
                if (enabled) throw IllegalStateException("Usage statistics state could not be recovered; retry reading the saved state")
                check(revokeConsentLatch()) { "Could not revoke usage consent; please retry" }
                return
            }
            if (!enabled) {
                revokeDurably()
                pumpOnWorker()
                return
            }
            // isEnabled re-takes the same reentrant lock. State is written before the marker; if
            // either write throws, consent is revoked again as far as possible and the error
            // rethrown.
            if (!isEnabled()) {
                engine.optIn()
                try {
                    persist()
                    consentFile.writeText("usage-v1")
                } catch (e: Exception) {
                    runCatching { revokeDurably() }
                    throw e
                }
            }
        }
    }

    fun appLaunched(allowed: Boolean = true) {
        // Persists and pumps on the worker, then records the launch through the same dedup path as
        // events.
        worker.execute { synchronized(lock) { runCatching { persist() } }; pump() }
        enqueue(null, allowed, true)
    }
    fun record(event: UsageEvent, allowed: Boolean) = enqueue(event, allowed, false)

    /**
     * Privacy is checked here and again on the worker, since it may change while the task waits in
     * the queue.
     */
    private fun enqueue(event: UsageEvent?, allowed: Boolean, launch: Boolean) {
        if (!allowed) return
        synchronized(lock) {
            if (stateRecoveryFailed || editorBlocked || privateSessionBlocked) return
            val epoch = privacyEpoch; val token = engine.token() ?: return
            val day = LocalDate.now(ZoneOffset.UTC)
            // One entry per consent generation, UTC day and event; the set stays small.
            val key = "${token.generation}:$day:${event?.wireName ?: "launch"}"
            // A duplicate key returns at once; the 33rd distinct key resets the set to just
            // itself, so older keys can be accepted again.
            if (!ingress.add(key)) return; if (ingress.size > 32) { ingress.clear(); ingress.add(key) }
            worker.execute {
                // Read off the lock; a settings read failure counts as not allowed.
                val allowedNow = runCatching { SettingsStore(app).load().options.privateMode.not() }.getOrDefault(false)
                synchronized(lock) {
                    if (!stateRecoveryFailed && allowedNow && !editorBlocked && !privateSessionBlocked &&
                        epoch == privacyEpoch && engine.isCurrent(token)
                    ) {
                        // event is non-null whenever launch is false, since only appLaunched
                        // passes null.
                        @Suppress("NAME_SHADOWING") val changed = if (launch) engine.onAppLaunch(token, day) else engine.record(event!!, token, day)
                        // A failed save leads to consent revocation instead of keeping unsaved
                        // data.
                        if (changed) runCatching { persist() }.onFailure { runCatching { revokeDurably() } }
                    } else {
                        // Dropped work releases its key so the same event can be queued again
                        // later.
                        ingress.remove(key)
                    }
                }
                pump()
            }
        }
    }

    /**
     * Throws once more than 32 KiB has been read, the same limit persist enforces on what it
     * writes.
     */
    private fun readBounded(source: File) = source.inputStream().use { input ->
        ByteArrayOutputStream().also { output ->
            val buffer = ByteArray(1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                require(output.size() + read <= 32 * 1024)
                output.write(buffer, 0, read)
            }
        }.toByteArray()
    }

    /**
     * Must run under lock or during construction, since it reads engine and replaces delivery.
     * Bytes are checked twice: in the staged file before commit and in the base file after.
     */
    private fun persist() {
        check(!stateRecoveryFailed) { "Preserving unreadable usage state for recovery" }
        val s = engine.snapshot()
        val days = JSONArray().apply {
            s.days.forEach { (d, u) ->
                put(JSONObject()
                    .put("day", d.toString()).put("version", u.appVersion).put("channel", u.channel.name)
                    .put("events", JSONArray(u.events.map { it.name }))
                    .put("ack", JSONArray(u.acknowledged.map { it.name })))
            }
        }
        val deletions = JSONArray().apply {
            s.pendingDeletions.forEach { put(JSONObject().put("id", it.installationId).put("day", it.requestedDay.toString()).put("attempts", it.attempts)) }
        }
        // Kept retry keys are id:day:channel wire name for each saved day and delete:id for each
        // pending deletion; e.g. a day dropped from the snapshot loses its retry entry here.
        val validDeliveryKeys = (s.days.keys.map { "${s.installationId}:$it:${s.days.getValue(it).channel.wireName}" } +
            s.pendingDeletions.map { "delete:${it.installationId}" }).toSet()
        delivery = delivery.copy(retries = delivery.retries.filterKeys { it in validDeliveryKeys })
        val retries = JSONArray().apply {
            delivery.retries.forEach { (key, entry) ->
                put(JSONObject().put("key", key).put("attempts", entry.attempts)
                    .put("next", entry.nextAtMillis).put("terminal", entry.terminal))
            }
        }
        val bytes = JSONObject()
            .put("retries", retries)
            .put("format", 1).put("consent", s.consent).put("id", s.installationId ?: JSONObject.NULL)
            .put("first", s.firstOpenPending).put("generation", s.generation)
            .put("days", days).put("deletions", deletions)
            .toString().toByteArray()
        require(bytes.size <= 32 * 1024)
        val stream = file.startWrite()
        try {
            stream.write(bytes); stream.fd.sync()
            // Verifies the .new staging file if one exists, otherwise the base file the stream
            // wrote to.
            val staged = File(file.baseFile.path + ".new").takeIf { it.isFile } ?: file.baseFile
            beforeStateCommit(staged)
            check(readBounded(staged).contentEquals(bytes)) { "Usage state staging verification failed" }
            file.finishWrite(stream)
        } catch (e: Exception) { file.failWrite(stream); throw e }
        // Rereads the committed file so a commit that did not land throws.
        check(readBounded(file.baseFile).contentEquals(bytes)) { "Usage state commit is incomplete; retry required" }
    }

    /**
     * Any parse or limit error sets stateRecoveryFailed, clears delivery and returns an empty
     * state, leaving the file in place for retryStateRecovery.
     */
    private fun readState(): AnalyticsState {
        return runCatching {
            if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) {
                // A lone .new file means an interrupted write, treated as unrecoverable rather
                // than as a fresh install.
                check(!File(file.baseFile.path + ".new").exists()) { "Orphan staged usage state requires recovery" }
                // Keeps an earlier failure sticky if the files have since vanished.
                check(!stateRecoveryFailed) { "Previously unreadable state is still unavailable" }
                return AnalyticsState()
            }
            // Prefers the .bak copy, as AtomicFile.openRead does.
            val backup = File(file.baseFile.path + ".bak"); val source = if (backup.exists()) backup else file.baseFile
            val j = JSONObject(readBounded(source).toString(Charsets.UTF_8))
            require(j.getInt("format") == 1)
            // Limits: at most 8 days, 9 deletions, 17 retry entries with keys up to 100 characters
            // and attempts 0..3; exceeding any fails recovery.
            val daysArray = j.getJSONArray("days"); require(daysArray.length() <= 8)
            val days = (0 until daysArray.length()).associate {
                val item = daysArray.getJSONObject(it)
                LocalDate.parse(item.getString("day")) to DailyUsage(
                    events = item.getJSONArray("events").toEventSet(),
                    acknowledged = item.getJSONArray("ack").toEventSet(),
                    appVersion = item.getString("version"),
                    channel = AnalyticsChannel.valueOf(item.getString("channel"))
                )
            }
            val deletionsArray = j.getJSONArray("deletions"); require(deletionsArray.length() <= 9)
            val deletions = (0 until deletionsArray.length()).map {
                val item = deletionsArray.getJSONObject(it)
                PendingDeletion(item.getString("id"), LocalDate.parse(item.getString("day")), item.getInt("attempts"))
            }
            // A file without a retries array reads as having none.
            val retriesArray = j.optJSONArray("retries") ?: JSONArray(); require(retriesArray.length() <= 17)
            val retries = (0 until retriesArray.length()).associate { index ->
                val item = retriesArray.getJSONObject(index)
                val key = item.getString("key")
                require(key.length <= 100 && item.getInt("attempts") in 0..3)
                key to AnalyticsRetry(item.getInt("attempts"), item.getLong("next"), item.getBoolean("terminal"))
            }
            delivery = AnalyticsDeliveryState(retries)
            // A throwaway engine applies the marker check before the snapshot is returned; the
            // return inside also exits readState directly.
            AnalyticsState(j.getBoolean("consent"), j.takeIf { !it.isNull("id") }?.getString("id"), j.getBoolean("first"), j.getLong("generation"), days, deletions).also {
                val checkedEngine = AnalyticsEngine(initialState = it)
                // Consent only counts while the marker file confirms it.
                if (!consentFile.exists() || consentFile.readText() != "usage-v1") checkedEngine.optOut()
                stateRecoveryFailed = false; return checkedEngine.snapshot()
            }
        }.getOrElse {
            stateRecoveryFailed = true; delivery = AnalyticsDeliveryState(); AnalyticsState()
        }
    }

    private fun org.json.JSONArray.toEventSet() = (0 until length()).mapTo(mutableSetOf()) {
        UsageEvent.valueOf(getString(it))
    }

    /**
     * Private mode is read from settings off the lock, with a read failure counting as on; the
     * flags and consent are then checked under the lock.
     */
    private fun privacyAllows(): Boolean = runCatching {
        !SettingsStore(app).load().options.privateMode
    }.getOrDefault(false) && synchronized(lock) {
        !stateRecoveryFailed && !editorBlocked && !privateSessionBlocked && engine.snapshot().consent
    }
    /**
     * Dispatcher's save callback: adopts its delivery state and persists, or, if consent was
     * withdrawn meanwhile, revokes and requires the state write to succeed.
     */
    private fun persistDelivery(next: AnalyticsDeliveryState): Boolean = synchronized(lock) {
        if (stateRecoveryFailed) return@synchronized false
        delivery = next
        runCatching {
            if (!engine.snapshot().consent) {
                check(revokeDurably())
            } else persist()
        }.isSuccess
    }
    /**
     * Blocks reporting before the settings write and returns the revision to pass to
     * privateModeChangeCompleted.
     */
    fun privateModeChangeStarted(enabled: Boolean) = synchronized(lock) {
        privateSessionBlocked = true
        requestedPrivateMode = enabled
        privateChangeRevision++; privacyEpoch++; ingress.clear(); transport.cancelPosts()
        privateChangeRevision
    }
    /**
     * Unblocks only for the latest change that turned private mode off, saved, and still reads off
     * on disk; otherwise the block stays.
     */
    fun privateModeChangeCompleted(revision: Long, saved: Boolean) {
        val durablyOff = saved && runCatching { !SettingsStore(app).load().options.privateMode }.getOrDefault(false)
        synchronized(lock) {
            if (revision == privateChangeRevision && !requestedPrivateMode && durablyOff) {
                privateSessionBlocked = false; privacyEpoch++; ingress.clear()
            }
        }
    }
    fun editorPrivacyChanged(blocked: Boolean) {
        // Bumps the epoch and cancels posts on every toggle, unblocking included, so work queued
        // under the old editor state is dropped.
        synchronized(lock) { editorBlocked = blocked; privacyEpoch++; ingress.clear(); transport.cancelPosts() }
    }

    companion object {
        const val PRODUCTION_TRANSPORT_ENABLED = false

        @Volatile private var instance: UsageAnalytics? = null
        /**
         * Double-checked lazy singleton; the instance keeps only the application context.
         */
        fun get(context: Context): UsageAnalytics = instance ?: synchronized(this) {
            instance ?: UsageAnalytics(context).also { instance = it }
        }
        /**
         * False before any instance exists.
         */
        internal fun privateTransitionBlocksLocalSave() =
            instance?.let { synchronized(it.lock) { it.privateSessionBlocked } } ?: false
    }
}
