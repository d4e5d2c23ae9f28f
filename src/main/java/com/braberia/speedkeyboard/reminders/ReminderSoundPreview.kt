/*
 * Plays a one-off preview of a tone, with only one player alive at a time. `play` stops any
 * earlier player first. It refuses to play when the ringer is not in normal mode, the notification
 * volume is zero, or an interruption filter is active. The completion and error listeners release
 * a player only if it is still the current one.
 */
package com.braberia.speedkeyboard.reminders

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer

internal class ReminderSoundPreview(private val context: Context) {
  private var player: MediaPlayer? = null

  /**
   * `stop` can throw on a player that never started, so it is wrapped. `release` always runs.
   */
  fun stop() {
    player?.let { current ->
      runCatching { current.stop() }
      current.release()
    }
    player = null
  }

  fun play(tone: ReminderTone): Boolean {
    stop()
    val audio = context.getSystemService(AudioManager::class.java)!!
    val notifications = context.getSystemService(NotificationManager::class.java)!!
    if (
      audio.ringerMode != AudioManager.RINGER_MODE_NORMAL ||
      audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0 ||
      notifications.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
    ) return false
    val next = MediaPlayer()
    return try {
      next.setAudioAttributes(ReminderSounds.attributes())
      next.setDataSource(context, ReminderSounds.uri(context, tone))
      // The identity check stops a late callback from a replaced player from stopping the new one.
      next.setOnCompletionListener { if (player === it) stop() }
      next.setOnErrorListener { failed, _, _ ->
        if (player === failed) stop()
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        true
      }
      next.prepare()
      player = next
      next.start()
      true
    } catch (_: Exception) {
      // `player` is assigned before `start`, so a throw from `start` must clear it.
      if (player === next) player = null
      next.release()
      false
    }
  }
}
