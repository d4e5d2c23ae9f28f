/*
 * Hosts the setup home screen, which shows whether this app's keyboard is enabled and chosen as
 * the default input method, plus learning progress. createSetup wraps a SetupHomeView in a
 * ScrollView and wires its actions to system input settings, the input method picker and the app's
 * own screens. Keyboard status is re-read on resume, on regaining window focus, and whenever the
 * enabled or default input method secure settings change, through an observer held only between
 * onStart and onStop. The learning summary is read on a shared background thread, and
 * summaryRequest lets only the newest read reach the screen. Creation and status refreshes run
 * through startupGuard, which is built with openRecovery.
 */
package com.braberia.speedkeyboard

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView

import com.braberia.speedkeyboard.analytics.UsageAnalytics
import com.braberia.speedkeyboard.core.analytics.UsageEvent
import com.braberia.speedkeyboard.core.diagnostics.SetupStartupGuard
import com.braberia.speedkeyboard.diagnostics.LocalDiagnostics
import com.braberia.speedkeyboard.diagnostics.RecoveryActivity
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.settings.SafeInsets
import com.braberia.speedkeyboard.settings.SettingsActivity
import com.braberia.speedkeyboard.training.LearnSpeedActivity
import com.braberia.speedkeyboard.training.LearningHomeSummary
import com.braberia.speedkeyboard.training.TrainingActivity

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SetupActivity : Activity() {

  private val startupGuard = SetupStartupGuard(::openRecovery)

  /**
   * Recording the error is best effort, so a diagnostics failure cannot block the recovery screen,
   * and finish sits in finally so this activity closes even if startActivity throws.
   */
  private fun openRecovery(error: Throwable) = try {
    runCatching { LocalDiagnostics(this).record(error) }
    startActivity(Intent(this, RecoveryActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
  } finally { runCatching { finish() } }

  override fun onCreate(state: Bundle?) {
    super.onCreate(state)
    startupGuard.run { createSetup() }
    // Launch is counted only on a fresh start, not when the activity is recreated from saved
    // state.
    if (state == null) UsageAnalytics.get(this).appLaunched()
  }

  private lateinit var home: SetupHomeView
  /**
   * The interface language the current home was built with; refreshHomeLanguage rebuilds the
   * screen when it no longer matches.
   */
  private var homeLanguage = ""
  private var observingIme = false
  /**
   * Counter that tags each summary read; a result is shown only if the counter has not moved since
   * that read began.
   */
  private var summaryRequest = 0
  /**
   * Bound to the main looper so onChange runs on the UI thread, where refreshStatus updates views.
   */
  private val imeObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
    override fun onChange(selfChange: Boolean) = startupGuard.run { refreshStatus() }
  }

  private fun refreshHomeLanguage() {
    // The isInitialized check covers the case where createSetup failed under the guard and home
    // was never assigned.
    if (::home.isInitialized && homeLanguage != InterfaceText.language(this)) createSetup()
  }

  /**
   * Replaces the whole content view and the home reference, so anything rendered on the old home
   * must be rendered again.
   */
  private fun createSetup() {
    homeLanguage = InterfaceText.language(this)
    SafeInsets.configureWindow(this)
    val scroll = ScrollView(this).apply {
      isFillViewport = true; isFocusableInTouchMode = true
      setBackgroundColor(Color.rgb(245, 247, 251))
    }
    home = SetupHomeView(this, SetupHomeView.Actions(
      enable = { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) },
      choose = { getSystemService(InputMethodManager::class.java)?.showInputMethodPicker() },
      manage = { showKeyboardManagement() },
      settings = { startActivity(Intent(this, SettingsActivity::class.java)) },
      learn = { startActivity(Intent(this, LearnSpeedActivity::class.java)) },
      games = { startActivity(Intent(this, TrainingActivity::class.java)) },
      about = { startActivity(Intent(this, SettingsActivity::class.java).putExtra("open_section", "about")) },
      freeTools = { showFreeTools() }
    ))
    // Width matches the parent and height wraps the content, so the ScrollView can scroll a tall
    // home.
    scroll.addView(home, ViewGroup.LayoutParams(-1, -2))
    SafeInsets.apply(scroll, true)
    setContentView(scroll, ViewGroup.LayoutParams(-1, -1))
    refreshStatus()
  }

  private fun showFreeTools() {
    val sections = arrayOf("clipboard", "phrases", "macros")
    val labels = arrayOf(frLabel("Clipboard"), frLabel("Quick phrases"), frLabel("Macros"))
    // The chosen index selects from sections by position, so labels and sections must stay in the
    // same order.
    AlertDialog.Builder(this).setTitle(frLabel("Free tools")).setItems(labels) { _, index ->
      startActivity(Intent(this, SettingsActivity::class.java).putExtra("open_section", sections[index]))
    }.setNegativeButton(frLabel("Close"), null).show()
  }

  private fun showKeyboardManagement() {
    AlertDialog.Builder(this)
      .setTitle(frLabel("Manage Speed Keyboard"))
      .setItems(arrayOf(frLabel("Enable keyboard in Android settings"), frLabel("Choose keyboard"), frLabel("Speed Keyboard settings"))) { _, index ->
        when (index) {
          // These indexes follow the order of the item labels above.
          0 -> startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
          1 -> getSystemService(InputMethodManager::class.java)?.showInputMethodPicker()
          2 -> startActivity(Intent(this, SettingsActivity::class.java))
        }
      }.setNegativeButton(frLabel("Close"), null).show()
  }

  override fun onStart() {
    super.onStart()
    // Watch keyboard enable/selection changes; on failure undo any partial registration.
    observingIme = runCatching {
      contentResolver.registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD), false, imeObserver)
      contentResolver.registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.ENABLED_INPUT_METHODS), false, imeObserver)
    }.map { true }.getOrElse { runCatching { contentResolver.unregisterContentObserver(imeObserver) }; false }
  }

  /**
   * The summary refresh runs outside the guard and returns early on its own if home is missing.
   */
  override fun onResume() { super.onResume(); startupGuard.run { refreshHomeLanguage(); refreshStatus() }; refreshLearningSummary() }
  override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); if (hasFocus) startupGuard.run { refreshStatus() } }

  override fun onStop() {
    // Moving the counter here makes any read still in flight drop its result once it arrives.
    summaryRequest++
    if (observingIme) {
      runCatching { contentResolver.unregisterContentObserver(imeObserver) }
      observingIme = false
    }
    super.onStop()
  }

  private fun refreshLearningSummary() {
    if (!::home.isInitialized || isFinishing) return
    // For example, this request takes 3; if onStop moves the counter to 4 before the read ends,
    // the check below fails and nothing is drawn.
    val request = ++summaryRequest
    // Placeholder until the summary has been read in the background.
    home.renderLearningProgress(null)
    val appContext = applicationContext
    learningWorker.execute {
      // A failed read gives a default summary, so the worker never throws.
      val summary = runCatching { LearningHomeSummary.read(appContext) }.getOrDefault(LearningHomeSummary())
      runOnUiThread {
        if (isDestroyed || isFinishing || request != summaryRequest) return@runOnUiThread
        // Runs before rendering so that a language change rebuilds home first and the progress is
        // drawn on the new view.
        refreshHomeLanguage()
        if (summary.isCurrent) home.renderLearningProgress(summary.completedCount, summary.privateMode)
        else home.renderLearningProgress(null)
      }
    }
  }

  private fun refreshStatus() {
    if (!::home.isInitialized || isFinishing) return
    val imm = getSystemService(InputMethodManager::class.java)
    // A missing InputMethodManager counts as not enabled.
    val enabled = imm?.enabledInputMethodList.orEmpty().any { it.packageName == packageName }
    // The value can be null; the comparison with true below then treats the keyboard as not
    // selected.
    val current = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
    // DEFAULT_INPUT_METHOD holds "package/service"; the trailing slash keeps a package such as
    // "com.braberia.speedkeyboardx" from matching ours.
    val selected = current?.startsWith("$packageName/") == true
    home.renderState(KeyboardSetupState.from(enabled, selected))
    // Sent on every refresh, including those from focus changes and settings observer callbacks.
    UsageAnalytics.get(this).record(UsageEvent.KEYBOARD_ENABLED, enabled)
  }

  companion object {
    /**
     * Shared by all instances; with a single thread, summary reads run one at a time in submission
     * order.
     */
    private val learningWorker: ExecutorService = Executors.newSingleThreadExecutor()
  }
}

/**
 * Looks up interface text by key for the current language; the View overload uses the view's
 * context.
 */
private fun Context.frLabel(key: String): String = InterfaceText.text(this, key)
private fun View.frLabel(key: String): String = context.frLabel(key)
