package com.braberia.speedkeyboard.training

import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button

/** Makes a clickable row read as a button. */
class ClickableAccessibilityDelegate : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.className = Button::class.java.name
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK)
    }
}
