/*
 * A reply's status plus flags and fields that default to false or null.
 */
package com.braberia.speedkeyboard.core.analytics

data class AnalyticsReply(
    val status: Int,
    val accepted: Boolean = false,
    val reportDay: String? = null,
    val erased: Boolean = false,
    val errorCode: String? = null,
)
