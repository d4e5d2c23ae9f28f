/*
 * Receives one shared image, checks the intent, URI, read grant and content provider, and then
 * asks for confirmation. Save checks settings, Private Mode, the lock screen and the grant again,
 * takes a ticket from the capture gate and hands the request to ClipboardImageCapture. That
 * request carries a predicate that repeats these checks. activeShare is true from onResume until
 * revoke, and allowedByLifecycle is true from save until revoke or any settings change. Pausing, a
 * new intent or destruction revokes both flags and finishes the activity, so a share never
 * outlives its first foreground visit.
 */
package com.braberia.speedkeyboard.clipboard

import android.app.Activity
import android.app.KeyguardManager
import android.content.ClipDescription
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.os.Process
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.braberia.speedkeyboard.analytics.UsageAnalytics
import com.braberia.speedkeyboard.core.ForegroundClipboardCapture
import com.braberia.speedkeyboard.core.clipboard.SharedImageRequest
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.settings.ClipboardHistory
import com.braberia.speedkeyboard.settings.SettingsStore

import java.util.concurrent.atomic.AtomicBoolean

internal class ShareImageActivity : Activity() {
    private var observation: AutoCloseable? = null
    /**
     * Set at the start of save so that a second tap does nothing.
     */
    private var submitted = false
    private val activeShare = AtomicBoolean(false)
    private val allowedByLifecycle = AtomicBoolean(false)
    private val captureGate = ForegroundClipboardCapture()
    private var capture: ClipboardImageCapture? = null
    /**
     * Uses the French text only when the interface language is exactly "fr", and English
     * otherwise.
     */
    private fun tr(en: String, fr: String) = if (InterfaceText.language(this) == "fr") fr else en
    override fun onCreate(savedInstanceState: Bundle?) {
        // FLAG_SECURE keeps this window out of screenshots and non-secure displays.
        super.onCreate(savedInstanceState); window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // A recreated instance finishes instead of restoring, so a share is handled only from a
        // fresh launch.
        if (savedInstanceState != null) { finish(); return }
        // An exception during validation is treated like a rejection: it shows a message and
        // finishes.
        val source = runCatching { source(intent) }.getOrNull()
            ?: run { complete(tr("Share one supported image with read access.", "Partagez une seule image compatible avec accès en lecture.")); return }
        title = tr("Save to Speed Keyboard Clipboard", "Enregistrer dans le presse-papiers de Speed Keyboard")
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; val padding = (24 * resources.displayMetrics.density).toInt(); setPadding(padding, padding, padding, padding) }
        content.addView(TextView(this).apply { textSize = 17f; text = tr("Save one image to your local clipboard history? Its metadata is removed. Your clipboard history retention settings apply. The Android clipboard stays unchanged.", "Enregistrer une image dans votre historique local ? Ses métadonnées sont supprimées. Vos réglages de conservation s’appliquent. Le presse-papiers Android reste inchangé."); isSaveEnabled = false })
        content.addView(object : Button(this) {
            // Ignores touches while another window fully or partly covers this one.
            override fun onFilterTouchEventForSecurity(event: MotionEvent) =
                (event.flags and (MotionEvent.FLAG_WINDOW_IS_OBSCURED or MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)) == 0 &&
                    super.onFilterTouchEventForSecurity(event)
        }.apply {
            text = tr("Save image", "Enregistrer l’image")
            filterTouchesWhenObscured = true
            // Requires resumed state, and disables the button before saving so it submits at most
            // once.
            setOnClickListener { if (!submitted && activeShare.get()) { isEnabled = false; save(source.first, source.second) } }
        })
        // Revokes first so any capture in progress is cancelled before the activity finishes.
        content.addView(Button(this).apply { text = tr("Cancel", "Annuler"); setOnClickListener { revoke(); finish() } })
        setContentView(content)
    }
    override fun onResume() { super.onResume(); activeShare.set(true) }
    /**
     * Leaving the foreground ends the share for good, because the activity finishes rather than
     * waiting to resume.
     */
    override fun onPause() { revoke(); super.onPause(); finish() }
    override fun onNewIntent(intent: Intent) { revoke(); super.onNewIntent(intent); finish() }
    override fun onDestroy() { revoke(); observation?.close(); capture?.close(); super.onDestroy() }
    /**
     * Clears both flags before cancelling, so callbacks that run during cancellation already see
     * the share as inactive.
     */
    private fun revoke() { activeShare.set(false); allowedByLifecycle.set(false); captureGate.stop(); capture?.cancel() }
    private fun source(request: Intent): Pair<Uri, String>? {
        val streamValue = request.extras?.get(Intent.EXTRA_STREAM)
        // A non-Uri EXTRA_STREAM becomes null here, and the check below catches this through
        // hasExtra with a null stream.
        val stream = streamValue as? Uri?
        val clip = request.clipData?.takeIf { it.itemCount == 1 }?.getItemAt(0)
        val clipUri = clip?.uri
        // EXTRA_STREAM takes priority over the clip URI.
        val chosen = stream ?: clipUri
        val extraClip = request.clipData
        // Passes facts about the intent's shape: a selector or a data URI that differs from the
        // chosen one, a malformed stream extra, the clip count, a clip item carrying an Intent, a
        // stream that disagrees with the clip, and a sensitive mark. A false result rejects the
        // share.
        if (!SharedImageRequest.shapeAllowed(
            request.selector != null || (request.data != null && request.data != chosen),
            request.hasExtra(Intent.EXTRA_STREAM) && stream == null,
            extraClip?.itemCount, clip?.intent != null,
            clipUri != null, stream != null && clipUri != null && stream != clipUri,
            request.getBooleanExtra(ClipDescription.EXTRA_IS_SENSITIVE, false) || extraClip?.description?.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false) == true,
        )) return null
        chosen ?: return null
        val declaredType = ClipboardImageSource.normalizeMime(request.type) ?: return null
        // Checks the action, the normalized type, the URI parts, this package name and whether
        // FLAG_GRANT_READ_URI_PERMISSION was set. The grant must also actually be held.
        if (!SharedImageRequest.allowed(
            request.action, declaredType, chosen.scheme,
            chosen.encodedAuthority, chosen.encodedPath, chosen.encodedQuery != null || chosen.encodedFragment != null,
            packageName, request.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0,
            true,
        ) || !hasGrant(chosen)) return null
        val provider = packageManager.resolveContentProvider(chosen.authority ?: return null, 0)
        // Rejects URIs served by this app's own content providers.
        if (provider?.packageName == packageName) return null
        return chosen to declaredType
    }
    /**
     * Any exception from the permission check counts as no grant.
     */
    private fun hasGrant(uri: Uri) = runCatching { checkUriPermission(uri, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED }.getOrDefault(false)
    /**
     * Requires an interactive screen and an unlocked keyguard, and a failed service lookup counts
     * as locked.
     */
    private fun unlocked() = runCatching {
        getSystemService(PowerManager::class.java)!!.isInteractive && !getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked
    }.getOrDefault(false)
    private fun save(uri: Uri, mime: String) {
        submitted = true; allowedByLifecycle.set(true)
        // The observer is registered before loading, so any settings change from here on clears
        // allowedByLifecycle and blocks completion.
        val store = SettingsStore(this); observation = store.observeChanges { allowedByLifecycle.set(false) }
        val options = runCatching { store.load().options }.getOrNull()
        // A failed load gives null options, which fails the clipboardHistory check.
        if (!allowedByLifecycle.get() || options?.clipboardHistory != true || options.privateMode ||
            UsageAnalytics.privateTransitionBlocksLocalSave() || !unlocked() || !hasGrant(uri)) { complete(tr("Image not saved. Check clipboard history, Private Mode, and image access.", "Image non enregistrée. Vérifiez l’historique, le mode privé et l’accès à l’image.")); return }
        // Snapshot of the history revision; any history change before completion aborts silently.
        val revision = ClipboardHistory.revision()
        val now = System.currentTimeMillis()
        captureGate.update(true, false, now)
        // A null ticket from the gate ends the save with a message.
        val ticket = captureGate.accept(ForegroundClipboardCapture.Clip("shared-image", now), 0L, now)
            ?: run { complete(tr("Image not saved.", "Image non enregistrée.")); return }
        // Reports the result only if every condition still holds; otherwise it revokes and
        // finishes without a toast.
        capture = ClipboardImageCapture.forShares(this) { _, success, _ ->
            if (activeShare.get() && allowedByLifecycle.get() && ClipboardHistory.revision() == revision &&
                !UsageAnalytics.privateTransitionBlocksLocalSave() && unlocked()) {
                complete(if (success) tr("Image saved to Speed Keyboard Clipboard.", "Image enregistrée dans le presse-papiers de Speed Keyboard.") else tr("Image not saved. Check access, image format, size, or available clipboard space.", "Image non enregistrée. Vérifiez l’accès, le format, la taille ou l’espace disponible."))
            } else { revoke(); finish() }
        }
        // The predicate is evaluated again by the capture and also requires the gate ticket to
        // remain valid and the read grant to persist.
        capture?.offer(ClipboardImageCapture.Request(
            uri, mime, ticket, { activeShare.get() && allowedByLifecycle.get() && captureGate.valid(ticket) && ClipboardHistory.revision() == revision && !UsageAnalytics.privateTransitionBlocksLocalSave() && unlocked() && hasGrant(uri) },
        ))
    }
    /**
     * Skipped once finishing or destroyed, so later calls show no extra toast.
     */
    private fun complete(message: String) { if (!isFinishing && !isDestroyed) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); finish() } }
}
