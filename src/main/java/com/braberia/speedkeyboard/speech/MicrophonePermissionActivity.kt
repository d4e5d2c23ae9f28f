/*
 * Builds a scrollable permission screen in code and, on creation, asks
 * MicrophonePermissionPolicy.entry which of four steps to take: close at once, show the system
 * prompt, point to app settings, or leave the explanation showing. A "requested" flag in the
 * private "speech-permission" preferences records that the prompt was shown. updateControls
 * combines that flag with the rationale flag to hide the request button once the permission looks
 * permanently denied. A grant seen in onRequestPermissionsResult or onResume closes the screen
 * with a toast. The lateinit view fields are set inside onCreate's apply blocks, so requestOnce
 * and updateControls must only run after they are built.
 */
package com.braberia.speedkeyboard.speech

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.braberia.speedkeyboard.core.speech.MicrophonePermissionPolicy
import com.braberia.speedkeyboard.core.speech.MicrophonePermissionStep
import com.braberia.speedkeyboard.settings.SafeInsets

/**
 * Visible Android permission host for offline dictation. Once access is granted it returns to
 * the keyboard; no recording starts from here.
 */
class MicrophonePermissionActivity : Activity() {
    /**
     * Shared by every outcome; each later message overwrites this text.
     */
    private lateinit var status: TextView
    private lateinit var request: Button
    private lateinit var settings: Button

    private fun granted() =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * Truncates rather than rounds: 24 at density 2.75 gives 66 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        SafeInsets.configureWindow(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
            addView(TextView(this@MicrophonePermissionActivity).apply {
                textSize = 18f
                text = "Allow microphone access for offline dictation. Audio stays on this device. " +
                    "After granting access, return to your text field and use the microphone gesture again."
                status = this
            })
            addView(Button(this@MicrophonePermissionActivity).apply {
                text = "Allow microphone"
                isAllCaps = false
                setOnClickListener { requestOnce() }
                request = this
            })
            addView(Button(this@MicrophonePermissionActivity).apply {
                text = "Open app permissions"
                isAllCaps = false
                setOnClickListener {
                    // If no activity can take the settings intent, the catch swaps the status for
                    // manual instructions instead of crashing.
                    try { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))) }
                    catch (_: Throwable) { status.text = "Open Android Settings, find Speed Keyboard, then allow Microphone under Permissions." }
                }
                settings = this
            })
            addView(Button(this@MicrophonePermissionActivity).apply {
                text = "Return without recording"
                isAllCaps = false
                setOnClickListener { finish() }
            })
        }
        val scroll = ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(Color.rgb(245, 247, 251))
            addView(root)
        }
        SafeInsets.apply(scroll)
        setContentView(scroll)
        // updateControls runs before the policy so the buttons already match the current state
        // when SHOW_EXPLANATION changes nothing.
        val prefs = getSharedPreferences("speech-permission", MODE_PRIVATE)
        updateControls()
        // The last input is true only on a fresh start, not when the activity is recreated from
        // saved state.
        when (MicrophonePermissionPolicy.entry(
            granted(),
            prefs.getBoolean("requested", false),
            shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO),
            intent.getBooleanExtra(REQUEST_FROM_MIC_GESTURE, false),
            state == null,
        )) {
            MicrophonePermissionStep.RETURN_TO_EDITOR -> returnToEditor()
            MicrophonePermissionStep.REQUEST_PERMISSION -> requestOnce()
            MicrophonePermissionStep.SHOW_APP_SETTINGS -> {
                status.text = "Microphone permission is blocked. Open app permissions and allow " +
                    "Microphone, then return to your text field and use the mic gesture again. " +
                    "No recording starts from this screen."
            }
            MicrophonePermissionStep.SHOW_EXPLANATION -> {}
        }
    }

    /**
     * Returns early if access is already granted. Otherwise it stores "requested" before prompting
     * so updateControls can tell never asked from blocked, and disables the button until a result
     * or failure re-enables it.
     */
    private fun requestOnce() {
        if (granted()) return returnToEditor()
        getSharedPreferences("speech-permission", MODE_PRIVATE).edit().putBoolean("requested", true).apply()
        request.isEnabled = false
        try {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST)
        } catch (_: Throwable) {
            request.isEnabled = true
            status.text = "Android could not open the permission prompt. Use app permissions below, then return to the keyboard."
        }
    }

    private fun updateControls() {
        val allowed = granted()
        val previouslyRequested = getSharedPreferences("speech-permission", MODE_PRIVATE)
            .getBoolean("requested", false)
        // For example, denied with the rationale flag now false after an earlier request hides the
        // request button and leaves only settings. If the permission was never requested, the
        // button stays visible.
        val permanentlyDenied = !allowed && previouslyRequested &&
            !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
        request.visibility = if (allowed || permanentlyDenied) View.GONE else View.VISIBLE
        settings.visibility = if (allowed) View.GONE else View.VISIBLE
    }

    private fun returnToEditor() {
        Toast.makeText(this, "Microphone allowed. Return to your text field and use the mic gesture.", Toast.LENGTH_LONG).show()
        finish()
    }

    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, permissions, results)
        // Results for other request codes are ignored.
        if (code != REQUEST) return
        request.isEnabled = true
        // Rechecks the live permission rather than reading the results array.
        if (granted()) returnToEditor()
        else {
            updateControls()
            status.text = "Microphone access was not granted. You can still type. Allow it below or in app permissions, then use the mic gesture again."
        }
    }

    override fun onResume() {
        super.onResume()
        // This covers coming back from app settings. The isInitialized guard covers a resume
        // before the views exist, and isFinishing avoids a second toast and finish.
        if (::status.isInitialized && granted() && !isFinishing) returnToEditor()
    }

    companion object {
        /**
         * Request code matched in onRequestPermissionsResult.
         */
        private const val REQUEST = 17
        /**
         * Intent extra read in onCreate as the "launched from the mic gesture" policy input.
         */
        const val REQUEST_FROM_MIC_GESTURE = "request_from_mic_gesture"
    }
}
