/*
 * Decides whether a feature may run and otherwise sends the user to the preview account screen.
 * The require function checks the commerce policy first, then provider access, and only opens the
 * account screen when both refuse.
 */
package com.braberia.speedkeyboard.preview

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.braberia.speedkeyboard.core.commerce.CustomerAccessPolicy
import com.braberia.speedkeyboard.i18n.InterfaceText

object CustomerAccess {
    /**
     * Returns true without showing any UI when access is allowed. On false, the account screen has
     * already been launched, so callers should simply stop.
     */
    fun require(context: Context, featureId: String): Boolean {
        if (CustomerAccessPolicy.canUse(featureId)) return true
        if (PrivateProviderAccess.permits(context, featureId)) return true
        open(context, featureId)
        return false
    }

    fun open(context: Context, featureId: String = "account") {
        val intent = Intent(context, PreviewAccountActivity::class.java)
            .putExtra("customer_feature", featureId)
            .putExtra("usage_allowed", context is Activity)
        // A non-activity context, such as a service, cannot start an activity without a new task.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any launch failure is swallowed, so callers never crash from this call.
        runCatching { context.startActivity(intent) }
    }

    fun text(context: Context, english: String, french: String): String =
        if (InterfaceText.language(context) == "fr") french else english
}
