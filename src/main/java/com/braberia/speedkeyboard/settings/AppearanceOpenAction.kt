/*
 * Zero-argument callable that forwards to SettingsActivity.openFromAppearance with the activity
 * given at construction.
 */
package com.braberia.speedkeyboard.settings

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

private class AppearanceOpenAction(
    private val activity: SettingsActivity
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java,
    "open",
    "appearance\$lambda\$10\$open(Lcom/braberia/speedkeyboard/settings/SettingsActivity;)V",
    0
), Function0<Any?> {
    override fun invoke() { SettingsActivity.openFromAppearance(activity) }
}
