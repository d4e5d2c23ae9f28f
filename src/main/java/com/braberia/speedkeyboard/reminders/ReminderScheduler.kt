/*
 * Keeps one summary notification for due reminders and one wake alarm in step with the reminder
 * store. `refresh` runs under a process-wide lock and does these steps in order: it makes sure the
 * channels exist, loads the reminders, posts or cancels the notification, and records which
 * occurrences have already alerted. It then stores a new alarm token and arms an alarm for the
 * earliest future reminder. `accepts` lets through only the broadcast carrying the latest token.
 * Any failure sets both a persisted flag and an in-memory flag, and `schedulingIssue` reports
 * either one.
 */
package com.braberia.speedkeyboard.reminders

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import java.util.UUID

internal class ReminderScheduler(context: Context) {
  private val context = context.applicationContext
  private val prefs = this.context.getSharedPreferences("local_reminders_v1", Context.MODE_PRIVATE)
  private val notifications get() = context.getSystemService(NotificationManager::class.java)!!

  /**
   * Picks the posting channel through ReminderTonePolicy. A missing legacy channel counts as not
   * silenced. The selected tone's channel counts as silenced only when the user has set its
   * importance to IMPORTANCE_NONE.
   */
  fun activeChannelId(): String {
    val selected = ReminderSounds(context).selected()
    val legacySilenced = notifications.getNotificationChannel(CHANNEL)?.let { legacy ->
      ReminderTonePolicy.legacyIsSilent(
        importance = legacy.importance,
        hasSound = legacy.sound != null,
      )
    } ?: false
    val selectedSilenced = selected?.let {
      notifications.getNotificationChannel(it.channelId)?.importance == NotificationManager.IMPORTANCE_NONE
    } ?: false
    return ReminderTonePolicy.route(
      legacySilent = legacySilenced,
      selectedId = selected?.channelId,
      selectedBlocked = selectedSilenced,
    ) ?: CHANNEL
  }

  /**
   * The legacy channel's existence must be read before it is created below. Otherwise
   * `hasLegacyChannel` would always be true and a fresh install would never get a default tone.
   */
  private fun channel() {
    val sounds = ReminderSounds(context)
    sounds.initializeNewSetup(
      hasLegacyChannel = notifications.getNotificationChannel(CHANNEL) != null,
      hasReminderState = context.getSharedPreferences("local_reminders_v1", Context.MODE_PRIVATE)
        .all.isNotEmpty(),
    )
    notifications.createNotificationChannel(
      NotificationChannel(
        CHANNEL,
        "Local reminders",
        NotificationManager.IMPORTANCE_DEFAULT,
      ).apply {
        description = "Local reminder alerts. Standard delivery may be delayed by Android."
        lockscreenVisibility = Notification.VISIBILITY_SECRET
      },
    )
    // A new ReminderSounds read here sees any default tone that `initializeNewSetup` just stored.
    ReminderSounds(context).selected()?.let { tone ->
      notifications.createNotificationChannel(
        NotificationChannel(
          tone.channelId,
          "Reminders · ${tone.label}",
          NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
          description = "Selected reminder sound. Android sound and Do Not Disturb settings still apply."
          lockscreenVisibility = Notification.VISIBILITY_SECRET
          setSound(
            ReminderSounds.uri(context, tone),
            ReminderSounds.attributes(),
          )
        },
      )
    }
  }

  /**
   * `channel()` runs first so that both channels exist before their importance is read. Any
   * exception, including a failed commit during initialization, makes the result false.
   */
  fun alertsEnabled(): Boolean = runCatching {
    channel()
    val appAllowed = Build.VERSION.SDK_INT < 33 ||
      context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
      PackageManager.PERMISSION_GRANTED
    // Both the legacy channel and the active channel must be enabled.
    appAllowed && notifications.areNotificationsEnabled() &&
      notifications.getNotificationChannel(CHANNEL)
        ?.let { it.importance != NotificationManager.IMPORTANCE_NONE } == true &&
      notifications.getNotificationChannel(activeChannelId())
        ?.let { it.importance != NotificationManager.IMPORTANCE_NONE } == true
  }.getOrDefault(false)

  /**
   * The in-memory flag covers a failed refresh whose persisted flag could not be written. Prefs
   * that cannot be read count as an issue.
   */
  fun schedulingIssue(): Boolean =
    lastRefreshFailed || runCatching { prefs.getBoolean(ISSUE, false) }.getOrDefault(true)

  /**
   * Every call uses the same request code, component and action, so it refers to one
   * PendingIntent. Only the token extra changes, and FLAG_UPDATE_CURRENT replaces it.
   */
  private fun alarm(token: String): PendingIntent = PendingIntent.getBroadcast(
    context,
    48161,
    Intent(context, ReminderReceiver::class.java)
      .setAction(ACTION)
      .setPackage(context.packageName)
      .putExtra("token", token),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
  )

  /**
   * Only the token written by the latest refresh matches. Alarms armed by older refreshes, or any
   * alarm before a token exists, are rejected.
   */
  fun accepts(intent: Intent): Boolean = runCatching {
    intent.action == ACTION &&
      intent.getStringExtra("token")?.equals(prefs.getString("alarm_token", null)) == true
  }.getOrDefault(false)

  /**
   * The lock lives in the companion object, so refreshes from separate instances never interleave
   * their token and alerted-set writes.
   */
  fun refresh(now: Long = System.currentTimeMillis(), observeDue: Boolean = true) =
    synchronized(lock) {
      // The try block yields false on success and true on a RuntimeException, including a failed
      // `check` on a commit.
      lastRefreshFailed = try {
    channel()
    val store = ReminderStore(context)
    val items = if (observeDue) store.observeDue(now) else store.all()
    val content = ReminderNotificationContent.from(items, now)
    val count = content?.count ?: 0
    val due = ReminderAlertPolicy.occurrences(items, now)
    // When alerts are off but reminders are due, the stored alerted set is left as it is.
    // Occurrences already alerted therefore stay silent once alerts come back.
    if (content != null && alertsEnabled()) {
      val active = notifications.activeNotifications.any { it.id == NOTIFICATION }
      // Without a stored set, a notification already showing counts as alerted.
      val alerted = if (prefs.contains("alerted_occurrences")) {
        prefs.getStringSet("alerted_occurrences", emptySet()).orEmpty()
      } else if (active) {
        due
      } else {
        emptySet()
      }
      // `fresh` is true only when `due` holds an occurrence not in `alerted`. With
      // `setOnlyAlertOnce(!fresh)`, an update to a visible notification sounds again only when
      // something new is due.
      val fresh = ReminderAlertPolicy.hasNew(due, alerted)
      val channel = activeChannelId()
      val open = PendingIntent.getActivity(
        context,
        48162,
        Intent(context, RemindersActivity::class.java)
          .setAction("com.braberia.speedkeyboard.reminders.OPEN")
          .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
      // This is the lock-screen version and shows only the count. For example, a count of 1 gives
      // "A reminder is due." and a count of 3 gives "3 reminders are due."
      val redacted = Notification.Builder(context, channel)
        .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
        .setContentTitle("Speed Keyboard reminders")
        .setContentText(if (count == 1) "A reminder is due." else "$count reminders are due.")
        .setVisibility(Notification.VISIBILITY_SECRET)
        .build()
      val notification = Notification.Builder(context, channel)
        .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
        .setContentTitle(content.title)
        .setContentText(content.text)
        .setStyle(Notification.BigTextStyle().bigText(content.expandedText))
        .setPublicVersion(redacted)
        .setContentIntent(open)
        .setAutoCancel(false)
        .setOnlyAlertOnce(!fresh)
        .setVisibility(Notification.VISIBILITY_SECRET)
        .setCategory(Notification.CATEGORY_REMINDER)
        .setNumber(count)
        .build()
      if (ReminderAlertPolicy.shouldPost(fresh, active)) {
        notifications.notify(NOTIFICATION, notification)
      }
      // The set is saved even when nothing was posted, so the same occurrences do not alert on the
      // next refresh.
      check(prefs.edit().putStringSet("alerted_occurrences", due).commit())
    } else {
      notifications.cancel(NOTIFICATION)
      // With nothing due the set is cleared, so occurrences that come back later alert again.
      if (content == null) check(prefs.edit().putStringSet("alerted_occurrences", emptySet()).commit())
    }
    val manager = context.getSystemService(AlarmManager::class.java)!!
    // A new token on every refresh makes `accepts` reject any earlier alarm.
    val token = UUID.randomUUID().toString()
    check(prefs.edit().putString("alarm_token", token).commit())
    val pending = alarm(token)
    // PendingIntent matching ignores extras, so this also cancels the alarm armed by the previous
    // refresh. At most one alarm stays pending.
    manager.cancel(pending)
    // The alarm is set for the earliest future time among enabled, unlatched reminders. If there
    // is none, no alarm is armed. `setAndAllowWhileIdle` can fire in idle mode, but its delivery
    // is inexact.
    items.filter { it.enabled && !it.dueLatched && it.dueAt() > now }
      .minOfOrNull { it.dueAt() }
      ?.let { manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, it, pending) }
    // This line is reached only after every step above has succeeded.
    check(prefs.edit().putBoolean(ISSUE, false).commit())
    false
      } catch (_: RuntimeException) {
        // The write is best effort. If it fails, the in-memory flag returned below still reports
        // the issue.
        runCatching { prefs.edit().putBoolean(ISSUE, true).commit() }
        true
      }
    }

  companion object {
    const val CHANNEL = "local_reminders"
    const val ACTION = "com.braberia.speedkeyboard.reminders.WAKE"
    private const val NOTIFICATION = 48160
    private const val ISSUE = "schedule_issue"
    /**
     * The flag is shared by all instances in the process. It is volatile because `schedulingIssue`
     * reads it outside the lock.
     */
    @Volatile private var lastRefreshFailed = false
    private val lock = Any()
  }
}
