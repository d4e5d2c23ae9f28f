/*
 * Release channels, each with the name used in delivery retry keys.
 */
package com.braberia.speedkeyboard.core.analytics

enum class AnalyticsChannel(val wireName: String) { MAIN("main"), PREVIEW("preview") }
