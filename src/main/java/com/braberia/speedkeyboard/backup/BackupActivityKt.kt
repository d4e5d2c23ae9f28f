/*
 * Adds Context and View extensions that look up an interface label through InterfaceText by key;
 * the View version uses its context.
 */
package com.braberia.speedkeyboard.backup

import android.content.Context
import android.view.View
import com.braberia.speedkeyboard.i18n.InterfaceText

internal fun Context.frLabel(key: String): String = InterfaceText.text(this, key)

internal fun View.frLabel(key: String): String = context.frLabel(key)
