/*
 * Manages the download, install, removal and startup cleanup of speech model directories under the
 * app's no-backup storage, and keeps one PackState per catalog pack that listeners are told about
 * on the main thread. Public calls only check and change state under lock and then queue work. All
 * disk and network work runs on one daemon worker thread, so downloads, cancel cleanups and
 * removals run one after another. Packs move through sibling names (.download, .download-staging,
 * .invalid, .removing) and are swapped in by rename, followed by directory fsyncs. Readers hold a
 * ModelLease from acquire, and installs and removals refuse while any lease is open.
 */
package com.braberia.speedkeyboard.packs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.system.Os
import android.system.OsConstants
import com.braberia.speedkeyboard.core.VoicePackNetworkPolicy
import com.braberia.speedkeyboard.core.packs.PackInstaller
import com.braberia.speedkeyboard.core.packs.VoicePack
import com.braberia.speedkeyboard.core.packs.VoicePackCatalog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

/** Singleton transactional lifecycle manager for model directories. */
class VoicePackManager private constructor(context: Context) {
    /**
     * Double-checked lazy singleton. Only the application context is kept, so the caller's context
     * does not matter.
     */
    companion object {
        @Volatile private var instance: VoicePackManager? = null
        fun get(context: Context): VoicePackManager = instance ?: synchronized(this) {
            instance ?: VoicePackManager(context).also { instance = it }
        }
    }

    /**
     * Thrown by checkActive to unwind a download. The catch in download publishes its phase and
     * reason.
     */
    private class Stopped(val phase: PackPhase, val reason: String) : IOException()
    /**
     * Shared between the worker and the caller's thread: stop is set by stop(), and connection is
     * filled only while the HTTP transfer runs, so stop() can disconnect it.
     */
    private class Job { @Volatile var connection: HttpsURLConnection? = null; @Volatile var stop: PackPhase? = null }

    private val app = context.applicationContext
    private val root = File(app.noBackupFilesDir, "speech-models")
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "VoicePackDownloads").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    /**
     * Number of open ModelLeases per pack id, guarded by lock.
     */
    private val leases = mutableMapOf<String, Int>()
    /**
     * At most one active download per id. start adds the entry and download's finally removes it.
     */
    private val jobs = mutableMapOf<String, Job>()
    /**
     * Every pack reads as VERIFYING until recover sets its real phase.
     */
    private val statuses = catalog.associate { it.id to PackState(it, PackPhase.VERIFYING, 0, "Checking installed voice packs") }.toMutableMap()
    /**
     * While an id is here, start, stop and remove return at once and acquire returns null. If
     * recover throws, the id is never removed.
     */
    private val recovering = catalog.map { it.id }.toMutableSet()
    private val recoveryDone = CountDownLatch(1)

    init {
        // Recovery is the first task on the single worker, so any download or removal queued later
        // runs after it.
        worker.execute {
            try {
                catalog.forEach(::recover)
            } finally {
                // Released in finally, so acquire does not wait forever if recovery throws.
                recoveryDone.countDown()
            }
        }
    }

    val catalog get() = VoicePackCatalog.packs
    private fun target(pack: VoicePack) = File(root, pack.folder)
    fun state(id: String): PackState = synchronized(lock) { statuses.getValue(id) }
    fun states(): List<PackState> = synchronized(lock) { catalog.map { statuses.getValue(it.id) } }
    fun freeBytes(): Long = app.noBackupFilesDir.usableSpace
    /**
     * Archive plus extracted size plus 16 MiB of headroom. For example, 100,000,000 and
     * 200,000,000 bytes need 316,777,216 free bytes.
     */
    fun requiredFreeBytes(id: String): Long = VoicePackCatalog.get(id).let { it.archiveBytes + it.extractedBytes + 16L * 1024 * 1024 }

    fun addListener(listener: () -> Unit): AutoCloseable {
        listeners.add(listener)
        return AutoCloseable { listeners.remove(listener) }
    }
    /**
     * runCatching keeps one failing listener from skipping the rest. The copy-on-write set lets a
     * listener remove itself while being called.
     */
    private fun notifyChanged() = main.post { listeners.forEach { runCatching(it) } }
    private fun publish(pack: VoicePack, phase: PackPhase, bytes: Long = 0, message: String = "") {
        synchronized(lock) { statuses[pack.id] = PackState(pack, phase, bytes, message) }
        notifyChanged()
    }

    /**
     * Blocks on the recovery latch, so it is refused on the main thread. Returns null while the
     * pack is recovering, removing or not installed. The release callback decrements the count,
     * clamped at zero.
     */
    fun acquire(id: String): ModelLease? {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Acquire voice models on a worker" }
        recoveryDone.await()
        return synchronized(lock) {
            val pack = VoicePackCatalog.get(id)
            if (id in recovering || statuses.getValue(id).phase == PackPhase.REMOVING || !PackInstaller.installed(target(pack))) return@synchronized null
            leases[id] = (leases[id] ?: 0) + 1
            ModelLease(target(pack)) { synchronized(lock) { leases[id] = ((leases[id] ?: 1) - 1).coerceAtLeast(0) } }
        }
    }

    /**
     * Ignored while the pack is recovering, downloading or removing. An already installed pack is
     * only marked INSTALLED.
     */
    fun start(id: String) {
        val pack = VoicePackCatalog.get(id)
        val job = Job()
        synchronized(lock) {
            if (id in recovering || jobs.containsKey(id) || statuses.getValue(id).phase == PackPhase.REMOVING) return
            if (PackInstaller.installed(target(pack))) { statuses[id] = PackState(pack, PackPhase.INSTALLED); notifyChanged(); return }
            jobs[id] = job
            statuses[id] = PackState(pack, PackPhase.DOWNLOADING, 0, "Starting download")
        }
        notifyChanged()
        // Queued behind any pending removal or cancel cleanup on the same worker.
        worker.execute { download(pack, job) }
    }
    /**
     * Each download deletes any old archive first, so resuming always restarts from zero.
     */
    fun resume(id: String) = start(id)
    fun pause(id: String) = stop(id, PackPhase.PAUSED)
    /**
     * Cleanup runs on the worker after the stopped download has finished. A job present at that
     * point belongs to a newer start, so its files are left alone.
     */
    fun cancel(id: String) { stop(id, PackPhase.NOT_INSTALLED); worker.execute {
        val pack = VoicePackCatalog.get(id)
        synchronized(lock) { if (jobs.containsKey(id)) return@execute }
        File(root, "${pack.folder}.download").delete()
        File(root, "${pack.folder}.download-staging").deleteRecursively()
    } }

    /**
     * With no job, only a PAUSED or ERROR pack changes to the requested phase, for example cancel
     * on a paused pack gives NOT_INSTALLED. With a job, the request is recorded and the live
     * connection is disconnected on a separate thread so a blocked read can end.
     */
    private fun stop(id: String, phase: PackPhase) {
        VoicePackCatalog.get(id)
        if (synchronized(lock) { id in recovering }) return
        val connection = synchronized(lock) {
            val job = jobs[id]
            if (job == null) {
                if (statuses.getValue(id).phase in setOf(PackPhase.PAUSED, PackPhase.ERROR))
                    statuses[id] = PackState(VoicePackCatalog.get(id), phase)
                null
            } else { job.stop = phase; job.connection }
        }
        notifyChanged()
        if (connection != null) Thread({ runCatching { connection.disconnect() } }, "StopVoicePack").start()
    }

    /**
     * Refused while the pack is leased, recovering, downloading or removing. The worker renames
     * the directory to a .removing tomb under lock, syncs the root, then deletes the tomb outside
     * the lock. recover finishes a tomb left by an interrupted removal.
     */
    fun remove(id: String) {
        val pack = VoicePackCatalog.get(id)
        synchronized(lock) {
            if (id in recovering || jobs.containsKey(id) || statuses.getValue(id).phase == PackPhase.REMOVING) return
            if (leases[id] ?: 0 > 0) {
                statuses[id] = PackState(pack, PackPhase.INSTALLED, message = "Stop voice recording before removing this pack."); notifyChanged(); return
            }
            statuses[id] = PackState(pack, PackPhase.REMOVING)
        }
        notifyChanged()
        worker.execute {
            val tomb = File(root, "${pack.folder}.removing")
            try {
                // Clears a tomb left by an earlier failed removal so the rename can succeed.
                check(!tomb.exists() || tomb.deleteRecursively())
                // The rename happens under lock, so acquire never hands out a directory that is
                // being moved.
                synchronized(lock) {
                    check((leases[id] ?: 0) == 0)
                    if (target(pack).exists()) {
                        check(target(pack).renameTo(tomb))
                        syncDirectory(root)
                    }
                }
                check(!tomb.exists() || tomb.deleteRecursively())
                if (root.exists()) syncDirectory(root)
                publish(pack, PackPhase.NOT_INSTALLED)
            } catch (_: Exception) { publish(pack, if (PackInstaller.installed(target(pack))) PackPhase.INSTALLED else PackPhase.ERROR, message = "Could not remove the pack. Try again.") }
        }
    }

    /**
     * Returns false when there is no connectivity service, no active network or no capabilities.
     * Otherwise the policy decides from the internet and validated flags.
     */
    private fun networkAllowed(): Boolean {
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return VoicePackNetworkPolicy.canDownload(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET), capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
    }

    private fun download(pack: VoicePack, job: Job) {
        val archive = File(root, "${pack.folder}.download")
        val staging = File(root, "${pack.folder}.download-staging")
        var bytes = 0L
        var lastPublishedAt = 0L
        try {
            // Network-aware checks run only up to the end of the transfer. A lost connection there
            // becomes PAUSED, not ERROR.
            checkActive(job, true)
            check(root.isDirectory || root.mkdirs())
            check(!archive.exists() || archive.delete())
            check(!staging.exists() || staging.deleteRecursively())
            if (freeBytes() < requiredFreeBytes(pack.id)) throw IOException("Not enough storage. Free space and retry.")
            // The connection is stored on the job before connecting, so stop() can disconnect it
            // from another thread.
            val connection = (URL(pack.url).openConnection() as HttpsURLConnection).also { job.connection = it }
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 15_000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("User-Agent", "SpeedKeyboard/1.0")
            try {
                checkActive(job, true)
                connection.connect()
                checkActive(job, true)
                if (connection.responseCode != HttpURLConnection.HTTP_OK)
                    throw IOException("Download server returned HTTP ${connection.responseCode}. Retry later.")
                // -1 means the length is unknown. Any other value must equal archiveBytes. require
                // throws IllegalArgumentException, which the catch reports as a verification
                // failure.
                require(connection.contentLengthLong == -1L || connection.contentLengthLong == pack.archiveBytes) { "Unexpected download size" }
                connection.inputStream.use { input ->
                    FileOutputStream(archive).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            checkActive(job, true)
                            val n = input.read(buffer)
                            if (n < 0) break
                            checkActive(job, true)
                            bytes += n
                            // With archiveBytes 1000 and a server sending 1100, the read that
                            // passes 1000 fails before those bytes are written.
                            require(bytes <= pack.archiveBytes) { "Download size limit exceeded" }
                            output.write(buffer, 0, n)
                            val now = System.nanoTime()
                            // Progress is published at most about every 200 ms, measured with
                            // nanoTime.
                            if (now - lastPublishedAt > 200_000_000L) { publish(pack, PackPhase.DOWNLOADING, bytes); lastPublishedAt = now }
                        }
                        // Forces the archive to storage before verification reads it.
                        output.fd.sync()
                    }
                }
            } finally { runCatching { connection.disconnect() }; job.connection = null }

            // From here on, checks only look at stop requests, so a lost network no longer pauses
            // verify or extract.
            checkActive(job); publish(pack, PackPhase.VERIFYING, bytes)
            PackInstaller.verify(archive, pack) { checkActive(job) }
            checkActive(job); publish(pack, PackPhase.INSTALLING, bytes)
            PackInstaller.extract(archive, staging, pack) { checkActive(job) }
            // Syncs each staging directory, deepest first, then root, so the extracted entries are
            // on disk before the rename.
            staging.walkBottomUp().filter(File::isDirectory).forEach(::syncDirectory)
            syncDirectory(root)
            val invalid = File(root, "${pack.folder}.invalid")
            // The swap runs under lock so acquire sees either no model or the complete one. An
            // incomplete existing directory is moved to .invalid, and an installed one or an
            // existing .invalid stops the install.
            synchronized(lock) {
                checkActive(job)
                check((leases[pack.id] ?: 0) == 0) { "Stop voice before installing this pack." }
                var displaced = false
                if (target(pack).exists()) {
                    check(!invalid.exists()) { "An earlier incomplete model is preserved. Recovery is required before replacing this directory." }
                    check(!PackInstaller.installed(target(pack))) { "An existing installed model was preserved." }
                    check(target(pack).renameTo(invalid)) { "Could not recover incomplete model files." }
                    displaced = true
                }
                if (!staging.renameTo(target(pack))) {
                    // When the staging rename fails, the displaced directory is put back before
                    // the error is raised.
                    if (displaced && invalid.exists()) check(invalid.renameTo(target(pack))) { "Could not restore incomplete model files." }
                    throw IOException("Could not install the pack. Retry.")
                }
                syncDirectory(root)
            }
            publish(pack, PackPhase.INSTALLED, bytes)
        } catch (e: Exception) {
            // A Stopped exception wins. Otherwise a recorded stop request turns any failure, such
            // as one caused by disconnecting, into that stop.
            val stopped = e as? Stopped ?: job.stop?.let { Stopped(it, if (it == PackPhase.PAUSED) "Paused. Resume restarts from zero." else "") }
            if (stopped != null) publish(pack, stopped.phase, 0, stopped.reason)
            else publish(pack, PackPhase.ERROR, message = when (e) {
                is SocketTimeoutException -> "Download timed out. Retry restarts from zero."
                is IllegalArgumentException -> "Pack verification failed. Retry the download."
                else -> e.message?.take(180) ?: "Download failed. Check your connection and retry."
            })
        } finally {
            // Runs on every outcome, so a paused download keeps no partial data. Removing the job
            // lets a later start run.
            archive.delete()
            staging.deleteRecursively()
            synchronized(lock) { jobs.remove(pack.id) }
            notifyChanged()
        }
    }

    /**
     * A stop request is checked first. The network check runs only when asked, and raises PAUSED.
     */
    private fun checkActive(job: Job, network: Boolean = false) {
        job.stop?.let { throw Stopped(it, if (it == PackPhase.PAUSED) "Paused. Resume restarts the download from zero." else "") }
        if (network && !networkAllowed()) throw Stopped(PackPhase.PAUSED, "Waiting for an internet connection. Resume restarts from zero.")
    }

    /**
     * fsync on the directory's own descriptor makes renames and new entries inside it durable.
     */
    private fun syncDirectory(directory: File) {
        val fd = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
        try { Os.fsync(fd) } finally { Os.close(fd) }
    }

    /**
     * Deletes leftover tombs and staging directories, then derives the phase: installed gives
     * INSTALLED, a leftover archive gives PAUSED, anything else gives NOT_INSTALLED. On failure
     * the pack shows ERROR and stays in recovering.
     */
    private fun recover(pack: VoicePack) {
        try {
            val tomb = File(root, "${pack.folder}.removing")
            check(!tomb.exists() || tomb.deleteRecursively())
            val partial = File(root, "${pack.folder}.download-staging")
            check(!partial.exists() || partial.deleteRecursively())
            if (root.exists()) syncDirectory(root)
            val phase = when {
                PackInstaller.installed(target(pack)) -> PackPhase.INSTALLED
                File(root, "${pack.folder}.download").exists() -> PackPhase.PAUSED
                else -> PackPhase.NOT_INSTALLED
            }
            synchronized(lock) { recovering.remove(pack.id); statuses[pack.id] = PackState(pack, phase) }
        } catch (_: Exception) {
            synchronized(lock) { statuses[pack.id] = PackState(pack, PackPhase.ERROR, message = "Voice pack cleanup could not finish. Free storage and reopen the keyboard.") }
        }
        notifyChanged()
    }
}
