/*
 * Lets training code look up interface text by key from a Context or, through its context, from a
 * View.
 */
@file:JvmName("GestureTutorialActivityKt")

package com.braberia.speedkeyboard.training

import android.content.Context
import android.view.View

import com.braberia.speedkeyboard.i18n.InterfaceText

internal fun Context.frLabel(key: String): String = InterfaceText.text(this, key)

internal fun View.frLabel(key: String): String = context.frLabel(key)
