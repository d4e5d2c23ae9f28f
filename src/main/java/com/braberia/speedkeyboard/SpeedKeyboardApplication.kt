/*
 * Runs setup only in the main process: it schedules the private content migration and installs a
 * crash handler that records one error locally, then passes the crash on.
 */
package com.braberia.speedkeyboard

import android.app.ActivityManager
import android.app.Application
import android.os.Build

import com.braberia.speedkeyboard.diagnostics.LocalDiagnostics
import com.braberia.speedkeyboard.security.PrivateContentMigration

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.system.exitProcess

open class SpeedKeyboardApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val process = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) getProcessName()
            else getSystemService(ActivityManager::class.java)?.runningAppProcesses
                ?.firstOrNull { it.pid == android.os.Process.myPid() }
                ?.processName
        }.getOrNull()
        // A failed or null process-name lookup also differs from packageName, so setup is skipped.
        if (process != packageName) return
        PrivateContentMigration.schedule(this)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val recording = AtomicBoolean(false)
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                // Only the first uncaught error is recorded, and runCatching swallows any failure
                // while recording.
                if (recording.compareAndSet(false, true)) {
                    runCatching { LocalDiagnostics(this).record(error) }
                }
            } finally {
                // With no earlier handler, the process is killed and exits with status 10.
                if (previous != null) previous.uncaughtException(thread, error)
                else {
                    android.os.Process.killProcess(android.os.Process.myPid())
                    exitProcess(10)
                }
            }
        }
    }
}
