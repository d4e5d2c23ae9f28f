/*
 * Lists the usage events, each with the name written into the payload JSON; declaration order sets
 * their order in the array.
 */
package com.braberia.speedkeyboard.core.analytics

enum class UsageEvent(val wireName: String) {
    FIRST_OPEN("first_open"),
    KEYBOARD_ENABLED("keyboard_enabled"),
    KEYBOARD_ACTIVE("keyboard_active"),
    PLANS_VIEWED("plans_viewed"),
    UPGRADE_SELECTED("upgrade_selected"),
    FEATURE_WRITE("feature_write"),
    FEATURE_TRANSLATE("feature_translate"),
    FEATURE_VOICE("feature_voice")
}
