/*
 * Stores the chosen reminder tone in its own prefs file. It also builds the resource URI and the
 * audio attributes that both the tone's channel and the preview use. `initializeNewSetup` decides
 * once whether an install gets a default tone.
 */
package com.braberia.speedkeyboard.reminders

import android.content.ContentResolver
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri

internal class ReminderSounds(context: Context) {
  private val context = context.applicationContext
  private val prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * This runs only once, because INITIALIZED is written in every case. A fresh install, with no
   * stored tone, no legacy channel and no reminder state, gets CHIME. An existing setup keeps no
   * selection and goes on routing to the legacy channel.
   */
  fun initializeNewSetup(hasLegacyChannel: Boolean, hasReminderState: Boolean) {
    if (prefs.contains(INITIALIZED)) return
    val newSetup = !prefs.contains(KEY) && !hasLegacyChannel && !hasReminderState
    val edit = prefs.edit().putBoolean(INITIALIZED, true)
    if (newSetup) edit.putString(KEY, ReminderTone.CHIME.key)
    // A failed commit throws, so initialization is retried on the next call.
    check(edit.commit()) { "Could not initialize reminder sound." }
  }

  /**
   * Returns null when no key is stored. Otherwise it returns whatever `ReminderTone.fromKey` gives
   * for the stored key.
   */
  fun selected(): ReminderTone? = ReminderTone.fromKey(prefs.getString(KEY, null))

  fun select(tone: ReminderTone) = check(prefs.edit().putString(KEY, tone.key).commit()) {
    "Could not save reminder sound."
  }

  companion object {
    fun uri(context: Context, tone: ReminderTone): Uri = Uri.parse(
      "${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/raw/${tone.resource}",
    )

    fun attributes(): AudioAttributes = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()

    private const val PREFS = "reminder_sounds_v1"
    private const val KEY = "tone"
    private const val INITIALIZED = "initialized"
  }
}
