/*
 * Covers reminders from the management screen through the alarm to the keyboard. The first test
 * opens RemindersActivity as the keyboard launches it and works each reminder through row buttons
 * and dialogs: it adds, edits, snoozes, dismisses, turns off, completes and deletes. It also
 * changes the alert sound and checks that the keyboard receives result code 1 when the screen
 * closes. The second test checks several things: creating a reminder arms an allow-while-idle
 * alarm at the next future due time, and a receiver call with a stale token posts nothing. The
 * armed alarm posts a notification whose public version carries generic text, and the keyboard's
 * reminder flag follows the store.
 */
package com.braberia.speedkeyboard.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.braberia.speedkeyboard.SpeedInputMethodService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reads through this store see the changes the activity and receiver make, which every
     * assertion relies on.
     */
    private val store = ReminderStore(app)

    /**
     * Takes the first TextView with the exact label that also has a click listener, so a plain
     * label with the same text is passed over. It then idles the main looper so the click's
     * effects are in place before the assertions.
     */
    private fun click(root: View, label: String) {
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == label && view.hasOnClickListeners() -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        checkNotNull(find(root)) { "no $label" }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The latest dialog shown anywhere in the process. Each dialog step relies on the click before
     * it having opened the next dialog.
     */
    private fun dialog() = (ShadowDialog.getLatestDialog() as Dialog).window!!.decorView

    private fun dialogAction(label: String) = click(dialog(), label)

    /**
     * single fails when no reminder, or more than one, has this title, so titles in a test must
     * stay unique.
     */
    private fun reminder(title: String) = store.all().single { it.title == title }

    @Test
    fun remindersScreenChangesRemindersAndReturnsToTheKeyboard() {
        val returned = mutableListOf<Int>()
        // Collects the result codes the screen sends back through the receiver it was opened with.
        // Delivery is posted to the main looper.
        val receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(code: Int, data: android.os.Bundle?) { returned += code }
        }
        // Five minutes in the past, so both seeded reminders are already due when the screen
        // opens.
        val due = LocalDateTime.now().minusMinutes(5)
        store.create("Take pills", due, ReminderRepeat.ONCE)
        store.create("Stretch", due, ReminderRepeat.DAILY)
        val activity = Robolectric.buildActivity(RemindersActivity::class.java, RemindersNavigation.fromKeyboard(app, receiver)).setup().get()
        val root = activity.window.decorView
        // Rows are tagged with the reminder id, which is looked up in the store on every call.
        fun row(title: String) = root.findViewWithTag<View>("reminder:${reminder(title).id}")

        click(root, "New reminder")
        dialog().findViewWithTag<EditText>("reminder-title").setText("Water plants")
        dialogAction("Save reminder")
        // A new reminder is enabled as soon as it is saved.
        assertTrue(reminder("Water plants").enabled)

        click(row("Water plants"), "Edit")
        dialog().findViewWithTag<EditText>("reminder-title").setText("Water the plants")
        dialogAction("Save reminder")
        // One saved edit takes the reminder to revision 2. The delete in the other test also
        // passes the revision.
        assertEquals(2L, reminder("Water the plants").revision)

        click(row("Take pills"), "Snooze 10 min")
        assertTrue(reminder("Take pills").snoozedUntil!! > System.currentTimeMillis())
        click(row("Stretch"), "Dismiss reminder occurrence")
        // Dismissing one occurrence of a daily reminder moves its due time into the future.
        assertTrue(reminder("Stretch").dueAt() > System.currentTimeMillis())
        click(row("Stretch"), "Turn off")
        // The confirmation dialog's button has the same label. Afterwards the reminder is paused,
        // not completed.
        dialogAction("Turn off")
        assertEquals(ReminderInactiveReason.PAUSED, reminder("Stretch").inactiveReason)
        click(row("Take pills"), "Complete")
        assertEquals(ReminderInactiveReason.COMPLETED, reminder("Take pills").inactiveReason)
        click(row("Take pills"), "Delete")
        // After confirmation, only the edited reminder and the paused one remain.
        dialogAction("Delete")
        assertEquals(setOf("Water the plants", "Stretch"), store.all().map { it.title }.toSet())

        // The sound button's label shows the current tone. Choosing a tone and saving both stores
        // the choice and creates that tone's notification channel.
        click(root, "Sound · Android default")
        dialogAction("Warm marimba · 4s")
        dialogAction("Save sound")
        assertEquals(ReminderTone.WARM_MARIMBA, ReminderSounds(app).selected())
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(ReminderTone.WARM_MARIMBA.channelId))

        click(root, "Back to keyboard")
        // Code 1 arrives exactly once, and the screen finishes.
        assertEquals(listOf(1), returned)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dueReminderAlertsThroughTheAlarmAndLightsTheKeyboardKey() {
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
        // This reminder is already due, yet creating it posts nothing, so alerts come only through
        // the alarm.
        store.create("Call back", LocalDateTime.now().minusMinutes(1), ReminderRepeat.ONCE)
        assertEquals(0, notifications.activeNotifications.size)

        // Nanoseconds are cut so the expected time is a whole second.
        val later = LocalDateTime.now().plusHours(2).withNano(0)
        store.create("Leave", later, ReminderRepeat.ONCE)
        // The next scheduled alarm belongs to the future reminder, not to the overdue one.
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(reminder("Leave").dueAt(), alarm.triggerAtMs)
        assertTrue(alarm.isAllowWhileIdle)

        // The notification permission is granted first, so the missing notification right after
        // comes from the token check alone.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Only the alarm armed by the latest refresh is accepted.
        ReminderReceiver().onReceive(app, Intent(app, ReminderReceiver::class.java).setAction(ReminderScheduler.ACTION).putExtra("token", "stale"))
        assertEquals(0, notifications.activeNotifications.size)
        // Firing the armed alarm delivers its own intent, token included, which the receiver
        // accepts.
        alarms.fireAlarm(alarm)
        ShadowLooper.idleMainLooper()
        val posted = notifications.activeNotifications.single().notification
        // The lock-screen public version carries only generic text.
        assertEquals("A reminder is due.", posted.publicVersion.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        val keyboard = Robolectric.buildService(SpeedInputMethodService::class.java).create().get()
        keyboard.onCreateInputView()
        keyboard.onStartInputView(EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT; packageName = app.packageName }, false)
        // The keyboard reads the due state when its input view starts and lights the reminders
        // key.
        assertTrue(keyboard.surface!!.remindersDue)
        store.delete(reminder("Call back").id, reminder("Call back").revision)
        ShadowLooper.idleMainLooper()
        // Deleting the due reminder clears the flag after the looper runs, without restarting the
        // input view. The remaining reminder is not yet due.
        assertFalse(keyboard.surface!!.remindersDue)
        keyboard.onFinishInputView(true)
    }
}
