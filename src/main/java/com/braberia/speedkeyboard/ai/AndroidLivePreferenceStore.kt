/*
 * Wraps one app-private SharedPreferences file in AndroidLivePreferenceBackend and passes every
 * call unchanged to ScopedLivePreferenceStore.
 */
package com.braberia.speedkeyboard.ai

import android.content.Context

internal class AndroidLivePreferenceStore(context: Context) : LivePreferenceStore {
    private val delegate = ScopedLivePreferenceStore(
        AndroidLivePreferenceBackend(
            context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        )
    )

    override fun consented(provider: String, model: String): Boolean =
        delegate.consented(provider, model)

    override fun enabled(provider: String, model: String): Boolean =
        delegate.enabled(provider, model)

    override fun grantConsentAndEnable(provider: String, model: String): Boolean =
        delegate.grantConsentAndEnable(provider, model)

    override fun setEnabled(provider: String, model: String, enabled: Boolean): Boolean =
        delegate.setEnabled(provider, model, enabled)

    companion object {
        // Renaming this points the store at a new file and leaves earlier stored choices unread.
        const val PREFERENCES_NAME = "ai_live_choices_v1"
    }
}
