/*
 * Hooks a back action into the window's back dispatcher on Android 13 and later, and returns a
 * function that removes it again. On older versions, or when there is no window, both steps do
 * nothing.
 */
package com.braberia.speedkeyboard.runtime

import android.os.Build
import android.view.Window
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.annotation.RequiresApi

/**
 * Registers a panel's back action with the window's back dispatcher on
 * Android 13+. The returned function unregisters it again.
 */
internal object PanelBackRegistration {
    fun register(window: Window?, action: () -> Unit): () -> Unit =
        if (Build.VERSION.SDK_INT >= 33 && window != null) {
            Api33.register(window, action)
        } else {
            {}
        }

    @RequiresApi(33)
    private object Api33 {
        fun register(window: Window, action: () -> Unit): () -> Unit {
            val callback = OnBackInvokedCallback { action() }
            val dispatcher = window.onBackInvokedDispatcher
            return try {
                // Overlay priority places this callback ahead of callbacks registered at default
                // priority.
                dispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_OVERLAY,
                    callback,
                )
                // Unregistering swallows RuntimeException, and a failed registration returns a
                // no-op, so callers can always invoke the returned function.
                val unregister: () -> Unit = {
                    try {
                        dispatcher.unregisterOnBackInvokedCallback(callback)
                    } catch (e: RuntimeException) {
                    }
                }
                unregister
            } catch (e: RuntimeException) {
                {}
            }
        }
    }
}
