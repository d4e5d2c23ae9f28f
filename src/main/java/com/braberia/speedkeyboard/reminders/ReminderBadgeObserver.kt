/*
 * Turns reminder state into a due/not-due callback fed by three sources: edits to the "items"
 * preference, clock or time zone broadcasts, and a 30-second main-looper tick. `start` registers
 * these and refreshes at once, and `stop` removes them. Every path ends in `refresh`, which
 * reports through `changed`. The `active` flag makes callbacks that arrive after `stop` do
 * nothing.
 */
package com.braberia.speedkeyboard.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Keeps the reminders badge current while started: reacts to reminder store changes,
 * device clock and time zone changes, and a periodic tick.
 */
internal class ReminderBadgeObserver(
    context: Context,
    private val changed: (Boolean) -> Unit
) {
    private val context = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val prefs = this.context.getSharedPreferences("local_reminders_v1", Context.MODE_PRIVATE)
    private var active = false
    /**
     * Blocks re-entry while a refresh runs, for instance if `changed` calls `start` again.
     */
    private var refreshing = false
    /**
     * Stays null until the first refresh, so that refresh always counts as a state change.
     */
    private var lastDue: Boolean? = null

    private val refreshSoon = Runnable { refresh(reconcile = false) }
    private val tick = object : Runnable {
        override fun run() {
            if (!active) return
            refresh(reconcile = false)
            // Re-posts itself every 30 seconds until `stop` removes it.
            handler.postDelayed(this, 30_000L)
        }
    }
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (active && key == "items") {
            // Removing before posting merges a burst of edits into one pending refresh.
            handler.removeCallbacks(refreshSoon)
            handler.post(refreshSoon)
        }
    }
    private val clockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (active) refresh(reconcile = true)
        }
    }

    /** Registers live observers and performs one immediate authoritative refresh. */
    fun start() {
        if (active) {
            refresh(reconcile = false)
            return
        }
        active = true
        prefs.registerOnSharedPreferenceChangeListener(listener)
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_TIME_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        // Registration failure is swallowed, leaving only the tick and preference listener.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(clockReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(clockReceiver, filter)
            }
        }
        refresh(reconcile = true)
        handler.postDelayed(tick, 30_000L)
    }

    private fun refresh(reconcile: Boolean) {
        if (!active || refreshing) return
        refreshing = true
        try {
            // If the store throws, the previous state is kept, or false before any successful
            // read.
            val due = runCatching { ReminderStore(context).hasDue() }.getOrDefault(lastDue == true)
            // Reschedules only on reconcile or a flip, e.g. false→true; repeated true ticks skip
            // it.
            if (reconcile || due != lastDue) ReminderScheduler(context).refresh()
            lastDue = due
            changed(due)
        } finally {
            refreshing = false
        }
    }

    /** Removes every callback, receiver, and store listener. */
    fun stop() {
        if (!active) return
        active = false
        handler.removeCallbacks(tick)
        handler.removeCallbacks(refreshSoon)
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
        // Guarded because registration in start may have failed.
        runCatching { context.unregisterReceiver(clockReceiver) }
    }
}
