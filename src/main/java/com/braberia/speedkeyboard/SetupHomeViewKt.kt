package com.braberia.speedkeyboard

import android.content.Context
import android.view.View

import com.braberia.speedkeyboard.i18n.InterfaceText

/**
 * File-private, so this file keeps its own label lookup.
 */
private fun View.frLabel(key: String): String = context.frLabel(key)
private fun Context.frLabel(key: String): String = InterfaceText.text(this, key)
