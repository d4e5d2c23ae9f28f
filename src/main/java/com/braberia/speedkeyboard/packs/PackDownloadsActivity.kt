/*
 * Shows a screen for downloading, watching and removing offline voice packs through
 * VoicePackManager. onCreate loads the manager on a single background thread, then subscribes to
 * its change events and draws the first page. Every page is rebuilt inside refresh from the
 * manager's current pack states and the selected language: with no selection it lists all packs,
 * otherwise it shows an offer, transfer or ready screen for that pack's phase. Confirmations and
 * details share one dialog slot, so only one dialog is open at a time. onDestroy releases the
 * subscription, the dialog and the worker thread.
 */
package com.braberia.speedkeyboard.packs

import android.app.Activity
import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.settings.SafeInsets
import com.braberia.speedkeyboard.settings.SettingsActionPresentation
import com.braberia.speedkeyboard.settings.SettingsActionRow
import com.braberia.speedkeyboard.settings.SettingsStyle
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PackDownloadsActivity : Activity() {
    private lateinit var body: LinearLayout
    /**
     * Used only to load the manager off the main thread, and shut down in onDestroy.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    private var manager: VoicePackManager? = null
    /**
     * Selected pack id, or null for the manage list; onCreate resets any value other than en-US or
     * fr-FR to null.
     */
    private var selected: String? = null
    /**
     * progress and progressLabel exist only while the transfer screen is shown; every full rebuild
     * clears them, so updateProgress leaves other screens alone.
     */
    private var progress: ProgressBar? = null
    private var progressLabel: TextView? = null
    /**
     * Handle from addListener, closed in onDestroy so manager events stop reaching this activity.
     */
    private var subscription: AutoCloseable? = null
    /**
     * Snapshot key of the last full rebuild, compared in refresh to choose between a rebuild and a
     * progress-only update.
     */
    private var phaseKey = ""
    /**
     * Holds whichever dialog is showing, confirmations included; each new dialog dismisses the
     * previous one first.
     */
    private var detailsDialog: android.app.AlertDialog? = null
    private fun tr(text: String): String = InterfaceText.text(this, text)
    private fun dp(value: Int): Int = SettingsStyle.dp(this, value)
    /**
     * fr-FR maps to French and every other id to English, then the name is translated.
     */
    private fun language(id: String) = tr(
        if (id == "fr-FR") "French" else "English",
    )

    private fun packName(id: String) = InterfaceText.format(this, "%s voice", language(id))
    /**
     * Decimal megabytes with one digit after the point, in the interface language's locale:
     * 41,250,000 bytes gives "41.2" or "41,2" depending on locale.
     */
    private fun mb(bytes: Long) = String.format(
        java.util.Locale.forLanguageTag(InterfaceText.language(this)),
        "%.1f",
        bytes / 1_000_000.0,
    )

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the launch intent, so a return to the manage list survives
        // rotation instead of reopening the intent's pack.
        selected = if (savedInstanceState != null) savedInstanceState.getString(EXTRA_LANGUAGE)
        else intent.getStringExtra(EXTRA_LANGUAGE)
        // An unknown id from either source falls back to the manage list.
        if (selected !in setOf("en-US", "fr-FR")) selected = null
        shell()
        label("Loading downloads…")
        // runCatching keeps a failure from VoicePackManager.get, so the UI thread can show the
        // failure page instead of crashing.
        worker.execute {
            val loaded = runCatching { VoicePackManager.get(applicationContext) }
            runOnUiThread {
                // The activity may have closed while loading; in that case no views are touched
                // and no listener is added.
                if (isFinishing || isDestroyed) return@runOnUiThread
                loaded.onSuccess {
                    manager = it
                    // Events call refresh without force, so changes that only move byte counts
                    // update the bar without rebuilding the page.
                    subscription = it.addListener { refresh() }
                    refresh(true)
                }.onFailure {
                    // Removes the loading label before showing the failure text.
                    body.removeAllViews()
                    label("Downloads could not be loaded. Close and try again.")
                    action("Close") { finish() }
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: android.os.Bundle) {
        outState.putString(EXTRA_LANGUAGE, selected)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        subscription?.close()
        detailsDialog?.dismiss()
        worker.shutdown()
        super.onDestroy()
    }

    @Deprecated("Platform back supports older devices")
    override fun onBackPressed() {
        // On a pack screen, back returns to the manage list; only from the list does it close the
        // activity.
        if (selected != null) {
            selected = null
            refresh(true)
        } else super.onBackPressed()
    }

    /**
     * Every screen adds its views to body, which sits in a ScrollView that fills the window.
     */
    private fun shell() {
        SafeInsets.configureWindow(this)
        body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(20), dp(22), dp(28))
        }
        setContentView(
            ScrollView(this).apply {
                setBackgroundColor(SettingsStyle.page)
                isFillViewport = true
                addView(body)
                SafeInsets.apply(this, true)
            },
        )
    }

    /**
     * Translates the text, adds it to body with a 15dp bottom margin, and returns the TextView so
     * callers can keep it or restyle it.
     */
    private fun label(
        value: String,
        bold: Boolean = false,
        size: Float = 16f,
        color: Int = SettingsStyle.ink,
    ) = SettingsStyle.text(this, tr(value), size, color).apply {
        if (bold) typeface = android.graphics.Typeface.DEFAULT_BOLD
        body.addView(
            this,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = dp(15) },
        )
    }

    /**
     * name goes to SettingsActionRow both untranslated, as its key, and translated, as its title.
     */
    private fun action(
        name: String,
        primary: Boolean = false,
        destructive: Boolean = false,
        click: () -> Unit,
    ) {
        body.addView(
            SettingsActionRow(
                this,
                name,
                tr(name),
                action = if (primary) SettingsActionPresentation.PRIMARY else SettingsActionPresentation.SECONDARY,
                destructive = destructive,
                onClick = click,
            ),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(7); bottomMargin = dp(5) },
        )
    }

    /**
     * Does nothing until the manager has loaded, because manager is still null.
     */
    private fun refresh(force: Boolean = false) {
        if (isFinishing || isDestroyed) return
        val current = manager ?: return
        val states = current.states()
        // state is null when nothing is selected or the selected id is not among the states; both
        // cases show the manage list.
        val state = selected?.let { id -> states.firstOrNull { it.pack.id == id } }
        // Rebuild the page only when the visible state changed; otherwise just update the progress.
        val key = (selected ?: "manager") + states.joinToString { "${it.pack.id}:${it.phase}:${it.message}" }
        // The key includes each pack's id, phase and message but not its bytes. While bytes grow
        // the key stays the same and only the bar moves. force bypasses the check, as it must
        // after a selection change.
        if (!force && key == phaseKey) {
            state?.let(::updateProgress)
            return
        }
        phaseKey = key
        body.removeAllViews()
        // Clears the progress views because they were detached by removeAllViews just above.
        progress = null
        progressLabel = null
        label("Speed Keyboard", bold = true, size = 16f, color = SettingsStyle.muted)
        if (state == null) {
            manage(states)
            return
        }
        when (state.phase) {
            // ERROR uses the offer screen too, which then shows the error text and lets the user
            // retry.
            PackPhase.NOT_INSTALLED, PackPhase.ERROR -> offer(state)
            PackPhase.DOWNLOADING, PackPhase.PAUSED, PackPhase.VERIFYING, PackPhase.INSTALLING, PackPhase.REMOVING -> transfer(state)
            PackPhase.INSTALLED -> ready(state)
        }
    }

    private fun offer(state: PackState) {
        label("Use voice offline", bold = true, size = 27f)
        label(InterfaceText.format(this, "Download %s voice once. Then dictate without internet.", language(state.pack.id)))
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = SettingsStyle.surface(this@PackDownloadsActivity, android.graphics.Color.rgb(232, 240, 252))
            setPadding(dp(16), dp(16), dp(16), dp(16))
        }
        card.addView(SettingsStyle.text(this, packName(state.pack.id), 20f).apply {
            typeface = android.graphics.Typeface.DEFAULT_BOLD
        })
        card.addView(SettingsStyle.text(this, InterfaceText.format(this, "%s MB download", mb(state.pack.archiveBytes)), 17f))
        card.addView(SettingsStyle.text(this, tr("Model") + ": " + state.pack.folder, 14f, SettingsStyle.muted))
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        body.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(22) })
        label("Your audio stays on this device", bold = true)
        label("When you use this offline pack.")
        if (state.phase == PackPhase.ERROR) label(errorMessage(state.message), color = SettingsStyle.danger)
        action("Source & download details") { details(state) }
        label("Uses your current connection, Wi-Fi or mobile data. Data charges may apply.", size = 14f, color = SettingsStyle.muted)
        action(InterfaceText.format(this, "Download %s voice", language(state.pack.id)), primary = true) { start(state) }
        action("Not now") { finish() }
    }

    private fun start(state: PackState) {
        // PAUSED packs resume and every other phase starts fresh; the offer screen only reaches
        // the start branch.
        if (state.phase == PackPhase.PAUSED) manager?.resume(state.pack.id) else manager?.start(state.pack.id)
    }

    private fun transfer(state: PackState) {
        label(InterfaceText.format(this, "Downloading %s", language(state.pack.id)), bold = true, size = 27f)
        label("You can keep typing.")
        // max is 100 so that the percent from updateProgress maps directly onto the bar.
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        body.addView(progress, LinearLayout.LayoutParams(-1, dp(16)).apply { topMargin = dp(18); bottomMargin = dp(20) })
        // Starts empty and is filled by the updateProgress call below.
        progressLabel = label("", bold = true, size = 20f)
        label(phaseLabel(state.phase))
        updateProgress(state)
        // REMOVING falls to the else branch and gets no pause or cancel actions.
        when (state.phase) {
            PackPhase.DOWNLOADING -> {
                action("Pause") { manager?.pause(state.pack.id) }
                action("Cancel download") { cancel(state) }
            }
            PackPhase.VERIFYING, PackPhase.INSTALLING -> label("Checking the download before making it available offline.")
            PackPhase.PAUSED -> {
                label("Resume restarts the download from the beginning using your current connection. Data charges may apply.")
                action("Resume download", primary = true) { start(state) }
                action("Cancel download") { cancel(state) }
            }
            else -> Unit
        }
        action("Source & download details") { details(state) }
        action("Keep typing") { finish() }
        label("No separate app or APK to install.", size = 13f, color = SettingsStyle.muted)
        label("If the app is stopped, reopen Downloads to restart an incomplete download.", size = 13f, color = SettingsStyle.muted)
    }

    private fun updateProgress(state: PackState) {
        val total = state.pack.archiveBytes
        // Bytes are clamped to 0..total before integer division. 20,000,000 of 40,000,000 gives
        // 50, and 39,999,999 gives 99 because the division truncates. A total of zero or less
        // gives 0 and avoids dividing by zero.
        val percent = if (total > 0L) (state.bytes.coerceIn(0L, total) * 100 / total).toInt() else 0
        // The bar animates without a fixed position during verifying, installing and removing; the
        // percent is still stored.
        progress?.isIndeterminate = state.phase in setOf(PackPhase.VERIFYING, PackPhase.INSTALLING, PackPhase.REMOVING)
        progress?.progress = percent
        // Negative byte counts are shown as 0 MB; the percent is the clamped value from above.
        progressLabel?.text = InterfaceText.format(
            this,
            "%s of %s MB · %s%%",
            mb(state.bytes.coerceAtLeast(0L)),
            mb(total),
            percent,
        )
    }

    private fun ready(state: PackState) {
        label(InterfaceText.format(this, "%s voice is ready", language(state.pack.id)), bold = true, size = 27f)
        // label returns the TextView, so the badge is restyled after it has been added to body.
        label("Downloaded and verified", bold = true, size = 19f, color = android.graphics.Color.rgb(24, 115, 55)).apply {
            background = SettingsStyle.surface(this@PackDownloadsActivity, android.graphics.Color.rgb(223, 243, 230))
            setPadding(dp(14), dp(14), dp(14), dp(14))
        }
        label("Works without internet.")
        label("Audio stays on your device.")
        label("Tap the keyboard microphone to start dictating.")
        action("Return to keyboard", primary = true) {
            Toast.makeText(this, tr("Return to your text field and tap the keyboard microphone to start."), Toast.LENGTH_LONG).show()
            finish()
        }
        // force is needed because the key changes only with the selection, and a rebuild must
        // happen now.
        action("Manage downloads") { selected = null; refresh(true) }
        action("Source & download details") { details(state) }
    }

    /**
     * One row per pack; tapping a row selects that pack and forces a rebuild to its phase screen.
     */
    private fun manage(states: List<PackState>) {
        label("Manage downloads", bold = true, size = 27f)
        states.forEach { state ->
            body.addView(
                SettingsActionRow(
                    this,
                    state.pack.id,
                    packName(state.pack.id),
                    tr(phaseLabel(state.phase)),
                ) {
                    selected = state.pack.id
                    refresh(true)
                },
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) },
            )
            // A non-blank message on an installed pack is shown under its row, passed through
            // errorMessage.
            if (state.phase == PackPhase.INSTALLED && state.message.isNotBlank()) {
                label(errorMessage(state.message), color = SettingsStyle.danger)
            }
            if (state.phase == PackPhase.INSTALLED) {
                action(
                    InterfaceText.format(this, "Remove %s voice", language(state.pack.id)),
                    destructive = true,
                ) {
                    // Removal runs only after the user confirms; the new phase arrives later
                    // through the manager listener.
                    confirm(
                        "Remove voice pack?",
                        "Offline voice for this language will be unavailable until downloaded again. Your keyboard and typed text are not removed. An active recording may need to finish before removal.",
                        "Remove",
                    ) { manager?.remove(state.pack.id) }
                }
            }
        }
        action("Close") { finish() }
    }

    /**
     * Cancelling also asks for confirmation before it calls the manager.
     */
    private fun cancel(state: PackState) {
        confirm(
            "Cancel download?",
            "The incomplete download will be removed. You can download it again later.",
            "Cancel download",
        ) { manager?.cancel(state.pack.id) }
    }

    /**
     * The negative button only closes the dialog; run is called only from the positive button.
     */
    private fun confirm(title: String, message: String, positive: String, run: () -> Unit) {
        detailsDialog?.dismiss()
        detailsDialog = android.app.AlertDialog.Builder(this)
            .setTitle(tr(title))
            .setMessage(tr(message))
            .setNegativeButton(tr("Not now"), null)
            .setPositiveButton(tr(positive)) { _, _ -> run() }
            .show()
    }

    private fun details(state: PackState) {
        // Sizes fall back to 0 when the manager has not loaded.
        val free = manager?.freeBytes() ?: 0L
        val required = manager?.requiredFreeBytes(state.pack.id) ?: 0L
        // Version is the part of the folder name after its last hyphen, or the whole name if it
        // has no hyphen; the paragraphs are joined with blank lines.
        val message = listOf(
            tr("Publisher") + ": Alpha Cephei / Vosk",
            tr("Source") + ": " + java.net.URI(state.pack.url).host,
            tr("Model") + ": " + state.pack.folder,
            tr("Version") + ": " + state.pack.folder.substringAfterLast('-'),
            tr("License") + ": Apache 2.0",
            InterfaceText.format(this, "Download: %s MB", mb(state.pack.archiveBytes)),
            InterfaceText.format(this, "Required free space: %s MB", mb(required)),
            InterfaceText.format(this, "Available space: %s MB", mb(free)),
            tr("Uses your current connection, Wi-Fi or mobile data. Data charges may apply. Downloads stay inside Speed Keyboard."),
        ).joinToString("\n\n")
        detailsDialog?.dismiss()
        detailsDialog = AlertDialog.Builder(this)
            .setTitle(tr("Source & download details"))
            .setMessage(message)
            .setPositiveButton(tr("Close"), null)
            .show()
    }

    /**
     * Known manager messages pass through unchanged so that label can translate them; any other
     * text, blank included, becomes one generic message, so raw error text never reaches the
     * screen.
     */
    private fun errorMessage(message: String) = when (message) {
        "Not enough storage. Free space and retry." -> message
        "Download timed out. Retry restarts from zero." -> message
        "Pack verification failed. Retry the download." -> message
        "Could not remove the pack. Try again." -> message
        "Stop voice recording before removing this pack." -> message
        else -> "Download could not finish. Check your connection and free space, then try again."
    }

    /**
     * Returns an untranslated English key; callers translate it through label or tr.
     */
    private fun phaseLabel(phase: PackPhase) = when (phase) {
        PackPhase.NOT_INSTALLED -> "Not downloaded"
        PackPhase.DOWNLOADING -> "Downloading"
        PackPhase.PAUSED -> "Paused"
        PackPhase.VERIFYING -> "Verifying"
        PackPhase.INSTALLING -> "Preparing offline voice"
        PackPhase.INSTALLED -> "Ready offline"
        PackPhase.ERROR -> "Download needs attention"
        PackPhase.REMOVING -> "Removing"
    }

    companion object {
        const val EXTRA_CONVERSION = "conversion_tab"
        const val EXTRA_CONVERSION_ID = "conversion_pack"

        /**
         * Ignores id and returns the plain intent with no language extra, which opens the manage
         * list.
         */
        @Suppress("UNUSED_PARAMETER")
        fun conversionIntent(context: android.content.Context, id: String? = null) =
            intent(context)
        const val EXTRA_LANGUAGE = "pack_language"
        /**
         * Adds the language extra only when one is given; unsupported values are dropped in
         * onCreate.
         */
        fun intent(context: android.content.Context, language: String? = null) =
            android.content.Intent(context, PackDownloadsActivity::class.java).apply {
                language?.let { putExtra(EXTRA_LANGUAGE, it) }
            }
    }
}
